/*
 * Renders a bug's invoice as HTML, returns it as the page response and saves a copy in the bug
 * directory's generated folder. process loads the bug and copies its fields into the request. It
 * then builds a totals table from the invoicing custom field and substitutes the invoice template,
 * optionally in the field's alternate language. invoiceNumber names both the displayed number and
 * the saved file.
 */
package com.other.invoicing;

import com.other.Action;
import com.other.AdminLanguage;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;
import com.other.UserProfile;
import com.other.Util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class GenerateInvoice implements Action {
    public static String invoiceNumber(BugStruct bs) {
        // Joins the id, the history length and the entry time in milliseconds. For example, id 42
        // with 3 history entries entered at 1000 ms gives 42-3-1000, so the number changes
        // whenever the history grows.
        return bs.mId+"-"+bs.mBugHistory.size()+"-"+bs.mDateEntered.getTime();
    }

    public static String invoicePath(Request req, BugStruct bs) {
        BugManager bm = ContextManager.getBugManager(req);
        return bm.getBugDirectory() + "/generated" + "/" + invoiceNumber(bs) + ".html";
    }

    public void process(Request req) {
        String bugId = null;
        BugManager bm = ContextManager.getBugManager(req);
        try {
            bugId = req.getAttribute("bugId");
            BugStruct bs = bm.getFullBug(Long.parseLong(bugId));

            File baseDir = new File(bm.getBugDirectory(), "generated");
            if (!baseDir.exists())
            {
                // mkdir creates only this one level, so the bug directory must already exist for
                // the later write to succeed.
                baseDir.mkdir();
            }
            String invoiceNumber = invoiceNumber(bs);
            req.mCurrent.put("invoiceNumber",invoiceNumber);
            File htmlFile = new File(baseDir, invoiceNumber + ".html");

            UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");

            HttpHandler.populateObject( req.mCurrent, "bs.", bs, up);

            //Populate the totals
            int fieldId = Integer.parseInt( (String) req.mCurrent.get("InvoicingFID") );
            // InvoicingFID must be a request value naming the field that holds the item rows. That
            // field must be an ItemDetailsCustomUserField, or the cast throws into the outer
            // catch.
            Vector data = CustomUserField.getGeneralDataRowSets( bs.getUserField(fieldId) );
            ItemDetailsCustomUserField uf =
              (ItemDetailsCustomUserField) bm.getField(fieldId).getCustomUserField();
            String totals = uf.showItems(req, bs, data, false);
            totals = Util.replaceString(totals,"margin-left:auto","");
            totals = Util.replaceString(totals,"<td colspan=2></td>","");
            req.mCurrent.put("totals",totals);

            // determine the lang to render by, trigger alt lang usage with useAlt param
            String altDetailLang = uf.altDetailLang();
            Hashtable langStrings = null;
            boolean useAlt = req.mCurrent.get("useAlt") != null;
            // Alternate language strings are used only when the field defines one and the request
            // carries useAlt; otherwise langStrings stays null.
            if (altDetailLang != null && useAlt )
            {
                langStrings = AdminLanguage
                    .getLanguage(ContextManager.getConfigInfo(req), altDetailLang);
            }

            String template = "<SUB sInvoiceTemplate>";
            // USE_PROVIDED is present only while the template is loaded and substituted, and is
            // then removed from the request.
            req.mCurrent.put("USE_PROVIDED", "1");
            try
            {
                template =
                    HttpHandler.loadTemplate(
                            HttpHandler.subst(template, req, langStrings),
                            true,
                            true
                    );
            }
            catch(Exception e)
            {
                // fall back to substituting the template reference directly
            }
            // If loading succeeded, this substitutes the loaded template; if loading threw, it
            // substitutes the placeholder itself.
            template = HttpHandler.subst(template, req, langStrings);
            req.mCurrent.remove("USE_PROVIDED");
            
            req.mCurrent.put("page","com.other.Response");
            req.mCurrent.put("RESPONSE", template);

            // The saved file holds the same HTML as the response.
            BufferedWriter writer = new BufferedWriter(new FileWriter(htmlFile));
            try
            {
                writer.write(template);
            }
            catch(IOException ioe)
            {
                ExceptionHandler.handleException(ioe);
            }
            finally
            {
                try
                {
                    writer.close();
                }
                catch (Exception swallow)
                {
                }
            }

        }
        catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

    }
}
