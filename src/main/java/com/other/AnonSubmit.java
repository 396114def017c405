/*
 * Handles an anonymous issue submission. It first checks the anonymous settings, then the sender
 * address against a minimal format test and an optional allow list, then an optional entry
 * password, and then the configured mandatory fields of a BugStruct built from the request. It
 * then strips request keys that could point the entry at existing records and optionally applies
 * CampaignTracker contact and postal-code handling. It runs the SubmitBug action through the
 * handler chain, with the sender address as login. Each failure writes an errorMessage and the
 * error page into req.mCurrent and returns. On success the response comes from the request
 * redirect attributes first, then the configured redirect, then a confirmation page.
 */
package com.other;

import selroria.mod.campaign.CampaignTracker;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class AnonSubmit
    implements Action, SecurityOverride {
    public void process(Request req) {
        try {
            ConfigInfo ci = ContextManager.getConfigInfo(req);
            Hashtable h = ci.getHashtable(ConfigInfo.ANON);
            // Entry is refused unless the ENABLEBUGENTRY key is present; its value is never
            // inspected, so any value enables it.
            if (h.get("ENABLEBUGENTRY") == null) {
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            // check from
            String from = (String) req.mCurrent.get("mFrom");
            if (from == null || from.length() < 5 || from.indexOf('@') < 1) {
                req.mCurrent.put("errorMessage", "<SUB sInvalidEmailAddress>");
                req.mCurrent.put("page", "com.other.error");
                return;
            }

            // The address is escaped before it goes into the message because it is request input
            // echoed back as page text.
            if (from == null || addressRestricted(from, h)) {
                req.mCurrent.put("errorMessage",
                                 "No Permission for <SUB sAnonNoPermissionEmailAddress>" + escapeHtml(from));
                req.mCurrent.put("page", "com.other.error");
                return;
            }
            // check password
            String pass = (String) req.mCurrent.get("mPassword");
            // When no entrypassword is configured, correctPassword accepts any input, including
            // none.
            if (!correctPassword(pass, h, "entrypassword")) {
                req.mCurrent.put("errorMessage", "Incorrect password");
                req.mCurrent.put("page", "com.other.error");
                return;
            }
            // done checks
            req.mCurrent.put("login", from);
            // bs is used below only for the mandatory-field check; the submission itself is made
            // later by the SubmitBug action from the values in req.mCurrent, under the login set
            // just above.
            BugStruct bs = new BugStruct(ci.mContextId);
            bs.mEnteredBy = from;
            Properties props = ContextManager.getGlobalProperties(req);
            // With addCreatorToNL set, any mNotifyList value from the form is overwritten with
            // just the sender address.
            if (props.getProperty("addCreatorToNL") != null) {
                req.mCurrent.put("mNotifyList", bs.mEnteredBy);
            }

            String defStatus = HttpHandler.subst("<SUB sDefaultStatus>", req,
                                                 null);
            SubmitBug.populateBugStruct(bs, req, defStatus, false, new Vector(),
                                        new Vector());

            // check mandatory fields
            if (h.get("MANDATORYLIST") != null) {
                // MANDATORYLIST holds numeric field ids separated by whitespace (the
                // StringTokenizer default delimiters).
                StringTokenizer toke = new StringTokenizer( (String) h.get(
                    "MANDATORYLIST"));
                // Collects the title of every missing field, each followed by <br>, so all
                // omissions are reported in one message rather than one at a time.
                StringBuffer mandatoryErrors = new StringBuffer("");
                while (toke.hasMoreElements()) {
                    String item = (String) toke.nextElement();
                    // A non-numeric token or a reflection failure is logged and skipped, so one
                    // bad entry does not stop the remaining checks.
                    try {
                        Integer i = new Integer(item);
                        Field f = (Field) MainMenu.mFieldTable.get(i);
                        if (f != null) {
                            // Built-in fields are read by reflection from bs; an empty string
                            // counts as missing just like null.
                            Object o = f.get(bs);
                            if (o == null || o.toString().length() == 0) {
                                mandatoryErrors.append(MainMenu.mTitleTable.get(i) + "<br>");
                            }
                            else if (MainMenu.ACTUALHOURS.equals(i) ||
                                     MainMenu.ESTIMATEDHOURS.equals(i)) {

                                // Check request object instead of data structure
                                o = req.mCurrent.get(MainMenu.mFieldNameTable.get(i));
                                // For the hours fields a non-empty struct value is not enough: the
                                // raw request parameter named in mFieldNameTable must also be
                                // non-empty.
                                if (o == null || o.toString().length() == 0) {
                                    mandatoryErrors.append(MainMenu.mTitleTable.get(i) + "<br>");
                                }
                            }
                        }
                        else {
                            if (MainMenu.DESCRIPTION.equals(i)) {

                                // The description is held in the first history entry, not in a
                                // reflected field; a value of only whitespace counts as missing,
                                // and a null history skips the check.
                                if (bs.mBugHistory != null) {
                                    BugEntry be = (BugEntry) bs.mBugHistory.
                                        elementAt(0);
                                    if (be.mDescription == null ||
                                        be.mDescription.trim().length() == 0) {
                                        mandatoryErrors.append(MainMenu.mTitleTable.get(MainMenu.DESCRIPTION) + "<br>");
                                    }
                                }
                            }
                            else if (MainMenu.ATTACHMENTS.equals(i)) {
                                // Attachments count as supplied when either the upload or the
                                // upload1 parameter is non-empty.
                                if ( (req.mCurrent.get("upload") == null ||
                                      req.mCurrent.get("upload").toString().
                                      length() == 0) &&
                                    (req.mCurrent.get("upload1") == null ||
                                     req.mCurrent.get("upload1").toString().
                                     length() == 0)) {
                                    mandatoryErrors.append(MainMenu.mTitleTable.get(i) + "<br>");
                                }
                            }
                            else {
                                // Any other id is a user field numbered id minus 100, e.g. 105
                                // reads user field 5; an id with no UserField definition is not
                                // reported even when its value is empty.
                                BugManager bm = ContextManager.getBugManager(req);
                                UserField uf = bm.getField(i.intValue() -
                                    100);
                                Object value = (String) bs.getUserField(i.
                                    intValue() - 100);
                                if (uf != null &&
                                    (value == null || value.toString().length() <= 0)) {
                                    mandatoryErrors.append(uf.mName + "<br>");
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
                // Reaching this point with collected titles means at least one mandatory field was
                // empty, and nothing has been submitted yet.
                if (mandatoryErrors.length() > 0) {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put("errorMessage",
                                     "<SUB sMissingMandatoryFields>: <p>" +
                                     mandatoryErrors.toString());
                    return;
                }
            }
            // done checks

            // make sure no linked bugs can slip in
            req.mCurrent.remove("BULK");
            req.mCurrent.remove("ARCHIVE");
            // Removing mId keeps SubmitBug from targeting an existing record; the CampaignTracker
            // block below may set it again for a known contact.
            req.mCurrent.remove("mId");

            // set flag so SubmitBug page can do some stuff differently
            req.mCurrent.put("ANONSUBMIT", "1");

            // The CampaignTracker switch is read from the global properties of context 0, not from
            // the per-request properties used above.
            Properties props0 = ContextManager.getGlobalProperties(0);
            if ("1".equals(props0.get("CampaignTracker"))) {

                // A null result aborts; the raw mFrom attribute is escaped into the message.
                String email = CampaignTracker.checkEmailAddress(req);
                if (email == null) {
                    req.mCurrent.put("errorMessage",
                                     "Sorry, your email address is invalid : " +
                                     escapeHtml(req.getAttribute("mFrom")));
                    req.mCurrent.put("page", "com.other.error");
                    return;
                }
                // check if already existing contact
                BugStruct existingBs = CampaignTracker.findExistingContact(req,
                    email);
                // A found contact's id is put back as mId, so the submission is aimed at that
                // existing record.
                if (existingBs != null) {
                    req.mCurrent.put("mId", "" + existingBs.mId);
                }

                // check if field6 is a postal code and add the riding id to this issue
                String pcode = req.getAttribute("field6");
                // The normalised code replaces field6 even when it is empty; the riding lookup
                // runs only for a non-empty code, and field27 is set only when the lookup returns
                // text.
                pcode = CampaignTracker.properPostalCode(pcode);
                req.mCurrent.put("field6", pcode);
                if (pcode.length() > 0) {
                    String riding = CampaignTracker.getRiding(pcode);
                    if (riding != null && riding.length() > 0) {
                        req.mCurrent.put("field27", riding);
                    }
                }

            }

            // run submit bug action
            // caution - uses email address not id #
            req.mCurrent.put("page", "com.other.SubmitBug");
            // SubmitBug runs within this same request, so it reads the prepared req.mCurrent,
            // including login, ANONSUBMIT and the stripped keys.
            HttpHandler.getInstance().processChain(req, true);

            // simplistic test if submitbug failed by looking for error
            String error = (String) req.mCurrent.get("errorMessage");
            // Failure is judged only from the text: an errorMessage containing "error" in any case
            // counts, e.g. "Error saving issue" matches but "Missing value" does not.
            if (error != null &&
                error.toUpperCase().indexOf("ERROR") >= 0) {
                req.mCurrent.put("page", "com.other.error");
                return;
            }

            // The redirect order is: a page named by AnonymousRedirectFitPage wins, then
            // AnonymousRedirectURL, then the configured redirect, then the confirmation page.
            String redirectFitPage = req.getAttribute(
                "AnonymousRedirectFitPage");

            if (redirectFitPage.length() > 0) {
                req.mCurrent.put("page", redirectFitPage);
                HttpHandler.getInstance().processChain(req);
                return;
            }

            // CR and LF are stripped because the URL is written straight into a raw HTTP header,
            // where a line break would end the Location line early.
            String redirectURL = removeLineBreaks(
                req.getAttribute("AnonymousRedirectURL"));
            if (redirectURL.length() > 0) {
                // A raw 303 response sends the browser to the URL; the blank line ends the
                // headers, and no body follows.
                req.mCurrent.put("RAW",
                                 "HTTP/1.1 303\r\nLocation: " + redirectURL +
                                 "\r\n\r\n");
                return;
            }

            String redirect = (String) h.get("redirect");
            if (redirect == null || redirect.length() < 1) {
                req.mCurrent.put("page", "com.other.empty");
                req.mCurrent.put("Message", "<SUB sAnonEntryConfirmation>");
                return;
            }
            if (!redirect.startsWith("com.other")) {
                if (!redirect.startsWith("http://") &&
                    !redirect.startsWith("https://")) {
                    redirect = "http://" + redirect;
                }
                req.mCurrent.put("RAW",
                                 "HTTP/1.1 303\r\nLocation: " + redirect +
                                 "\r\n\r\n");
                return;
            }
            else {
                req.mCurrent.put("page", redirect);
                HttpHandler.getInstance().processChain(req);
                return;
            }
        }
        catch (Exception e) {
            // Any unexpected exception is logged and reported only as a generic message, without
            // its detail.
            ExceptionHandler.handleException(e);
            req.mCurrent.put("errorMessage", "Internal Error");
            req.mCurrent.put("page", "com.other.error");
            return;
        }
    }

    /**
     * Returns true when the address is not allowed. Entries in the comma-separated
     * ENTRYADDRESSLIST are compared case-insensitively but are not trimmed, so the list
     * "ann@host,bob@host" permits "BOB@host", while "ann@host, bob@host" rejects "bob@host"
     * because of the leading space.
     */
    public static boolean addressRestricted(String address, Hashtable h) {
        // no list configured means every address is permitted
        String permitted = (String) h.get("ENTRYADDRESSLIST");
        if (permitted == null || permitted.trim().length() == 0) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(permitted, ",");
        while (st.hasMoreTokens()) {
            String toke = st.nextToken();
            if (toke.toLowerCase().equals(address.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the five HTML-special characters with entities so request text can be embedded in
     * markup; the value must not be null.
     */
    private static String escapeHtml(String value) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * A null value becomes an empty string, so callers can test its length directly; CR and LF are
     * removed anywhere in the value before the outer whitespace is trimmed.
     */
    private static String removeLineBreaks(String value) {
        if (value == null) {
            return "";
        }
        return value.replaceAll("[\\r\\n]", "").trim();
    }

    /**
     * A missing or blank configured password means no password is required; otherwise the match is
     * exact and case-sensitive, and a null input fails.
     */
    public static boolean correctPassword(String pass, Hashtable h, String key) {
        String check = (String) h.get(key);
        if (check == null || check.trim().length() == 0) {
            return true;
        }
        if (pass == null) {
            return false;
        }
        return check.equals(pass);
    }

}
