package com.other;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class FilterStruct implements Cloneable {
    public int mContextId = -1;
    public Hashtable mUserFields = null;

    public static Vector getVectorCopy(Vector in) {
        Vector ret = new Vector();
        for (int c = 0; c < in.size(); c++) {
            ret.addElement(in.elementAt(c));
        }
        return ret;
    }

    public String toString(UserProfile up) {
        return toString(up, false);
    }

    public String toString(UserProfile up, boolean commaNeeded) {
        return toString(up, commaNeeded, true);
    }

    public String getFieldNamesList(Vector v) {
        BugManager bm = ContextManager.getBugManager(mContextId);
        Vector temp = getVectorCopy(v);
        StringBuffer nameStr = new StringBuffer("[");
        Enumeration e = temp.elements();
        while (e.hasMoreElements()) {
            String next = (String) e.nextElement();
            try {
                if (nameStr.length() > 1) {
                    nameStr.append(", ");
                }
                Integer id = new Integer(next);
                // Ids below 100 are built-in columns taken from the title table; higher ids are
                // user fields, so "105" names field 5.
                if (id.intValue() < 100) {
                    nameStr.append(MainMenu.mTitleTable.get(id));
                    continue;
                }
                UserField uf = bm.getField(id.intValue() - 100);
                if (uf != null) {
                    nameStr.append(uf.mName);
                }
            } catch (Exception ex) {
                // A non-numeric entry is shown as it stands, after the separator that was already
                // added.
                nameStr.append(next);
            }
        }
        nameStr.append("]");
        return nameStr.toString();
    }

    public boolean toStringUserField(UserProfile up, Object key, StringBuffer ret, boolean commaNeeded) {
        return toStringUserField(up, key, ret, commaNeeded, null);
    }


    public boolean toStringUserField(UserProfile up, Object key, StringBuffer ret, boolean commaNeeded, String vectorSeparator) {
        Object keyHolder = key;
        Integer inner = null;
        // A key such as "12.0" becomes the plain field id 12, so the lookup below uses the Integer
        // key.
        if (key.toString().endsWith(".0")) {
            key = new Integer(key.toString().substring(0, key.toString().length() - 2));
        }
        // A key with a non-zero fraction, such as "12.3", becomes "12_CustomUF" with inner 3,
        // which renders only entry 3 of custom field 12.
        if (key.toString().indexOf(".") > 0) {
            key = new Double(key.toString()).intValue() + "_CustomUF";
            inner = new Integer(keyHolder.toString().substring(keyHolder.toString().indexOf(".") + 1));
        }

        Object val;
        if (mUserFields != null)
            val = mUserFields.get(key);
        else
            val = null;

        boolean check = true;
        // A null value still casts, so check stays true for a missing entry; the val != null test
        // below covers that case.
        try {
            Vector test = (Vector) val;
        } catch (Exception ex) {
            check = false;
        }

        if (key.toString().indexOf("_CustomUF") > 0) {
            BugManager bm = BugManager.getInstance(up.mContextId);
            UserField uf = bm.getField(Double.parseDouble(key.toString().substring(0, key.toString().indexOf("_CustomUF"))));
            if (uf != null) {
                // With no entry index in the key, every entry of the custom field is rendered, and
                // commaNeeded is passed through each call so separators stay correct.
                if (inner == null) {
                    Enumeration e = uf.getCustomUserField().mFilterName.keys();
                    while (e.hasMoreElements()) {
                        inner = (Integer) e.nextElement();
                        commaNeeded = uf.getCustomUserField().toStringUserField(ret, up, val, inner, commaNeeded);
                    }
                } else {
                    commaNeeded = uf.getCustomUserField().toStringUserField(ret, up, val, inner, commaNeeded);
                }
            }
        }

        // A key such as "7Group" is cut to "7" so the field lookup below receives a number.
        if (key.toString().indexOf("Group") > 0) {
            key = key.toString().substring(0, key.toString().indexOf("Group"));
        }

        if (check && val != null && !((Vector) val).isEmpty()) {
            BugManager bm = ContextManager.getBugManager(mContextId);
            UserField uf = bm.getField(new Integer(key.toString()).intValue());
            // An unknown field writes nothing and leaves the comma state as the caller passed it.
            if (uf == null) return commaNeeded;

            if (commaNeeded) {
                ret.append(", ");
            }
            // From here on the caller must put ", " before the next entry.
            commaNeeded = true;

            Vector vals = getVectorCopy((Vector) val);
            // Operator filters keep the operators under key + "_Op", "_2Op" and "_AndOr", and the
            // two operands at vals positions 0 and 1.
            if (mUserFields.get(key + "_Op") != null) {
                //operator in use:
                int op = -1;
                int op2 = -1;
                int andOr = -1;
                String field1 = "";
                String field2 = "";

                // If the second operand or operator is missing, field2 stays empty and only the
                // first clause is printed.
                try {
                    op = ((Integer) mUserFields.get(key + "_Op")).intValue();
                    field1 = (String) vals.elementAt(0);
                    op2 = ((Integer) mUserFields.get(key + "_2Op")).intValue();
                    andOr = ((Integer) mUserFields.get(key + "_AndOr")).intValue();
                    field2 = (String) vals.elementAt(1);
                } catch (Exception ex) {
                    if (field1.length() == 0) {
                        return commaNeeded;
                    }
                }

                boolean isDate = false;

                if (mUserFields.get(key + "_RelativeDate") != null) {
                    //Date in use
                    if (up == null) {
                        up = new UserProfile(bm.mContextId);
                    }

                    RelativeDate rel1 = null;
                    RelativeDate rel2 = null;
                    isDate = true;

                    try {
                        // Each operand is read as epoch milliseconds first, then as relative date
                        // text for this user.
                        try {
                            rel1 = new RelativeDate(Long.parseLong(field1));
                        } catch (Exception e1) {
                            rel1 = new RelativeDate(up, field1);
                        }

                        try {
                            rel2 = new RelativeDate(Long.parseLong(field2));
                        } catch (Exception e2) {
                            rel2 = new RelativeDate(up, field2);
                        }
                    } catch (Exception ex) {
                        // A failure on the second operand leaves rel2 null, so only the first
                        // clause is printed.
                        if (rel1 == null) {
                            return commaNeeded;
                        }
                    }

                    //getDisplay Values
                    SimpleDateFormat sdf;
                    // The time of day is shown only when the first date carries a same-day offset.
                    if (rel1.sameDayOffset() != 0) {
                        sdf = ModifyBug.getShortDateTimeFormat(up);
                    } else {
                        sdf = ModifyBug.getShortDateFormat(up);
                    }

                    ret.append(uf.mName + " " + opstring(op, isDate) + " " + sdf.format(rel1.getDate(up)));
                    if (rel2 != null) {
                        ret.append(" " + andOrString(andOr) + " " + opstring(op2, isDate) + " " + sdf.format(rel2.getDate(up)));
                    }
                } else {
                    if (uf.mCurrency) {
                        field1 = UserField.formatCurrencyValue("#,###;(#,###)", field1);
                    }
                    ret.append(uf.mName + " " + opstring(op) + " " + field1);
                    if (field2.length() > 0) {
                        ret.append(" " + andOrString(andOr) + " " + opstring(op2) + " " + field2);
                    }
                }
            } else {
                Properties globalProps = ContextManager.getGlobalProperties(0);
                // Only the presence of the property matters, not its value.
                boolean parentTrackDropdownStyle = (globalProps.get("parentTrackDropdownStyle") != null);

                if (uf.mType == 9 && parentTrackDropdownStyle) {
                    // list the referenced items of the other track by their display value
                    BugManager otherBugManager = ContextManager.getBugManager(uf.mOtherTrack);
                    Vector names = new Vector();
                    for (int i = 0; i < vals.size(); i++) {
                        // An id that fails to parse or resolve is left out of the list without an
                        // error.
                        try {
                            long otherId = Long.parseLong((String) vals.elementAt(i));
                            BugStruct childBs = otherBugManager.getFullBug(otherId);
                            names.addElement(uf.getParentTrackColumnValue(up.mLastRequest, childBs, up, true));
                        } catch (Exception ex) {
                        }
                    }
                    ret.append(uf.mName + " = " + names);
                    return commaNeeded;
                }

                //just basic
                if (vals.size() == 1) {
                    String sValue = vals.elementAt(0).toString();
                    // For a checkbox field only "on" counts as checked; any other value shows as
                    // unchecked.
                    if (uf.mType == 8) {
                        if (sValue.equals("on"))
                            sValue = "<SUB sCheckboxChecked>";
                        else
                            sValue = "<SUB sCheckboxUnchecked>";
                        sValue = HttpHandler.subst(sValue.toString(), null, null);
                    }
                    ret.append(UserField.getNameTranslation(up, uf) + " = " + sValue);
                } else if (vectorSeparator != null && vectorSeparator.length() > 0) {
                    ret.append(uf.mName + " = [");
                    // The separator also follows the last value, so a and b with ";" give "Name =
                    // [a;b;]".
                    for (int i = 0; i < vals.size(); i++) {
                        ret.append((String) vals.get(i));
                        ret.append(vectorSeparator);
                    }
                    ret.append("]");
                } else {
                    // This uses the Vector's own format, for example "Name = [a, b]".
                    ret.append(uf.mName + " = " + vals);
                }
            }
        }
        return commaNeeded;
    }

    public String getElapsedTimeString(int val) {
        // days == 1, hours == 2, minutes == 3, anything else is seconds
        if (val == 1) {
            return " Day(s)";
        } else if (val == 2) {
            return " Hour(s)";
        } else if (val == 3) {
            return " Minute(s)";
        } else {
            return " Second(s)";
        }
    }

}
