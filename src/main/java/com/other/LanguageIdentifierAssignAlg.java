/*
 * Chooses who an incoming mail is assigned to. A sender found in the address CSV goes to its
 * primary contact, or to its secondary contact when the primary is listed as unavailable. Any
 * other mail has its subject and body run through a text categorizer, and the detected language
 * (or the rule's area) is mapped through liaa.cfg. The fallback is the rule's first assigned user.
 * Each of the three config files is cached in a field next to its last-modified time and is
 * re-read only when that time changes. The main method is a standalone check that categorizes
 * textcat.txt and also asks an HTTP language-detection service.
 */
package com.other;

import com.Ostermiller.util.ExcelCSVParser;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;

import org.knallgrau.utils.textcat.TextCategorizer;

public class LanguageIdentifierAssignAlg implements MailAssignmentAlgorithm {
	
	/**
	 * Maps the text before the first comma of each liaa.cfg line to the rest of the line, which
	 * may be a comma-separated list of assignees; loadMapping adds to this table and never clears
	 * it.
	 */
	public Hashtable mMapping = new Hashtable();
	/**
	 * Last-modified time of liaa.cfg at the last complete read; -1 makes the first call load the
	 * file.
	 */
	public long mLastModified = -1;
	
	/**
	 * Sender address mapped to a Hashtable keyed by the Integer column constants PRIMARY,
	 * SECONDARY and LANGUAGE.
	 */
	public Hashtable mAddresses = new Hashtable();
	public long mAddressesLastModified = -1;
	
	/**
	 * Zero-based column positions in liaa-email.csv; NUM_COLS equals LANGUAGE because the reading
	 * loop runs up to and including it, consuming seven values, 0 through 6.
	 */
	public static final int EMAIL = 3;
	public static final int PRIMARY = 4;
	public static final int SECONDARY = 5;
	public static final int LANGUAGE = 6;
	public static final int NUM_COLS = 6;
	
	/**
	 * Parsed from a "LanguageFieldId," line in liaa.cfg; stays -1 when that line is absent or not
	 * a number.
	 */
	public int mLanguageFieldId = -1;
	
	/**
	 * One entry per line of unavailable.cfg; null until loadUnavailable first succeeds, which
	 * replaces the whole Vector on each reload.
	 */
	public Vector mUnavailable = null;
	public long mUnavailableLastModified = -1;
	
	public String AssignTo(MailRule mr) {
		String ret = null;
		
		String origContent = (String)mr.mData.get("content");
		// The body is cut at the scanner footer only when the footer sits past index 0. The
		// trimmed text is written back into mr.mData so later readers of "content" see it too.
		int messageLabsIndex = origContent == null ? -1 : origContent.indexOf("This email has been scanned by the Symantec Email Security.cloud service.");
		if (messageLabsIndex > 0)
			origContent = origContent.substring(0, messageLabsIndex);
		mr.mData.put("content", origContent);
		
		String subject = (String)mr.mData.get("subject");
		if (subject == null)
			subject = "";
		
        // Prepending the subject gives the categorizer text even when the body is short or empty.
        String content = subject + "\r\n\r\n" + CheckMail.stripRetrievalJunk(origContent);
        content = CheckMail.strip(content);
		
		String from = (String)mr.mData.get("from");
		
		String language = "english";
		
		if (content != null) {
			try {
				loadAddresses();
				loadMapping();
				
				// A sender match takes precedence over language detection; the lookup is an exact,
				// case-sensitive match against the CSV email column.
				Hashtable h = (Hashtable)mAddresses.get(from);
				if (h != null) {
					ret = (String)h.get(new Integer(PRIMARY));
					if (ret != null) {
				        // When the primary is unavailable and a secondary exists, the secondary is
				        // returned at once, without recording a language in mr.mData.
				        if (isUnavailable(ret)) {
				            String secondary = (String)h.get(new Integer(SECONDARY));
				            if (secondary != null)
				                return secondary;
				        }
				        
						// At this point language still holds the default "english", because
						// detection has not run.
						mr.mData.put("language", language);
						return ret;
					}
				}
				
                // found is never set to true, so the categorizer branch always runs.
                boolean found = false;
                
                if (!found || ContextManager.getGlobalProperties(0).get("disableGoogleLD") != null) {
    			  TextCategorizer tc = new TextCategorizer();
    			  language = tc.categorize(content);
                }
				
				// A rule with a specific expression overrides detection: its area becomes the
				// mapping key.
				if (!mr.mExpression.equals(".*"))
					language = mr.mArea;
				
				mr.mData.put("language", language);
				
				ret = (String)mMapping.get(language);
				if (ret == null) {
					ExceptionHandler.addMessage("Matched unknown language: " + language + "??");
				}
				else {
					ExceptionHandler.addMessage("Matched language: " + language);
					// Example: a mapping value of "u1,u2" yields u1, or u2 when u1 is in
					// unavailable.cfg; any names after the second are never used.
					String multiple[] = ret.split(",");
					ret = multiple[0];
					
					if (multiple.length > 1) {
						if (isUnavailable(multiple[0]))
							ret = multiple[1];
					}
				}
			}
			catch (Exception ex) {
				ExceptionHandler.handleException(ex);
			}
		}
		
		// Fallback used when no mapping matched or an exception was logged; firstElement throws if
		// the rule has no assigned users.
		if (ret == null)
			ret = (String)mr.mAssignedTo.firstElement();
		
		return ret;
	}
	
