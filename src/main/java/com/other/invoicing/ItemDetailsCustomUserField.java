/*
 * Keeps an invoice's line items (detail, alternate-language detail, quantity, unit price, special
 * option) as rows of a custom user field, and renders them as HTML with subtotal, up to five tax
 * lines, tax exemptions, deposit, amount paid and total. showItems is the central path. It walks
 * the row hashtables, sums line totals and fills a row template for each row, then reads tax
 * settings from global properties and builds the totals block. It writes intermediate values into
 * req.mCurrent, which later template substitution reads. showSpacer uses it for display, and
 * getNumber runs it on a fresh Request only to read TOTAL or SUBTOTAL back as numbers.
 */
package com.other.invoicing;

import com.other.AdminLanguage;
import com.other.BaseCustomUserField;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ItemDetailsCustomUserField extends BaseCustomUserField {
	
	/**
	 * Column ids. They are used as string keys such as "1" in each row Hashtable, and as indexes
	 * into TYPES and LIST_FIELDS.
	 */
	public static Integer DETAIL = new Integer(1);
	public static Integer QUANTITY = new Integer(2);
	public static Integer UNITPRICE = new Integer(3);
	public static Integer SPECIALOP = new Integer(4);
	public static Integer ALT_DETAIL = new Integer(5);
	
	/**
	 * Column codes that getNumber accepts with code 99, kept well above the column ids 1 to 5.
	 */
	public static int TOTAL = 1000;
	public static int SUBTOTAL = 1001;
	
	/**
	 * Column id for each display position, read by getAltOrder; index 0 is null, so valid
	 * positions are 1 to 5, and ALT_DETAIL follows DETAIL.
	 */
	public static Integer[] ALT_ORDER = { null, DETAIL, ALT_DETAIL, QUANTITY, UNITPRICE, SPECIALOP };

	private static String mCustomPrefix = "itemDetails";
	
	public static final String OMIT = "Omit";
	public static final String EXEMPT = "Tax Exempt";
	/**
	 * Choices for the SPECIALOP column: "" is an ordinary line, OMIT drops the row from output and
	 * totals, and EXEMPT keeps the row but subtracts its share of tax.
	 */
	public static String[] SPECIAL_OPTIONS = new String[] { "", OMIT, EXEMPT };

	/**
	 * Per-column type codes passed to the base constructor, indexed by column id, with a
	 * placeholder at index 0 so ids line up.
	 */
	public static int[] TYPES = new int[] { -1, 1, 4, 4, 2, 1 };
	
	/**
	 * This is six because of the placeholder, so ids 1 through NUM_FIELDS-1 cover the five real
	 * columns.
	 */
	public static int NUM_FIELDS = TYPES.length;
	
    public void setupTitles() {
    	mTitles.put(DETAIL, "Item Detail");
    	mTitles.put(QUANTITY, "Quantity");
    	mTitles.put(UNITPRICE, "Unit Price (<SUB sCurrencySymbol>)");
    	mTitles.put(SPECIALOP, "Special");
    	mTitles.put(ALT_DETAIL, "Item Detail (French)");
    	
    	matchFilterNames();
    }

    public ItemDetailsCustomUserField(UserField uf) {
    	super(uf, mCustomPrefix, TYPES);
    	me = uf;
    	rowMax = MAX_ITEMS;
    	noicons = true;
    	
    	// Sized NUM_FIELDS so it can be indexed directly by column id; only the SPECIALOP entry is
    	// filled, and the others stay null.
    	LIST_FIELDS = new DropdownHashtable[NUM_FIELDS];

    	LIST_FIELDS[SPECIALOP.intValue()] = populateOptions(SPECIAL_OPTIONS);
    }

    /**
     * Each option is both key and shown value, with sort order DropdownHashtable.LOAD instead of
     * the default.
     */
    private static DropdownHashtable populateOptions(String[] options) {
    	DropdownHashtable ret = new DropdownHashtable();
    	
    	for (int i=0;i<options.length;i++) {
    		ret.put(options[i], options[i]);
    	}
    	
    	ret.setSortOrder(DropdownHashtable.LOAD);
    	
    	return ret;
    }
    
    /**
     * Any exception, such as a null array or a null element, is caught and gives false instead of
     * propagating.
     */
    public boolean arrayContains(Integer[] a, int x) {
    	try {
	    	for (int i=0;i<a.length;i++) {
	    		if (a[i].intValue() == x) {
	    			return true;
	    		}
	    	}
	    
	    	return false;
    	} catch (Exception ex) {
    		return false;
    	}
    }
    
    /**
     * Both detail columns get 35% width and every other column gets 10%.
     */
    public String getColumnWidth(Request req, int field, String current) {
    	if (field == DETAIL.intValue() || field == ALT_DETAIL.intValue()) {
    		return "35%";
    	}
    	return "10%";
    }

    public static final DecimalFormat CURRENCY_FORMAT = new DecimalFormat("$ #,##0.00");
    
	/**
	 * Display of this field is done entirely by showItems.
	 */
	@Override
	public String showSpacer(Request req, BugStruct bs, Vector data, boolean readonly) {
		return showItems(req, bs, data, readonly);
	}

    /**
     * Splits the formula on ':' and returns the second token only when the first is
     * "enableAltDetail", so "enableAltDetail:fr" gives "fr". A null formula or a missing token
     * throws and is swallowed, and the null result hides and disables the alternate column.
     */
    public String altDetailLang() {
    	String altDetailLang = null;
    	
    	try {
    		StringTokenizer st = new StringTokenizer(me.mCustomClassFormula, ":");
    		String prop = st.nextToken();
    		String propVal = st.nextToken();
    		
    		if (prop.equals("enableAltDetail")) {
    			altDetailLang = propVal;
    		}
    	} catch (Exception ex) {
    		// Do nothing
    	}
    	
    	return altDetailLang;
    }
    
    /**
     * A row counts as holding data only when one of the two detail columns is non-empty; quantity
     * or price alone do not count.
     */
    public boolean checkForData(int col, String str) {
    	if (col == DETAIL.intValue() && str.length() > 0) {
    		return true;
    	}
    	
    	if (col == ALT_DETAIL.intValue() && str.length() > 0) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Returns the totals block and script as HTML. The per-row HTML is not returned; it is left in
     * req.mCurrent under purchasedItems and purchasedItemsRows. The method also leaves SUBTOTAL,
     * TOTAL and invoiceTotal there for callers.
     */
    public String showItems(Request req, BugStruct bs, Vector data, boolean readonly) {
    	double subtotal = 0;
    	double taxexempt = 0;
    	double amountexempt = 0;
    	double exemptTotal = 0;
    	
    	String detailRows = "";
   
    	// Use language for french templates instead of unique template names
		String altDetailLang = altDetailLang();
		Hashtable langStrings = null;
		
		// Hack -- if we use alt detail, fill in bug references using provided language
		boolean useAlt = req.mCurrent.get("useAlt") != null;
		// The language strings load only when an alternate language is configured and the request
		// asks for it with useAlt. USE_PROVIDED stays set until the end of the method.
		if (altDetailLang != null && useAlt) {
			langStrings = AdminLanguage.getLanguage(ContextManager.getConfigInfo(req), altDetailLang);
			req.mCurrent.put("USE_PROVIDED", "1");
		}
    	
    	// getNumber sets skipPopulate on its own fresh Request, so this step is bypassed there.
    	if (req.mCurrent.get("skipPopulate") == null) {
    		// get bug info
    		HttpHandler.populateObject(req.mCurrent, "bs.", bs, (UserProfile) req.mLongTerm.get("userProfile"));
    	}
 
        for (int r=0;r<data.size();r++) {
        	Hashtable h = (Hashtable) data.elementAt(r);

        	double quantity = 0;
        	double unitprice = 0;
        	String detail = "";
        	String altdetail = "";
        	String option = "";
        	
        	// Parsing order matters: if quantity is missing or not numeric, unit price stays 0 and
        	// option stays "". That row is then counted with line total 0 and is never omitted.
        	try {
	        	detail = (String) h.get("" + DETAIL);
	        	altdetail = (String) h.get("" + ALT_DETAIL);
	        	
	        	if (detail == null) {
	        		detail = "";
	        	}

	        	if (altdetail == null) {
	        		altdetail = "";
	        	}

	        	quantity = Double.parseDouble((String) h.get("" + QUANTITY));
	        	unitprice = Double.parseDouble((String) h.get("" + UNITPRICE));
	        	
	        	option = (String) h.get("" + SPECIALOP);
	        	
	        	// An omitted row adds nothing to the totals and produces no output row.
	        	if (OMIT.equals(option)) {
	        		continue;
	        	}
        	} catch (Exception ex) {
        		
        	}
        	
        	// Example: quantity 3 and unit price 12.5 give 37.5, added to subtotal, and also to
        	// amountexempt when the option is EXEMPT.
        	double linetotal = unitprice * quantity;
        	
        	subtotal += linetotal;
        	
        	if (EXEMPT.equals(option)) {
        		amountexempt += linetotal;
        	}
        	
        	// With useAlt the alternate text replaces the detail even when it is empty.
        	req.mCurrent.put("DETAIL", escapeHtml(detail));
        	
        	if (useAlt) {
        		req.mCurrent.put("DETAIL", escapeHtml(altdetail));
        	}
        	
        	req.mCurrent.put("QUANTITY", bs.getNumberWithFormat(quantity, "#.#"));
        	req.mCurrent.put("PRICE", UserField.formatCurrencyValue(req, unitprice));
        	req.mCurrent.put("LINETOTAL", UserField.formatCurrencyValue(req, linetotal));
     
        	// The template sees the DETAIL, QUANTITY, PRICE and LINETOTAL values just stored; a
        	// blank result falls back to the built-in row below.
        	String rowToAdd = HttpHandler.subst("<SUB sInvoiceRow" + (altDetailLang != null ? "" : "") + "Template>", req, langStrings);
        	
        	if (rowToAdd.trim().length() == 0) {
        		// The fallback row has an empty second cell and shows the raw double quantity.
        		detailRows += "<tr><td>" + escapeHtml(detail) + "</td><td></td><td>" + quantity + "</td><td>" + UserField.formatCurrencyValue(req, unitprice) + "</td></tr>";
        	} else {
        		detailRows += rowToAdd;
        	}
        }
        
        req.mCurrent.put("purchasedItems", detailRows);
        req.mCurrent.put("purchasedItemsRows", detailRows);
        // SUBTOTAL and TOTAL are stored as raw Double strings so getNumber can parse them back.
        req.mCurrent.put("SUBTOTAL", "" + subtotal);
        
        double total = subtotal;
   
      	// In the GenerateInvoice layout the subtotal row is held back and emitted just before the
      	// first tax row. With no tax rows, that layout has no subtotal row.
      	boolean formattedInvoice = "com.other.invoicing.GenerateInvoice".equals(req.getAttribute("page"));
      	
      	String subtotalString = UserField.formatCurrencyValue(req, subtotal);
      	
      	String ret = "";
      	String subtotalRow = "<tr><td colspan=2></td><td><SUB sInvoiceSubtotal>:</td><td></td><td id=ItemDetailSubTotal>" + subtotalString + "</td></tr>";
      	
      	if (formattedInvoice) {
      		subtotalRow = "<tr><TD valign=top style=\"border-top: 1px solid #DCF2E7;width: 50%;\"><b><SUB sInvoiceSubtotal></b></td><TD style=\"border-top: 1px solid #DCF2E7;width: 50%; text-align: right;\" id=ItemDetailSubTotal><b>" + subtotalString + "</b></td></tr>";
      	} else {
      		ret += subtotalRow;
      	}
      
        String toAdd = "";
        
    	Properties props = ContextManager.getGlobalProperties(req);
    	
    	// Tax slots 1 to 5. InvoicingTaxFieldN holds either an integer field id or, if it is not
    	// an integer, an attribute name whose value is the percent. When neither parses, the slot
    	// is skipped.
    	for (int i=1;i<=5;i++) {
    		double tax = 0;
    		double percent = 0;
    		int fieldId = -1;
    		
    		try {
    			fieldId = Integer.parseInt((String) props.get("InvoicingTaxField" + i));
    		} catch (Exception ex) {
    			// Use attribute if field not defined
    			try {
    				percent = Double.parseDouble(req.getAttribute((String) props.get("InvoicingTaxField" + i)));
    			} catch (Exception ex2) {
    				// Ignore
    				continue;
    			}
    		}
    		
    		String label = (String) props.get("InvoicingTaxLabel" + i);
    		
    		try {
    			// The configured label is also tried as an attribute key, which allows a
    			// translated label.
    			label = req.getAttributeOrDefault(label, label);
    		} catch (Exception ex) {
    			// Do nothing, use defaults
    		}
    		
    		try {
	    		UserField uf = ContextManager.getBugManager(req).getField(fieldId);
	    		
	    		// On the NewBug page the field value is ignored, so a slot configured with a field
	    		// id keeps percent 0 and produces no row.
	    		if (fieldId != -1 && !"com.other.NewBug".equals(req.getAttribute("page"))) {
	    			percent = bs.getUserFieldAsDouble(fieldId);
	    			label = uf.mName;
	    			
	    			if (uf.mLabel != null) {
	    				label = uf.mLabel;
	    			}
	    		}
    		} catch (Exception ex) {
    			ExceptionHandler.handleException(ex);
    		}
    		
    		// Example: subtotal 200 at 8% gives tax 16 and total 216. If 50 of the subtotal is
    		// exempt, 4 is added to exemptTotal.
    		if (percent > 0) {
    			if (label == null) {
    				label = "Tax";
    			}
    			
	    		tax = (subtotal * percent)/100;
	    		
	    		exemptTotal += (amountexempt * percent)/100;
	    		
	    		total += tax;
	    		
	    		toAdd = "<tr><td colspan=2></td><td>" + label.replace("%", "") + " (" + percent + "%)</td><td></td><td id=ItemDetailTax" + i + ">" + UserField.formatCurrencyValue(req, tax) + "</td></tr>";
	    		
	    		if (formattedInvoice) {
		    		toAdd = "<tr><TD valign=top style=\"width: 50%;\">" + label.replace("%", "") + " (" + percent + "%)</td><TD style=\"width: 50%; text-align: right;\" id=ItemDetailSubTotal>" + UserField.formatCurrencyValue(req, tax) + "</td></tr>";
	    			// The held-back subtotal row goes out once, ahead of the first tax row, then
	    			// is cleared.
	    			ret += subtotalRow;
	    			subtotalRow = "";
	    		}
	    		
	    		ret += toAdd;
    		}
    	}
    	
    	// The summed exemption is shown as a negative amount, so with the example above it is -4
    	// and the total becomes 212.
    	if (exemptTotal > 0) {
    		exemptTotal *= -1;
    		total += exemptTotal;
    		ret += "<tr><TD valign=top style=\"width: 50%;\">Tax Exemptions</td><TD style=\"width: 50%; text-align: right;\" id=ItemDetailSubTotal>" + UserField.formatCurrencyValue(req, exemptTotal) + "</td></tr>";
    	}
    	
    	String createInvoiceButton = "";
    	
    	// Invoice links appear only in read-only view; the alternate-language link appears only
    	// when an alternate language is configured.
    	if (readonly) {
    		createInvoiceButton = "<div style='float:left;padding:10px;'><a target=_new href='<SUB URLADD>&InvoicingFID=<SUB InvoicingFID>&page=com.other.invoicing.GenerateInvoice&bugId=<SUB bs.mId><SUB sCreateInvoiceParameters>'><SUB sCreateInvoice></a> </div>";

    		if (altDetailLang != null) {
    			createInvoiceButton += "<div style='float:left;padding:10px;'><a target=_new href='<SUB URLADD>&InvoicingFID=<SUB InvoicingFID>&page=com.other.invoicing.GenerateInvoice&useAlt=1&bugId=<SUB bs.mId><SUB sCreateInvoiceParameters>'><SUB sCreateAltInvoice></a> </div>";
    		}
    		
        	createInvoiceButton += "<div style='float:left;padding:10px;'><a target=_new href='<SUB SHORTURL>" + GenerateInvoice.invoicePath(req, bs) + "'><SUB sCreateInvoicePublicLink></a> </div>";
    	}
    	
    	// After tax totals: deposit and amount paid fields
    	int depositField = -1;
    	int amountPaidField = -1;
    	
    	/* Skip these for quotes */
    	if (req.mCurrent.get("isQuote") == null) {
	    	try {
	    		depositField = Integer.parseInt((String) ContextManager.getGlobalProperties(req).get("invoiceDepositField"));
	    	} catch (Exception ex) {
	    		// Ignore
	    	}
	    	
	    	try {
	    		amountPaidField = Integer.parseInt((String) ContextManager.getGlobalProperties(req).get("invoiceAmountPaidField"));
	    	} catch (Exception ex) {
	    		// Ignore
	    	}
    	}
    	
    	double deposit = 0;
    	double amountPaid = 0;
    	
    	String highlight = " style=\"background-color: #DCF2E7;\"";
    	
    	String amountPaidString = "";
    	
    	// The deposit is only displayed; it is never subtracted from total.
    	if (formattedInvoice && depositField != -1) {
    		deposit = bs.getUserFieldAsDouble(depositField);
    		
    		if (deposit != 0) {
    			amountPaidString += "<tr><TD valign=top style=\"width: 50%;\"><SUB sInvoiceDeposit></td><TD style=\"width: 50%; text-align: right;\">" + UserField.formatCurrencyValue(req, bs.getUserFieldAsDouble(depositField)) + "</td></tr>";
    		}
    	}
    	
    	// Balance due is total minus amount paid: with total 212 and 100 paid it is 112.
    	if (formattedInvoice && amountPaidField != -1) {  
    		amountPaid = bs.getUserFieldAsDouble(amountPaidField);

    		if (amountPaid != 0 || deposit != 0) {
				// A minus sign is prefixed only when the amount paid is positive.
				amountPaidString += "<tr><TD valign=top style=\"width: 50%;\"><SUB sInvoiceAmountPaid></td><TD style=\"width: 50%; text-align: right;\">" + (amountPaid > 0 ? "-" : "") + UserField.formatCurrencyValue(req, amountPaid) + "</tr>";
				amountPaidString += "<tr" + highlight + "><TD valign=top style=\"width: 50%;\"><b><SUB sInvoiceBalanceDue></b></td><TD style=\"width: 50%; text-align: right;\"><b>" + UserField.formatCurrencyValue(req, total - amountPaid) + "</b></td></tr>";
    		}
    	}
    	
    	String totalString = UserField.formatCurrencyValue(req, total);
        req.mCurrent.put("invoiceTotal", totalString);
        
        req.mCurrent.put("TOTAL", "" + total);
        
    	String totalRow = "<tr><td colspan=2></td><td style='border-top: 1px solid black;' ><SUB sInvoiceTotal>:</td><td></td><td style='border-top: 1px solid black;' id=ItemDetailTotal>" + totalString + "</td></tr>";
    	
    	if (formattedInvoice) {
    		// When a payment or deposit exists, this row is labelled Total and a highlighted
    		// balance-due row follows. Otherwise this row itself is labelled Balance Due and
    		// highlighted.
    		boolean needTotal = amountPaid != 0 || deposit != 0;
    		
    		totalRow = "<tr " + (!needTotal ? highlight : "") + "><TD valign=top style=\"border-top: 1px solid #DCF2E7;width: 50%;\"><b>" + (needTotal ? "<SUB sInvoiceTotal>" : "<SUB sInvoiceBalanceDue>")  + "</b></td><TD style=\"border-top: 1px solid #DCF2E7;width: 50%; text-align: right;\"><b>" + totalString + "</b></td></tr>";
    		
    		if (amountPaidString.length() > 0 || !needTotal) {
    			ret += totalRow;
    		}
        } else {
    		ret += totalRow;
    	}
        
    	ret += amountPaidString;
    	
        // Outside GenerateInvoice the block is wrapped in one table row with the links on the left
        // and the totals table right-aligned.
        if (!formattedInvoice) {
        	HttpHandler.subst("<SUB sCreateInvoiceParameters>", req, null);
        	
        	ret = "<tr><td colspan=10 xalign=right>" + createInvoiceButton + "<div id=invoiceTotalsDiv><table cellspacing=0 cellpadding=0 style='margin-left:auto;border-spacing:0px;padding-right:5%;'>" + ret + "</table></div></td></tr>";
        }
        
        String invoicingDefaults = "";
        
        // For each configured tax slot, the field id and its default are exposed to the template,
        // and a jQuery line is built that sets input #field<id> to that default.
        for (int f=1;f<=5;f++) {
        	if (props.get("InvoicingTaxField" + f) != null) {
        		req.mCurrent.put("InvoicingTaxField" + f, props.get("InvoicingTaxField" + f));

        		try {
          			req.mCurrent.put("InvoicingTaxDefault" + f, props.get("InvoicingTaxDefault" + f));
        		} catch (Exception ex) {
        		}
        		
        		invoicingDefaults += "jQuery('#field<SUB InvoicingTaxField" + f + ">').val('<SUB InvoicingTaxDefault" + f + ">');\n";
        	}
        }
        
        req.mCurrent.put("InvoicingFID", "" + me.mId);
        req.mCurrent.put("InvoicingDefaults", invoicingDefaults);
        
        // The script is filled from mCurrent and appended. Then the whole result is substituted
        // once more with langStrings, so the <SUB ...> placeholders in the built rows resolve.
        String script = HttpHandler.loadTemplate("com.other.invoicing.ItemDetailsJavaScript");
        
        script = HttpHandler.subst(script, req, null);
        
        ret += script;
        
        HttpHandler.setBuiltInVariables(req);
        
        ret = HttpHandler.subst(ret, req, langStrings);

        // Cleared so the provided-language setting does not leak into later substitutions on the
        // same request.
        req.mCurrent.remove("USE_PROVIDED");
        
        return ret;
    }

	/**
	 * Code 99 renders the items on a throwaway Request and parses TOTAL or SUBTOTAL from it. Any
	 * other col gives 0, and other codes return the base result unchanged. Errors are logged and
	 * give 0.
	 */
	@Override
    public double getNumber(BugStruct bs, int fieldId, int col, int code, String filter) {
    	double ret = super.getNumber(bs, fieldId, col, code, filter);
		 
		if (code == 99) {
			ret = 0;
			
			try {
				Request req = new Request();
				
				// The bug's context id goes into the request that the ContextManager lookups
				// inside showItems receive.
				req.mCurrent.put("CONTEXT", "" + bs.mContextId);
				req.mCurrent.put("skipPopulate", "1");
				
		    	Object val = bs.getUserField(fieldId);
		    	
		    	Vector data = getGeneralDataRowSets(val);
		    	
		    	showItems(req, bs, data, true);
		    	
		    	if (col == TOTAL) {
		    		ret = Double.parseDouble(req.getAttribute("TOTAL"));
		    	} else if (col == SUBTOTAL) {
		    		ret = Double.parseDouble(req.getAttribute("SUBTOTAL"));
		    	}
			} catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		
		return ret;
    }
    
    /**
     * Replaces the five HTML-special characters, so Tom & "Jerry" becomes Tom &amp;
     * &quot;Jerry&quot;. Null becomes "".
     */
    private static String escapeHtml(String s) {
    	if (s == null) {
    		return "";
    	}
    	StringBuilder sb = new StringBuilder(s.length());
    	for (int i = 0; i < s.length(); i++) {
    		char c = s.charAt(i);
    		switch (c) {
    			case '<': sb.append("&lt;"); break;
    			case '>': sb.append("&gt;"); break;
    			case '&': sb.append("&amp;"); break;
    			case '"': sb.append("&quot;"); break;
    			case '\'': sb.append("&#39;"); break;
    			default: sb.append(c);
    		}
    	}
    	return sb.toString();
    }
    
    /**
     * Maps a display position to a column id through ALT_ORDER; index 0 holds null and throws, so
     * only 1 to 5 work.
     */
    @Override
    public int getAltOrder(Request req, int index) {
    	return ALT_ORDER[index].intValue();
    }

	/**
	 * Returns "" for ALT_DETAIL when no alternate language is configured, and null in every other
	 * case.
	 */
	@Override
	public String fieldHidden(Request req, int field) {
		if (altDetailLang() == null && field == ALT_DETAIL.intValue()) {
			return "";
		}

		return null;
	}

}
