/*
 * Handles submission of an issue form and turns the posted values into a stored item with one new
 * history entry. `process` is the entry point. It chooses between an AJAX stale-data check,
 * archiving, a bulk update of many items, and a single create, update or clone. The static parse
 * helpers validate numbers and dates before anything changes. `populateBugStruct` then copies the
 * posted values onto the item and gathers relationship additions and removals into two vectors.
 * After workflow checks and `storeBug`, the code mirrors relationships on other tracks,
 * recalculates the former parent, and processes clones, attachments, folders and notifications.
 * All of these later steps need the stored item and its id, so their order matters. `req.mCurrent`
 * is the shared channel between steps: it carries error text, the next page, flags such as
 * `cloneBugFlag`, and handoff values such as `oldParent`, `IMAGE_ATT_TAGS` and
 * `PROMPT_IDS_TO_ATT_IDS`.
 */
package com.other;

import selroria.custom.adobe.CreateRevision;
import selroria.fts.TestCaseManager;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  Submits a bug
 */

public class SubmitBug implements Action {
    /**
     * Reset to 0 before each user field is handled in populateBugStruct, and set to 1 by
     * updateUserField or checkUniqueFieldError once they reach a parse or a uniqueness check whose
     * failure must reach the user. An exception caught while the flag is still 0 is swallowed, so
     * that field is skipped without failing the submit. The field is static, so every request
     * reads and writes the same flag.
     */
    public static int mCatchMe = 0;
    /**
     * Request key under which readAttachmentPrompts leaves a Hashtable mapping prompt numbers (as
     * text) to the new attachment ids. process reads it to rewrite [[image:#n]] references into
     * [[image:<attachment id>]].
     */
    public static final String PROMPT_IDS_TO_ATT_IDS = "PROMPT_IDS_TO_ATT_IDS";
    /**
     * Request key for the block of [[image:#n]] lines built for uploaded images. The same text
     * also serves as the placeholder that process searches for in the description and in text-area
     * fields, and replaces with that block.
     */
    public static final String IMAGE_ATT_TAGS = "IMAGE_ATT_TAGS";

    /**
     * Tries mParent as a plain number first. If that throws, the text is looked up as a unique ID
     * in the request's context. A lookup that returns its input unchanged counts as not found and
     * raises the field error. Example: '42' yields 42, and a blank value yields 0 through getLong.
     * process calls this only to validate and discards the result.
     */
    public static long validateParent(Request req) throws Exception {
        long parent = -1;
        try {
            parent = getLong(req, "mParent");
        } catch (Exception e) {
            String origParent = req.getAttribute("mParent");
            String newParent = ModifyBug.getIdByUniqueId(origParent, ContextManager.getContextId(req));
            if (newParent.equals(origParent)) {
                throw new Exception("<br>Field [<SUB sColumnParent>] must be a number or a unique ID." + "<BR><SUB sInvalidTypeNotes>");
            }
            // The looked-up text is parsed again here; if it is not numeric, the
            // NumberFormatException propagates to the caller.
            parent = new Long(newParent).longValue();
        }
        return parent;
    }

    /**
     * Builds the label from the attribute name by dropping a leading 'm', so 'mEstimatedHours'
     * becomes the substitution tag <SUB sColumnEstimatedHours>. A name without a leading 'm' keeps
     * all its letters.
     */
    public static long getLong(Request req, String attribute) throws Exception {
        String attributeName = attribute;
        // The attribute name must not be empty, because charAt(0) on an empty string throws.
        if (attribute.charAt(0) == 'm')
            attributeName = attribute.substring(1);
        return getLong(req, attribute, "<SUB sColumn" + attributeName + ">");
    }

    /**
     * A missing or blank value returns 0 rather than an error, so callers cannot tell an empty
     * field from an explicit zero. Any parse failure is rethrown as a field error whose text
     * carries the given label and the invalid-type notes tag. That includes a decimal such as
     * '1.5' and a number beyond the long range.
     */
    public static long getLong(Request req, String attribute, String name) throws Exception {
        try {
            String val = req.getAttribute(attribute);
            if (val == null || val.trim().length() == 0)
                return 0;
            return Long.parseLong(val);
        } catch (Exception e) {
            throw new Exception("<br>Field [" + name + "] must be a number. " + "<BR><SUB sInvalidTypeNotes>");

        }
    }

    /**
     * Same fallback as validateParent, but for any attribute and with the caller's label. The
     * inner getLong call builds its own label, which is lost because its exception is caught here
     * and replaced.
     */
    public static long getLongOrUniqueId(Request req, String attribute, String name) throws Exception {

        long id = -1;
        try {
            id = getLong(req, attribute);
        } catch (Exception e) {
            String origId = req.getAttribute(attribute);
            String newId = ModifyBug.getIdByUniqueId(origId, ContextManager.getContextId(req));
            if (newId.equals(origId)) {
                throw new Exception("<br>Field [" + name + "] must be a number or a unique ID." + "<BR>\n<SUB sInvalidTypeNotes>");
            }
            id = new Long(newId).longValue();
        }
        return id;
    }

    /**
     * Unlike the getLong overload, this always drops the first character to form the label, so the
     * attribute is expected to start with 'm'.
     */
    public static double getDouble(Request req, String attribute) throws Exception {
        return getDouble(req, attribute, "<SUB sColumn" + attribute.substring(1) + ">");
    }

    /**
     * Delegates to stringToDouble, so blank input yields 0 and the currency fallback applies here
     * too.
     */
    public static double getDouble(Request req, String attribute, String name) throws Exception {
        String val = req.getAttribute(attribute);
        return stringToDouble(req, val, name);
    }

    /**
     * Given a String representing a number, it will attempt to convert to a double. It is used mostly for mEstimatedHours
     * and mActualHours but may be used for custom fields.
     *
     * @param req
     * @param val
     * @param name
     * @return
     * @throws Exception
     */
    public static double stringToDouble(Request req, String val, String name) throws Exception {

        // We must remove the number separator from the user field values that are numbers.
        if (val != null) {
            // The two Util helpers prepare the user's text for BigDecimal by converting
            // locale-specific number formatting and stripping characters they treat as
            // non-numeric, while keeping '-'.
            val = Util.convertNumberFromLocale(val);
            val = Util.removeNonNumericPlus(val, "-");
        }

        // The text is parsed exactly as a decimal before conversion to double. BigDecimal also
        // accepts exponent notation, so '1E3' gives 1000.0.
        try {
            if (val == null || val.trim().length() == 0)
                return 0;
            BigDecimal bd = new BigDecimal(val);
            return bd.doubleValue();
        } catch (NumberFormatException e) {
            try {
                // When plain parsing fails, the value is tried as a currency string for this
                // request. The user sees the field error only if that also throws.
                Number result = UserField.parseCurrencyValue(req, val);
                BigDecimal bd = new BigDecimal(result.doubleValue());
                return result.doubleValue();
            } catch (Exception pe) {
                throw new Exception("<br>Field [" + name + "] must be a number." + "<BR>\n<SUB sInvalidTypeNotes>");
            }
        }

    }

    public static RelativeDate getRelativeDate(Request req, String attribute, UserProfile up) throws Exception {
        // Same label rule as getDouble: the first character of the attribute name is always
        // dropped.
        return getRelativeDate(req, attribute, "<SUB sColumn" + attribute.substring(1) + ">", up);
    }

    /**
     * Returns a RelativeDate or null.  If the stored value (e.g. mRequestedDueDate) is not null, is not a date or relative date,
     * then an exception will be thrown.
     *
     * @param req
     * @param attribute
     * @param name
     * @param up
     * @return
     * @throws Exception
     */
    public static RelativeDate getRelativeDate(Request req, String attribute, String name, UserProfile up) throws Exception {
        // A missing or blank value means no date, so null is returned rather than an error.
        String val = req.getAttribute(attribute);
        if (val == null || val.trim().length() == 0)
            return null;

        // First try to parse a relative date. If that fails, then get the date exception.
        try {
            // If an exception is thrown, this will look like it is a customary label and
            // skip to the getDate() call.
            RelativeDate rDate = new RelativeDate();
            // calculateDeltas runs on a throwaway instance purely as a validity test. If the text
            // is not a relative-date expression it throws, and control moves to the absolute-date
            // path. Only on success is the real RelativeDate built from the same text.
            rDate.calculateDeltas(up, val);
            return new RelativeDate(up, val);
        }
        catch (Exception skip) {
            // Returns the date for the (non relative date) date value.
            return new RelativeDate(getDate(req, attribute, "<SUB sColumn" + attribute.substring(1) + ">", up, "<SUB sRelativeDateNotes>"));
        }
    }

    public static Date getDate(Request req, String attribute, UserProfile up) throws Exception {
        // Default entry point with no extra format hint in the error text.
        return getDate(req, attribute, "<SUB sColumn" + attribute.substring(1) + ">", up, "");

    }

