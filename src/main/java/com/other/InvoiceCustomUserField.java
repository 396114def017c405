package com.other;

import java.util.Hashtable;

/** The Invoice field is a set of columns arranged in a table. These
 * columns display invoice specific fields.<br>
 * The amount column is read only and is computed from quantity and price.
 * @see UserField
 */
public class InvoiceCustomUserField extends BaseCustomUserField {
  public static Integer QUANTITY    = new Integer(1);
  public static Integer PRICE       = new Integer(2);
  public static Integer DESCRIPTION = new Integer(3);
  public static Integer AMOUNT      = new Integer(4);

  /**
   * Column types indexed by column number. Index 0 is unused because columns start at 1.
   */
  public static int [] TYPES = {-1,4,4,1,4};

    public void setupTitles() 
    {
      mTitles.put(QUANTITY,       "Quantity");
      mTitles.put(PRICE,    "Price");
      mTitles.put(DESCRIPTION,     "Description");
      mTitles.put(AMOUNT,   "Amount");
      mFilterName.put(QUANTITY, "quoteNumber");
      mFilterName.put(PRICE     ,"price");
      mFilterName.put(DESCRIPTION    , "description");
      mFilterName.put(AMOUNT    , "amount");
  }

  public InvoiceCustomUserField(UserField uf) {
    super(uf,"invoice",TYPES);
    me=uf;
    rowMax=10;
  }

  public String fieldReadonly(Request req, int field, Hashtable rowData)
   {
    // Only the Amount column gets a non-null value, which marks it read only.
    if (field != AMOUNT.intValue())
       return null;
    else
      return "";
  }

  public String cellAdjustments(Request req,int col,String str,int row)
    throws Exception
  {
    // Amount is recomputed from the submitted quantity and price when the quantity cell is
    // handled. For example, 3 and 2.5 give 7.5.
    if (col == QUANTITY.intValue()) {
      try {
	double quantity = Double.parseDouble(req.getAttribute(customPrefix  + "Row" + row + "Cell" + QUANTITY));
	double price = Double.parseDouble(req.getAttribute(customPrefix  + "Row" + row + "Cell" + PRICE));
	double amount = quantity * price;
	req.mCurrent.put(customPrefix  + "Row" + row + "Cell" + AMOUNT, ""+amount);
      } catch (Exception e) { //quantity or price empty or not a number
      }
    }
    // The cell text is returned unchanged.
    return str;
  } 	

    public String getColumnWidth(Request req,int field,String current )
     {
               // Description takes 55% and the other three columns take 15% each, 100% in total.
               if( field == DESCRIPTION.intValue() )
                       return "55%";
                else
                        return "15%";        
     }


}