	/**
	 * Reads liaa.cfg lines of the form "key,value". A missing file keeps the entries already
	 * loaded.
	 */
	public void loadMapping() {
		File f = new File("liaa.cfg");
		if (!f.exists())
			return;
		
		if (mMapping != null && f.lastModified() == mLastModified)
			return;
		
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			String line = dis.readLine();
			while (line != null) {
				int comma = line.indexOf(',');
				
				// The LanguageFieldId line is also stored in mMapping by the put below.
				if (line.startsWith("LanguageFieldId,")) {
					try {
						mLanguageFieldId = Integer.parseInt(line.substring(comma + 1));
					}
					catch (Exception ex) {
						ExceptionHandler.handleException(ex);
					}
				}
				
				// A line without a comma makes subSequence throw. The rest of the file is then
				// skipped without a log entry, and because mLastModified is not updated, the next
				// call retries the read.
				mMapping.put(line.subSequence(0, comma), line.substring(comma + 1));
				line = dis.readLine();
			}
			dis.close();
			
			mLastModified = f.lastModified();
		}
		catch (Exception ex) {
			
		}
	}
	
	/**
	 * Prefers public/liaa-email.csv and falls back to liaa-email.csv in the working directory.
	 */
	public void loadAddresses() {
		File f = new File("public/liaa-email.csv");
		if (!f.exists()) {
			f = new File("liaa-email.csv");
			if (!f.exists())
				return;
		}
		
		if (mAddresses != null && f.lastModified() == mAddressesLastModified)
			return;
		
		try {
			DataInputStream dis = new DataInputStream(new FileInputStream(f));
			String line = dis.readLine();
			
			// The first line read above is discarded as the header row.
			line = dis.readLine();
			while (line != null) {
				ExcelCSVParser parser = new ExcelCSVParser(new StringReader(line));
				Hashtable h = new Hashtable();
				String email = null;
				
				// columns before EMAIL are read but ignored
				for (int i = 0; i <= NUM_COLS; i++) {
					// Each row is expected to supply values for columns 0 through 6.
					String val = parser.nextValue().trim();
					if (i == EMAIL) {
						email = val;
					}
					else if (i == PRIMARY) {
						h.put(new Integer(PRIMARY), val); 
					}
					else if (i == SECONDARY && val.length() > 0 && !val.equals("Nobody")) {
						h.put(new Integer(SECONDARY), val); 
					}
					else if (i == LANGUAGE) {
						h.put(new Integer(LANGUAGE), val);
					}
				}
				
				// A later row with the same email replaces an earlier one.
				mAddresses.put(email, h);
				line = dis.readLine();
			}
			dis.close();
			
			mAddressesLastModified = f.lastModified();
		}
		catch (Exception ex) {
			ExceptionHandler.handleException(ex);
		}
	}
	
    /**
     * Returns false when unavailable.cfg is missing or cannot be read.
     */
    public boolean isUnavailable(String user) {
        if (loadUnavailable() && mUnavailable.contains(user))
            return true;
        return false;
    }

    public boolean loadUnavailable() {
        File f = new File("unavailable.cfg");
        if (!f.exists())
            return false;
        
        if (mUnavailable != null && f.lastModified() == mUnavailableLastModified)
            return true;
        
        // The old list is dropped before reading. After a failure the timestamp stays stale, so
        // the next call reloads.
        mUnavailable = new Vector();
        try {
            DataInputStream dis = new DataInputStream(new FileInputStream(f));
            String line = null;
            while((line = dis.readLine()) != null) {
                mUnavailable.addElement(line);
            }
            dis.close();
            
            mUnavailableLastModified = f.lastModified();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    
    public boolean saveUnavailable() {
        if (mUnavailable == null)
            mUnavailable = new Vector();
        
        try {
            File f = new File("unavailable.cfg");
            
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<mUnavailable.size(); i++) {
                // Entries are written with "\n\r" after each one and stored through CfgFileHelper.
                sb.append(mUnavailable.elementAt(i) + "\n\r");
            }
            byte[] byteArray = AttachmentDescriptor.getByteArray(sb.toString());
            CfgFileHelper.getInstance(ContextManager.getBugManager(0)).storeFile(".", "unavailable.cfg", byteArray);
            
            // Recording the new timestamp lets loadUnavailable keep the in-memory list instead of
            // re-reading the file it just wrote.
            mUnavailableLastModified = f.lastModified();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
	
	public String getComplexity() {
		return "simple";
	}
	
	public static void main(String argv[]) {
	    String content = "";

	    try {
  	      FileReader input = new FileReader("textcat.txt");
  	      
  	      BufferedReader br = new BufferedReader(input);
  	      String line = br.readLine();
  	      while (line != null) {
  	        // Lines are joined with no separator between them.
  	        content += line;
  	        line = br.readLine();
  	      }
	    }
	    catch (Exception ex) {}
      content = CheckMail.stripRetrievalJunk(content);
      content = CheckMail.strip(content);
      System.out.println(content);
      
      TextCategorizer tc = new TextCategorizer();
      String language = tc.categorize(content);
      System.out.println(language);
	    
	    try {
	      String s = content;
	      // Removes 100 characters at a time until the URL-encoded query is shorter than 1793
	      // characters, bounding the request URL length.
	      while (URLEncoder.encode(s, "UTF-8").length() >= 1793) {

	    	  s = s.substring(0, s.length() - 100);
	    	  System.out.println(s.length());
	      }
	      
          s = URLEncoder.encode(s, "UTF-8");
          
          URL url = new URL("http://ajax.googleapis.com/ajax/services/language/detect?v=1.0&q=" + s);
          
          BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));

          String str;
          StringBuilder buffer = new StringBuilder();
          while ((str = in.readLine()) != null) {
              buffer.append(str);
          }
          in.close();
          
          // The response's responseData object carries the language and confidence that are
          // printed.
          JsonObject obj = (JsonObject)new JsonParser().parse(buffer.toString());
          
          obj = (JsonObject)obj.get("responseData");
          System.out.println(obj.get("language"));
          System.out.println(obj.get("confidence"));
      }
      catch (UnsupportedEncodingException e) {
          e.printStackTrace();
      } 
      catch (MalformedURLException e) {
          e.printStackTrace();
      } 
      catch (IOException e) {
          e.printStackTrace();
      }	
	}
}
