/*
 * Serves the admin page for the mail server configuration, storing the submitted settings in the
 * MAIL_SERVER hashtable of the context's ConfigInfo and reloading them into the request for
 * display. process first checks admin rights, then saves the form fields when an add or test is
 * submitted, optionally runs a mail check and puts its log on the page, and finally copies every
 * stored setting back into mCurrent. The password is kept as a decimal integer string built by
 * getPasswordInteger and turned back into text by getIntegerPassword. Both use the same 512-byte
 * block read from a bundled resource, so each round trip relies on that resource staying
 * unchanged.
 */
package com.other;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class AdminMailServer extends GenericAdmin implements Action {
    
	/** Encodes the password by XORing its bytes with the key block read from com/other/test.jpg.
	 */
	public static String getPasswordInteger(String in) {
		if(in == null || in.length() == 0)return("");

		try {
			// The password bytes, in the platform default charset, are read as one signed
			// big-endian integer.
			BigInteger s1 = new BigInteger(in.getBytes());

			byte passByte[] = new byte[512];
			InputStream dis = ZipReader.getInstance("").readFile("com/other/test.jpg");
			// Only the first 512 bytes of the resource form the key, and the same read is repeated
			// in getIntegerPassword so both sides use an identical block.
			dis.read(passByte, 0, 512);
			dis.close();

			BigInteger s2 = new BigInteger(passByte);

			// XOR can be undone by applying the same key again, which is what getIntegerPassword
			// relies on.
			BigInteger result = s1.xor(s2);

			// The stored form is the decimal text of the XOR result, so it can be saved as a plain
			// string in the config hashtable.
			return result.toString();
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return "";
		}
	}

	/** Reverses getPasswordInteger.
	 */
	public static String getIntegerPassword(String integ) {
		if(integ == null || integ.length() == 0)return("");

		try {
			BigInteger passInt = new BigInteger(integ);
			// Going through toByteArray and back yields the same value that was parsed from the
			// decimal string.
			byte newBuffer[]=passInt.toByteArray();
			BigInteger bi = new BigInteger(newBuffer);

			byte passBuffer[] = new byte[512];
			InputStream dis = ZipReader.getInstance("").readFile("com/other/test.jpg");
			dis.read(passBuffer, 0, 512);
			dis.close();

			BigInteger passphrase = new BigInteger(passBuffer);

			BigInteger result = bi.xor(passphrase);

			// The minimal two's-complement bytes of the restored value are the original password
			// bytes, which getPasswordInteger also read as a signed integer.
			byte b[] = result.toByteArray();

			// Decoding uses the platform default charset, matching the getBytes call that produced
			// the integer.
			String password = new String(b);

			return password;
		} catch (Exception e) {
			ExceptionHandler.handleException(e);
			return "";
		}
	}

    @Override
    public void process(Request r) {
        try {
            // Only sessions whose long-term state holds ADMIN may view or change these settings;
            // everyone else gets the error page.
            if(r.mLongTerm.get("ADMIN") == null) {
                r.mCurrent.put("page", "com.other.error");
                r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                return;
            }

            AdminMenu.getAdminSelectMenu(r);
            
            ConfigInfo ci = ContextManager.getConfigInfo(r);
            
            String hashName = ConfigInfo.MAIL_SERVER;
            Hashtable h = ci.getHashtable(hashName);
            String action = r.getAttribute("action");

            // Always put on the page, whether or not anything is saved.
            r.mCurrent.put("alternateSecurityStringRow", "<tr><td><b><SUB sMailServerRegEx>:</b></td><td class=input><input name=\"alternateSecurityString\" value=\"<SUB alternateSecurityString>\"></td><td ><IMG src=\"<SUB REVISIONPREFIX>com/other/info.gif\" onclick='fitInfo(event,\"<SUB sMailServerRegularExpressionNote>\");'></td></tr>"); 
            
            // A test submission also saves first, so the mail check below runs against the values
            // just entered.
            if(("add".equals(action) && r.mCurrent.get("add") != null)
                || r.mCurrent.get("test") != null) {

                if(r.mCurrent.get("hostname") != null)h.put("hostname", r.mCurrent.get("hostname"));
                else h.remove("hostname");

                if(r.mCurrent.get("protocol") != null)h.put("protocol", r.mCurrent.get("protocol"));
                else h.remove("protocol");

                if(r.mCurrent.get("username") != null)h.put("username", r.mCurrent.get("username"));
                else h.remove("username");

                if(r.mCurrent.get("msGraphUser") != null)h.put("msGraphUser", r.mCurrent.get("msGraphUser"));
                else h.remove("msGraphUser");

                // A missing or empty poppassword field makes getPasswordInteger return "", so the
                // stored password becomes an empty string rather than being removed.
                String password = (String) r.mCurrent.get("poppassword");
				String result = getPasswordInteger(password);
                if(result != null)h.put("password", result.toString());
                else h.remove("password");
                
                if(r.mCurrent.get("ignoreUnmatched") != null)h.put("ignoreUnmatched", "checked");
                else h.remove("ignoreUnmatched");
                
                if(r.mCurrent.get("useSSL") != null)h.put("useSSL", "checked");
                else h.remove("useSSL");

                if(r.mCurrent.get("tlsVersion") != null)h.put("tlsVersion", r.mCurrent.get("tlsVersion"));
                else h.remove("tlsVersion");
                
                if(r.mCurrent.get("sendRedundant") != null)h.put("sendRedundant", "checked");
                else h.remove("sendRedundant");
                
                if(r.mCurrent.get("addFROM") != null)h.put("addFROM", "checked");
                else h.remove("addFROM");

                if(r.mCurrent.get("addTO") != null)h.put("addTO", "checked");
                else h.remove("addTO");

                if(r.mCurrent.get("addCC") != null)h.put("addCC", "checked");
                else h.remove("addCC");

                if(r.mCurrent.get("disableAddHeader") != null)h.put("disableAddHeader", "checked");
                else h.remove("disableAddHeader");

                if(r.mCurrent.get("disableMailFieldUpdates") != null)h.put("disableMailFieldUpdates", "checked");
                else h.remove("disableMailFieldUpdates");

                // Slashes are sent through the template as a <SUB SLASH> token and are turned back
                // into backslashes before the value is stored.
                if(r.mCurrent.get("alternateSecurityString") != null)h.put("alternateSecurityString", CheckMailSearch.substitute((String)r.mCurrent.get("alternateSecurityString"), "<SUB SLASH>", "\\"));
                else h.remove("alternateSecurityString");

                // Unlike the fields above, the two content-field settings are only overwritten
                // when present and are never removed.
                String mailContentField = (String) r.mCurrent.get("mailContentField");
                
                if(mailContentField != null) {
                    h.put("mailContentField", mailContentField);
                }

                String mailUpdateContentField = (String) r.mCurrent.get("mailUpdateContentField");
                if(mailUpdateContentField != null) {
                    h.put("mailUpdateContentField", mailUpdateContentField);
                }

                String mailServerInterval = (String) r.mCurrent.get("mailServerInterval");
                if(mailServerInterval != null) {
                    try {
                        // The interval is clamped to 1..9999 after truncation; for example "2.7"
                        // becomes 2, "0" becomes "1", "12000" becomes "9999", and unparsable text
                        // falls to "1".
                        int test = (int) new Double(mailServerInterval).doubleValue();
                        if(test < 1) {
                            mailServerInterval="1";
                        } else if(test > 9999) {
                            mailServerInterval = "9999";
                        } else {
                            mailServerInterval = ""+test;
                        }
                    } catch (Exception ex) {
                        mailServerInterval = "1";
                    }
                    h.put("mailServerInterval", mailServerInterval);
                }
                
                // The whole edited hashtable is written back before CheckMail is told to pick up
                // the new interval.
                ci.updateHashtable(ConfigInfo.MAIL_SERVER, h);

				CheckMail.getInstance(ContextManager.getContextId(r)).setInterval();

                AdminLogger.addMessage(r, "anon", "Anonymous Email Retrieval Mail Server configuration edited");
            }

            // For a test, CheckMail runs once with false and its log, or an empty string if none,
            // is shown on the page.
            if(r.mCurrent.get("test") != null) {
                String log = CheckMail.getInstance(ci.mContextId).go(false);
                if(log != null) {
                    r.mCurrent.put("log", log);
                } else {
                    r.mCurrent.put("log", "");
                }
            }
            
            //loading happens after adding, so we report back any changes
            Enumeration e = h.keys();
            // Runs after any save, so the form shows what was actually stored, including clamped
            // or substituted values.
            while(e.hasMoreElements()) {
                String name = (String) e.nextElement();
                if(name.equals("password")) {
					// The stored integer string is turned back into plain text for the poppassword
					// input.
					String password = getIntegerPassword((String) h.get("password"));

                    if(password != null) {
                        r.mCurrent.put("poppassword", password);
                    }
                } else if(name.equals("alternateSecurityString") && h.get(name) != null) {
					r.mCurrent.put("alternateSecurityString", CheckMailSearch.substitute((String)h.get(name), "<SUB SLASH>", "\\"));
				} else {
                    String value = (String) h.get(name);
                    r.mCurrent.put(name, value);
                }
            }

			String tlsVersion=(String) h.get("tlsVersion");

			// Marks the stored TLS version option as selected, for example tlsVersionSelected
			// followed by the version text.
			if(tlsVersion != null)r.mCurrent.put("tlsVersionSelected"+tlsVersion, "selected");
            
            // With no stored protocol the page treats pop3 as chosen, setting pop3Checked.
            String value = (String) h.get("protocol");
            if(value==null) {
                value="pop3";
            }

            // The msGraphUserDisplay value is none for msgraph and block for any other protocol.
            if("msgraph".equals(value)) {
                r.mCurrent.put("msGraphUserDisplay", "none");
            } else {
                r.mCurrent.put("msGraphUserDisplay", "block");
            }

            r.mCurrent.put(value+"Checked", "CHECKED");

			String mailContentField = (String) h.get("mailContentField");
			// The content field defaults to MainMenu.DESCRIPTION, and the update content field
			// defaults to whatever the content field ends up as.
			if(mailContentField == null) mailContentField = ""+MainMenu.DESCRIPTION;
			String mailUpdateContentField = (String) h.get("mailUpdateContentField");
			if(mailUpdateContentField == null) mailUpdateContentField = mailContentField;

			Vector taFields = new Vector();
            taFields.addElement("3");

			Vector selected = new Vector();
			selected.addElement(mailContentField);

			Vector updateSelected = new Vector();
			updateSelected.addElement(mailUpdateContentField);

			// Both selects are built with the same taFields list containing "3", each preselecting
			// its own single field.
			r.mCurrent.put("mailContentFieldSelect", AdminChart.getFieldsForSelect(r, selected, false, null, false, true, taFields));
			r.mCurrent.put("mailUpdateContentFieldSelect", AdminChart.getFieldsForSelect(r, updateSelected, false, null, false, true, taFields));
            
            // A missing interval is shown as 1 without being saved.
            if(h.get("mailServerInterval") == null) {
                r.mCurrent.put("mailServerInterval", "1");
            }
        } catch (Exception e) {
            ExceptionHandler.handleException(e);
            r.mCurrent.put("errorMessage", "<SUB sErrorEditingProperties>");        
        }
    }
}
