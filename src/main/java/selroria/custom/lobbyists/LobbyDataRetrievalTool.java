/*
 * Scrapes a public listing of recent lobbying registrations over HTTP and turns it into three
 * linked CSV files: lobbyists, organizations and activities. main opens the listing, follows the
 * link in each result row, and parses that detail page's tables into one Hashtable per
 * registration. Each table is recognised by marker text, and its rows are stored as label-to-value
 * entries or under synthetic keys such as TYPE, NAME, REGISTRANTHASH, CLIENTHASH, FUNDING,
 * INTERNALS and SUBJECTMATTER. Each Hashtable is then cleaned by cleanUpWhiteSpace, split into
 * three rows tied together by generated ids, flattened by addNext and written by createCSV.
 */
package selroria.custom.lobbyists;

import com.Ostermiller.util.ExcelCSVPrinter;
import com.meterware.httpunit.GetMethodWebRequest;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.TableCell;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebRequest;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;
import com.other.DropdownHashtable;
import com.other.Util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class LobbyDataRetrievalTool{
    public static void main(String[] args) throws Exception{
        // HttpUnit is told not to run page JavaScript, so pages are parsed only from their HTML.
        HttpUnitOptions.setScriptingEnabled(false);
        WebConversation wc = new WebConversation();
        // The listing address can be overridden with the lobby.url system property; otherwise the
        // built-in default is fetched.
        WebRequest req = new GetMethodWebRequest(System.getProperty("lobby.url", "https://ocl-cal.gc.ca/app/secure/orl/lrrs/do/publicSearch?searchType=search&registrationStatus=recentActivity"));
        WebResponse resp = wc.getResponse(req);

        WebTable[] mainTables = resp.getTables();
        Vector activities = new Vector();

        // Table 0 is never examined. Because the test is indexOf > 0, a table whose text begins
        // with "Activity Description" is not matched either.
        for(int tMain = 1; tMain < mainTables.length; tMain++){

            if(mainTables[tMain].getText().indexOf("Activity Description") > 0){

                // Rows 0 and 1 are skipped as headings. Column 3 of every later row must hold at
                // least one link, or wl[0] throws.
                for(int trMain = 2; trMain < mainTables[tMain].getRows().length; trMain++){
                    TableCell tcMain = mainTables[tMain].getTableCell(trMain,3);
                    WebLink[] wl = tcMain.getLinks();
                    // Clicking fetches the detail page within the same WebConversation, so any
                    // session cookies from the listing are sent along.
                    WebResponse activitiesResp = wl[0].click();
                    WebTable[] activitiesTables = activitiesResp.getTables();

                    Hashtable activityHash = new Hashtable();
                    System.out.println(trMain + " - Doing : " + cleanString(mainTables[tMain].getCellAsText(trMain, 1),false) );

                    for(int tActivity=0; tActivity<activitiesTables.length; tActivity++){

                        // Each detail table is tested against marker phrases in order, and only
                        // the first match is used. The "Name change history" table gives the
                        // registration type and name from row 0, and each later row becomes a
                        // label-to-value entry directly in activityHash.
                        if(activitiesTables[tActivity].getText().indexOf("Name change history") > 0){
                        String type = "";
                        String name = "";

                            for(int tr=0; tr< activitiesTables[tActivity].getRows().length; tr++){
                                TableCell tc0 = activitiesTables[tActivity].getTableCell(tr,0);
                                TableCell tc1 = activitiesTables[tActivity].getTableCell(tr,1);

                                if(tr == 0){
                                    activityHash.put("TYPE",tc0.getText());
                                    activityHash.put("NAME",tc1.getText());
                                }else{
                                    activityHash.put(tc0.getText(), tc1.getText());
                                }
                            }

                        }else if(activitiesTables[tActivity].getText().indexOf("A. Registrant") >= 0){
                            // Row 0 is the section heading and is skipped. Rows with a blank label
                            // are dropped, and the rest go into a nested table that the mapping
                            // step reads for addresses and phone numbers.
                            Hashtable registrant = new Hashtable();

                            for(int tr=1; tr< activitiesTables[tActivity].getRows().length; tr++){
                                String label = activitiesTables[tActivity].getTableCell(tr,0).getText();
                                if(label.trim().length() > 0){
                                    registrant.put(label, activitiesTables[tActivity].getTableCell(tr,1).getText());
                                }
                            }

                            activityHash.put("REGISTRANTHASH", registrant);


                        }else if(activitiesTables[tActivity].getText().indexOf("B. Information about Client") >= 0 ||
                                 activitiesTables[tActivity].getText().indexOf("A. Organization Information") >= 0 ||
                                 activitiesTables[tActivity].getText().indexOf("A. Information about Responsible Officer and Corporation") >= 0){
                            // Three different headings, one per registration type, are all stored
                            // under CLIENTHASH, so the mapping step can read client details from
                            // one place.
                            Hashtable client = new Hashtable();

                            for(int tr=1; tr< activitiesTables[tActivity].getRows().length; tr++){
                                String label = activitiesTables[tActivity].getTableCell(tr,0).getText();
                                if(label.trim().length() > 0){
                                    client.put(label, activitiesTables[tActivity].getTableCell(tr,1).getText());
                                }
                            }

                            activityHash.put("CLIENTHASH", client);

                        }else if(activitiesTables[tActivity].getText().indexOf("List of Government Funding") >= 0 ){
                            // Funding rows are packed into one string: "N:" marks column N, |TD|
                            // ends a cell and |TR| ends a row. For example, label "Agency" with
                            // amount "$1,500" gives "1:Agency|TD|2:1500|TD|3:...|TD||TR|".
                            String funding = "";

	                            // Rows 0 and 1 are headings. The inner loop runs exactly once per
	                            // row, with r equal to tr.
	                            for(int tr=2; tr< activitiesTables[tActivity].getRows().length; tr++){
                                	for(int r=tr; r<=tr; r++){
                                    	String label = activitiesTables[tActivity].getTableCell(r,0).getText();
                                        if(label.trim().length() > 0){
                                            String amount = activitiesTables[tActivity].getTableCell(tr,1).getText();
                                            // Removing "$" and "," leaves a plain digit string, so
                                            // "$1,500" becomes "1500".
                                            amount = Util.replaceString(amount, "$","");
                                            amount = Util.replaceString(amount, ",","");

                                            funding += "1:" + label + "|TD|" +
                                                "2:" + amount +"|TD|" +
                                                "3:" + activitiesTables[tActivity].getTableCell(tr,2).getText() + "|TD|" +
                                                "|TR|";
                                        }
									}
                                }

                            activityHash.put("FUNDING", funding);


                        }else if(activitiesTables[tActivity].getText().indexOf("B. Lobbyists Employed by the") >= 0 ){
                            // Once any row mentions "represent 20% or more", timeGreater stays
                            // true, and every employee recorded after that row gets field 5 set to
                            // Yes.
                            boolean timeGreater = false;
                            String internals = "";
                            for(int tr=1; tr< activitiesTables[tActivity].getRows().length; tr++){
                                if(activitiesTables[tActivity].getTableCell(tr,0).getText().indexOf("represent 20% or more") >= 0){
                                    timeGreater = true;
                                }

                                // Every other row with a non-blank label starts a block of four
                                // rows. Column 1 of rows tr to tr+3 gives fields 1 to 4, so at
                                // least three more rows must follow it.
                                if(activitiesTables[tActivity].getTableCell(tr,0).getText().indexOf("List of Senior Officers ") < 0){
                                    String label = activitiesTables[tActivity].getTableCell(tr,0).getText();
                                    if(label.trim().length() > 0){
                                        internals += "1:" + activitiesTables[tActivity].getTableCell(tr,1).getText() + "|TD|" +
                                            "2:" + activitiesTables[tActivity].getTableCell(tr+1,1).getText() + "|TD|" +
                                            "3:" + activitiesTables[tActivity].getTableCell(tr+2,1).getText() + "|TD|" +
                                            "4:" + activitiesTables[tActivity].getTableCell(tr+3,1).getText() + "|TD|";
                                        if(timeGreater){
                                            internals += "5:Yes|TD|";
                                        }else{
                                            internals += "5:No|TD|";
                                        }

                                        internals += "|TR|";


                                    // Together with the loop's own increment, this moves tr past
                                    // the four-row block to the next employee.
                                    tr+=3;
                                    }
                                }
                            }
                            activityHash.put("INTERNALS", internals);

                        }else if(activitiesTables[tActivity].getText().indexOf("Lobbying Activity Information") >= 0){
                            // Rows before the "Details Regarding the Identified Subject Matter"
                            // heading become plain label-to-value entries. The heading row and the
                            // row after it are skipped by tr++, and each later row is appended to
                            // the encoded SUBJECTMATTER string.
                            boolean sm = false;
                            String subjectMatter = "";
                            for(int tr=1; tr< activitiesTables[tActivity].getRows().length; tr++){

                                String label = activitiesTables[tActivity].getTableCell(tr,0).getText();
                                if(label.trim().length() == 0){
                                    ;
                                }else if(label.indexOf("Details Regarding the Identified Subject Matter") >= 0){
                                    sm = true;
                                    tr++;
                                }else if(sm == false){
                                    TableCell tc0 = activitiesTables[tActivity].getTableCell(tr,0);
                                    TableCell tc1 = activitiesTables[tActivity].getTableCell(tr,1);
                                    activityHash.put(tc0.getText(), tc1.getText());

                                }else{
                                    subjectMatter += "1:" + activitiesTables[tActivity].getTableCell(tr,0).getText() + "|TD|" +
                                        "2:" + activitiesTables[tActivity].getTableCell(tr,1).getText() + "|TD|" +
                                        "|TR|";
                                }
                            }
                            activityHash.put("SUBJECTMATTER", subjectMatter);

                        }

                    }

                    // A page is kept only if at least one table matched. Otherwise the first 100
                    // characters of its first table are logged, which requires the page to have at
                    // least one table.
                    if(activityHash.size() > 0) {
                        activities.addElement(activityHash);
                    }else{
                        String hint = activitiesTables[0].getText();
                        if(hint.length() > 100){
                            hint = hint.substring(0,100);
                        }
                        System.out.println("Skipping : " + hint);
                    }
               }

            }
        }

        // The two maps let repeated lobbyist and client names reuse their first id. Lobbyist ids
        // start at 1001, organization ids at 101 and registration ids at 1.
        Hashtable existingLobbyists = new Hashtable();
        Hashtable existingOrganizations = new Hashtable();
        int lobbyistIdCount = 1001;
        int orgIdCount = 101;
        int activityIdCount = 1;

        Vector lobbyistArrays = new Vector();
        Vector orgArrays = new Vector();
        Vector activityArrays = new Vector();

        Enumeration e = activities.elements();
        while(e.hasMoreElements()){
        // Fresh row tables are made for every registration, so no field carries over from the
        // previous one.
        DropdownHashtable lHash = new DropdownHashtable();
        DropdownHashtable oHash = new DropdownHashtable();
        DropdownHashtable aHash = new DropdownHashtable();


            Hashtable nextActivity = (Hashtable) e.nextElement();
            // The cleaned copy has trimmed, line-normalised strings and slash-separated dates, and
            // nested tables are cleaned as well.
            nextActivity = cleanUpWhiteSpace(nextActivity);

            String type = "";
            String orgAddress = "";
            String lobbyistName = "";
            String client = "";

            // Consultant registrations must have both REGISTRANTHASH and CLIENTHASH, or the casts
            // below yield null and the get calls throw. The address is the registrant's
            // consulting-firm entry, falling back to the business address.
            if("Lobbyist:".equals(nextActivity.get("TYPE"))){
                lobbyistName = (String) nextActivity.get("NAME");
                client = (String) nextActivity.get("Client:");

                lHash.put("Type","Consultant");
                lHash.put("Lobbyist Name",nextActivity.get("NAME"));
                lHash.put("Consulting Firm",orBlank(nextActivity.get("Consulting firm:")));
                lHash.put("Active Date",nextActivity.get("Active from:"));
                lHash.put("Position", "");
                Hashtable hReg = (Hashtable) nextActivity.get("REGISTRANTHASH");
                String address = (String) hReg.get("Consulting firm:");
                if(address == null) address = (String) hReg.get("Lobbyist business address:");
                lHash.put("Address", address);
                lHash.put("Telephone", hReg.get("Telephone number:"));
                lHash.put("Fax", orBlank(hReg.get("Fax number:")));
                lHash.put("Former Public Office Holder", orBlank(hReg.get("Former public office holder:")));

                Hashtable h = (Hashtable) nextActivity.get("CLIENTHASH");
                orgAddress = (String) h.get("Client:");
                type = "In-House";
            }else if("Organization:".equals(nextActivity.get("TYPE")) || "Corporation:".equals(nextActivity.get("TYPE"))){
                lHash.put("Type","In-House");
                lHash.put("Lobbyist Name",orBlank(nextActivity.get("Responsible Officer:")));
                lHash.put("Consulting Firm",orBlank(nextActivity.get("Consulting firm:")));
                lHash.put("Active Date",nextActivity.get("Active from:"));
                lHash.put("Position", nextActivity.get("Position Title:"));


                Hashtable h = (Hashtable) nextActivity.get("CLIENTHASH");
                client = (String) nextActivity.get("NAME");
                if("Organization:".equals(nextActivity.get("TYPE"))){
                    orgAddress = (String) h.get("Organization:");
                    type = "Organization";
                }else{
                    orgAddress = (String) h.get("Corporation:");
                    type = "Corporation";
                }


                lHash.put("Address", orgAddress);
                lHash.put("Telephone", h.get("Telephone number:"));
                lHash.put("Fax", orBlank(h.get("Fax number:")));
                lHash.put("Former Public Office Holder", orBlank(h.get("Former public office holder:")));


            }else{
                // Registrations of any other type produce no rows and use up no ids.
                System.out.println("Skipping: " + nextActivity.get("TYPE") + " - " + nextActivity.get("NAME"));
                continue;
            }

            //LOBBYIST_LINK
            String lobbyistId = null;
            // Empty names are never stored, so each in-house registration, whose lobbyistName is
            // "", gets a fresh id. For consultants, a second registration named "Jane Roe" would
            // reuse 1001 if that was her first id.
            if(existingLobbyists.get(lobbyistName) != null){
                lobbyistId = (String) existingLobbyists.get(lobbyistName);
            }else{
                lobbyistId = "" + lobbyistIdCount++;
                if(lobbyistName != null && lobbyistName.length() > 0) existingLobbyists.put(lobbyistName, lobbyistId);
            }
            lHash.put("Lobbyist Id",lobbyistId);


            String orgId = null;
            if(existingOrganizations.get(client) != null){
                orgId = (String) existingOrganizations.get(client);
            }else{
                // The organization row is filled only the first time a client name is seen, and it
                // records the lobbyist from that first registration.
                orgId = "" + orgIdCount++;
                if(client != null) existingOrganizations.put(client, orgId);
                oHash.put("Organization Id", orgId);
                oHash.put("Associated Lobbyist", lobbyistId);

                Hashtable h = (Hashtable) nextActivity.get("CLIENTHASH");
                oHash.put("Name", client);
                oHash.put("Address", orgAddress);
                oHash.put("Type", type);
                oHash.put("Telephone", h.get("Telephone number:"));
                oHash.put("Fax", orBlank(h.get("Fax number:")));
                oHash.put("Responsible Officer", orBlank(h.get("Principal representative of the client:")));
                oHash.put("Position", orBlank(h.get("Position title:")));
                oHash.put("Parent Company", orBlank(h.get("Parent:")));
                oHash.put("Coalition", orBlank(h.get("Coalition:")));
                oHash.put("Subsidiary", orBlank(h.get("Subsidiary:")));
                oHash.put("Last Fiscal End Date", orBlank(h.get("End date of the client's last completed financial year:")));
                oHash.put("Funding Details",  orBlank(nextActivity.get("FUNDING")));
                oHash.put("Corporate Lobbyist Details",  orBlank(nextActivity.get("INTERNALS")));

            }



            // Registration ids count only registrations that reach this point, because skipped
            // types continue before it.
            aHash.put("Registration Id", "" + activityIdCount++);
            aHash.put("Lobbyist Link", lobbyistId);

            aHash.put("Departments Involved",nextActivity.get("Federal departments or organizations which have been or will be communicated with during the course of the undertaking:"));
            aHash.put("Communication Techniques",nextActivity.get("Communication techniques that have been used or are expected to be used in the course of the undertaking:"));
            aHash.put("Active Date", nextActivity.get("Active from:"));
            aHash.put("Activity Description", orBlank(nextActivity.get("Description of the organization's activities:")));
            // The summary is generated text, for example "Summary for Acme" when the client name
            // is "Acme".
            aHash.put("Activity Summary", "Summary for " + client);
            aHash.put("Subject Matter", nextActivity.get("Information about Subject matter:"));
            aHash.put("Subject Matter Details",nextActivity.get("SUBJECTMATTER"));

            // Every row gets this constant column, so even an organization row for an
            // already-known client, which has no other entries, is not empty.
            lHash.put("nothing","nothing");
            oHash.put("nothing","nothing");
            aHash.put("nothing","nothing");


            addNext(lobbyistArrays, lHash);
            addNext(orgArrays, oHash);
            addNext(activityArrays, aHash);

        }

        // The paths are relative to the working directory. If the folder is missing, the open
        // fails inside createCSV, which prints the error and returns, and the remaining files are
        // still attempted.
        createCSV("scripts/lobby/lobbyists.csv",lobbyistArrays);
        createCSV("scripts/lobby/orgs.csv",orgArrays);
        createCSV("scripts/lobby/activities.csv",activityArrays);

        System.out.println("Done!");
    }

    /**
     * Each element of v must be a String[]. addNext puts the header array first, so it is written
     * as the file's first line.
     */
    public static void createCSV(String filename, Vector v){
        // Create File
        try {
            System.out.println("Creating " + filename);
            File fOut = new File(filename);
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(fOut));
            PrintWriter pw = new PrintWriter(dos);
            ExcelCSVPrinter printer = new ExcelCSVPrinter(pw);

            for(int i=0; i<v.size(); i++){
                String[] s = (String[]) v.elementAt(i);
                printer.println(s );
            }

		dos.close();

        }catch(Exception ex){
            // Errors are printed and not rethrown, so one failed file does not stop main.
            ex.printStackTrace();
        }

    }

	/**
	 * Keys and values are collected in the table's own enumeration order. On an empty vector, the
	 * first call also adds the key array as the header, so later rows are never given their own
	 * header.
	 */
	public static void addNext(Vector v, DropdownHashtable dh){
        String[] keys = new String[dh.size()];
        String values[] = new String[dh.size()];
        int i = 0;
        for(Enumeration e= dh.keys(); e.hasMoreElements();){
            keys[i] = (String) e.nextElement();
            values[i] = (String) dh.get(keys[i]);
            i++;

        }

        if(v.size() == 0){
            v.addElement(keys);
        }

        v.addElement(values);
        System.out.println(values.toString());

	}

	/**
	 * Converts null into an empty CSV cell; any other object becomes its toString text.
	 */
	public static String orBlank(Object o){
		if(o == null) return "";
		return o.toString();
	}

    /**
     * The text is split on CR and LF with the delimiters kept as tokens, and count records how
     * many blank tokens have appeared since the last text. Outside name mode, a line break is
     * written only after two or more blank tokens: "a\r\nb" gives tokens a, \r, \n, b, so count is
     * 2 and the result is "a\nb", while "a\nb" gives count 1 and the result is "ab". In name mode
     * every piece is joined with a single space.
     */
    public static String cleanString(String in, boolean name){
        String out = "";

        in = Util.replaceString(in, "Lobbyist business address","");
        in = Util.replaceString(in, "Name change history","");

        StringTokenizer toke = new StringTokenizer(in, "\r\n", true);
        int count = 0;
        while(toke.hasMoreTokens()){
            String item = toke.nextToken();

            item = item.trim();
            if(item.length() > 0){
                if(!name){
                    if(count > 1){
                        out += "\n";
                    }
                }else{
                    if(out.length() > 0){
                        out += " ";
                    }
                }
                out += item;

                count = 0;
            }else{
                count++;
            }

        }

        return out;
    }

    /**
     * Only input with "-" after the first character is reformatted, using fixed positions 0-4, 5-7
     * and 8 onward. For example, "2010-03-15" becomes "2010/03/15", and such input must be at
     * least eight characters long. Null and anything else are returned unchanged.
     */
    public static String fixDate(String in){
        if(in != null && in.indexOf("-") > 0){
            String yyyy = in.substring(0,4);
            String mm = in.substring(5,7);
            String dd = in.substring(8);

            return yyyy + "/" + mm + "/" + dd;

        }

        return in;

    }

    /**
     * Builds a new table rather than changing the input, and recurses into nested tables. Every
     * other value is turned into a String through cleanString, using name mode for the three name
     * keys. Date keys are then passed through fixDate.
     */
    public static Hashtable cleanUpWhiteSpace(Hashtable in){
        Hashtable out = new Hashtable();
        for(Enumeration e= in.keys(); e.hasMoreElements();){
            String key = (String) e.nextElement();
            Object obj = in.get(key);
            if(obj instanceof Hashtable){
                obj = cleanUpWhiteSpace((Hashtable) obj);
            }else{
                boolean name = false;
                if("NAME".equals(key) || "Consultant lobbyist name:".equals(key) ||
                    "Responsible Officer:".equals(key)){
                    name = true;
                }

                obj = cleanString(obj.toString(),name);
            }

            if("Active from:".equals(key) ||
                "End date of the client's last completed financial year:".equals(key)){

                obj =  fixDate(obj.toString());


            }

            out.put(key, obj);

        }
        return out;
    }
}