    /**
     * Returns a Date or null.  If the stored value (e.g. mRequestedDueDate) is not null, is not a date or relative date,
     * then an exception will be thrown.
     *
     * @param req
     * @param attribute
     * @param name
     * @param up
     * @param extraFormat
     * @return
     * @throws Exception
     */
    public static Date getDate(Request req, String attribute, String name, UserProfile up, String extraFormat) throws Exception {

        // Blank input returns null. Otherwise the parsers are tried in a fixed order and the first
        // success wins: the user's input format including time, that format without time, the
        // lenient Date.parse, a raw millisecond count, and finally a relative date. Only if all of
        // them fail is the field error thrown.
        String val = req.getAttribute(attribute);
        if (val == null || val.trim().length() == 0)
            return null;
        Date ret = null;
        try {
            // The true flag requests the variant of the user's input format that includes a time
            // part; the call below without it is the fallback.
            SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up, true);
            ret = sdf.parse(val);
            // When the global defaultDatesToNoon property is set and the pattern has no 'HH'
            // field, the hour is forced to 12 instead of the midnight a date-only parse yields.
            // The test is case-sensitive, so a pattern using only 'hh' also counts as having no
            // hour.
            if (ContextManager.getGlobalProperties(0).get("defaultDatesToNoon") != null && sdf.toPattern().indexOf("HH") == -1)
                ret.setHours(12);
        } catch (Exception ex) {
        }
        // A null result here means the first parse failed, because its exception was swallowed
        // above.
        if (ret == null) {
            try {
                SimpleDateFormat sdf = ModifyBug.getDateFormatInput(up);
                ret = sdf.parse(val);
            } catch (Exception e) {
                try {
                    // Date.parse is the lenient legacy parser. Its result is formatted in the
                    // formatter's default zone, then the zone is switched to the user's before the
                    // text is parsed back, so the wall-clock value is reinterpreted in the user's
                    // zone. Any failure in that step leaves the Date.parse result as it was.
                    ret = new Date(Date.parse(val));
                    SimpleDateFormat sdfNoTz = null;
                    try {
                        ConfigInfo ci = ContextManager.getConfigInfo(0);
                        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
                        String format = HttpHandler.subst("<SUB sDateFormatInput>", null, strings, up);
                        sdfNoTz = Util.getSimpleDateFormat(format);
                        String newVal = sdfNoTz.format(ret);
                        ModifyBug.setTimeZone(sdfNoTz, up);
                        ret = sdfNoTz.parse(newVal);
                    } catch (Exception ex) {
                    }
                } catch (Exception dateEx) {
                    try {
                        // Try if a number of milliseconds was provided.
                        long d = Long.parseLong(val);
                        ret = new Date(d);
                    } catch (Exception numberEx) {
                        ret = null;
                    }
                }
            }
            // A relative date is the last resort, resolved against the user's profile into a
            // concrete Date.
            if (ret == null) {
                try {
                    RelativeDate rDate = new RelativeDate(up, val);
                    ret = rDate.getDate(up);
                } catch (Exception skip) {
                    // Nothing to do here, let the logic continue...
                }
            }
        }
        // Every parser failed. extraFormat, when not empty, is placed before the generic notes so
        // the caller's hint (for example the relative-date notes) appears first.
        if (ret == null) {
            String notes = "<P>\n<SUB sInvalidTypeNotes>";
            if (extraFormat.length() > 0)
                notes = "<P>\n" + extraFormat + notes;
            throw new Exception("<br>\nField " + name + " [" + val + "] must be a date in the format: <SUB sDateFormat>" + notes);
        }
        return ret;
    }

    /**
     * check to see if we should override the item from the form.  If the form field is
     * not there, then don't replace the current item with a blank one!
     *
     * @param req
     * @param bulk
     * @param checkFlag
     * @param keyName
     * @return
     */
    private static boolean amUpdating(Request req, boolean bulk, String checkFlag, String keyName) {
        // A single edit updates any field present in the request; a bulk edit updates it only when
        // its check box (checkFlag) was ticked. In both modes the key must exist in req.mCurrent,
        // so a field left off the form never blanks the stored value. Example: a bulk edit with an
        // empty check box returns false even if mProject was posted.
        String checked = req.getAttribute(checkFlag);
        return (!bulk || (checked != null && checked.length() > 0)) && req.mCurrent.get(keyName) != null;

    }

    /**
     * Checks to make sure that there were no unique ids in the old or new project.
     *
     * @param bs
     * @param req
     * @throws Exception
     */
    public static void checkNoUniqueProjectChange(BugStruct bs, Request req) throws Exception {
        // Both projects are looked up by name before the equality test, so an unchanged project
        // costs two lookups and then returns early.
        String sOldProj = bs.mProject;
        String sNewProj = req.getAttribute("mProject");
        BugManager bm = ContextManager.getBugManager(req);
        Project oldProj = bm.getProject(sOldProj);
        Project newProj = bm.getProject(sNewProj);
        if (sOldProj.equals(sNewProj))
            return;

        // New items (id -1) and clones take the empty branch, so they may move between any
        // projects. Only an edit of an existing item is refused: when the old project uses unique
        // ids, or when the new one does and the old project name is not empty.
        if (bs.mId == -1 || req.mCurrent.get("cloneBugFlag") != null) {
        } else {
            if ((oldProj != null && oldProj.mUniqueId) || (sOldProj.length() > 0 && newProj != null && newProj.mUniqueId)) {
                throw new Exception("Can not change to/from a project with unique ids.  You will have to clone it for " + "the new project and then close the original one.");
            }
        }
    }

    /**
     * Drops the ids from the value that are neither in the other track nor archived there.
     *
     * @param uf
     * @param value
     * @return
     */
    private static String removeUnknownRelationships(UserField uf, String value) {
        // Tokens are split on whitespace, and each must parse as a long. A non-numeric token
        // aborts the loop through the outer catch, which logs it and returns the value as passed
        // in. An id is kept only if the other track has it in its table or its archive; a lookup
        // that throws drops that id. Example: '5 9' where only 5 exists yields ' 5', each kept id
        // carrying a leading space.
        String sValue = value;
        try {
            if (sValue != null && sValue.trim().length() > 0) {
                String newValue = "";
                StringTokenizer st = new StringTokenizer(sValue);
                String toke;
                long otherId;
                BugStruct otherBs;
                BugManager otherBm = ContextManager.getBugManager(uf.mOtherTrack);
                while (st.hasMoreTokens()) {
                    toke = st.nextToken();
                    otherId = Long.parseLong(toke);
                    try {
                        otherBs = otherBm.getBugFromBugTable(otherId);
                        if (otherBs == null && !otherBm.checkForArchive(otherId))
                            continue;
                        newValue += " " + otherId;
                    } catch (Exception ex) {
                    }
                }
                value = newValue;
            }
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return value;
    }

    /**
     * Edits the item on the far side of one relationship so that its parent-track or child-track
     * fields list this item, or no longer list it. The change is recorded as a new history entry
     * on that other item and stored at once.
     */
    private static void updateReverseRelationship(OtherTrackItemStruct otis, Request req, BugManager bm, BugStruct bs, boolean removeFlag) {

        // An entry with other id -1 has no target item, so there is nothing to mirror.
        if (otis.mOtherId == -1)
            return;

        boolean addFlag = !removeFlag; // just a more readable flag of the opposite value.

        try {
            BugManager otherBugManager = ContextManager.getBugManager(otis.mOtherTrack);
            BugStruct otherBs = otherBugManager.getBugFromBugTable(otis.mOtherId);

            // If we are doing an import, then don't change the bug's last modified date,
            // otherwise make the date to now.
            Date entryDate = new Date();
            if ("com.other.ImportConfirm".equals(req.mCurrent.get("page")))
                entryDate = otherBs.mDateLastModified;

            // The other item's entry keeps its current status and assignee, so only the
            // relationship field and a note change.
            BugEntry be2 = new BugEntry(req.getAttribute("login"), otherBs.mCurrentStatus, otherBs.mCurrentAssignedTo, "");

            Vector otherFields = UserField.getActiveUserFields(otis.mOtherTrack);
            boolean updated = false;
            boolean found = false;

            // Scans the other track's active fields for parent-track or child-track fields that
            // point back at this item's track. When the relationship names a specific field
            // (mOtherFieldId greater than 0), every other field is skipped.
            for (int d = 0; d < otherFields.size(); d++) {
                UserField otherField = (UserField) otherFields.elementAt(d);
                if (otherField.mType == UserField.PARENTTRACK_TYPE || otherField.mType == UserField.CHILDTRACK_TYPE) {
                    if (otherField.mOtherTrack == bm.mContextId) {

                        if (otis.mOtherFieldId > 0 && otherField.mId != otis.mOtherFieldId) {
                            continue;
                        }

                        // Rebuilds the field token by token. On removal, a token equal to this
                        // item's id is dropped; on addition, an equal token marks the id as
                        // already present. found and updated are declared outside the field loop,
                        // so once the id is found in one matching field it is not appended to
                        // later ones.
                        String oldParentValue = (String) otherBs.getUserField(otherField.mId);
                        StringBuffer newParentValue = new StringBuffer();
                        if (oldParentValue != null) {
                            StringTokenizer st = new StringTokenizer(oldParentValue);
                            while (st.hasMoreTokens()) {
                                String nextToken = st.nextToken();
                                if (removeFlag && nextToken.equals("" + bs.mId)) {
                                    updated = true; // Ok to remove
                                    continue; // Skip child
                                }
                                if (addFlag && nextToken.equals("" + bs.mId)) {
                                    found = true; // It is already there
                                }
                                newParentValue.append(" " + nextToken);
                            }
                        }
                        // The id is appended only when no matching field already listed it.
                        // Example: an old value '3 8', with this item 12, becomes ' 3 8 12'.
                        if (addFlag && !found) {
                            // we need to add it!
                            String toAppend = " " + bs.mId;
                            if (bs.mId == -1) {
                                // The new item has no id yet, so use the one it will get.
                                toAppend = " " + WorkflowStruct.getIdForNewBug(bs)[0];
                            }
                            newParentValue.append(toAppend);
                            updated = true;
                        }
                        // Every matching field is written into be2, changed or not, but be2 is
                        // stored only when updated is true.
                        be2.setUserField(otherField, newParentValue.toString());
                    }
                }

            }
            // The note reads as the translated label followed by 'context:id' of this item, for
            // example ': 0:57'.
            if (updated) {
                if (addFlag) {
                    be2.setTraceField(otis.mOtherTrack, MainMenu.NOTES, ContextManager.getInstance().getContext(req).getLanguageString("sAddedRelationship", req) + ": " + bs.mContextId + ":" + bs.mId);
                } else {
                    be2.setTraceField(otis.mOtherTrack, MainMenu.NOTES, ContextManager.getInstance().getContext(req).getLanguageString("sRemovedRelationship", req) + ": " + bs.mContextId + ":" + bs.mId);
                }
                // The item is reloaded with getFullBug before the entry is added and stored,
                // instead of reusing the table copy read above.
                otherBs = otherBugManager.getFullBug(otis.mOtherId);
                otherBs.addBugEntry(be2);
                // Note: don't use updateOldParent, as that is for handling our own parent not others!
                otherBugManager.storeBug(otherBs);
            }
        } catch (Exception ex) {
            // Failures are logged and not rethrown, so one broken relationship does not stop the
            // others or the submit.
            ExceptionHandler.handleException(ex);
        }
    }

    /**
     * Processes the reverse relationship for a bug when it is changed.  Notice there
     * are two vectors that you pass in so that if the notes say "added/removed relationship",
     * we will know which one happened.
     *
     * @param req
     * @param bm
     * @param bs
     * @param addOtherTrackList
     * @param removeOtherTrackList
     */
    public static void processReverseRelationships(Request req, BugManager bm, BugStruct bs, Vector addOtherTrackList, Vector removeOtherTrackList) {
        // Removals are mirrored before additions, each entry on its own other item.
        if (removeOtherTrackList.size() > 0) {

            OtherTrackItemStruct otis;
            for (int c = 0; c < removeOtherTrackList.size(); c++) {
                otis = (OtherTrackItemStruct) removeOtherTrackList.elementAt(c);
                updateReverseRelationship(otis, req, bm, bs, true); // true to remove relationship
            }
        }

        if (addOtherTrackList.size() > 0) {

            OtherTrackItemStruct otis;
            for (int c = 0; c < addOtherTrackList.size(); c++) {
                otis = (OtherTrackItemStruct) addOtherTrackList.elementAt(c);
                // When the related item is in this same track and the global
                // sameTrackRelationshipsOneWay property is set, additions are not mirrored.
                // Removals above are still mirrored.
                if (otis.mOtherTrack == bs.mContextId) {
                    Properties props = ContextManager.getGlobalProperties(0);
                    if (props.get("sameTrackRelationshipsOneWay") != null) {
                        continue; // Skip
                    }
                }
                updateReverseRelationship(otis, req, bm, bs, false); // false to add relationship
            }
        }
    }

    /**
     * Add a list of bug ids to a vector of OtherTrackItemStruct's.  These IDs must be
     * on the same track for processing.
     *
     * @param list   Add values to list
     * @param uf     User field that has the information.
     * @param values Values to add.
     */
    public static void addToOtherTrackList(Vector list, UserField uf, String values) {
        // Same as the four-argument form with nothing excluded.
        addToOtherTrackList(list, uf, values, null);
    }

    /**
     * Add a list of bug ids to a vector of OtherTrackItemStruct's.  These IDs must be
     * on the same track for processing.
     *
     * @param list    Add values to list
     * @param uf      User field that has the information.
     * @param values  Values to add.
     * @param exclude Values to exclude from vector
     */
    public static void addToOtherTrackList(Vector list, UserField uf, String values, String exclude) {
        // Splits both strings with Util.string2Vector and adds one entry for each token of values
        // that is not also a token of exclude. Each entry uses the field's other track and
        // other-track field. Example: values '3 5 7' with exclude '5' adds entries for 3 and 7. A
        // repeated token is added each time it appears.
        Vector tokens1 = Util.string2Vector(values);
        Vector tokens2 = Util.string2Vector(exclude);
        Enumeration e = tokens1.elements();
        String next;
        while (e.hasMoreElements()) {
            next = (String) e.nextElement();
            if (!tokens2.contains(next))
                list.addElement(new OtherTrackItemStruct(uf.mOtherTrack, uf.mOtherTrackField, next)); // Add to vector
        }
    }

    /**
     * Just a method to eliminate duplicate code.
     *
     * @param uf
     * @param current
     * @param value
     * @param addOtherTrackList    Additions
     * @param removeOtherTrackList Removals
     */
    private static void updateRelationshipVectors(UserField uf, String current, String value, Vector addOtherTrackList, Vector removeOtherTrackList) {
        // A null current means the field had no value before, so every new id is an addition. An
        // emptied value turns every old id into a removal. Otherwise the two set differences are
        // taken: current '1 2' and value '2 3' removes 1 and adds 3. Reordered ids such as '1 2'
        // and '2 1' produce no entries.
        String sValue = value == null ? null : value.toString();
        String sCurrent = current == null ? null : current.toString();
        if (current == null) { // First time setting so all are additions!
            addToOtherTrackList(addOtherTrackList, uf, sValue);
        } else if (sValue == null || sValue.length() == 0) {
            addToOtherTrackList(removeOtherTrackList, uf, sCurrent);
        } else if (!current.equals(value)) {
            // first get the new additions
            addToOtherTrackList(removeOtherTrackList, uf, sCurrent, sValue);
            addToOtherTrackList(addOtherTrackList, uf, sValue, sCurrent);
        }
    }

    /**
     * Updates one of the parent fields with a new value.  If the value is different from the old one, then the
     * old one will also be stored, as well as entries in removeOtherTrackList and
     * addOtherTrackList will be updated with changes to the relationships if necessary.
     *
     * @param req                  Request from client.
     * @param bs                   Current item
     * @param be                   BugEntry being generated.
     * @param keyname              Entry in request where value can be found.
     * @param addOtherTrackList    Additions
     * @param removeOtherTrackList Removals
     */
    public static void updateUserField(Request req, UserProfile up, UserField uf, BugStruct bs, BugEntry be, String keyname, Vector addOtherTrackList, Vector removeOtherTrackList)
            throws Exception {
        // Captured before any change; later code compares against it and updateRelationshipVectors
        // diffs against it.
        Object current = bs.getUserField(uf.mId); // Premodify value
        Object value = null;

        if (uf.mType == UserField.NUMBER_TYPE) {
            if (req.mCurrent.get(keyname) != null && !req.mCurrent.get(keyname).equals("")) {
                // From here on, a parse failure must reach the user instead of being swallowed by
                // populateBugStruct.
                mCatchMe = 1;
                // Added BigDecimal to avoid large doubles stored with exponentials
                BigDecimal bd = new BigDecimal("" + getDouble(req, keyname, uf.mName));
                value = bd.toPlainString();
            } else {
                value = "";
            }
        } else if (uf.mType == UserField.DATE_TYPE) {
            mCatchMe = 1;
            // Dates are stored as epoch milliseconds in text form, or as an empty string when the
            // value was cleared.
            Date date = getDate(req, keyname, uf.mName, up, "");
            if (null == date) {
                value = "";
            } else {
                value = "" + date.getTime();
            }
        } else if (uf.mType == UserField.PARENTTRACK_TYPE || uf.mType == UserField.CHILDTRACK_TYPE) {
            value = (String) req.mCurrent.get(keyname);
            boolean fromNewRel = false;
            // When the new-relationship button was used for this very field and a certain global
            // property is absent, the posted value is taken as is. The unknown-id filtering and
            // the relationship vectors are then skipped for this field.
            if (req.mCurrent.get("fromNewRelButton") != null && ("" + uf.mId).equals(req.getAttribute("fromNewRelButton"))) {
                Properties props0 = ContextManager.getGlobalProperties(0);
                if (props0.get("ESARISKMGR") == null) {
                    fromNewRel = true;
                }
            }
            // A clone starts with no previous value, so every posted related id counts as an
            // addition and is later mirrored on the other items.
            if (req.mCurrent.get("cloneBugFlag") != null) {
                current = null;
            }
            if (!fromNewRel) {
                value = removeUnknownRelationships(uf, (String) value);
                updateRelationshipVectors(uf, (String) current, (String) value, addOtherTrackList, removeOtherTrackList);
            }
            Vector added = new Vector();
            // only add relationships that aren't already added by fromNewRelButton
            for (int a = 0; !fromNewRel && a < addOtherTrackList.size(); a++) {
                OtherTrackItemStruct otis = (OtherTrackItemStruct) addOtherTrackList.elementAt(a);
                if (otis.mOtherTrack == uf.mOtherTrack) {
                    added.addElement(otis);
                }
            }
            Vector removed = new Vector();
            for (int a = 0; a < removeOtherTrackList.size(); a++) {
                OtherTrackItemStruct otis = (OtherTrackItemStruct) removeOtherTrackList.elementAt(a);
                if (otis.mOtherTrack == uf.mOtherTrack) {
                    removed.addElement(otis);
                }
            }
            if (added.size() > 0) {
                // Entries are joined with commas after the translated 'added relationship' label.
                be.setTraceField(bs.mContextId, MainMenu.NOTES, ContextManager.getInstance().getContext(req).getLanguageString("sUserAddedRelationship", req) + ": " + Util.vector2String(added, ","), true);
            }
            if (removed.size() > 0) {
                be.setTraceField(bs.mContextId, MainMenu.NOTES, ContextManager.getInstance().getContext(req).getLanguageString("sUserRemovedRelationship", req) + ": " + Util.vector2String(removed, ","), true);
            }
        } else if (uf.mType == UserField.CUSTOM_TYPE) {
            mCatchMe = 1;
            // The custom field class computes the value from the request, the item and the entry
            // being built.
            value = uf.customPopulateText(req, bs, be);
            Properties props0 = ContextManager.getGlobalProperties(0);
            if (uf.mCustomClass != null && uf.mCustomClass.startsWith("selroria.custom.adobe")) {
                // A value posted as "ccvfield<id>" overrides the populated one.
                String fieldName = "ccvfield" + uf.mId;
                if (req.mCurrent.get(fieldName) != null) {
                    value = req.mCurrent.get(fieldName);
                }
            }
        } else if ((uf.mType == UserField.LIST_TYPE || uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE || uf.mType == UserField.PROJECT_LIST_TYPE) && uf.mMultiSelect) {
            // Collects the posted selections into a Vector. The single marker MS_EMPTY, planted by
            // populateBugStruct when the field was on the page but nothing was chosen, becomes an
            // empty Vector so the stored selection is cleared.
            value = FilterStruct.getCriteriaVector(req, keyname);
            Vector v = (Vector) value;
            if (v.size() == 1 && v.elementAt(0).equals("MS_EMPTY")) {
                value = new Vector(); // Get to clear up any disabled fields
            }

        } else if (uf.mType == UserField.PRIORITY_LADDER) {
            if (req.mCurrent.get(keyname) != null && !req.mCurrent.get(keyname).equals("")) {
                mCatchMe = 1;
                // A new item has no id yet, so the id returned by nextBugId is used for its slot
                // in the ladder.
                long newPri = getLong(req, keyname, uf.mName);
                long id = bs.mId;
                if (bs.mId < 0) {
                    BugManager bm = ContextManager.getBugManager(req);
                    id = bm.nextBugId(bs);
                }
                // updatePriorityLadder returns the value to store. Text that does not parse as an
                // int leaves pri at -1, so mPriorityLadders stays as it was while the value is
                // still recorded below.
                value = uf.updatePriorityLadder(id, (int) newPri);
                // We should only update the priority ladder for
                // this field if we are not storing 0 (i.e. not set).
                int pri = -1;
                try {
                    pri = Integer.parseInt(value.toString());
                } catch (Exception ex) {
                }
                // A stored 0 means the item is off this ladder, so its entry is removed; any
                // positive place is recorded under the field id.
                if (pri == 0 && bs.mPriorityLadders != null) {
                    bs.mPriorityLadders.remove("" + uf.mId);
                }
                if (pri > 0) {
                    if (bs.mPriorityLadders == null) {
                        bs.mPriorityLadders = new Hashtable();
                    }
                    bs.mPriorityLadders.put("" + uf.mId, "" + value);
                }
                // Regardless of what value was sent to updatePriorityLadder, store whatever was returned
                // update will either be 0 if we want to clear the ladder, and something else if not
                be.setUserField(uf, value);
            }
            // Priority ladders always return here, so they never reach the uniqueness check or the
            // change test below. An empty posted value leaves the field untouched.
            return;
        } else {
            // Any other field type stores the posted text unchanged.
            value = (String) req.mCurrent.get(keyname);
        }

        // For a multi-select this is the Vector's text form; that text is what the uniqueness
        // check receives.
        String sValue = value.toString();
        // A value already held by another item aborts the whole submit with a field error.
        if (checkUniqueFieldError(req, uf, bs, sValue)) {
            mCatchMe = 1;
            String notes = "<P>\n<SUB sInvalidTypeNotes>";
            throw new Exception("<br>\nField [" + uf.mName + "] must have a unique value (another <SUB sBug> already has the value that was entered): " + sValue + notes);
        }

        // Multi-select values are compared as Vectors, element by element in order, so the entry
        // gets the field only when it is first set or the selection changes.
        if (uf.mMultiSelect) {
            if (current == null || !value.equals(current)) {
                be.setUserField(uf, value);
            }
        } else {
            // Single values are compared as text. The field is still written when unchanged if the
            // original history is being cleared, or when a non-empty value belongs to a comment or
            // cumulative field, so that each submit's text reaches the history.
            if (current == null || !sValue.equals(current.toString()) || req.mCurrent.get("clearOriginalHistory") != null
                    // Silly but, since we are just saving the last user text history (which is probably the same), let's allow it so that it goes into the history
                    || (sValue.length() > 0 && (uf.mCommentField || uf.mCumulative))) {
                be.setUserField(uf, value);
                // In PASSIT mode a changed value also triggers a named hookup. The item, the entry
                // and the new text are packed into a fresh Request for it.
                if (ServerConstants.PASSIT && !sValue.equals(current)) {
                    Request tReq = new Request();
                    tReq.mCurrent.put("bs", bs);
                    tReq.mCurrent.put("be", be);
                    tReq.mCurrent.put("sValue", sValue);
                    HookupManager.getInstance().callHookup("com.other.SubmitBug.updateUserField", tReq, uf);
                }

            }
        }
    }

    /**
     * Filters every item in the field's context for the value, closed items included. The filter
     * can return near matches, so each hit is compared exactly. Returns true only when an exact
     * match belongs to another item. An exact match on the item being edited stops the scan with
     * false; an empty value or a field without mUniqueValue always returns false.
     */
    public static boolean checkUniqueFieldError(Request req, UserField uf, BugStruct bs, Object value) {
        String sValue = value.toString();
        if (uf.mUniqueValue && sValue.length() > 0) {
            mCatchMe = 1;
            FilterStruct fs = new FilterStruct(uf.mContextId);
            BugManager bm = ContextManager.getBugManager(uf.mContextId);
            Vector v = new Vector();
            v.addElement(value);
            fs.setUserField(uf, v);
            fs.mHideClosed = false;
            // The filter runs over the whole item list each time, so the cost grows with the size
            // of the track.
            Hashtable passed = fs.filterBugs(bm.getBugList().elements(), req, null);
            if (passed.size() > 0) {
                // Only report an error if another bug has that value,
                // not if the matching bug is the one being edited.
                boolean throwError = false;
                Enumeration e = passed.elements();
                while (e.hasMoreElements()) {
                    BugStruct checkBs = (BugStruct) e.nextElement();
                    String compValue = (String) checkBs.getUserField(uf);
                    if (!sValue.equals(compValue)) {
                        continue; // No need to check it since filter already checked and merely highlighted!
                    }
                    // Exact match.  Throw error if not this bug that we are editing!
                    if (bs != null && checkBs.mId == bs.mId) {
                        throwError = false;
                        break;
                    } else {
                        throwError = true;
                    }
                }

                if (throwError) {
                    return true; // Another bug was found with the same value!
                }
            }
        }
        return false; // Everything is ok.
    }

    /**
     * The FIT_TINY text alone becomes an empty string. A blank paragraph followed by that text
     * collapses into just the text, so an editor left empty does not store markup as content.
     */
    public static String fixEmptyTinyText(String in) {
        if (HtmlDescription.FIT_TINY.equals(in))
            return "";
        in = Util.replaceString(in, "<p>&nbsp;</p>\r\n" + HtmlDescription.FIT_TINY, HtmlDescription.FIT_TINY);
        return in;
    }

    /**
     * Copies posted values onto bs and builds one BugEntry describing the changes, which is
     * appended to bs only at the very end. The item itself is not stored here. Only a parent
     * updated under addChildToIdPrefix and a closed parent that gets reopened are stored directly.
     * A status of 'BULK' switches to bulk rules, where every standard field needs its check box.
     */
    public static void populateBugStruct(BugStruct bs, Request req, String status, boolean isParent, Vector addOtherTrackList, Vector removeOtherTrackList) throws Exception {

        BugManager bm = ContextManager.getBugManager(req);
        boolean bulk = status.equals("BULK");
        String assignedTo = "";
        String description = "";
        String errorMessage = "";
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        // Runs before any field is copied, because checkNoUniqueProjectChange reads the old
        // project from bs.mProject, which is overwritten further down.
        if (amUpdating(req, bulk, "check" + MainMenu.PROJECT, "mProject")) {
            checkNoUniqueProjectChange(bs, req); // this will throw an exception if needed
        }

        // In bulk mode the status comes from mNewStatus only when its box is ticked. Closing a
        // parent with open children is refused by keeping the current status and adding an error
        // message rather than throwing, so the rest of the bulk run continues.
        if (bulk) {
            String checked = req.getAttribute("check" + MainMenu.STATUS);
            if (checked != null && checked.length() > 0) {
                status = req.getAttribute("mNewStatus");
                Properties props = ContextManager.getGlobalProperties(req);

                // The closed-status text is resolved from the configured substitution, so the
                // comparison follows the configured label.
                String closedString = HttpHandler.subst("<SUB sClosedComparison>", req, null);
                if (props.getProperty("disableParentChild") == null) {
                    if (status.equals(closedString) && bm.isParent(bs.mId)) {
                        Vector v = bm.getChildren(bs.mId);
                        boolean notClosed = false;
                        Enumeration e = v.elements();
                        while (e.hasMoreElements()) {
                            BugStruct child = (BugStruct) e.nextElement();
                            if (!child.mCurrentStatus.equals(closedString)) {
                                notClosed = true;
                                break;
                            }
                        }
                        if (notClosed) {
                            errorMessage += "<SUB sError>: <SUB sBug> " + bs.mUniqueProjectId + " <SUB sCloseParentError>";
                            status = bs.mCurrentStatus; // no status change
                        }
                    }
                }
            } else {
                status = bs.mCurrentStatus;
            }

            // The posted assignee is used only when its box is ticked; otherwise the current
            // assignee is kept.
            checked = req.getAttribute("check" + MainMenu.ASSIGNEDTO);
            if (checked != null && checked.length() > 0) {
                assignedTo = req.getAttribute("mAssignedTo");
            } else {
                assignedTo = bs.mCurrentAssignedTo;
            }

            // Without a ticked description box, the description stays empty in the new entry.
            checked = req.getAttribute("check" + MainMenu.DESCRIPTION);
            if (checked != null && checked.length() > 0) {
                // Only pass in a description if they have checked the description button.
                description = req.getAttribute("mDescription");
            }
        } else {
            // A missing assignee keeps the current one. '[CREATOR]' is replaced by the item's
            // creator and written back into the request, so later readers of mAssignedTo, such as
            // sendNotifications, see the real login.
            if (req.mCurrent.get("mAssignedTo") == null) {
                assignedTo = bs.mCurrentAssignedTo; // Exception to the put-all-in-except-blank rule since this can't be blanked out
            } else {
                assignedTo = req.getAttribute("mAssignedTo");
                if (assignedTo.equals("[CREATOR]")) {
                    assignedTo = bs.mEnteredBy;
                    req.mCurrent.put("mAssignedTo", assignedTo);
                }
            }
            description = req.getAttribute("mDescription");
        }
        // Description cleanup runs in both modes, before the text goes into the entry.
        description = fixEmptyTinyText(description);
        description = CheckMail.convertMicrosoftExtendedChars(description);
        // An mEnteredDate posted with the request dates the entry; otherwise the current time is
        // used.
        Date enteredDate = getDate(req, "mEnteredDate", up);
        if (enteredDate == null) {
            enteredDate = new Date();
        }
        // Every trace below is added to this one entry, which becomes a single history record.
        BugEntry be = new BugEntry(req.getAttribute("login"), status, assignedTo, description, enteredDate);

        // Each standard field below is copied and traced only when its value actually differs, so
        // an unchanged field leaves no trace in history.
        if (amUpdating(req, bulk, "check" + MainMenu.SUBJECT, "mSubject") && req.mCurrent.get("mSubject") != null) {
            String newVal = req.getAttribute("mSubject");
            if (!bs.mSubject.equals(newVal)) {
                bs.mSubject = newVal;
                be.setTraceField(bs.mContextId, MainMenu.SUBJECT, newVal);
            }
        }
        // A new item records its project even when unchanged, so its first history entry always
        // carries the project.
        if (amUpdating(req, bulk, "check" + MainMenu.PROJECT, "mProject")) {
            String newVal = req.getAttribute("mProject");
            if (!bs.mProject.equals(newVal)) {
                bs.mProject = newVal;
                be.setTraceField(bs.mContextId, MainMenu.PROJECT, bs.mProject);
            } else if (bs.mId == -1) {
                // For new bugs, we always want to set the project.
                be.setTraceField(bs.mContextId, MainMenu.PROJECT, bs.mProject);
            }
        }
        if (amUpdating(req, bulk, "check" + MainMenu.AREA, "mArea")) {
            String newVal = req.getAttribute("mArea");
            if (!bs.mArea.equals(newVal)) {
                bs.mArea = newVal;
                be.setTraceField(bs.mContextId, MainMenu.AREA, bs.mArea);
            }
        }
        if (amUpdating(req, bulk, "check" + MainMenu.ENVIRONMENT, "mEnvironment")) {
            String newVal = req.getAttribute("mEnvironment");
            if (!bs.mEnvironment.equals(newVal)) {
                bs.mEnvironment = newVal;
                be.setTraceField(bs.mContextId, MainMenu.ENVIRONMENT, bs.mEnvironment);
            }
        }
        if (amUpdating(req, bulk, "check" + MainMenu.VERSION, "mVersion")) {
            String newVal = req.getAttribute("mVersion");
            if (!bs.mVersion.equals(newVal)) {
                bs.mVersion = newVal;
                be.setTraceField(bs.mContextId, MainMenu.VERSION, bs.mVersion);
            }
        }
        // oldPriority lets one trace cover every path below. A non-numeric posted priority keeps
        // the existing value. Only when none is set yet (negative) does it fall back to the
        // configured default, and to 3 if that default is not a number.
        int oldPriority = bs.mPriority;
        if (amUpdating(req, bulk, "check" + MainMenu.PRIORITY, "mPriority")) {
            try {
                bs.mPriority = Integer.parseInt(req.getAttribute("mPriority"));
            } catch (Exception e) {
                if (bs.mPriority < 0) // else already set above!
                {
                    try {
                        bs.mPriority = Integer.parseInt(HttpHandler.subst("<SUB sDefaultPriority>", req, null));
                    } catch (Exception ex) {
                        bs.mPriority = 3;
                    }
                }
            }
        } else if (bs.mPriority < 0) {
            try {
                bs.mPriority = Integer.parseInt(HttpHandler.subst("<SUB sDefaultPriority>", req, null));
            } catch (Exception ex) {
                bs.mPriority = 3;
            }

        }
        // The priority is traced only when the number differs, including when a default was just
        // assigned to a new item.
        if (bs.mPriority != oldPriority) {
            be.setTraceField(bs.mContextId, MainMenu.PRIORITY, "" + bs.mPriority);
        }

        if (amUpdating(req, bulk, "check" + MainMenu.NOTIFYLIST, "mNotifyList")) {
            // We are going to use extractNotifyElements to normalize
            // this field since it will make sure that there are
            // no duplicates and remove unknown/inactive users.
            // If something has actually changed, then place it in the
            // BugEntry so the user knows.
            String[] oneTime = new String[1];
            // oneTime is an out-parameter: extractNotifyElements fills its first slot with the
            // one-time recipients, separately from the normalised list it returns.
            String notifyList = BugStruct.extractNotifyElements(req, bs.mContextId, req.getAttribute("mNotifyList"), oneTime);
            if (!bs.mNotifyList.equals(notifyList)) {
                bs.mNotifyList = notifyList;
                be.setTraceField(bs.mContextId, MainMenu.NOTIFYLIST, bs.mNotifyList);
            }
            // A non-empty one-time list is noted in history and handed on through OneTimeNotify.
            if (oneTime[0].length() > 0) {
                be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst("<SUB sNotified> ", null, null) + oneTime[0]);
                req.mCurrent.put("OneTimeNotify", oneTime[0]);
            }
        }

        // The browser sends nothing for a multi-select with no option chosen. The companion
        // CheckEmpty field proves the control was on the page, so the MS_EMPTY marker lets
        // updateUserField clear the selection instead of skipping the field.
        Hashtable userFields = bm.getFieldTable();
        Enumeration fields = userFields.elements();
        UserField uf;
        while (fields.hasMoreElements()) {
            uf = (UserField) fields.nextElement();
            if (uf != null) {
                if (uf.mMultiSelect && req.mCurrent.get("field" + uf.mId) == null && req.mCurrent.get("field" + uf.mId + "CheckEmpty") != null) {
                    // then nothing was selected but it was put on the page!
                    req.mCurrent.put("field" + uf.mId, "MS_EMPTY");
                }
            }
        }

        Hashtable fields1 = bm.getFieldTable();
        String fname;
        {
            String current = null;
            Enumeration e = fields1.keys();
            while (e.hasMoreElements()) {
                fname = (String) e.nextElement();
                uf = (UserField) fields1.get(fname);
                // Before any field changes, a ranking custom field with a specific class and
                // formula '2' is asked for its value in mode 0, which is kept in current. If
                // several fields match, the last one enumerated wins.
                if (uf.mType == UserField.CUSTOM_TYPE && "selroria.custom.esab.RankingCustomUserField".equals(uf.mCustomClass) && "2".equals(uf.mCustomClassFormula)) {
                    // Current sum of ranksum
                    current = uf.customColumnValue(req, null, 0, bs);
                }
            }

            Enumeration fieldKeys = fields1.keys();
            while (fieldKeys.hasMoreElements()) {

                fname = (String) fieldKeys.nextElement();
                uf = (UserField) fields1.get(fname);
                // Cleared per field, so a swallowed error in one field cannot carry the flag into
                // the next.
                mCatchMe = 0;
                try {
                    String fieldName = ("field" + uf.mId);
                    // An unchecked checkbox posts nothing. The checkboxMarker<id> field shows it
                    // was on the page, so 'off' is stored instead of skipping it.
                    if (uf.mType == UserField.CHECKBOX_TYPE) {
                        if (req.mCurrent.get("checkboxMarker" + uf.mId) != null) {
                            if (req.mCurrent.get(fieldName) == null) {
                                // If they unchecked the box, we need to turn it off.
                                req.mCurrent.put(fieldName, "off");
                            }
                        }
                    }

                    // Text areas get the same character conversion and empty-editor cleanup as the
                    // description.
                    if (uf.mType == UserField.TEXTAREA_TYPE) {
                        String val = (String) req.mCurrent.get(fieldName);
                        if (val != null) {
                            // fix foreign characters
                            val = CheckMail.convertMicrosoftExtendedChars(val);
                            // cleanup any blank remnants
                            req.mCurrent.put(fieldName, fixEmptyTinyText(val));
                        }
                    }

                    // Fields absent from the request keep their stored value.
                    if (req.mCurrent.get(fieldName) == null) {
                        continue; // skip this one if not there
                    }

                    // In bulk mode, uf<id> is the user field's own check box, used in place of the
                    // check<n> boxes of the standard fields.
                    if (amUpdating(req, bulk, "uf" + uf.mId, fieldName)) {
                        updateUserField(req, up, uf, bs, be, fieldName, addOtherTrackList, removeOtherTrackList);
                    }
                } catch (Exception ex) {
                    // Only errors raised after mCatchMe was set to 1 abort the submit; others skip
                    // just this field.
                    if (mCatchMe == 1) {
                        throw ex;
                    }
                }
            }
            // After all fields are applied, the pre-change value is passed to the ranking field
            // through field<id>-current, and its new value is computed in mode 1 against be.
            // current is reassigned each time, so a second such field would receive the first
            // one's new value.
            Enumeration currentKeys = fields1.keys();
            while (currentKeys.hasMoreElements()) {
                fname = (String) currentKeys.nextElement();
                uf = (UserField) fields1.get(fname);
                if (uf.mType == UserField.CUSTOM_TYPE && "selroria.custom.esab.RankingCustomUserField".equals(uf.mCustomClass) && "2".equals(uf.mCustomClassFormula)) {
                    // Current sum of ranksum
                    req.mCurrent.put("field" + uf.mId + "-current", current);
                    current = uf.customColumnValue(req, be, 1, bs);
                }
            }
        }

        // Estimated hours, actual hours and percent complete always update bs when changed. On a
        // parent item, though, the change is traced only when regularFieldsForPM is '1'.
        if (amUpdating(req, bulk, "check" + MainMenu.ESTIMATEDHOURS, "mEstimatedHours")) {
            double newDouble = getDouble(req, "mEstimatedHours");
            // The comparison is exact, so posting the same number produces no trace. A blank
            // posted value counts as 0.
            if (newDouble != bs.mEstimatedHours) {
                bs.mEstimatedHours = newDouble;
                Properties props = ContextManager.getGlobalProperties(req);
                if (!isParent || "1".equals(props.getProperty("regularFieldsForPM"))) {
                    be.setTraceField(bs.mContextId, MainMenu.ESTIMATEDHOURS, bs.mEstimatedHours + "");
                }
            }
        }
        if (amUpdating(req, bulk, "check" + MainMenu.ACTUALHOURS, "mActualHours")) {
            double newDouble = getDouble(req, "mActualHours");
            if (newDouble != bs.mActualHours) {
                bs.mActualHours = newDouble;
                Properties props = ContextManager.getGlobalProperties(req);
                if (!isParent || "1".equals(props.getProperty("regularFieldsForPM"))) {
                    be.setTraceField(bs.mContextId, MainMenu.ACTUALHOURS, bs.mActualHours + "");
                }
            }
        }

        if (amUpdating(req, bulk, "check" + MainMenu.PERCENTCOMPLETE, "mPercentComplete")) {
            double newDouble = getDouble(req, "mPercentComplete");
            if (newDouble != bs.mPercentComplete) {
                bs.mPercentComplete = newDouble;
                Properties props = ContextManager.getGlobalProperties(req);
                if (!isParent || "1".equals(props.getProperty("regularFieldsForPM"))) {
                    be.setTraceField(bs.mContextId, MainMenu.PERCENTCOMPLETE, bs.mPercentComplete + "");
                }
            }
        }

        // On a parent without regularFieldsForPM the posted date is ignored. process has already
        // parsed this date, so a bad value would have thrown before any item was loaded.
        if (amUpdating(req, bulk, "check" + MainMenu.REQUESTEDDUEDATE, "mRequestedDueDate")) {
            Properties props = ContextManager.getGlobalProperties(req);
            if (!isParent || "1".equals(props.getProperty("regularFieldsForPM"))) {
                Date newDate = getDate(req, "mRequestedDueDate", up);
                bs.mRequestedDueDate = newDate;
                if (newDate == null) {
                    if (req.mCurrent.get("mRequestedDueDate") != null) {
                        be.setTraceField(bs.mContextId, MainMenu.REQUESTEDDUEDATE, null);
                    }
                } else {
                    be.setTraceField(bs.mContextId, MainMenu.REQUESTEDDUEDATE, bs.mRequestedDueDate.getTime() + "");
                }
            }
        } else {
            // Re-record the existing date in the new history entry.
            if (bs.mRequestedDueDate != null) {
                be.setTraceField(bs.mContextId, MainMenu.REQUESTEDDUEDATE, bs.mRequestedDueDate.getTime() + "");
            }
        }
        // Same rules as the requested due date, applied to the actual completion date.
        if (amUpdating(req, bulk, "check" + MainMenu.ACTUALCOMPLETIONDATE, "mActualCompletionDate")) {
            Properties props = ContextManager.getGlobalProperties(req);
            if (!isParent || "1".equals(props.getProperty("regularFieldsForPM"))) {
                Date newDate = getDate(req, "mActualCompletionDate", up);
                bs.mActualCompletionDate = newDate;
                if (newDate == null) {
                    if (req.mCurrent.get("mActualCompletionDate") != null) {
                        be.setTraceField(bs.mContextId, MainMenu.ACTUALCOMPLETIONDATE, null);
                    }
                } else {
                    be.setTraceField(bs.mContextId, MainMenu.ACTUALCOMPLETIONDATE, bs.mActualCompletionDate.getTime() + "");
                }
            }
        } else {
            // Re-record the existing date in the new history entry.
            if (bs.mActualCompletionDate != null) {
                be.setTraceField(bs.mContextId, MainMenu.ACTUALCOMPLETIONDATE, bs.mActualCompletionDate.getTime() + "");
            }
        }

        // The parent may be posted as a number, as blank (0, meaning no parent), or as a unique ID
        // looked up in this context.
        if (amUpdating(req, bulk, "check" + MainMenu.PARENT, "mParent")) {
            String trimmedParent = req.getAttribute("mParent").trim();
            long oldParent = bs.mParent;

            try {
                Long parent = new Long(0);
                if (!trimmedParent.equals("")) {
                    parent = new Long(trimmedParent);
                }
                // A number is taken as the parent's id (a text that is no number is tried as a
                // unique ID below); an id with no issue is refused after the cyclical check.
                bs.mParent = parent.longValue();

            } catch (Exception parentEx) {
                // A returned text equal to the input means no unique ID matched, and a non-blank
                // value is then rejected.
                String temp = ModifyBug.getIdByUniqueId(trimmedParent, bm.mContextId);
                if (!temp.equals(trimmedParent)) {
                    try {
                        bs.mParent = Long.parseLong(temp);
                    }
                    catch (Exception x) {
                        // Nothing should occur here, just let the logic continue.
                    }
                } else {
                    String check = (String) req.mCurrent.get("mParent");
                    check = check.trim();
                    if (check != null && !check.equals("")) { // if it was blank, don't throw an exception saying that it has a cyclical reference!
                        throw new Exception("<br>Field [<SUB sColumnParent>] must be a number or a unique ID." + "<BR><SUB sInvalidTypeNotes>");
                    }
                }
            }

            // The cycle check runs before the existence check, on the id just chosen; a parent of
            // 0 passes at once.
            String cyclicalError = checkForCyclicalReference(bm, bs.mId, bs.mParent);
            if (cyclicalError != null) {
                throw new Exception("<br>Field [<SUB sColumnParent>] contains a cyclical reference:<BR><BR>" + cyclicalError + "<SUB sInvalidTypeNotes>");
            }

            // A changed, non-zero parent must exist in the table; otherwise the submit aborts.
            if (oldParent != bs.mParent) {
                if (bs.mParent != 0) {
                    // a parent that is not there is refused, to help users having an invalid entry.
                    if (bm.getBugFromBugTable(bs.mParent) == null) {
                        throw new Exception("<SUB sNoParentError>" + bs.mParent + "<SUB sPressBackButton>");
                    }
                }
                be.setTraceField(bs.mContextId, MainMenu.PARENT, bs.mParent + "");
            }

            // Note: We will need to update the old parent at the end after we have comitted!
            if (oldParent > 0 && oldParent != bs.mParent) {
                req.mCurrent.put("oldParent", new Long(oldParent));
            }
            if (bs.mParent > 0) {
                try {
                    // Optional, activated by addChildToIdPrefix.
                    Properties props = ContextManager.getGlobalProperties(0);
                    // With addChildToIdPrefix set, the parent records this item as a child and is
                    // stored immediately, and the position it returns is kept on the child.
                    // Failures here are only logged.
                    if (props.get("addChildToIdPrefix") != null) {
                        BugStruct parentBs = bm.getFullBug(bs.mParent);
                        bs.mChildPosition = parentBs.addChild(bs); // Get location of where we are in parent's child array.
                        bm.storeBug(parentBs);
                        parentBs.clearBugEntries();
                    }
                }
                catch (Exception childEx) {
                    ExceptionHandler.handleException(childEx);
                }
            }
        }
        Properties props = ContextManager.getGlobalProperties(req);
        String closedString = HttpHandler.subst("<SUB sClosedComparison>", req, null);
        // When this item is not being closed but its parent is closed, the parent is reopened to
        // the default status with a note, stored at once, and a notice is added to errorMessage.
        if (props.getProperty("disableParentChild") == null) // check to see if these checks should take place.
        {
            // don't re-open a parent if we are closing a child though!
            if (!status.equals(closedString) && bs.mParent > 0) {
                BugStruct parentCheck = null;
                try {
                    parentCheck = bm.getBugFromBugTable(bs.mParent);
                } catch (Exception ex) {
                    // Nothing to do here so just let the logic continue.
                }

                String openString = HttpHandler.subst("<SUB sDefaultStatus>", req, null);
                if (parentCheck != null && parentCheck.mCurrentStatus.equals(closedString)) {
                    parentCheck = bm.getFullBug(parentCheck.mId);
                    errorMessage += "<br>\n<SUB sNote>: <SUB sBug> " + parentCheck.mUniqueProjectId + " <SUB sOpenedParentNote>";
                    BugEntry be2 = new BugEntry(req.getAttribute("login"), openString, parentCheck.mCurrentAssignedTo, "");
                    String notes = HttpHandler.subst("<SUB sBug> " + parentCheck.mUniqueProjectId + " <SUB sOpenedParentNote>", null, null);
                    be2.setTraceField(bs.mContextId, MainMenu.NOTES, notes);
                    parentCheck.addBugEntry(be2);
                    bm.storeBug(parentCheck);
                    parentCheck = bm.getFullBug(parentCheck.mId);
                }
            }
        }

        // A clone records where it came from only when recordCloningHistory is set; cloningComment
        // is filled in by process.
        if (req.mCurrent.get("cloneBugFlag") != null && req.mCurrent.get("recordCloningHistory") != null) {
            be.setTraceField(bs.mContextId, MainMenu.NOTES, req.getAttribute("cloningComment"));
        }
        if (bulk) {
            be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst("<SUB sBulkUpdate>", null, null));
        }
        // AutoChange carries a substitution template that is resolved and added as a note.
        if (req.mCurrent.get("AutoChange") != null) {
            be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst((String) req.mCurrent.get("AutoChange"), null, null));
        }

        String soapSuppress = req.getAttribute("mSuppress");
        // mSuppress is 'on' in any letter case, or '1'. The other keys come from the form. The
        // same keys are tested again in sendNotifications to skip sending.
        if (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null || soapSuppress.toLowerCase().equals("on") || soapSuppress.equals("1") || req.mCurrent.get("bulkSuppress") != null) {
            be.setTraceField(bs.mContextId, MainMenu.NOTES, HttpHandler.subst("<SUB sNotificationSuppressedOnEdit>", null, null));
        }
        if (errorMessage.length() > 0) {
            req.mCurrent.put("errorMessage", errorMessage);
        }

        // The entry is added last so that it holds every trace collected above.
        bs.addBugEntry(be);
    }

    /**
     * Runs after the child is stored. It reads the oldParent value placed by populateBugStruct,
     * and when that key is absent it keeps -1 and does nothing. Otherwise it reloads the former
     * parent and stores it only when recalcPM returns true.
     */
    public void updateOldParent(Request req) {
        BugManager bm = ContextManager.getBugManager(req);
        long oldParent = -1;
        try {
            oldParent = ((Long) req.mCurrent.get("oldParent")).longValue();
        } catch (Exception e) {
            // nothing to do here as this is an expected behavior sometimes.
        }
        if (oldParent != -1) {
            BugStruct oldParentBug = null;
            try {
                oldParentBug = bm.getFullBug(oldParent);
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
            }
            if (oldParentBug != null) {
                if (oldParentBug.recalcPM()) {
                    try {
                        bm.storeBug(oldParentBug, 1); // Go ahead and update the underlying record.
                    } catch (Exception e) {
                        ExceptionHandler.handleException(e);
                    }
                }
            }
        }
    }

    /**
     * Verifies that, if there are Group Control associations, then, if they are mandatory, they should be
     * populated.
     *
     * @param r
     * @return
     */
    public boolean verifyMandatoryFieldsPopulated(Request r, WorkflowStruct wf) {
        // Checks standard fields 0 to 28 and then user fields, which are controlled under id+100.
        // A field is mandatory when controlVal with the mandatory flag gives anything other than
        // '0' while the plain call gives null. Only fields present in the request are checked. On
        // failure it sets the error page and message and returns false.
        ConfigInfo ci = ContextManager.getConfigInfo(r);
        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        Vector groupNames = (Vector) r.mLongTerm.get("group");
        Vector groups = ContextManager.getBugManager(r).getGroups(groupNames);
        // Without groups in the session nothing is enforced and the check passes.
        if (groupNames == null) {
            return true; // no group
        }
        String val;
        StringBuffer errors = new StringBuffer();
        for (int c = 0; c < 29; c++) {
            val = NewBug.controlVal(r, c, groups, fieldControl, wf, false);
            String mand = NewBug.controlVal(r, c, groups, fieldControl, wf, true);
            // A mandatory standard field fails when it was posted as an empty string; an absent
            // key is not checked.
            if (mand != null && !mand.equals("0") && val == null) { // it is controlled
                Integer fieldNo = new Integer(c);
                String fieldName = (String) MainMenu.mFieldNameTable.get(fieldNo);
                if (fieldName != null) {
                    String fieldKey = fieldName;
                    String fieldVal = (String) r.mCurrent.get(fieldKey); // Must be overriden
                    if (fieldVal != null) { // fields that are not on the page are not checked
                        if (fieldVal.length() == 0) {
                            errors.append(MainMenu.mTitleTable.get(fieldNo) + "<br>\n");
                        }
                    }
                }
            }
        }
        Hashtable userFields = ci.getHashtable(ConfigInfo.FIELDS);
        BugManager bm = ContextManager.getBugManager(r);
        Hashtable fieldStruct = bm.getFieldTable();
        UserField uf;
        Properties props = ContextManager.getGlobalProperties(0); // Get the global properties.

        // With noMandCheckAfterSubmit set, user fields are evaluated without the workflow, so
        // workflow-specific mandatory rules do not apply to them.
        boolean noMandCheckAfterSubmit = (props.get("noMandCheckAfterSubmit") != null);
        Enumeration e = userFields.keys();
        while (e.hasMoreElements()) {
            String fname = (String) e.nextElement();
            uf = (UserField) fieldStruct.get(fname);
            if (uf != null) {
                String mand;
                if (noMandCheckAfterSubmit) // Passes wf=null.
                {
                    val = NewBug.controlVal(r, uf.mId + 100, groups, fieldControl, null, false);
                    mand = NewBug.controlVal(r, uf.mId + 100, groups, fieldControl, null, true);
                } else {
                    val = NewBug.controlVal(r, uf.mId + 100, groups, fieldControl, wf, false);
                    mand = NewBug.controlVal(r, uf.mId + 100, groups, fieldControl, wf, true);
                }
                if (mand != null && !mand.equals("0") && val == null) { // it is controlled
                    String fieldVal = (String) r.mCurrent.get("field" + uf.mId); // Must be overriden
                    boolean dropdown = uf.mType == UserField.LIST_TYPE || uf.mType == UserField.USER_LIST_TYPE || uf.mType == UserField.GROUP_LIST_TYPE || uf.mType == UserField.PROJECT_LIST_TYPE;
                    String selectText = HttpHandler.subst("<SUB sSelectMandatory>", r, null);
                    String trans = UserField.getNameTranslation(r, uf);
                    if (dropdown) {
                        // A drop-down fails while it still shows the 'select' placeholder text,
                        // unless the workflow's auto-change for that field sets exactly that text.
                        // Other types fail only when posted empty.
                        if (selectText.equals(fieldVal) && (wf == null || wf.wfAutoChange == null || !selectText.equals(wf.wfAutoChange.get("auto-" + (uf.mId + 100))))) {
                            errors.append(trans + "<br>\n");
                        }
                    } else {
                        if (fieldVal != null && fieldVal.length() == 0) {
                            errors.append(trans + "<br>\n");
                        }
                    }
                }
            }
        }

        // Failures are collected first, so the user sees every missing field at once under a
        // single heading.
        if (errors.length() > 0) {
            errors.insert(0, "<SUB sMandatoryErrorMessage>:<br>");
            errors.append("<SUB sAttachmentBackNote>");
            r.mCurrent.put("page", "com.other.error");
            r.mCurrent.put("errorMessage", errors.toString());
            return false;
        }
        return true;
    }

    /**
     * Skipped entirely in PASSIT mode. Unless a suppress flag is set, it picks the assignee to
     * mail and fills the values used by the subject template, then hands off to MailManager. The
     * recipients MailManager reports are recorded in the request even when sending was suppressed.
     */
    public static void sendNotifications(Request req, BugStruct bs, UserProfile up, WorkflowStruct wf, String loggedIn) {

        // Don't send notifications in pass it requirements.
        if (ServerConstants.PASSIT)
            return;
        ConfigInfo ci = ContextManager.getConfigInfo(req);
        BugManager bm = ContextManager.getBugManager(req);
        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS); // Notification uses it
        String soapSuppress = req.getAttribute("mSuppress");
        if (req.mCurrent.get("suppress") != null || req.mCurrent.get("bottomSuppress") != null || soapSuppress.equals("1") || soapSuppress.equals("on") || req.mCurrent.get("bulkSuppress") != null) {
            // We are clearly not notifying anyone!
        } else {
            String assignedTo = req.getAttribute("mAssignedTo");
            // We are only reassigning in bulk if user requests it
            if (req.mCurrent.get("BULK") != null) {
                String checked = req.getAttribute("check" + MainMenu.ASSIGNEDTO);
                if (checked == null || checked.length() == 0) {
                    assignedTo = null;
                }
            }

            if (assignedTo == null || assignedTo.trim().length() == 0) {
                assignedTo = bs.mCurrentAssignedTo;
            }

            String oldAssignedTo = bs.mCurrentAssignedTo;
            if (oldAssignedTo == null) {
                oldAssignedTo = "";
            }
            String assignedToReplace = assignedTo;
            String oldAssignedToReplace = oldAssignedTo;
            String loggedInReplace = loggedIn;

            Properties server = ContextManager.getGlobalProperties(req);
            // With secureNotification set, names are replaced by '[hidden]', or by the user's tag
            // where one is set, before they go into the notification text.
            if (server.get("secureNotification") != null) //in case of a data secure env.
            {   //Assume [hidden] first.
                assignedToReplace = "[hidden]";
                oldAssignedToReplace = "[hidden]";
                loggedInReplace = "[hidden]";
                //See if user tags were set
                UserProfile t_up;
                if (assignedTo != null) {
                    t_up = bm.getUserProfile(assignedTo);
                    if (t_up != null && t_up.mUserTag != null && !t_up.mUserTag.equals("")) {
                        assignedToReplace = t_up.mUserTag;
                    }
                }

                if (oldAssignedTo != null) {
                    t_up = bm.getUserProfile(oldAssignedTo);
                    if (t_up != null && t_up.mUserTag != null && !t_up.mUserTag.equals("")) {
                        oldAssignedToReplace = t_up.mUserTag;
                    }
                }

                if (loggedIn != null) {
                    t_up = bm.getUserProfile(loggedIn);
                    if (t_up != null && t_up.mUserTag != null && !t_up.mUserTag.equals("")) {
                        loggedInReplace = t_up.mUserTag;
                    }
                }
            }
            // Create a trimmed subject to save trimming issues when substituting in
            String notifyTrimSubject = new String(bs.mSubject);
            // A 40-character subject becomes its first 30 characters followed by ' ..'.
            if (notifyTrimSubject.length() > 30) {
                notifyTrimSubject = notifyTrimSubject.substring(0, 30) + " ..";
            }
            req.mCurrent.put("NotifyTrimSubject", notifyTrimSubject);

            req.mCurrent.put("NotifyAction", " <SUB sNotificationEnteredBy> " + loggedInReplace);
            // By default we just want to show the assigned to so user knows who it was sent to
            req.mCurrent.put("NotifyAssignment", assignedToReplace);
            if (bs != null) {
                // don't update this value if we are creating, and set it to the new value
                if (bs.mBugHistory.size() > 1) {
                    req.mCurrent.put("NotifyAction", " <SUB sNotificationUpdatedBy> " + loggedInReplace);
                    if (!oldAssignedTo.equals(assignedTo)) {
                        req.mCurrent.put("NotifyAssignment", oldAssignedToReplace + "->" + assignedToReplace);
                    }
                }
            }
            // The item's values are exposed as bs.* substitutions before the subject template is
            // resolved.
            HttpHandler.populateObject(req.mCurrent, "bs.", bs, up);
            String mailSubject = HttpHandler.subst("<SUB sNotificationSubject>", req, strings);
            // The subject is capped at 900 characters, and carriage returns and line feeds become
            // spaces, because a mail subject is a single header line.
            if (mailSubject.length() > 900) {
                mailSubject = mailSubject.substring(0, 900);
            }
            // email should not allow newlines in the subject!
            mailSubject = mailSubject.replace('\r', ' ');
            mailSubject = mailSubject.replace('\n', ' ');

            Properties props = ContextManager.getGlobalProperties(req);
            if (props.get("disableNotifyAssignedTo") != null) {
                assignedTo = null;
            }

            // The assignee is left out when they made the change themselves, unless the request
            // came from a mail rule or the user's profile disables skipping the submitter. The
            // notify list is mailed either way.
            if (req.mCurrent.get("FROMMAILRULE") == null && (up == null || !up.mDisableSkipSubmitter) && assignedTo != null && loggedIn != null && assignedTo.equals(loggedIn)) {
                // just notify the notify list
                // don't notify the creator if they assigned to themselves.
                MailManager.sendMail(null, bs, mailSubject, wf, req);
            } else {
                // notify person that it is assigned to.
                MailManager.sendMail(assignedTo, bs, mailSubject, wf, req);
            }
        }
        // whoNotify and whoSkipped come from MailManager's record of its last send; the page then
        // shows either the notified or the no-one-notified message.
        String whoNotify = MailManager.lastNotified();
        req.mCurrent.put("whoNotify", whoNotify);
        if (whoNotify.length() > 0) {
            req.mCurrent.put("lastNotified", "<SUB sNotifyMessage>");
        } else {
            req.mCurrent.put("lastNotified", "<SUB sNoNotifyMessage>");
        }

        String whoSkipped = MailManager.lastSkipped();
        req.mCurrent.put("whoSkipped", whoSkipped);
        if (whoSkipped.length() > 0) {
            req.mCurrent.put("lastSkipped", "<SUB sNotifySkipped>");
        }

        whoNotify = MailManager.lastSkipped();
        whoNotify = MailManager.lastNotified();
    }

    /**
     * Copies each child of the original item whose cloneChild<id> was posted, in the order set by
     * BugComparer, and parents the copy to the new clone. A data-access failure stops the loop
     * with the error page; any other failure only sets a message and moves on.
     */
    public void cloneChildren(Request req, BugStruct preBs, BugStruct bs) {
        BugManager bm = ContextManager.getBugManager(req);
        Vector children = bm.getChildren(preBs.mId);
        if (children != null) {
            BugComparer bc = new BugComparer(bs.mContextId, 1);
            bc.setSortOrder(true);
            SortedEnumeration se = new SortedEnumeration(children.elements(), bc);
            while (se.hasMoreElements()) {
                try {
                    BugStruct childBs = (BugStruct) se.nextElement();
                    if (req.mCurrent.get("cloneChild" + childBs.mId) != null) {
                        BugStruct newChildBs = bm.getFullBug(childBs.mId, false);
                        ConfigInfo ci = ContextManager.getConfigInfo(req);
                        Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS);
                        // The child's last history entry is reused as the copy's entry. With
                        // clearOriginalHistory set, a fresh entry with the default status and the
                        // posted assignee and description is used instead.
                        BugEntry be = (BugEntry) newChildBs.mBugHistory.lastElement();
                        // clearOriginalHistory
                        if (req.mCurrent.get("clearOriginalHistory") != null) {
                            newChildBs.mBugHistory = new Vector();
                            String who = req.getAttribute("login");
                            String status = HttpHandler.subst("<SUB sDefaultStatus>", req, strings);
                            String assTo = req.mCurrent.get("mAssignedTo") == null ? "" : (String) req.mCurrent.get("mAssignedTo");
                            String desc = req.mCurrent.get("mDescription") == null ? "" : (String) req.mCurrent.get("mDescription");
                            be = new BugEntry(who, status, assTo, desc);
                        }
                        if (req.mCurrent.get("recordCloningHistory") != null) {
                            be.setTraceField(newChildBs.mContextId, MainMenu.NOTES, HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(childBs), null, strings));
                        }
                        newChildBs.addBugEntry(be);
                        // An id of -1 makes storeBug create a new item; mParent points the copy at
                        // the clone.
                        newChildBs.mId = -1; // becomes a new bug
                        newChildBs.mParent = bs.mId; // new parent
                        // In theory, this should be a new bug since mId is -1
                        bm.storeBug(newChildBs);
                    }
                } catch (SelroriaDataAccessException adae) {
                    ExceptionHandler.handleException(adae);
                    req.mCurrent.put("errorMessage", bm.getDataAccessError() + adae.getMessage());
                    req.mCurrent.put("page", "com.other.error");
                    return; // and exit loop
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                    req.mCurrent.put("errorMessage", "Internal Error");
                }
            }
        }
    }

    /**
     * Rows are numbered from 1. With bulkCloneAttachments set, every attachment is copied by
     * position; otherwise only rows whose cloneAttachment<n> names a file. The content is read
     * from the original and stored under a new descriptor for the clone's id, using the posted
     * comment for that row.
     */
    public void cloneAttachments(Request req, BugStruct preBs, BugStruct bs) {
        BugManager bm = ContextManager.getBugManager(req);
        Vector attachments = bm.getAttachments(preBs.mId);
        boolean bulkCloneAttachments = req.mCurrent.get("bulkCloneAttachments") != null;
        if (attachments != null) {
            for (int a = 1; a <= attachments.size(); a++) {
                try {
                    String attName = req.getAttribute("cloneAttachment" + a);
                    if (bulkCloneAttachments) {
                        AttachmentDescriptor ad = (AttachmentDescriptor) attachments.get(a - 1);
                        attName = ad.mAttachmentFilename;
                    }
                    if (attName != null && attName.length() > 0) {
                        AttachmentDescriptor preAd = bm.getAttachment(attName);
                        String preContent = bm.getAttachmentContent(preAd);
                        String attComment = req.getAttribute("cloneAttComment" + a);
                        AttachmentDescriptor ad = new AttachmentDescriptor(bs.mId, preAd.mOriginalFilename, preAd.mContentType, attComment, req.getAttribute("login"), preAd.mVersion,
                                preAd.mFolderId, bm);
                        ad.mContextId = bm.mContextId;
                        bm.storeAttachment(ad, preContent);
                        bm.addAttachment(ad);
                    }
                } catch (SelroriaDataAccessException adae) {
                    ExceptionHandler.handleException(adae);
                    req.mCurrent.put("errorMessage", bm.getDataAccessError() + adae.getMessage());
                    req.mCurrent.put("page", "com.other.error");
                    return; // Exit loop
                } catch (Exception e) {
                    ExceptionHandler.handleException(e);
                    req.mCurrent.put("errorMessage", "Internal Error");
                }
            }
        }
    }

    /**
     * Save the summary of what field updates were not allowed to proceed due to the fact that they
     * have changed since the page was loaded
     *
     * @param bs
     */
    public void saveStaleFieldSummary(Request req, BugStruct bs) {
        // Field updates that were blocked since there were more recent updates
        StringBuffer staleFieldSummary = new StringBuffer();
        req.mCurrent.put("staleFieldSummary", staleFieldSummary.toString());
    }

    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000, which fits in int arithmetic.
     */
    final long DAILYCLEAR = 1000 * 60 * 60 * 24;
    /**
     * Maps each singleSubmitCheck value seen to the login that posted it. It is static and shared
     * by all requests, so a form token posted twice is refused on the second submit.
     */
    static Hashtable singleSubmitHash = new Hashtable();
    /**
     * Time of the last purge, in the same units as the tokens; it starts at 0, so the first token
     * triggers a purge.
     */
    static long lastSingleSubmitClear = 0; // Very long ago.

    @Override
    public void process(Request req) {
        // The submit timings are logged after each major step, and a slow run can be dumped under
        // SUBMIT_PROCESS_TIMES.
        long submitStart = System.currentTimeMillis();
        long submitNext = 0;
        long submitLast = submitStart;
        StringBuffer submitLog = new StringBuffer();
        int submitCount = 0;
        String submitPrefix = "Submit " + req.getAttribute("mId");

        // The AJAX check answers 'OK' unless the item's last-modified time, or a
        // specialStaleMarker entry for it, differs from the page's by more than 5 ms. The page
        // value keeps only its digits. Example: checked 1000 against actual 1003 passes, while
        // 1010 returns the warning. Any exception leaves 'OK' in place.
        if (req.mCurrent.get("checkForStaleData") != null) {
            try {
                // This is passed in using AJAX utility.  We need to check for
                // stale updates then.
                String id = req.getAttribute("mId");
                BugManager bm = ContextManager.getBugManager(req);
                BugStruct bs = bm.getBugFromBugTable(Long.parseLong(id));
                String staleDataCheck = (String) req.mCurrent.get("staleDataCheck");
                req.mCurrent.put("AJAX_UTIL_RESPONSE", "OK");
                if (staleDataCheck != null && req.mCurrent.get("cloneBugFlag") == null) {
                    // remove added context prefix in case we are on a multicontext environment.
                    staleDataCheck = staleDataCheck.replaceAll("[^0-9]", "");
                    Date staleDate = new Date(new Long(staleDataCheck).longValue());
                    Date checkDate = (Date) bm.specialStaleMarker.get(bs.mId);
                    if (checkDate == null) {
                        checkDate = bs.mDateLastModified;
                    }
                    if (!checkDate.equals(staleDate)) {
                        ExceptionHandler.addMessage("[" + bs.mContextId + "] ID " +
                                bs.mUniqueProjectId + " Stale Data Check failed for user " + req.getAttribute("login") +
                                ": checked [" + staleDate.getTime() + "], actual [" + checkDate.getTime() + "]\n");
                        // We sometimes differ by a few milliseconds.
                        // We will just let it through in this case.
                        if (Math.abs(checkDate.getTime() - staleDate.getTime()) > 5) {
                            req.mCurrent.put("AJAX_UTIL_RESPONSE", "<SUB sAjaxStaleDataWarning> : " + staleDataCheck);
                        }
                    }
                }
            } catch (Exception ex) {
            }
            req.mCurrent.put("page", "com.other.AjaxUtil");
            return;
        }
        submitNext = System.currentTimeMillis();
        Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
        submitLast = submitNext;

        try {
            String readonly = req.getAttribute("READONLY");
            // A read-only session stops before any item is loaded.
            if (readonly != null && readonly.equals("1")) {
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }
            Properties props = ContextManager.getGlobalProperties(req);

            boolean bNewEntry = false;
            BugStruct bs = null;
            BugStruct preBs = null;
            WorkflowStruct wf = null;
            BugManager bm = ContextManager.getBugManager(req);
            ConfigInfo ci = ContextManager.getConfigInfo(req);
            Hashtable strings = ci.getHashtable(ConfigInfo.STRINGS); // Notification uses it
            String status = HttpHandler.subst("<SUB sDefaultStatus>", req, strings);
            boolean isNew = true;
            UserProfile up = (UserProfile) req.mLongTerm.get("userProfile"); // for timezone setting

            // Archiving is handled on its own: only when addArchiveButton allows it is the item
            // flagged, pushed to live menus, archived and reported. Nothing else in the submit
            // runs.
            if (req.mCurrent.get("archive") != null) {
                String id = req.getAttribute("mId");
                bs = bm.getBugFromBugTable(Long.parseLong(id));
                if (ModifyBug.addArchiveButton(req, bs)) {
                    id = Project.getUniqueProjectId(bs);
                    bs.mArchived = 1;
                    AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
                    bm.archiveBug(bs.mId);
                    bs.clearBugEntries();
                    req.mCurrent.put("errorMessage", "<SUB sBugArchived>: " + id);
                    if (req.mCurrent.get("simpleType") != null) {
                        req.mCurrent.put("page", "com.other.SimpleResult");
                        HttpHandler.getInstance().processChain(req);
                    }
                    AdminLogger.addMessage(req, "userSessions", "Archived ID " + bs.mUniqueProjectId + " -");
                } else {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                }
                return; //Exit the process
            }

            // Added support for saving and cloning
            String alternatePage = null;
            // The page template name is resolved later, once the item id is known.
            if (req.mCurrent.get("alternateSave") != null)
                alternatePage = "<SUB sOptionPageAfterAlternateSubmit>"; // need this for later

            // These values are validated up front, so a bad entry aborts through the outer catch
            // before any item is loaded or changed.
            validateParent(req);
            getDouble(req, "mEstimatedHours"); // verify that this is ok and throw out if not.
            getDouble(req, "mActualHours");
            getDouble(req, "mPercentComplete"); // verify that this is ok and throw out if not.
            getDate(req, "mRequestedDueDate", up);
            getDate(req, "mActualCompletionDate", up);

            String loggedIn = req.getAttribute("login");

            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;

            // Throws when a comment has no file; the prompt count returned is at least 15.
            int prompts = checkAttachmentPrompts(req, props);
            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;
            // Bulk requests name the items as keys starting with 'bug', for example 'bug123' for
            // id 123; keys containing 'ContentType' are excluded.
            if (req.mCurrent.get("BULK") != null) {
                // We will return a list of all of the bugs
                // that were modified or any errors that occured.
                String errorMessage = "";
                boolean archive = false;
                if (req.mCurrent.get("ARCHIVE") != null) {
                    archive = true;
                }
                Enumeration e = new SortedEnumeration(req.mCurrent.keys());
                Vector bugids = new Vector();
                String key = "";
                while (e.hasMoreElements()) {
                    key = (String) e.nextElement();
                    if (key.indexOf("bug") == 0 && key.indexOf("ContentType") < 0) {
                        bugids.addElement(key);
                    }
                }
                AjaxMainMenuUpdate ammu = AjaxMainMenuUpdate.getInstance(ContextManager.getContextId(req));
                // For more than two items, live menu updates are paused and sessions are warned,
                // then resumed after the loop.
                if (bugids.size() > 2) {
                    ammu.pauseLiveUpdate(true);
                    ammu.pushAjaxInSessions("showErrorMessage('Bulk update now starting.  Live Update will no longer be accurate!');");
                }

                e = bugids.elements();
                Vector bugList = new Vector();
                Vector wfNoList = new Vector();
                long bulkBefore = 0, bulkAfter = 0;
                // maxClones defaults to 10 unless the maxCloneMultipler property parses as a
                // number; cloneMultiplier sets how many copies each item gets.
                int maxClones = 10; // memory usage by soapserver might become high
                try {
                    maxClones = Integer.parseInt((String) ContextManager.getGlobalProperties(req).get("maxCloneMultipler"));
                } catch (Exception ex) {
                }
                int numClones = 1;
                try {
                    numClones = Integer.parseInt(req.getAttribute("cloneMultiplier"));
                }
                catch (Exception clonesEx) {
                    // Nothing to do here, just let the logic continue...
                }
                if (numClones > maxClones) {
                    req.mCurrent.put("errorMessage", "The maximum number of clones that can be created at one time is " + maxClones);
                    req.mCurrent.put("page", "com.other.error");
                    return;
                }
                try {
                    Hashtable mCurrent = req.mCurrent;
                    while (e.hasMoreElements()) {
                        String bugId = (String) e.nextElement();
                        for (int i = 0; i < numClones; i += 1) {
                            // Each pass starts from a fresh copy of the original request map, so
                            // keys written while one item is handled, such as oldParent,
                            // errorMessage or wfErrorMessage, do not leak into the next.
                            req.mCurrent = (Hashtable) mCurrent.clone(); // use a copy for bulk execution, will use -1 for id of every clone in loop
                            bs = bm.getFullBug(Long.parseLong(bugId.substring(3)), false); // starts with bug so skip them
                            // preBs is a separate, unchanged copy, so the workflow can compare the
                            // before and after states.
                            preBs = bm.getFullBug(bs.mId, false);
                            if (req.mCurrent.get("cloneBugFlag") != null) {
                                bs = bm.getFullBug(bs.mId, false);
                                if (License.getInstance().bugLimitHit(bm.mContextId)) {
                                    req.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                                    req.mCurrent.put("page", "com.other.error");
                                    return;
                                }
                                // Clone the bug!
                                req.mCurrent.put("cloningComment", HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(bs), req, strings));
                                if (req.mCurrent.get("clearOriginalHistory") != null) {
                                    bs.mBugHistory = new Vector();
                                }
                                // With id -1, storeBug creates a new item, which makes this pass a
                                // clone.
                                bs.mId = -1; // clone the bug!  We have not removed attachments yet
                            }

                            // Computed on the item as loaded, before its fields change; a clone
                            // with id -1 is looked up under -1.
                            boolean isParent = bm.isParent(bs.mId);
                            req.mCurrent.remove("errorMessage");
                            Vector addOtherTrackList = new Vector();
                            Vector removeOtherTrackList = new Vector();

                            populateBugStruct(bs, req, "BULK", isParent, addOtherTrackList, removeOtherTrackList);
                            if (req.mCurrent.get("errorMessage") != null) {
                                errorMessage += "<br>\n" + req.mCurrent.get("errorMessage");
                            }
                            // An item that fails its workflow is skipped and its message kept for
                            // the summary; the other items continue.
                            wf = WorkflowStruct.matchWf(req, bs, preBs);
                            if (wf != null) {
                                bs = wf.validateWorkflow(req, bs, preBs, up, true);
                                if (req.mCurrent.get("wfErrorMessage") != null) {
                                    // keep the workflow error for the summary
                                    wfNoList.addElement(req.getAttribute("wfErrorMessage"));
                                    continue; // skip this one!
                                }
                            }

                            // Reverse relationships, the old-parent recalculation and attachment
                            // cloning all run after the store, because they need the stored item
                            // and its id.
                            bm.storeBug(bs);
                            errorMessage += CardiganGroupings.makeSureVisible(req, bs);
                            if (wf != null) {
                                wf.processNewItems(req, bs, preBs, up, false);
                            }
                            processReverseRelationships(req, bm, bs, addOtherTrackList, removeOtherTrackList);
                            updateOldParent(req);
                            if (req.mCurrent.get("cloneBugFlag") != null) {
                                cloneAttachments(req, preBs, bs);
                            }
                            // The item is reloaded so notifications see its stored state and id.
                            bs = bm.getFullBug(bs.mId);
                            sendNotifications(req, bs, up, wf, loggedIn);
                            // An item is archived when the request asks for it or its workflow
                            // sets wfArchive.
                            if (archive || (wf != null && wf.wfArchive)) {
                                bs.mArchived = 1;
                                AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
                                bm.archiveBug(bs.mId);
                            }
                            bs.clearBugEntries();
                            bugList.addElement(Project.getUniqueProjectId(bs));
                        }
                    }

                } catch (SelroriaDataAccessException adae) {
                    // A data-access failure ends the loop, but the ids already updated are still
                    // listed below.
                    ExceptionHandler.handleException(adae);
                    errorMessage = bm.getDataAccessError() + "<P>" + errorMessage;
                } catch (Exception ex) {
                    // This should never happen.
                    ExceptionHandler.handleException(ex);
                    if (bs != null) {
                        errorMessage += " <B>ended on " + Project.getUniqueProjectId(bs);
                    }
                    errorMessage += " </B><P>" + ex;
                }

                // Workflow refusals are listed sorted, followed by the sorted list of updated ids.
                if (wfNoList.size() > 0) {
                    Enumeration ble = new SortedEnumeration(wfNoList.elements());
                    while (ble.hasMoreElements()) {
                        errorMessage += ble.nextElement().toString() + " \n";
                    }
                }
                Enumeration ble = new SortedEnumeration(bugList.elements());
                errorMessage += "<br>\n<SUB sUpdatedBugs>";
                while (ble.hasMoreElements()) {
                    errorMessage += ble.nextElement().toString() + " ";
                }
                req.mCurrent.put("errorMessage", errorMessage);

                // The hook is removed before it runs, so it is called at most once. A true result
                // means it has taken over the response.
                if (req.mLongTerm.get("submitHook") != null) {
                    IHookable hook = (IHookable) req.mLongTerm.get("submitHook");
                    req.mLongTerm.remove("submitHook"); // make sure that if there is another error, that it doesn't call the hook again!
                    if (hook.callHook(req)) {
                        return;
                    }
                }
                if (bugids.size() > 2) {
                    ammu.pauseLiveUpdate(false);
                    ammu.pushAjaxInSessions("stopLiveUpdate('<SUB sStopLiveUpdateBulk>');");
                }
                return;
            }
            String id = req.getAttribute("mId");
            boolean isParent = false;
            String projectDef = "";
            String assignedToDef = "";
            boolean parentError = false;
            // A missing or '-1' id means a new item.
            if (id == null || id.length() == 0 || id.equals("-1")) {
                long newbugStart = System.currentTimeMillis();
                long newbugNext = 0;
                long newbugLast = submitStart;
                StringBuffer newbugLog = new StringBuffer();
                int newbugCount = 0;
                String newbugPrefix = "Submit (new)";
                newbugNext = System.currentTimeMillis();
                Util.logTimeToProcess(newbugLog, newbugPrefix, newbugCount++, newbugStart, newbugLast, newbugNext);
                newbugLast = newbugNext;

                if (License.getInstance().bugLimitHit(bm.mContextId)) {
                    req.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                    req.mCurrent.put("page", "com.other.error");
                    ExceptionHandler.addMessage("No issue added due to license error.");
                    return;
                }
                newbugNext = System.currentTimeMillis();
                Util.logTimeToProcess(newbugLog, newbugPrefix, newbugCount++, newbugStart, newbugLast, newbugNext);
                newbugLast = newbugNext;
                // PASSIT forces the project name. Otherwise a blank project falls back to the
                // first project visible to the user's groups, or to the master group's when the
                // session has none. If there is none, the submit stops with a message.
                projectDef = req.getAttribute("mProject");
                if (ServerConstants.PASSIT) {
                    projectDef = "PASSIT";
                }
                if (projectDef == null || projectDef.trim().length() == 0) {
                    // get the default project (the first one)
                    Vector groupNames = (Vector) req.mLongTerm.get("group");
                    if (groupNames == null) {
                        groupNames = new Vector();
                        groupNames.addElement(Group.MASTERGROUP);
                    }

                    Enumeration set = ci.getList(ConfigInfo.PROJECT, Group.getProjectSetForGroups(bm.getGroups(groupNames)));
                    if (set == null || !set.hasMoreElements()) {
                        req.mCurrent.put("errorMessage", "No project was found.  Every bug must have a project associated with it for security " + "reasons.  <BR>If you do not want one visible, your administrator must simply add a " + "default value and make the field hidden.");

                        return;
                    }
                    projectDef = (String) set.nextElement();
                }
                newbugNext = System.currentTimeMillis();
                Util.logTimeToProcess(newbugLog, newbugPrefix, newbugCount++, newbugStart, newbugLast, newbugNext);
                newbugLast = newbugNext;

                assignedToDef = req.getAttribute("mAssignedTo");
                // A blank assignee falls back to the first entry of the configured user list.
                if (assignedToDef == null || assignedToDef.trim().length() == 0) {
                    Enumeration set = ci.getList(ConfigInfo.USERS, null);
                    if (set != null && set.hasMoreElements()) {
                        assignedToDef = (String) set.nextElement();
                    }
                }
                newbugNext = System.currentTimeMillis();
                Util.logTimeToProcess(newbugLog, newbugPrefix, newbugCount++, newbugStart, newbugLast, newbugNext);
                newbugLast = newbugNext;
                bs = new BugStruct(bm.mContextId);
                bNewEntry = true;
                // The user that entered it is the logged in user
                bs.mEnteredBy = req.getAttribute("login");
                bs.mCurrentAssignedTo = assignedToDef;
                bs.mProject = projectDef;
                newbugNext = System.currentTimeMillis();
                boolean newbugTooLong = Util.logTimeToProcess(newbugLog, newbugPrefix, newbugCount++, newbugStart, newbugLast, newbugNext);
                newbugLast = newbugNext;
                if (newbugTooLong)
                    Debug.println("SUBMIT_PROCESS_TIMES", newbugLog.toString());
                // Allows the status of a new bug to be set when enabled.
                if ((ServerConstants.PASSIT || props.getProperty("allowEditingOfNewBugStatus") != null)
                        && req.mCurrent.get("mStatus") != null) {
                    status = req.getAttribute("mStatus");

                }

            } else {
                isNew = false;
                // bs and preBs are loaded separately, so edits to bs leave preBs as the original
                // for the workflow comparison.
                bs = bm.getFullBug(Long.parseLong(id), false);
                preBs = bm.getFullBug(Long.parseLong(id), false);
                BugStruct staleCheckBs = bm.getBugFromBugTable(Long.parseLong(id));

                String staleDataCheck = (String) req.mCurrent.get("staleDataCheck");
                // The same 5 ms tolerance as the AJAX check applies. A mismatch returns the
                // stale-data error before any change, except for clones, which skip the check.
                if (staleDataCheck != null && req.mCurrent.get("cloneBugFlag") == null) {
                    // remove added context prefix in case we are on a multicontext environment.
                    staleDataCheck = staleDataCheck.replaceAll("[^0-9]", "");
                    Date staleDate = new Date(new Long(staleDataCheck).longValue());
                    if (!staleCheckBs.mDateLastModified.equals(staleDate)) {

                        // Allow a difference of a few milliseconds.
                        if (Math.abs(staleCheckBs.mDateLastModified.getTime() - staleDate.getTime()) > 5) {
                            req.mCurrent.put("errorMessage", "<SUB sStaleDataWarning><P><SUB staleFieldSummary>");
                            req.mCurrent.put("page", "com.other.error");
                            return;
                        }
                    }
                }

                if (req.mCurrent.get("cloneBugFlag") != null) {
                    // For a clone, the item is reloaded, and with esaCloneAll posted the related
                    // items in tracks 1 and 2 are copied first. That step puts their new ids into
                    // field12 and field13 of this request.
                    bs = bm.getFullBug(bs.mId, false); // For clones, we need to
                    // to reload bs without the
                    // trigger changes that
                    // precede storeBug
                    if (req.mCurrent.get("esaCloneAll") != null)
                        esaCloneAll(req, bs);

                    if (License.getInstance().bugLimitHit(bm.mContextId)) {
                        req.mCurrent.put("errorMessage", "<SUB fDemoMessage>");
                        req.mCurrent.put("page", "com.other.error");
                        return;
                    }

                    // Clone the bug!
                    req.mCurrent.put("cloningComment", HttpHandler.subst("<SUB sClonedFrom> " + Project.getUniqueProjectId(bs), req, strings));
                    // Clearing the history also removes the values of cumulative fields, so the
                    // clone starts them empty.
                    if (req.mCurrent.get("clearOriginalHistory") != null) {
                        bs.mBugHistory = new Vector();
                        Enumeration e = bm.getFieldTable().elements();
                        while (e.hasMoreElements()) {
                            UserField uf = (UserField) e.nextElement();
                            if (uf.mCumulative) {
                                bs.mUserFields.remove(new Integer(uf.mId));
                            }
                        }
                    }
                    bs.mId = -1; // clone the bug!
                }
                isParent = bm.isParent(bs.mId);
                // Same close-parent rule as in bulk mode, except that the refusal sets
                // parentError, which stops the submit after the workflow step.
                if (req.mCurrent.get("mStatus") != null) {
                    status = req.getAttribute("mStatus");
                    String closedString = HttpHandler.subst("<SUB sClosedComparison>", req, null);
                    if (props.getProperty("disableParentChild") == null) {
                        // Check to see if they are closing a parent and there is a child not closed (i.e. don't allow this!)
                        if (status.equals(closedString)) {
                            if (bm.isParent(bs.mId)) {
                                Vector v = bm.getChildren(bs.mId);
                                boolean notClosed = false;
                                Enumeration e = v.elements();
                                while (e.hasMoreElements()) {
                                    BugStruct child = (BugStruct) e.nextElement();
                                    if (!child.mCurrentStatus.equals(closedString)) {
                                        notClosed = true;
                                        break;
                                    }
                                }
                                if (notClosed) {
                                    req.mCurrent.put("errorMessage", "<SUB sError>: <SUB sBug> " + bs.mUniqueProjectId + " <SUB sCloseParentError>");
                                    status = bs.mCurrentStatus; // no status change
                                    parentError = true;
                                }

                            }
                        }
                    }
                } else {
                    status = bs.mCurrentStatus;
                }

            }
            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;

            Vector addOtherTrackList = new Vector();
            Vector removeOtherTrackList = new Vector();

            populateBugStruct(bs, req, status, isParent, addOtherTrackList, removeOtherTrackList);

            // A preWf.* snapshot of the populated item is exposed to templates before the workflow
            // can change it.
            HttpHandler.populateObject(req.mCurrent, "preWf.", bs, up);

            HookupManager.getInstance().callHookup("com.other.SubmitBug.preWorkflow", req, bs);

            // The workflow may replace bs. A non-null wfErrorMessage afterwards means the submit
            // is refused.
            wf = WorkflowStruct.matchNewEntryWf(req, bs, preBs, bNewEntry);
            if (wf != null) {
                bs = wf.validateWorkflow(req, bs, preBs, up, false);
                if (req.mCurrent.get("wfErrorMessage") != null) {
                    req.mCurrent.put("errorMessage", req.getAttribute("wfErrorMessage"));
                    // Alternate workflow error behavior: store everything so that it is populated again
                    // on the new/modify/clone page.
                    if (ContextManager.getGlobalProperties(0).get("enableWfErrorReloadPage") != null) {
                        req.mCurrent.put("errorMessage", "<SUB sWfRequirementErrorMessage>");
                        boolean cloning = req.mCurrent.get("cloneBugFlag") != null;
                        if (bs.mId == -1 && !cloning) {
                            req.mCurrent.put("page", "com.other.NewBug");
                        } else {
                            req.mCurrent.put("page", "com.other.ModifyBug");
                            if (cloning) {
                                req.mCurrent.put("cloneBugSetup", "1");
                                req.mCurrent.put("bugId", req.mCurrent.get("mId"));
                            } else {
                                req.mCurrent.put("bugId", "" + bs.mId);
                            }
                        }

                        // store request in case back is clicked.
                        String wfErrorKey = (String) req.mCurrent.get("WF_ERROR_RELOAD");
                        if (wfErrorKey == null || wfErrorKey.length() == 0) {
                            // A missing key is created from the current time in milliseconds.
                            wfErrorKey = "" + new Date().getTime();
                        }
                        req.mCurrent.put("WF_ERROR_RELOAD", wfErrorKey);
                        Vector previousSubmits = (Vector) req.mLongTerm.get("WF_ERROR_" + wfErrorKey);
                        if (previousSubmits == null) {
                            previousSubmits = new Vector();
                        }
                        previousSubmits.add(req.mCurrent);
                        req.mLongTerm.put("WF_ERROR_" + wfErrorKey, previousSubmits);
                        ClientStruct cs = (ClientStruct) req.mCurrent.get("ClientStruct");
                        if (cs != null) {
                            String csId = cs.mInBuffer.getFileId();
                            if (csId != null) {
                                req.mCurrent.put("WF_ERROR_CSID_" + wfErrorKey, csId);
                                MyByteArrayOutputStream.setFileHandleToWaiting(csId);
                            }
                        }
                        HttpHandler.getInstance().processChain(req);
                    }
                    return;
                }
            }

            // Let the OverrideEnteredBy param override the entered by value
            // set above.
            if (req.mCurrent.get("OverrideEnteredBy") != null) // context specific, so can be in request here
            {
                String overrideIt = (String) req.mCurrent.get("OverrideEnteredBy");
                // 'NOTHING' leaves the creator unchanged. Any other value replaces the creator and
                // the author of the first history entry, with a note naming who set it.
                if (!overrideIt.equals("NOTHING")) {
                    bs.mEnteredBy = overrideIt;
                    BugEntry be = (BugEntry) bs.mBugHistory.elementAt(0);
                    be.mWho = overrideIt;
                    be.setTraceField(bs.mContextId, MainMenu.NOTES, "OverrideEnteredBy set by: " + req.getAttribute("login"));
                }
            }

            Long singleSubmitLong = null;
            String singleSubmitCheck = (String) req.mCurrent.get("singleSubmitCheck");
            // The token is stored only after the workflow and parent checks above have passed, so
            // a refused form can be resubmitted with the same token.
            if (singleSubmitCheck != null && props.get("disableSingleSubmitCatch") == null) {
                singleSubmitLong = new Long(singleSubmitCheck);
                if (singleSubmitHash.get(singleSubmitLong) != null) {
                    // we have already seen it exactly!
                    req.mCurrent.put("errorMessage", "<SUB sSingleSubmitWarning>");
                    req.mCurrent.put("page", "com.other.error");
                    return;
                }
                // clear old entries once a day
                if (singleSubmitLong - lastSingleSubmitClear > DAILYCLEAR) {
                    Enumeration e = singleSubmitHash.keys();
                    while (e.hasMoreElements()) {
                        Long next = (Long) e.nextElement();
                        if (singleSubmitLong - next > DAILYCLEAR) {
                            singleSubmitHash.remove(next); // Clear!
                        }
                    }
                    lastSingleSubmitClear = singleSubmitLong.longValue();
                }
                singleSubmitHash.put(singleSubmitLong, loggedIn);
            }
            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;

            // For a new item, the whole state text is compared with the previous submit in this
            // session, so pressing submit twice is refused.
            if (isNew && req.mCurrent.get("cloneBugFlag") == null && props.get("disableDuplicateSubmitCatch") == null) {
                // Catch that prevents entering the same details twice in a row.
                // This can be turned off.
                String lastSubmitDetail = (String) req.mLongTerm.get("lastSubmitDetail");
                if (lastSubmitDetail != null && bs.currentStateString(true).equals(lastSubmitDetail)) {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put("errorMessage", "Error: You are trying to enter the exact details that you just entered.  " + "<BR>Please do not press the submit button multiple times! " + "<BR>This catch duplicate feature can be turned off in the Server Configuration menu.");
                    return;
                }
            }
            // If it is a parent, and they are trying to close it with children
            // that aren't closed, return the error.
            if (parentError) {
                req.mCurrent.put("page", "com.other.error");
                return;
            }

            // A mandatory-field failure frees the single-submit token, so the same form can be
            // corrected and sent again.
            if (req.mCurrent.get("changeField") == null && !verifyMandatoryFieldsPopulated(req, wf)) {
                if (singleSubmitLong != null)
                    singleSubmitHash.remove(singleSubmitLong);
                return; // error
            }

            String errorMessage = "";
            if (req.mCurrent.get("errorMessage") != null) {
                errorMessage += req.mCurrent.get("errorMessage") + "<br>\n";
            }

            // We want to use the base context so we need to use the global properties instead of the context dependent ones.
            Properties baseProps = ContextManager.getGlobalProperties(0);
            // check for maximum attachment size
            double maxSizeLimit = -1;
            boolean overMaxSizeLimit = false;
            String overMaxSizeLimitErrorMessage = "";
            try {
                // The limit is in megabytes and stays -1 (no limit) when attachmentMaxFileSize is
                // unset or not a number.
                maxSizeLimit = new Double("" + baseProps.get("attachmentMaxFileSize"));
            } catch (Exception ex) {
            }
            submitNext = System.currentTimeMillis();
            Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
            submitLast = submitNext;

            try {
                if (isNew && props.get("disableDuplicateSubmitCatch") == null) {
                    // The state is recorded before the store, so a second identical submit is
                    // caught even if this one fails later.
                    req.mLongTerm.put("lastSubmitDetail", bs.currentStateString(true));
                }
                submitNext = System.currentTimeMillis();
                Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
                submitLast = submitNext;
                HookupManager.getInstance().callHookup("com.other.SubmitBug.preStoreBs", req, bs);
                bm.storeBug(bs);
                errorMessage += CardiganGroupings.makeSureVisible(req, bs);
                HookupManager.getInstance().callHookup("com.other.SubmitBug.postStoreBs", req, bs);
                submitNext = System.currentTimeMillis();
                Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
                submitLast = submitNext;
                // When the status of an item in context 0 changes, push the new status to the
                // matching items of track 1.
                if (baseProps.get("merckWordNoHistory") != null) {
                    bs = bm.getFullBug(bs.mId);
                    // A status change is detected by comparing the current status with the entry
                    // before the newest one.
                    if (bs.mContextId == 0 && bs.mBugHistory.size() > 1) {
                        BugEntry priorEntry = (BugEntry) bs.mBugHistory.elementAt(bs.mBugHistory.size() - 2);
                        if (!bs.mCurrentStatus.equals(priorEntry.mStatus)) {
                            BugManager punchBm = ContextManager.getBugManager(1);
                            FilterStruct fs = new FilterStruct(1);
                            Vector value = new Vector();
                            // Populate the filter with the same data
                            UserField uf = punchBm.getField(22.0);
                            value.addElement(bs.getUserField(100));
                            fs.setUserField(uf, (Vector) value.clone());
                            uf = punchBm.getField(23.0);
                            value.clear();
                            value.addElement(bs.getUserField(101));
                            fs.setUserField(uf, (Vector) value.clone());
                            uf = punchBm.getField(24.0);
                            value.clear();
                            value.addElement(bs.getUserField(102));
                            fs.setUserField(uf, (Vector) value.clone());
                            uf = punchBm.getField(1.0);
                            value.clear();
                            value.addElement(bs.getUserField(103));
                            fs.setUserField(uf, (Vector) value.clone());
                            uf = punchBm.getField(27.0);
                            value.clear();
                            value.addElement(bs.getUserField(180));
                            fs.setUserField(uf, (Vector) value.clone());
                            Hashtable h = punchBm.getBugList();
                            Hashtable punchList = fs.filterBugs(h.elements(), null, null);
                            Enumeration e = punchList.elements();
                            while (e.hasMoreElements()) {
                                BugStruct punch = (BugStruct) e.nextElement();
                                punch = QuickSearch.getFullBugStruct(punch); // bug in bug list might not have all user fields
                                // Each matching item gets a history entry by 'admin' carrying the
                                // new status and its own assignee.
                                BugEntry be = new BugEntry("admin", bs.mCurrentStatus, punch.mCurrentAssignedTo, "");
                                punch.addBugEntry(be);
                                punchBm.storeBug(punch);
                            }
                        }
                    }
                }

                submitNext = System.currentTimeMillis();
                Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
                submitLast = submitNext;

                if (wf != null) {
                    wf.processNewItems(req, bs, preBs, up, false);
                }

                // Reverse relationships are written only now, so a new item is referenced by its
                // stored id.
                processReverseRelationships(req, bm, bs, addOtherTrackList, removeOtherTrackList);

                submitNext = System.currentTimeMillis();
                boolean submitTooLong = Util.logTimeToProcess(submitLog, submitPrefix, submitCount++, submitStart, submitLast, submitNext);
                submitLast = submitNext;
                if (submitTooLong)
                    Debug.println("SUBMIT_PROCESS_TIMES", submitLog.toString());

                // After storing the bug, then update the old parent.
                updateOldParent(req);

                // Attachments and children of the original are copied only now that the clone has
                // its own id.
                if (req.mCurrent.get("cloneBugFlag") != null) {
                    cloneAttachments(req, preBs, bs);
                    cloneChildren(req, preBs, bs);
                }

                String idNumber = Project.getUniqueProjectId(bs);
                // With alternateIdField set, the message shows that field's value through a
                // substitution instead of the id.
                if (props.get("alternateIdField") != null) {
                    idNumber = "<SUB bs.field" + props.get("alternateIdField") + ">";
                }

                if (isNew) {
                    errorMessage += "<B><SUB sCreatedBug>:</B> " + idNumber;
                } else {
                    errorMessage += "<B><SUB sUpdatedBugs>:</B> " + idNumber;
                }

                // Process the attachments of submits that were stopped by a workflow error.
                String wfErrorKey = (String) req.mCurrent.get("WF_ERROR_RELOAD");
                if (wfErrorKey != null && wfErrorKey.length() > 0) {
                    Vector previousSubmits = (Vector) req.mLongTerm.get("WF_ERROR_" + wfErrorKey);
                    Hashtable mCurrent = req.mCurrent; // save because we are going to iterate through all of them!
                    for (int i = 0; previousSubmits != null && i < previousSubmits.size(); i++) {
                        Hashtable oldCurrent = (Hashtable) previousSubmits.get(i);
                        req.mCurrent = oldCurrent; // temporarily process this one
                        checkAttachmentPrompts(req, props);

                        readAttachmentFolders(req, bs, errorMessage, prompts, strings);
                        readAttachments(req, bs, errorMessage, prompts, strings, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
                        if (wfErrorKey != null && req.mCurrent.get("WF_ERROR_CSID_" + wfErrorKey) != null) {
                            String csId = (String) req.mCurrent.get("WF_ERROR_CSID_" + wfErrorKey);
                            if (csId != null) {
                                MyByteArrayOutputStream.setFileHandleNotWaiting(csId);
                            }
                        }
                    }
                    req.mCurrent = mCurrent; // return it
                }
                // The oversize result is reported only through this request key, so it is cleared
                // first and then read after this pass.
                req.mCurrent.remove("overMaxSizeLimitErrorMessage");
                readAttachmentFolders(req, bs, errorMessage, prompts, strings);
                readAttachments(req, bs, errorMessage, prompts, strings, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
                if (req.mCurrent.get("overMaxSizeLimitErrorMessage") != null) {
                    overMaxSizeLimit = true;
                    overMaxSizeLimitErrorMessage = (String) req.mCurrent.get("overMaxSizeLimitErrorMessage");
                }
                req.mCurrent.put("errorMessage", "<CENTER>" + errorMessage + "</CENTER>");
                // The item is reloaded because reading attachments may have stored a new version
                // of it.
                bs = bm.getFullBug(bs.mId); // new version of bug
                Hashtable promptIdsToAttIds = (Hashtable) req.mCurrent.get("PROMPT_IDS_TO_ATT_IDS");
                // The newest history entry is this submit's; image references are rewritten there
                // and in the matching text-area fields of the item.
                BugEntry be = (BugEntry) bs.mBugHistory.lastElement();
                boolean imageAttTagsFound = be.mDescription.contains("IMAGE_ATT_TAGS");
                // Also look for the IMAGE_ATT_TAGS string in the user fields.
                if (!imageAttTagsFound && be.mUserFields != null) {
                    Enumeration e = be.mUserFields.elements();
                    while (e.hasMoreElements()) {
                        String s = "" + e.nextElement();
                        if (s.contains("IMAGE_ATT_TAGS")) {
                            imageAttTagsFound = true;
                            break;
                        }
                    }
                }
                // Image rewriting runs when uploads produced a prompt map or when the entry
                // mentions the image-tag placeholder.
                if (promptIdsToAttIds != null || imageAttTagsFound) {
                    boolean found = false;
                    Hashtable cidAtts = (Hashtable) req.mCurrent.get("mailCidsWithIds");
                    if (cidAtts != null && cidAtts.size() != 0) {
                        // In some email messages, stuff like this
                        // would come in:
                        // <image001.png@01C70E2E.623418F0>
                        int contentField = 22;
                        Hashtable mailServer = ContextManager.getConfigInfo(bs.mContextId).getHashtable(ConfigInfo.MAIL_SERVER);
                        try {
                            contentField = Integer.parseInt((String) mailServer.get("mailContentField")); // let caller determine where to put text
                        } catch (Exception ex) {
                        }
                        MailRule.convertAttCids(bs, be, contentField, cidAtts);
                        found = true;
                    }
                    if (be.mDescription.contains("IMAGE_ATT_TAGS")) {
                        be.mDescription = CheckMailSearch.substitute(be.mDescription, "IMAGE_ATT_TAGS", req.getAttribute("IMAGE_ATT_TAGS"));
                        found = true;
                    }
                    // [[image:#n]] references are turned into attachment ids using the prompt map,
                    // without regard to letter case; \Q and \E quote the brackets. Example: with
                    // the map entry '1' to '57', '[[image:#1]]' becomes '[[image:57]]'.
                    if (be.mDescription.matches("(?is).*\\Q[[image:#\\E.*")) {
                        Enumeration e = promptIdsToAttIds.keys();
                        while (e.hasMoreElements()) {
                            String key = (String) e.nextElement();
                            be.mDescription = be.mDescription.replaceAll("(?i)\\Q[[image:#" + key + "]]\\E", "[[image:" + promptIdsToAttIds.get(key) + "]]");
                        }
                        found = true;
                    }
                    // Text areas get the same rewriting; both the entry and the item are updated,
                    // because each is stored separately.
                    if (be.mUserFields != null) {
                        Enumeration ufs = be.mUserFields.keys();
                        while (ufs.hasMoreElements()) {
                            String val;
                            Integer i = (Integer) ufs.nextElement();
                            UserField uf = bm.getField(i.intValue());
                            if (uf.mType != UserField.TEXTAREA_TYPE)
                                continue;
                            val = (String) be.mUserFields.get(i);
                            if (val != null && val.contains("IMAGE_ATT_TAGS")) {
                                val = CheckMailSearch.substitute(val, "IMAGE_ATT_TAGS", (String) req.mCurrent.get("IMAGE_ATT_TAGS"));
                                // be gets serialized into the history and bs gets
                                // added to the table, so we need to update both of them.
                                be.mUserFields.put(i, val);
                                bs.mUserFields.put(i, val); // get both
                                found = true;
                            }
                            if (val != null && val.matches("(?is).*\\Q[[image:#\\E.*")) {
                                Enumeration e = promptIdsToAttIds.keys();
                                while (e.hasMoreElements()) {
                                    String key = (String) e.nextElement();
                                    val = val.replaceAll("(?i)\\Q[[image:#" + key + "]]\\E", "[[image:" + promptIdsToAttIds.get(key) + "]]");
                                }
                                // be gets serialized into the history and bs gets
                                // added to the table, so we need to update both of them.
                                be.mUserFields.put(i, val);
                                bs.mUserFields.put(i, val); // get both
                                found = true;
                            }
                        }
                    }
                    // The item is stored again only when some text was rewritten, then reloaded.
                    if (found) {
                        bm.storeBug(bs);
                        bs = bm.getFullBug(bs.mId);
                    }
                }

                // A workflow with wfArchive archives the item right after saving and shows the
                // archived message instead of the usual page.
                if (wf != null && wf.wfArchive) // give option of having a workflow archive a bug!
                {
                    id = Project.getUniqueProjectId(bs);
                    bs.mArchived = 1;
                    AjaxMainMenuUpdate.getInstance(bs.mContextId).processMmUpdates(bs);
                    bm.archiveBug(bs.mId);
                    bs.clearBugEntries();
                    req.mCurrent.put("errorMessage", "<SUB sBugArchived>: " + id);
                    if (req.mCurrent.get("simpleType") != null) {
                        req.mCurrent.put("page", "com.other.SimpleResult");
                        HttpHandler.getInstance().processChain(req);
                        return; // in case it goes too far!
                    }
                    req.mCurrent.put("page", "com.other.SubmitBug");
                    return;
                }
            } catch (SelroriaDataAccessException adae) {
                ExceptionHandler.handleException(adae);
                // A data-access failure shows the error page; other failures leave an 'Internal
                // Error' message and continue to notifications.
                req.mCurrent.put("errorMessage", bm.getDataAccessError() + adae.getMessage());
                req.mCurrent.put("page", "com.other.error");
                return;
            } catch (Exception e) {
                ExceptionHandler.handleException(e);
                req.mCurrent.put("errorMessage", "Internal Error");
            }

            // Notifications go out only after the store and the attachment handling.
            sendNotifications(req, bs, up, wf, loggedIn);
            req.mCurrent.put("bugId", "" + bs.mId);
            AdminLogger.addMessage(req, "userSessions", (isNew ? "Created" : "Updated") + " ID " + bs.mUniqueProjectId + " -");
            if (req.mLongTerm.get("submitHook") != null) {
                IHookable hook = (IHookable) req.mLongTerm.get("submitHook");
                req.mLongTerm.remove("submitHook"); // make sure that if there is another error, that it doesn't call the hook again!
                if (hook.callHook(req)) {
                    return;
                }
            }
            // Oversize files lead to the error page with a link to the saved item. The limit is
            // shown in K from its integer part, so a limit of 2 shows as 2048K.
            if (overMaxSizeLimit) {
                req.mCurrent.put("viewString", "<A HREF=\"<SUB URLADD>&page=com.other.ViewBug&CONTEXT=" + ContextManager.getContextId(req) + "&bugId=<SUB bugId>\">[<SUB sViewBug>]</A>");
                req.mCurrent.put("attachmentSizeLimit", (int) maxSizeLimit * 1024 + "K");
                req.mCurrent.put("otherMessages", errorMessage);
                req.mCurrent.put("errorMessage", overMaxSizeLimitErrorMessage);
                req.mCurrent.put("page", "com.other.error");
                ExceptionHandler.appendMessage(overMaxSizeLimitErrorMessage);
                return;
            }
            // API updates have no page to show, so the method stops here.
            if (req.mCurrent.get("SOAP UPDATE") != null || req.mCurrent.get("RESTAPI UPDATE") != null) {
                return; // no page associated with this.
            }
            if ("1".equals((String) req.mCurrent.get("simpleType"))) {
                req.mCurrent.put("page", "com.other.SimpleViewBug");
            } else if (alternatePage != null) {
                // The alternate page starts with a fresh request map holding only the item id and
                // the page.
                req.mCurrent = new Hashtable();
                req.mCurrent.put("bugId", "" + bs.mId);
                req.mCurrent.put("page", HttpHandler.subst(alternatePage, req, strings));
            } else if (req.mCurrent.get("saveAndPartialClone") != null) {
                // A partial clone opens the new-item page, filled from this item, and keeps the
                // notification messages.
                Hashtable old = req.mCurrent;
                req.mCurrent = new Hashtable();
                // Make sure that lastSkipped and lastNotified is set!
                if (old.get("lastSkipped") != null) {
                    req.mCurrent.put("lastSkipped", old.get("lastSkipped"));
                }
                if (old.get("lastNotified") != null) {
                    req.mCurrent.put("lastNotified", old.get("lastNotified"));
                }
                req.mCurrent.put("fieldsFromId", "" + bs.mId);
                req.mCurrent.put("fieldsFromContext", "" + bs.mContextId);
                req.mCurrent.put("partialClone", "1");
                req.mCurrent.put("errorMessage", errorMessage);
                req.mCurrent.put("page", HttpHandler.subst("com.other.NewBug", req, strings));
            } else {
                String toPage = "<SUB sOptionPageAfterSubmit>";
                req.mCurrent.put("page", HttpHandler.subst(toPage, req, strings));
                if (ServerConstants.PASSIT) {
                    HookupManager.getInstance().callHookup("com.other.ModifyBug.pageAfterSubmitOverride", req, req);
                }
            }
            Properties props0 = ContextManager.getGlobalProperties(0);
            // When a certain global flag is '1', the context is CreateRevision's revision context
            // and the posted status is 'Approved', approveRevision runs. The message then links to
            // the item in the base context.
            if ("1".equals(props0.get("AdobeSuccessFail")) && bm.mContextId == CreateRevision.REVCONTEXT
                    && "Approved".equals(req.mCurrent.get("mStatus"))) {
                // We just approved an article. Need to re-set up the revision context.
                CreateRevision.approveRevision(req);
                req.mCurrent.put("errorMessage", "Parent article has been approved. &nbsp;&nbsp;<a href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.ViewBug&CONTEXT=" + CreateRevision.BASECONTEXT + "&bugId=" + bs.mId + "'>View</a>" + "&nbsp;&nbsp;" + "<a href='<SUB URLADDWITHOUTCONTEXT>&page=com.other.ModifyBug&CONTEXT=" + CreateRevision.BASECONTEXT + "&bugId=" + bs.mId + "'>Edit</a>");
            }

            HttpHandler.getInstance().processChain(req);
        } catch (Exception e) {
            // An exception without a message keeps whatever error text was already set.
            if (e.getMessage() != null) {
                req.mCurrent.put("errorMessage", e.getMessage());
            }
            ExceptionHandler.handleException(e);
            return; // Exit the process
        }
        String quickFunction = (String) req.mCurrent.get("quickFunction");
        // The quick actions show the final message through QuickGrab.
        if ("QuickGrab".equals(quickFunction) || "QuickAssign".equals(quickFunction)) {
            QuickGrab.setMessage(req, (String) req.mCurrent.get("errorMessage"));
        }
    }

    /**
     * Returns the first attachment of the item with the same original filename in the same folder,
     * where any folder id of 0 or less counts as the top level. Example: folder -1 matches a
     * stored folder 0. Returns null when there is no manager, when the id is 0 or less, or when
     * nothing matches.
     */
    public static AttachmentDescriptor findAttachment(AttachmentManager am, long bugId, long folderId, String originalFilename) {
        AttachmentDescriptor ad = null;
        if (am != null && bugId > 0) {
            Vector attachList = am.getAttachments(bugId);
            if (attachList != null) {
                for (int i = 0; i < attachList.size(); i++) {
                    AttachmentDescriptor adCheck = (AttachmentDescriptor) attachList.get(i);
                    if (adCheck != null && adCheck.mOriginalFilename != null && adCheck.mOriginalFilename.equals(originalFilename) &&
                            ((folderId <= 0 && adCheck.mFolderId <= 0) || folderId == adCheck.mFolderId)) {
                        ad = adCheck;
                        break;
                    }
                }
            }
        }
        return ad;
    }

    /** Stores an upload, as a new version of adExisting when the issue already has a file of its name there. */
    static void storeAttachmentOrVersion(AttachmentManager am, AttachmentDescriptor adExisting, AttachmentDescriptor ad, Object contents)
            throws SelroriaDataAccessException, IOException {
        // When a file with that name already exists, the upload becomes a new version and is
        // swapped in as the current one; otherwise a new attachment is stored and added.
        if (adExisting != null) {
            ad.mVersionId = -1; // new id to force storing the data.
            am.storeAttachmentVersion(adExisting, ad, contents);
            am.swapAttachmentVersion(adExisting, ad, contents);
        } else {
            am.storeAttachment(ad, contents);
            am.addAttachment(ad);
        }
    }

    /**
     * Appends the attach note for a file. The folder name and a line break are added only when the
     * lookup found a real folder rather than returning the default placeholder instance.
     */
    public static void getAttachmentNoteString(String filename, long bugId, long folderId, StringBuffer attachNote, AttachmentManager am)
            throws SelroriaDataAccessException, IOException {
        attachNote.append("<SUB sAttachNote> " + stripPathFromFilename(filename));
        if (folderId > 0) {
            AttachmentFolder folderDefault = new AttachmentFolder(bugId);
            AttachmentFolder folder = am.getAttachmentFolder(folderId, null, folderDefault);
            if (folder != folderDefault)
                attachNote.append(" [" + folder.mFolderName + "]\r\n");
        }
    }

    /**
     * Stores each uploaded file for the item. Files come from the form prompts upload<postFix><n>,
     * where the first prompt has no number, or, when mailDescriptors is present, from the mail's
     * descriptors and contents. Background uploads named by backgroundFileUpload follow. It leaves
     * the image tag block, the prompt map and, for mail, the content-id map in the request.
     */
    public static void readAttachmentPrompts(Request req, long bugId, AttachmentManager am, String errorMessage, int prompts, String postFix, double maxSizeLimit, boolean overMaxSizeLimit,
                                             String overMaxSizeLimitErrorMessage, StringBuffer attachNote) throws Exception {
        Properties baseProps = ContextManager.getGlobalProperties(0);
        Vector mailDescriptors = (Vector) req.mCurrent.get("mailDescriptors");
        Vector mailContents = (Vector) req.mCurrent.get("mailContents");
        Vector cidAtts = (Vector) req.mCurrent.get("mailCids");
        // cids picked up by the mail rule are mapped to their attachment IDs
        // so that the search can replace them.
        Hashtable cidAttsWithIds = new Hashtable();
        boolean mailUpdate = false;
        if (mailDescriptors != null) {
            // The loop runs up to prompts inclusive, so the size minus one covers every mail
            // attachment.
            prompts = mailDescriptors.size() - 1;
            mailUpdate = true;
        }
        AttachmentDescriptor ad = null;
        Object contents = null;
        Hashtable promptIdToAttId = new Hashtable();
        int numAtts = 0;
        String imageTags = "";
        for (int p = 0; p <= prompts; p++) {
            String filename = "";
            String comment = "";
            String version = "";
            String pNum = "";
            long folderId = -1;
            if (!mailUpdate) {
                if (p > 0) // for backward compatability, the first one does
                {
                    pNum = pNum + p; // not have a prompt number.
                }
                contents = req.mCurrent.get("upload" + postFix + pNum);
                filename = req.getAttribute("upload" + postFix + pNum + "Filename").trim();
                comment = req.getAttribute("comment" + postFix + pNum);
                version = req.getAttribute("attachversion" + postFix + pNum);
                String uploadFolder = req.getAttribute("uploadfolder" + postFix + pNum);
                if (uploadFolder != null && uploadFolder.length() > 0) {
                    folderId = new Long(uploadFolder).longValue();
                }
            } else {
                ad = (AttachmentDescriptor) mailDescriptors.elementAt(p);
                contents = (String) mailContents.elementAt(p);
                if (ad != null) // Might be null
                {
                    filename = ad.mOriginalFilename;
                } else
                    continue;
            }
            if (filename != null && filename.length() > 0) {
                // Contents must be a non-empty String or an MBAOSMarker; other rows with a name
                // are not stored.
                if ((contents != null && contents instanceof String && ((String) contents).length() > 0) || contents instanceof MBAOSMarker) {
                    if (!mailUpdate) // extract our own
                    {
                        String ct = req.getAttribute("upload" + pNum + "ContentType");
                        ad = populateAttachmentDescriptor(req, ct, filename, bugId, comment, version, folderId, am);
                    }
                    // now check for length
                    if (maxSizeLimit > 0) {
                        int length = 0;
                        if (contents instanceof String) {
                            length = ((String) contents).length();
                        } else // it is of type MBAOSMarker
                        {
                            MBAOSMarker temp = (MBAOSMarker) contents;
                            length = temp.mEnd - temp.mStart;
                        }
                        if (length > maxSizeLimit * 1024.0 * 1024.0) {
                            overMaxSizeLimit = true;
                            if (overMaxSizeLimitErrorMessage.length() == 0) {
                                overMaxSizeLimitErrorMessage += "<SUB sAttachmentOverMaxSizeLimit>";
                            }
                            overMaxSizeLimitErrorMessage = overMaxSizeLimitErrorMessage.concat("<br><b>" + filename + "</b> (" + length / 1024 + "K) ");
                            req.mCurrent.put("overMaxSizeLimitErrorMessage", overMaxSizeLimitErrorMessage);
                            continue;
                        }
                    }
                    contents = resizeImageAttachment(baseProps, filename, contents);
                    // Check to update
                    AttachmentDescriptor adExisting = findAttachment(am, bugId, folderId, filename);
                    ClientStruct cs = (ClientStruct) req.mCurrent.get("ClientStruct");
                    String wfErrorKey = (String) req.mCurrent.get("WF_ERROR_RELOAD");
                    // The file handle comes from the saved workflow-error request when present,
                    // otherwise from the current client buffer.
                    if (wfErrorKey != null && req.mCurrent.get("WF_ERROR_CSID_" + wfErrorKey) != null) {
                        ad.mClientStructFileId = (String) req.mCurrent.get("WF_ERROR_CSID_" + wfErrorKey);
                    } else if (cs != null && cs.mInBuffer != null)
                        ad.mClientStructFileId = cs.mInBuffer.getFileId();
                    storeAttachmentOrVersion(am, adExisting, ad, contents);
                    // The content id of a mail part is mapped to its new attachment id for later
                    // replacement.
                    if (mailUpdate && p < cidAtts.size() && cidAtts.get(p) != null) {
                        cidAttsWithIds.put(cidAtts.get(p), "" + ad.mAttachmentId); // Let the replace code know the attachment id of the cid
                    }
                    // Stored files are numbered 1, 2, 3 in prompt order, and skipped files take no
                    // number. So [[image:#2]] means the second stored file, not prompt 2.
                    promptIdToAttId.put("" + (++numAtts), "" + (ad.mAttachmentId)); // set to count so that [[image:#1]] will be used.
                    if (ad.mContentType.startsWith("image") || ad.mContentType.startsWith("jpeg") || ad.mContentType.startsWith("gif")) {
                        imageTags += "[[image:#" + numAtts + "]]\r\n";
                    }
                    getAttachmentNoteString(filename, bugId, folderId, attachNote, am);
                } else {
                    errorMessage.concat("<BR><B>Invalid Attachment (Size is zero?) Ignored : " + stripPathFromFilename(filename) + " </B>");
                }
            }
        }
        if (cidAttsWithIds != null && cidAttsWithIds.size() > 0) {
            req.mCurrent.put("mailCidsWithIds", cidAttsWithIds);
        }
        // Files uploaded in the background
        String[] backgroundIds = req.getAttributes("backgroundFileUpload");
        String version, comment, folder;
        for (int c = 0; backgroundIds != null && c < backgroundIds.length; c++) {
            String backgroundId = backgroundIds[c];
            Debug.println("FileUpload", "Background id: " + backgroundId);
            BackgroundFileUpload.FileStruct fs = BackgroundFileUpload.getFileStruct(Integer.parseInt(backgroundId));
            String clientId = req.getAttribute("backgroundCrossRef" + backgroundId);
            version = req.getAttribute("attachVersionBackground" + clientId);
            comment = req.getAttribute("commentBackground" + clientId);
            folder = req.getAttribute("uploadfolderBackground" + clientId);
            int folderId = -1;
            try {
                folderId = Integer.parseInt(folder);
            } catch (Exception ex) {
                // an expected exception does not need to be logged here.
            }
            if (fs != null) {
                if (!fs.mSessionId.equals(req.mSessionId)) {
                    ExceptionHandler.addMessage("Attachment " + fs.mFilename + " file handle  and session for user " + req.getAttribute("login") + " IDs don't match?");
                    continue;
                }
                ad = populateAttachmentDescriptor(req, fs.mContentType, fs.mFilename, bugId, comment, version, folderId, am);
                contents = fs.getContents();
                storeAttachmentOrVersion(am, findAttachment(am, bugId, folderId, fs.mFilename), ad, contents);
                if (ad.mContentType.startsWith("image")) {
                    // Background image tags and map entries use the client id; the renumbering
                    // below then brings them into one numbering with the prompt entries.
                    imageTags += "[[image:#" + clientId + "]]\r\n";
                }
                promptIdToAttId.put("" + clientId, "" + (ad.mAttachmentId));
                // The upload buffer is queued for cleanup and the background record is removed
                // once stored.
                MyByteArrayOutputStream.addWaitingForCleanup(fs, ad.mClientStructFileId);
                getAttachmentNoteString(fs.mFilename, bugId, folderId, attachNote, am);
                BackgroundFileUpload.remove(fs.mId);
            }
        }
        if (backgroundIds != null) // renumber so that [[image:#1]]...[[image:#n]] follow the current order of the list
        {
            // Keys are renumbered from 1 in the order SortedEnumeration returns them, replacing
            // both prompt counts and client ids.
            Hashtable renumbered = new Hashtable();
            int i = 1;
            SortedEnumeration se = new SortedEnumeration(promptIdToAttId.keys());
            while (se.hasMoreElements()) {
                Object key = se.nextElement();
                renumbered.put("" + (i), promptIdToAttId.get(key));
                i++;
            }
            promptIdToAttId = renumbered;
        }
        // A non-empty tag block ends with an extra blank line.
        if (imageTags.length() != 0) {
            imageTags += "\r\n";
        }
        req.mCurrent.put("IMAGE_ATT_TAGS", imageTags);
        req.mCurrent.put("PROMPT_IDS_TO_ATT_IDS", promptIdToAttId);
    }

    public static void readAttachments(Request req, BugStruct bs, String errorMessage, int prompts, Hashtable strings, double maxSizeLimit, boolean overMaxSizeLimit,
                                       String overMaxSizeLimitErrorMessage) throws Exception {
        // Uses no postfix on the form keys.
        readAttachments(req, bs, errorMessage, prompts, "", strings, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
    }

    public static void readAttachments(Request req, BugStruct bs, String errorMessage, int prompts, String postFix, Hashtable strings, double maxSizeLimit, boolean overMaxSizeLimit,
                                       String overMaxSizeLimitErrorMessage) throws Exception {
        BugManager bm = ContextManager.getBugManager(req);
        // Uses the request's BugManager as the attachment manager and the item's own id.
        readAttachments(req, bs, bs.mId, bm, errorMessage, prompts, postFix, strings, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage);
    }

    /**
     * Stores new uploads first, then applies the edits posted for existing rows 1 to numAttach:
     * delete, swap to an older version, replace the contents, change the comment, version or
     * folder, and delete listed versions. Every change adds a line to attachNote, which becomes
     * the attachments trace on the item's latest history entry.
     */
    public static void readAttachments(Request req, BugStruct bs, long bugId, AttachmentManager am, String errorMessage, int prompts, String postFix, Hashtable strings, double maxSizeLimit,
                                       boolean overMaxSizeLimit, String overMaxSizeLimitErrorMessage) throws Exception {

        // ok, now we need to read the checkboxes attId-1 through attId-<numAttach> to see what to clean up in the field.
        StringBuffer attachNote = new StringBuffer();

        readAttachmentPrompts(req, bugId, am, errorMessage, prompts, postFix, maxSizeLimit, overMaxSizeLimit, overMaxSizeLimitErrorMessage, attachNote);

        int num_attachments = 0;
        String numAttach = req.getAttribute("numAttach");
        if (numAttach != null && numAttach.length() != 0) {
            num_attachments = (new Integer(req.getAttribute("numAttach"))).intValue();
        }
        for (int i = 1; i <= num_attachments; i++) {
            String attFilename = req.getAttribute("attId" + i);
            // For a test case manager, the attachment key is rewritten from the characters between
            // the first one and the first dot. Example: 'x12.tsa' becomes 'tsA12.tsa'.
            if (attFilename.length() > 0 && am instanceof TestCaseManager) {
                try {
                    // Change the filename of new attachments to reflect new testcase id
                    // Requires that current tcmId be the first id
                    attFilename = "tsA" + attFilename.substring(1, attFilename.indexOf(".")) + ".tsa";
                } catch (Exception ex) {
                }
            }
            // A deleted row skips every other edit for that row.
            if (req.getAttribute("deletedAttach" + i).length() > 0) {
                // delete it and don't continue with the swap / edit note.
                AttachmentDescriptor ad = am.getAttachment(attFilename);
                attachNote.append("<SUB sDetachNote> " + ad.mOriginalFilename);
                attachNote.append("\r\n");
                am.deleteAttachment(ad);
            } else {
                if (req.getAttribute("swappedAttach" + i).length() > 0) {
                    AttachmentDescriptor ad = am.getAttachment(attFilename);
                    String vFilename = req.getAttribute("swappedAttach" + i);
                    Hashtable vList = am.getAttachmentVersionList(ad);
                    AttachmentDescriptor ad_version = (AttachmentDescriptor) vList.get(vFilename);
                    attachNote.append("<SUB sAttachmentSwapNote> " + ad.mOriginalFilename + " (" + ad_version.mVersion + ")");
                    attachNote.append("\r\n");
                    am.swapAttachmentVersion(ad, ad_version, null);
                }
                String comment = req.getAttribute("editAttachComment" + i);
                String version = req.getAttribute("editAttachVersion" + i);
                // New contents are stored as a new version, and the note marks a rename, a comment
                // or a version. Without new contents, only differences in comment and version are
                // noted.
                if (req.getAttribute("editedAttach" + i).length() > 0) {
                    AttachmentDescriptor ad = am.getAttachment(attFilename);
                    Object contents = req.mCurrent.get("updateAttach" + i);
                    if ((contents != null && contents instanceof String && ((String) contents).length() > 0) || contents instanceof MBAOSMarker) {
                        String filename = req.getAttribute("updateAttach" + i + "Filename");
                        String ct = req.getAttribute("updateAttach" + i + "ContentType");
                        long folderId = ad.mFolderId;

                        AttachmentDescriptor ad_version = populateAttachmentDescriptor(req, ct, filename, bugId, comment, version, folderId, am);
                        attachNote.append("<SUB sAttachmentUpdateNote> " + stripPathFromFilename(ad.mOriginalFilename));
                        if (!filename.equals(ad.mOriginalFilename)) {
                            attachNote.append(" [<SUB sAttachmentRenamed> : " + filename + "]");
                        }
                        if (comment != null && comment.length() > 0) {
                            attachNote.append(" [<SUB sAttachmentComment>]");
                        }
                        if (version != null && version.length() > 0) {
                            attachNote.append(" [<SUB sAttachmentVersion>]");
                        }
                        ad_version.mVersionId = -1; // new id to force storing the data.
                        am.storeAttachmentVersion(ad, ad_version, contents);
                        am.swapAttachmentVersion(ad, ad_version, contents);
                    } else {
                        String whatChanged = "";
                        if (!ad.mComment.equals(comment)) {
                            whatChanged += " [<SUB sAttachmentComment>]";
                        }
                        if (!ad.mVersion.equals(version)) {
                            whatChanged += " [<SUB sAttachmentVersion>]";
                        }
                        if (whatChanged.length() > 0) {
                            attachNote.append("<SUB sAttachmentUpdateNote> " + stripPathFromFilename(ad.mOriginalFilename) + whatChanged);
                        }
                    }
                    ad.mComment = comment;
                    ad.mVersion = version;
                    // moveAttach<n> must be posted as a number; it sets the row's folder for every
                    // edited row.
                    ad.mFolderId = new Long(req.getAttribute("moveAttach" + i)).longValue();
                    am.updateAttachment(ad);
                    if (ad.mFolderId > 0) {
                        AttachmentFolder folderDefault = new AttachmentFolder(bugId);
                        AttachmentFolder folder = am.getAttachmentFolder(ad.mFolderId, null, folderDefault);
                        if (folder != folderDefault)
                            attachNote.append(" [" + folder.mFolderName + "]");
                    }
                    attachNote.append("\r\n");
                }
                if (req.getAttribute("deletedVersion" + i).length() > 0) {
                    AttachmentDescriptor ad = am.getAttachment(attFilename);
                    // The versions to delete are posted as one space-separated list; a single
                    // leading space is dropped before splitting.
                    String vFiles = req.getAttribute("deletedVersion" + i);
                    if (vFiles.startsWith(" ")) {
                        vFiles = vFiles.substring(1);
                    }
                    Hashtable vList = am.getAttachmentVersionList(ad);
                    String[] vFile = vFiles.split(" ");
                    AttachmentDescriptor ad_version;
                    for (int j = 0; j < vFile.length; j++) {
                        ad_version = (AttachmentDescriptor) vList.get(vFile[j]);
                        attachNote.append("<SUB sDetachNote> " + ad_version.mOriginalFilename);
                        if (ad_version.mVersion != null && ad_version.mVersion.length() > 0) {
                            attachNote.append("\r\n<SUB sAttachmentVersion> : " + ad_version.mVersion);
                        }
                        am.deleteAttachmentVersion(ad, ad_version);
                    }
                }
            }
        }
        // The note is written to the latest entry of a freshly loaded item, which is then stored
        // again.
        if (attachNote.length() > 0 && bs != null) {
            BugManager bm = ContextManager.getBugManager(req);
            bs = bm.getFullBug(bs.mId);
            BugEntry be = (BugEntry) bs.mBugHistory.elementAt(bs.mBugHistory.size() - 1);
            be.setTraceField(bs.mContextId, MainMenu.ATTACHMENTS, HttpHandler.subst(attachNote.toString(), null, strings));
            bm.storeBug(bs);
        }
    }

    /**
     * Checks whether the folder already has a sub folder with the given name.
     *
     * @param folder
     * @param folderName
     * @return
     */
    public static boolean existsFolderName(AttachmentFolder folder, String folderName) {
        // Looks only at direct subfolders and compares names exactly, letter case included.
        boolean nameExists = false;
        Vector folderList = folder.getFolderList();
        AttachmentFolder subFolder;
        for (int k = 0; k < folderList.size() && nameExists == false; k++) {
            subFolder = (AttachmentFolder) folderList.get(k);
            if (subFolder != null) {
                if (folderName.equals(subFolder.mFolderName)) {
                    nameExists = true;
                }
            }
        }
        return nameExists;
    }

    /**
     * Creates the folders posted as new rows, that is rows with both editedFolder<i> and
     * newFolderParent<i>, in repeated passes. A row whose parent id is positive but resolves to
     * the root is deferred while other rows are created. After each creation, the row's old
     * placeholder id is replaced by the real one in every upload, move and parent reference, so
     * deferred children point at it in the next pass.
     */
    public static boolean makeAttachmentFolders(Request req, long bugId, AttachmentManager am, int prompts, int num_folders, int num_attachments, AttachmentFolder folderRoot,
                                                AttachmentFolder folderDefault, StringBuffer attachNote) throws Exception {
        boolean madeFolders = true;
        // First make any new folders, and in correct order!
        boolean is_global, makeRootParent;
        AttachmentFolder folderParent, folderNew;
        int num_skipped, num_created;
        String fId, newFolderName, oldFolderId;
        long newParentFolderId;
        num_skipped = num_folders;
        num_created = 1;
        makeRootParent = false;
        int globalFolder;
        while (num_skipped > 0 && num_created > 0) {
            num_skipped = 0;
            num_created = 0;
            for (int i = 1; i <= num_folders; i++) {
                if (req.getAttribute("editedFolder" + i).length() > 0 && req.getAttribute("newFolderParent" + i).length() > 0) {
                    fId = req.getAttribute("newFolderParent" + i);
                    newParentFolderId = new Long(fId).longValue();
                    folderParent = am.getAttachmentFolder(newParentFolderId, folderRoot, folderDefault);
                    // A parent belonging to another item and not global, or one not found (the
                    // default instance returned), is treated as the root.
                    if ((folderParent != null && folderParent.mBugId != bugId && !folderParent.mGlobal) || folderParent == folderDefault) {
                        folderParent = folderRoot;
                    }
                    if (folderParent != null && (makeRootParent || folderParent != folderRoot || newParentFolderId <= 0)) {
                        newFolderName = req.getAttribute("nameFolder" + i);
                        if (existsFolderName(folderParent, newFolderName) == false) {
                            globalFolder = req.getAttributeAsInt("globalFolder" + i, 0);
                            is_global = (globalFolder == 1);
                            // The new folder starts with id -1; storing it assigns the real id
                            // that the remapping below uses.
                            folderNew = new AttachmentFolder(-1, newParentFolderId, bugId, is_global, newFolderName, req.getAttribute("login"), null);
                            am.storeAttachmentFolder(folderNew);
                            folderParent.addFolder(folderNew);
                            oldFolderId = req.getAttribute("folderId" + i);
                            if (oldFolderId != null && oldFolderId.length() > 0) {
                                for (int p = 1; p <= prompts; p++) {
                                    if (oldFolderId.equals(req.getAttribute("uploadfolder" + p))) {
                                        req.mCurrent.put("uploadfolder" + p, "" + folderNew.mFolderId);
                                    }
                                }
                                String[] backgroundIds = req.getAttributes("backgroundFileUpload");
                                for (int c = 0; backgroundIds != null && c < backgroundIds.length; c++) {
                                    String backgroundId = backgroundIds[c];
                                    String clientId = req.getAttribute("backgroundCrossRef" + backgroundId);
                                    String folder = req.getAttribute("uploadfolderBackground" + clientId);
                                    if (oldFolderId.equals(req.getAttribute("uploadfolderBackground" + clientId))) {
                                        req.mCurrent.put("uploadfolderBackground" + clientId, "" + folderNew.mFolderId);
                                    }
                                }
                                for (int j = 1; j <= num_folders; j++) {
                                    if (oldFolderId.equals(req.getAttribute("moveFolder" + j))) {
                                        req.mCurrent.put("moveFolder" + j, "" + folderNew.mFolderId);
                                    }
                                    if (oldFolderId.equals(req.getAttribute("newFolderParent" + j))) {
                                        req.mCurrent.put("newFolderParent" + j, "" + folderNew.mFolderId);
                                    }
                                }
                                for (int j = 1; j <= num_attachments; j++) {
                                    if (oldFolderId.equals(req.getAttribute("moveAttach" + j))) {
                                        req.mCurrent.put("moveAttach" + j, "" + folderNew.mFolderId);
                                    }
                                }
                            }
                            // folderId<i> gets the real id, so the later folder pass addresses the
                            // created folder.
                            req.mCurrent.put("folderId" + i, "" + folderNew.mFolderId);
                            attachNote.append("<SUB sAttachmentFolderNewNote> " + folderNew.mFolderName + " [" + folderParent.mFolderName + "]");
                            attachNote.append("\r\n");
                        } else {
                            attachNote.append("<SUB sAttachmentFolderExistsNote> " + newFolderName + " [" + folderParent.mFolderName + "]");
                            attachNote.append("\r\n");
                        }
                        // Removing editedFolder<i> keeps a created row from being processed again,
                        // here or in the rename and move pass.
                        req.mCurrent.remove("editedFolder" + i);
                        num_created++;
                    } else {
                        num_skipped++;
                    }
                }
            }
            if (num_created == 0 && num_skipped > 0) {
                makeRootParent = true;
            }
        }
        return madeFolders;
    }

    public static boolean readAttachmentFolders(Request req, BugStruct bs, String errorMessage, int prompts, Hashtable strings) throws Exception {
        BugManager bm = ContextManager.getBugManager(req);
        // Uses the request's BugManager and the item's own id.
        return readAttachmentFolders(req, bs, bs.mId, bm, errorMessage, prompts, strings);
    }

    /**
     * Creates the new folders first, then for each row either deletes the folder or applies
     * rename, move and global-flag changes, refusing any name already used under the target
     * parent. The notes go onto the item's latest history entry. Always returns true.
     */
    public static boolean readAttachmentFolders(Request req, BugStruct bs, long bugId, AttachmentManager am, String errorMessage, int prompts, Hashtable strings) throws Exception {
        String attachNote = "";
        int num_folders = 0;
        String numFolder = req.getAttribute("numFolder");
        if (numFolder != null && numFolder.length() != 0) {
            num_folders = (new Integer(req.getAttribute("numFolder"))).intValue();
        }
        int num_attachments = 0;
        String numAttach = req.getAttribute("numAttach");
        if (numAttach != null && numAttach.length() != 0) {
            num_attachments = (new Integer(req.getAttribute("numAttach"))).intValue();
        }

        AttachmentFolder folderDefault = new AttachmentFolder(bugId);
        AttachmentFolder folderRoot = am.getAttachmentFolderRoot(bugId, null);

        // First make any new folders, and in correct order!
        StringBuffer madeNote = new StringBuffer();
        makeAttachmentFolders(req, bugId, am, prompts, num_folders, num_attachments, folderRoot, folderDefault, madeNote);
        attachNote = madeNote.toString();

        boolean is_global;
        AttachmentFolder folder, folderParent;
        String fId, newFolderName;
        long folderId, newParentFolderId;
        for (int i = 1; i <= num_folders; i++) {
            folderId = 0;
            fId = req.getAttribute("folderId" + i);
            if (fId != null && fId.length() != 0) {
                folderId = (new Long(req.getAttribute("folderId" + i))).longValue();
            }
            // A deleted row removes the folder after noting it under its parent's name.
            if (req.getAttribute("deletedFolder" + i).length() > 0) {
                folder = am.getAttachmentFolder(folderId, folderRoot, folderDefault);
                if (folder != null && folder != folderDefault) {
                    folderParent = am.getAttachmentFolder(folder.mParentFolderId, folderRoot, folderDefault);
                    attachNote += "<SUB sAttachmentFolderDeleteNote> " + folder.mFolderName + " [" + folderParent.mFolderName + "]";
                    attachNote += "\r\n";
                    am.deleteAttachmentFolder(folder);
                }
            } else {
                if (req.getAttribute("editedFolder" + i).length() > 0) {
                    boolean folderChanged = false;
                    // Ok, check for changes in name or parent: rename or move folders
                    folder = am.getAttachmentFolder(folderId, folderRoot, folderDefault);
                    newFolderName = req.getAttribute("nameFolder" + i);
                    if (newFolderName != null && newFolderName.length() > 0) {
                        newFolderName = newFolderName.trim();
                        // A rename happens only for a non-empty, trimmed name that differs from
                        // the current one and is free under the folder's parent.
                        if (folder != null && folder.mFolderName.compareTo(newFolderName) != 0) {
                            folderParent = am.getAttachmentFolder(folder.mParentFolderId, folderRoot, folderDefault);
                            if (existsFolderName(folderParent, newFolderName) == false) {
                                attachNote += "<SUB sAttachmentFolderRenameNote> " + folder.mFolderName + " -> " + newFolderName;
                                attachNote += "\r\n";
                                folderParent.addFolder(folder);
                                folder.mFolderName = newFolderName;
                                folderChanged = true;
                            } else {
                                attachNote += "<SUB sAttachmentFolderExistsNote> " + newFolderName + " [" + folder.mFolderName + "]";
                                attachNote += "\r\n";
                            }
                        }
                    }
                    fId = req.getAttribute("moveFolder" + i);
                    if (fId != null && fId.length() != 0) {
                        newParentFolderId = new Long(fId).longValue();
                        // A move happens only when the parent differs and at least one of the two
                        // ids is positive, so a change between two top-level ids such as 0 and -1
                        // is ignored.
                        if (folder != null && folder.mParentFolderId != newParentFolderId && (folder.mParentFolderId > 0 || newParentFolderId > 0)) {
                            folderParent = am.getAttachmentFolder(newParentFolderId, folderRoot, folderDefault);
                            if (existsFolderName(folderParent, folder.mFolderName) == false) {
                                folder.mParentFolderId = newParentFolderId;
                                folderChanged = true;
                                folderParent.addFolder(folder);
                                attachNote += "<SUB sAttachmentFolderMoveNote> " + folder.mFolderName + " -> " + folderParent.mFolderName;
                                attachNote += "\r\n";
                            } else {
                                attachNote += "<SUB sAttachmentFolderExistsNote> " + folder.mFolderName + " [" + folderParent.mFolderName + "]";
                                attachNote += "\r\n";
                            }
                        }
                    }
                    int globalFolder = req.getAttributeAsInt("globalFolder" + i, 0);
                    is_global = (globalFolder == 1);
                    if (is_global != folder.mGlobal) {
                        folder.mGlobal = is_global;
                        folderChanged = true;
                        attachNote += "<SUB sAttachmentFolderGlobalNote> " + folder.mFolderName + " -> " + ((folder.mGlobal) ? "1" : "0");
                        attachNote += "\r\n";
                    }
                    // The folder is stored once, after all of its changes are applied.
                    if (folderChanged) {
                        am.storeAttachmentFolder(folder);
                    }
                }
            }
        }
        if (attachNote.length() > 0 && bs != null) {
            BugManager bm = ContextManager.getBugManager(req);
            bs = bm.getFullBug(bs.mId);
            BugEntry be = (BugEntry) bs.mBugHistory.elementAt(bs.mBugHistory.size() - 1);
            attachNote = HttpHandler.subst(attachNote, null, strings);
            be.setTraceField(bs.mContextId, MainMenu.ATTACHMENTS, attachNote);
            bm.storeBug(bs);
        }
        return true;
    }

    /**
     * Acts only when imageMaxWidth or imageMaxHeight is set and the name ends in .jpg, .gif, .jpeg
     * or .png. The image is scaled to fit the box while keeping its proportions and re-encoded as
     * JPEG at quality 1.0. Example: a 2000 by 1000 image into 800 by 800 gives ratios 2.5 and
     * 1.25, so the height becomes 400.
     */
    public static Object resizeImageAttachment(Properties props, String filename, Object contents) throws Exception {
        int targetWidth = -1;
        int targetHeight = -1;
        try {
            targetWidth = Integer.parseInt("" + props.get("imageMaxWidth"));
        } catch (Exception ex) {
        }
        try {
            targetHeight = Integer.parseInt("" + props.get("imageMaxHeight"));
        } catch (Exception ex) {
        }
        if (targetWidth < 0 && targetHeight < 0) {
            return contents; // no do nothing!
        }
        if (!filename.endsWith(".jpg") && !filename.endsWith(".gif") && !filename.endsWith(".jpeg") && !filename.endsWith(".png")) {
            return contents; // don't deal with non image types
        }
        try {
            byte[] imageData;
            if (contents instanceof String) {
                imageData = AttachmentDescriptor.getByteArray((String) contents);
            } else {
                MBAOSMarker temp = (MBAOSMarker) contents;
                imageData = temp.getByteArray();
            }
            BufferedImage image = ImageUtils.readImageFromBytes(imageData);
            int origWidth = image.getWidth();
            int origHeight = image.getHeight();
            // An unset limit stays -1 and gives a negative ratio, so the other limit decides the
            // scale.
            double widthRatio = ((double) origWidth) / targetWidth;
            double heightRatio = ((double) origHeight) / targetHeight;
            if (widthRatio > heightRatio) {
                targetHeight = (int) Math.round(origHeight / widthRatio);
            } else {
                targetWidth = (int) Math.round(origWidth / heightRatio);
            }
            BufferedImage scaled = Util.getScaledInstance(image, targetWidth, targetHeight);
            return ImageUtils.toJpegBytes(scaled, 1.0F);
        } catch (Exception ex) {
            ExceptionHandler.addMessage("Could not resize image: " + filename);
            ExceptionHandler.handleException(ex);
            return contents;
        }
    }

    public static int checkAttachmentPrompts(Request req, Properties props) throws Exception {
        // Uses no postfix on the form keys.
        return checkAttachmentPrompts(req, props, "");
    }

    /**
     * Uses at least 15 prompts and scans 0 to prompts inclusive. It marks addedAttachments when
     * any file was named, and throws with the error page set when a comment has no file.
     */
    public static int checkAttachmentPrompts(Request req, Properties props, String postFix) throws Exception {
        int prompts = ModifyBug.getAttachmentPrompts(req, props);
        if (prompts < 15)
            prompts = 15; // make backwards compatable
        for (int p = 0; p <= prompts; p++) {
            String filename;
            String comment;
            String pNum = "";
            if (p > 0) // for backward compatability, the first one does
            {
                pNum = pNum + p; // not have a prompt number.
            }

            filename = req.getAttribute("upload" + postFix + pNum + "Filename");
            if (filename.length() > 0) {
                req.mCurrent.put("addedAttachments", "1"); // Remember that attachments were added
            }
            comment = req.getAttribute("comment" + postFix + pNum);
            // a comment without a file to upload is an error
            if (filename == null || filename.length() == 0) // if no filename
            {
                if (comment != null && comment.length() > 0) {
                    req.mCurrent.put("page", "com.other.error");
                    req.mCurrent.put("errorMessage", "<SUB sAttachmentError>");
                    throw new Exception();
                }
            }
        }
        return prompts;
    }

    public static AttachmentDescriptor populateAttachmentDescriptor(Request req, String ct, String filename, long objectId, String comment, String version, long folderId, AttachmentManager am)
            throws Exception {
        // Only the base file name is kept; the content type is the posted one, or is guessed from
        // the name when blank.
        filename = stripPathFromFilename(filename);

        String contentType = "";
        if (ct.length() > 0) {
            contentType = ct;
        } else {
            contentType = MailManager.tryToGetContentType(filename);
        }
        AttachmentDescriptor ad = new AttachmentDescriptor(objectId, filename, contentType, comment, req.getAttribute("login"), version, folderId, am);
        // The descriptor takes the attachment manager's context.
        ad.mContextId = am.getContextId();
        return ad;
    }

    /**
     * The last '/' wins, otherwise the last '\'. With neither, the index is -1 and the whole name
     * is kept. Example: 'C:\docs\a.txt' becomes 'a.txt'.
     */
    public static String stripPathFromFilename(String filename) {
        // for people who browse from unix:
        int fnIndex = filename.lastIndexOf("/");
        if (fnIndex == -1) {
            // for people who browse from windows
            fnIndex = filename.lastIndexOf("\\");
        }
        if (filename.length() > fnIndex) {
            filename = filename.substring(fnIndex + 1);
        }
        return filename;
    }

    /**
     * This method returns null if there is no problem. Otherwise, returns a string with a list of all parents prior to the cyclical reference, separated by the "is child of" string. (and with newlines,
     * ready for html)
     *
     * @param bm     BugManager
     * @param id     Id of the bug being updated or created. -1 if creating new
     * @param parent Id of <SUB sColumnParent>
     * @return String, or null if there is no cyclical reference.
     * @throws Exception if table can't be accessed
     */
    public static String checkForCyclicalReference(BugManager bm, long id, long parent) throws Exception {
        // Walks up the chain from the proposed parent while building a readable path. It returns
        // that path when the chain reaches the item itself or repeats an id. It returns null when
        // the chain ends at 0, when the parent is unknown, or when a lookup throws, which is
        // treated as an archived parent. Example: item 5 given parent 7, whose parent is 5, visits
        // 7 and then 5 and returns the path.
        if (parent == 0)
            return null;

        Vector previousParents = new Vector();
        StringBuffer sb = new StringBuffer();

        BugStruct parentBug = null;
        if (id == -1) {
            sb.append("Trying to create new <SUB sBug>");
        } else {
            BugStruct currentBug = bm.getBugFromBugTable(id);
            sb.append("Trying to update <SUB sBug> " + Project.getUniqueProjectId(currentBug));
        }

        parentBug = bm.getBugFromBugTable(parent);
        if (parentBug == null)
            return null; // no parent, no problem!

        sb.append(" and set <SUB sColumnParent> to " + Project.getUniqueProjectId(parentBug) + ", but:<BR>");
        // An item named as its own parent is reported at once.
        if (id == parent) // I would consider this a cyclical reference
        {
            return sb.toString() + "<SUB sColumnParent> is the same as <SUB sColumnBugId>!";
        }
        // if archived, we have already checked!
        boolean archived = false;
        boolean firstChild = true;
        while (parent != 0) {
            try {
                parentBug = bm.getBugFromBugTable(parent);
                if (!firstChild) {
                    sb.append(" is child of ");
                } else {
                    firstChild = false;
                }
                sb.append("<SUB sBug> " + Project.getUniqueProjectId(parentBug));
            } catch (Exception ex) {
                archived = true;
            }

            // previousParents catches loops higher up that do not include the item itself.
            if (parent == id || previousParents.contains(new Long(parent))) {
                return sb.toString();// cyclical reference!!  Let's bomb out
            }
            if (archived) {
                return null;  // if we point at an archived bug, it was all checked before archival and it is fine!
            }

            previousParents.addElement(new Long(parent));
            parent = parentBug.mParent;
        }
        return null;
    }

    /**
     * Copies items in tracks 1 and 2 that are reachable from user field 13 of the item being
     * cloned, placing them in the posted project. For each id there, every id in field 1 of that
     * track-1 item is copied in track 2 with fields 1 and 2 cleared, and then the track-1 item
     * itself is copied the same way. A nested submit links each new track-1 copy to the track-2
     * copies collected so far.
     */
    public static void esaCloneAll(Request req, BugStruct risk) {
        // Assume that risk was read from database and not yet modified --
        // any modification to risk can cause field multi-match

        BugManager planBm = ContextManager.getBugManager(1);
        BugManager actionBm = ContextManager.getBugManager(2);
        String newProject = req.getAttribute("mProject");
        String plansStr = (String) risk.getUserField(13);
        Vector plans = Util.string2Vector(plansStr);
        Vector newActionsIds = new Vector();
        Vector newPlanIds = new Vector();
        for (int p = 0; p < plans.size(); p += 1) {
            try {
                BugStruct plan = planBm.getFullBug(Long.parseLong((String) plans.elementAt(p)));
                String actionsStr = (String) plan.getUserField(1);
                Vector actions = Util.string2Vector(actionsStr);
                for (int a = 0; a < actions.size(); a += 1) {
                    BugStruct action = actionBm.getFullBug(Long.parseLong((String) actions.elementAt(a)));
                    String actionComment = "";
                    if (req.getAttribute("recordCloningNote").length() > 0) {
                        actionComment += "Cloned from " + action.mId;
                    }
                    if (req.mCurrent.get("clearOriginalHistory") != null) {
                        action.mBugHistory = new Vector();
                    }
                    BugEntry be = new BugEntry(
                            req.getAttribute("login"),
                            action.mCurrentStatus,
                            action.mCurrentAssignedTo, actionComment);
                    // An id of -1 makes storeBug create a new item; the id read right after the
                    // store is taken as the new one.
                    action.mId = -1;
                    action.mProject = newProject;
                    be.setTraceField(action.mContextId, MainMenu.PROJECT, newProject);
                    be.setUserField(Integer.valueOf(2), "", action.mContextId);
                    be.setUserField(Integer.valueOf(1), "", action.mContextId);
                    action.addBugEntry(be);
                    actionBm.storeBug(action);
                    newActionsIds.add(Long.valueOf(action.mId));
                }
                String planComment = "";
                if (req.getAttribute("recordCloningNote").length() > 0) {
                    planComment += "Cloned from " + plan.mId;
                }
                if (req.mCurrent.get("clearOriginalHistory") != null) {
                    plan.mBugHistory = new Vector();
                }
                plan.mId = -1;
                BugEntry be = new BugEntry(
                        req.getAttribute("login"),
                        plan.mCurrentStatus,
                        plan.mCurrentAssignedTo, planComment);
                plan.mProject = newProject;
                be.setTraceField(plan.mContextId, MainMenu.PROJECT, newProject);
                be.setUserField(Integer.valueOf(1), "", plan.mContextId); // Associated Actions
                be.setUserField(Integer.valueOf(2), "", plan.mContextId); // Parent Risk
                plan.addBugEntry(be);
                planBm.storeBug(plan);
                newPlanIds.add(Long.valueOf(plan.mId));
                // Let this operation complete before parenting cloned actions to
                // cloned plans and vice versa -- the linked versions of cloned
                // bugs must be based on the current DB state not in-memory state
                Request tReq = new Request();
                // The synthetic request is routed to this same submit page in context 1, setting
                // field 1 of the new copy.
                tReq.mCurrent.put("CONTEXT", Integer.valueOf(1));
                tReq.mCurrent.put("mId", plan.mId);
                tReq.mCurrent.put("field1", Util.vector2String(newActionsIds, " ")); // Associated Actions
                tReq.mCurrent.put("mDescription", "adding cloned plan/action relationships");
                tReq.mCurrent.put("page", "com.other.SubmitBug");
                HttpHandler.getInstance().processChain(tReq, true);
            } catch (Exception ex) {
                ExceptionHandler.handleException(ex);
            }
        }
        // field12 and field13 are set on the outer request, so the clone being submitted points at
        // the new copies when its fields are applied.
        req.mCurrent.put("field12", Util.vector2String(newActionsIds, " ")); // risk's associated actions
        req.mCurrent.put("field13", Util.vector2String(newPlanIds, " ")); // risk's associated plans
    }

}
