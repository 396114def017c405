package com.other.demos.esarisk;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.Action;
import com.other.AjaxMainMenuUpdate;
import com.other.BugEntry;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.BugTrack;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.Dashboard;
import com.other.EmptyDataConfirm;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.ImportConfirm;
import com.other.Login;
import com.other.OtherTrackItemStruct;
import com.other.RelativeDate;
import com.other.Request;
import com.other.SessionTable;
import com.other.SubmitBug;
import com.other.Util;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import java.util.regex.Pattern;

public class RiskSetup implements Action {
    public class RiskInfo {
    }

    /**
     * create Risks, Response Plans and linked Actions
     */
    public static void setupRisks(Request req) {
        random = new Random();
        now = new Date();
        if (req.getAttribute("clearData").length() > 0) {
            for (int c = 0; c <= 2; c++) {
                // special: disable AJAX while deleting data
                AjaxMainMenuUpdate ammu = AjaxMainMenuUpdate.getInstance(c);
                ammu.pauseLiveUpdate(true);

                BugManager bm = ContextManager.getBugManager(c);
                EmptyDataConfirm.deleteBugData(bm);
                EmptyDataConfirm.deleteAttachmentData(bm);
            }
        }

        long startTime = System.currentTimeMillis();
        loadRisks(req);
        loadFeatureRisks(req);

        // re-enable AJAX:
        for (int c = 0; c <= 2; c++) {
            AjaxMainMenuUpdate ammu = AjaxMainMenuUpdate.getInstance(c);
            ammu.pauseLiveUpdate(false);
        }

        long endTime = System.currentTimeMillis();
        req.mCurrent.put("infoMessage", "Done Setup.   Total time (seconds) : " + (endTime - startTime) / RelativeDate.MILLIS_PER_SECOND);

        BugTrack.skipLucene = true;
    }


    static Random random;
    static Date now;
    public static final int RiskTRACK = 0;
    public static final int ResponseTRACK = 1;
    public static final int ActionTRACK = 2;

    public static BugStruct addAction(Request req, Hashtable rInfo, BugStruct riskBs, BugStruct respBs, String suffix) {
        String actionTitle = (String) rInfo.get("actionTitle" + suffix);
        String actionDescription = (String) rInfo.get("actionDescription" + suffix);
        if (actionDescription == null)
            actionDescription = "This is an example action\n" + actionTitle;

        if (actionTitle == null)
            return null;

        BugManager actionBm = ContextManager.getBugManager(ActionTRACK);
        BugStruct actionBs = new BugStruct(actionBm.mContextId);

        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(riskBs.mDateEntered);

            Date nextDate = cal.getTime();
            int rand = random.nextInt(Integer.MAX_VALUE);
            String owner = owners[random.nextInt(owners.length)];
            // create initial Entry at Risk time:
            BugEntry actionBe = new BugEntry("admin", actionStati[0], owner, "New action being added", nextDate);

            actionBe.mAssignedTo = owner;
            actionBs.mCurrentAssignedTo = actionBe.mAssignedTo;

            actionBe.mPriority = (rand % 4) + 1;
            actionBs.mPriority = actionBe.mPriority;

            actionBe.mProject = riskBs.mProject;
            actionBs.mProject = actionBe.mProject;

            actionBe.mDescription = actionDescription;
            actionBe.mSubject = actionTitle;
            actionBs.mSubject = actionBe.mSubject;

            Date dueDate = ImportConfirm.getRandomDate("Random+90", nextDate, true);
            actionBe.mRequestedDueDate = dueDate;
            actionBs.mRequestedDueDate = actionBe.mRequestedDueDate;

            actionBe.setUserField(actionBm.getField(4.0), riskBs.mProject);
            actionBs.setUserField(actionBm.getField(4.0), riskBs.mProject);

            actionBe.setUserField(actionBm.getField(3.0), actionTitle);
            actionBs.setUserField(actionBm.getField(3.0), actionTitle);

            actionBs.addBugEntry(actionBe);

            if (random.nextBoolean()) {
                nextDate = ImportConfirm.getRandomDate("minDayIncr+0", nextDate, true);

                String actionStatus = actionStati[random.nextInt(actionStati.length - 1) + 1];
                String nextOwner = owners[random.nextInt(owners.length - 1)];

                BugEntry actionBe2 = new BugEntry("admin", actionStatus, owner, "", nextDate);
                actionBe2.mDescription = "Moving action to another random user/status for demo purposes";
                actionBs.addBugEntry(actionBe2);
            }
            actionBm.storeBug(actionBs);
            actionBs.updateCalculatedFields();
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }
        return actionBs;
    }

    /**
     * short text: first word plus longest word (text under 100 chars is returned as is)
     */
    public static String titleFromDesc(String value) {
        if (value.length() < 100) {
            return value;
        }
        String first = "";
        String longest = "";
        String secondLongest = "";
        String[] words = value.split(" ");
        for (String word : words) {
            if (word.length() >= 2) {
                char lastChar = word.charAt(word.length() - 1);
                if (!Character.isAlphabetic(lastChar))
                    word = word.substring(0, word.length() - 1);
                if (first.length() == 0)
                    first = word;
                else {
                    if (word.length() > longest.length())
                        longest = word;
                }
            }
        }
        return first+" "+longest;
    }

    public static BugStruct addResponsePlan(Request req, Hashtable rInfo, BugStruct riskBs, int rIncrement) {
        String respTitle = (String) rInfo.get("responseTitle" + rIncrement);
        String respDescription = (String) rInfo.get("responseDescription" + rIncrement);
        if (respTitle == null)
            return null;
        if (respDescription == null)
            respDescription = "This is an example response\n" + respTitle;
        Request prrReq = new Request();
        prrReq.mCurrent.put("CONTEXT", "" + ActionTRACK);
        prrReq.mLongTerm.put("login", req.mLongTerm.get("login"));
        prrReq.mCurrent.put("demoSetup", "1");
        Vector prrAdd = new Vector();
        Vector prrRemove = new Vector();

        BugManager respBm = ContextManager.getBugManager(ResponseTRACK);
        BugStruct respBs = new BugStruct(respBm.mContextId);
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(riskBs.mDateEntered);
            Date nextDate = cal.getTime();
            respBs.mDateEntered = nextDate;
            respBs.mDateLastModified = nextDate;

            int rand = random.nextInt(Integer.MAX_VALUE);
            String owner = owners[random.nextInt(owners.length)];
            // create initial Entry at Risk time:
            BugEntry respBe = new BugEntry("admin", "Proposed", owner, respDescription, nextDate);

            respBe.mPriority = (rand % 4) + 1;
            respBs.mPriority = respBe.mPriority;

            respBe.mProject = riskBs.mProject;
            respBs.mProject = respBe.mProject;
            respBe.mSubject = respTitle;
            respBs.mSubject = respBe.mSubject;

            respBe.mAssignedTo = riskBs.mCurrentAssignedTo;
            respBs.mCurrentAssignedTo = respBe.mAssignedTo;

            Date dueDate = ImportConfirm.getRandomDate("Random+90", nextDate, true);
            respBe.mRequestedDueDate = dueDate;
            respBs.mRequestedDueDate = respBe.mRequestedDueDate;

            respBe.setUserField(respBm.getField(84.0), riskBs.mProject);
            respBs.setUserField(respBm.getField(84.0), riskBs.mProject);

            respBe.setUserField(respBm.getField(3.0), respTitle);
            respBs.setUserField(respBm.getField(3.0), respTitle);

            int red1 = random.nextInt(10) * 10;
            int red2 = random.nextInt(10) * 10;
            int red3 = random.nextInt(10) * 10;
            int red4 = random.nextInt(10) * 10;
            int red5 = random.nextInt(10) * 10;
            int red6 = random.nextInt(10) * 10;
            respBe.setUserField(respBm.getField(49.0), "" + red1);
            respBs.setUserField(respBm.getField(49.0), "" + red1);
            respBe.setUserField(respBm.getField(48.0), "" + red2);
            respBs.setUserField(respBm.getField(48.0), "" + red2);
            respBe.setUserField(respBm.getField(47.0), "" + red3);
            respBs.setUserField(respBm.getField(47.0), "" + red3);
            respBe.setUserField(respBm.getField(43.0), "" + red4);
            respBs.setUserField(respBm.getField(43.0), "" + red4);
            respBe.setUserField(respBm.getField(45.0), "" + red5);
            respBs.setUserField(respBm.getField(45.0), "" + red5);
            respBe.setUserField(respBm.getField(44.0), "" + red6);
            respBs.setUserField(respBm.getField(44.0), "" + red6);

            int rlik = random.nextInt(10) * 10;
            respBe.setUserField(respBm.getField(7.0), "" + rlik);
            respBs.setUserField(respBm.getField(7.0), "" + rlik);

            int cred = random.nextInt(10) * 10;
            respBe.setUserField(respBm.getField(82.0), "" + cred);
            respBs.setUserField(respBm.getField(82.0), "" + cred);

            int dred = random.nextInt(10) * 10;
            respBe.setUserField(respBm.getField(81.0), "" + dred);
            respBs.setUserField(respBm.getField(81.0), "" + dred);

            int cost = random.nextInt(4000) * 100;
            respBe.setUserField(respBm.getField(8.0), "" + cost);
            respBs.setUserField(respBm.getField(8.0), "" + cost);

            // add actions:
            String relatedActions = "";
            prrAdd.removeAllElements();
            for (int i = 1; i < 5; i++) {
                BugStruct relatedAction = addAction(req, rInfo, riskBs, respBs, rIncrement + "-" + i);
                if (relatedAction == null) break;

                relatedActions += " " + relatedAction.mId;
                prrAdd.addElement(new OtherTrackItemStruct(respBm.getField(1.0).mOtherTrack, respBm.getField(1.0).mOtherTrackField, "" + relatedAction.mId));
            }
            respBe.setUserField(respBm.getField(1.0), relatedActions);
            respBs.setUserField(respBm.getField(1.0), relatedActions);

            respBs.addBugEntry(respBe);

            if ((random.nextInt(33) % 3) > 0) {
                String nextOwner = owners[random.nextInt(owners.length - 1)];
                String planstatus = planStati[random.nextInt(planStati.length - 1) + 1];
                nextDate = ImportConfirm.getRandomDate("Random+30", nextDate, true);
                BugEntry respBe2 = new BugEntry(owner, planstatus, nextOwner, "", nextDate);
                respBe2.mDescription = "Moving plan to random status";
                respBs.addBugEntry(respBe2);

            }
            respBm.storeBug(respBs);
            respBs.updateCalculatedFields();
            // update linked items now that Resp has been stored:
            SubmitBug.processReverseRelationships(prrReq, respBm, respBs, prrAdd, prrRemove);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

        return respBs;
    }

    public static String[] owners = {"Peter", "Robert", "Sue", "Jon", "Kelly", "Wayne"};
    public static String[] projects = {"IHAB", "ESPRIT"};
    public static String[] categories = {"Industrial", "Technical", "Programmatic"};
    public static String[] impacts = {"Low", "Moderate", "Significant", "Damaging", "Catastrophic"};
    public static String[] likelihoods = {"Remote", "Unlikely", "Possible", "Likely", "Very Likely"};
    public static String[] planTypes = {"Avoid", "Accept or Absorb", "Mitigate", "Transfer", "Defer"};
    public static String[] riskStati = {"Open", "Pending", "Withdrawn", "Closed"};
    public static String[] planStati = {"Proposed", "Implemented", "Endorsed/On going", "Closed"};
    public static String[] actionStati = {"Open", "Pending", "Withdrawn", "Closed"};

    public static void loadFeatureRisks(Request req) {
    }

    static final int VALUE_1 = 1;
    static final int VALUE_2 = 2;
    static final int VALUE_3 = 3;
    static final int VALUE_4 = 4;
    static final int VALUE_5 = 5;
    static final int VALUE_6 = 6;
    static final int VALUE_7 = 7;
    static final int VALUE_8 = 8;
    static final int VALUE_9 = 9;
    static final int VALUE_10 = 10;
    static final int VALUE_11 = 11;
    static final int VALUE_12 = 12;
    static final int VALUE_13 = 13;
    static final int VALUE_14 = 14;
    static final int VALUE_15 = 15;
    static final int VALUE_16 = 16;
    static final int VALUE_17 = 17;
    static final int VALUE_18 = 18;
    static final int VALUE_19 = 19;
    public Vector mRows;
    public Vector mPossibleHeaderValues;
    public int mLineCount;

    public int mHeaderCount;

    public StringBuffer mCheckString;
    public StringBuffer mErrorString;


    public static String[] situations = {"Looking to replace existing system with new features", "Problems with existing system\nLooking to replace new system",
            "Current system is having performance issues\nNeed new solution soon",
            "Company has just expanded\nNeed a system that will grow with the company\nPrice is an issue"};
    public static int escalatedCount = 0;
    public static int daySpan = 12;

    public static void loadRisks(Request req) {
        System.out.println("loading risks");

        // choose project names:
        if (req.getAttribute("projectType").equals("Int/Ext"))
            projects = new String[]{"Internal", "External"};
        else if (req.getAttribute("projectType").equals("ESA"))
            projects = new String[]{"IHAB", "ESPRIT"};
        else if (req.getAttribute("projectType").equals("Specify")) {
            String specify = req.getAttribute("specifyProject");
            if (specify.length() <= 0) {
                req.mCurrent.put("page", "com.other.error");
                req.mCurrent.put("errorMessage", "Must Specify the project name you want?");
                return;
            }
            projects = Util.string2Array(specify, ",");
        } else {
            Hashtable projectTable = ConfigInfo.getInstance(0).getHashtable(ConfigInfo.PROJECT);
            Enumeration keys = projectTable.keys();
            List<String> projectList = Collections.list(keys);
            projects = projectList.toArray(new String[projectList.size()]);
        }

        try {
            String content = HttpHandler.loadFile("com/other/demos/esarisk/ProjectRisks20.csv", true, false);
            String[][] riskTable = ExcelCSVParser.parse(content);

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -1 * riskTable.length * daySpan);
            Date nextDate = cal.getTime();

            escalatedCount = 0;
            int toohigh = 0;
            for (int risk = 1; risk < riskTable.length; risk++) {
                cal.add(Calendar.DAY_OF_YEAR, daySpan);

                Hashtable riskInfo = new Hashtable();
                riskInfo.put("riskTitle", riskTable[risk][3]);
                riskInfo.put("riskDescription", riskTable[risk][12]);
                int rand = random.nextInt(Integer.MAX_VALUE) % 2;

                int lik = 3;
                String value = riskTable[risk][4];
                if (value.equals("Low"))
                    lik = 1 + rand;
                else if (value.equals("High"))
                    lik = 4 + rand;
                rand = random.nextInt(Integer.MAX_VALUE) % 2;
                int imp = 3;
                value = riskTable[risk][5];
                if (value.equals("Low"))
                    imp = 1 + rand;
                else if (value.equals("High"))
                    imp = 4;

                // do not have too many high impacts in a row:
                if (imp >= 3) {
                    if (toohigh++ > 2) {
                        imp = 2;
                        toohigh = 0;
                    }
                }
                else
                    toohigh = 0;

                riskInfo.put("impact", imp);
                riskInfo.put("likelihood", lik);

                String desc1 = riskTable[risk][8];
                String title1 = titleFromDesc(desc1);
                riskInfo.put("responseTitle1", titleFromDesc(desc1));
                riskInfo.put("responseDescription1", "This is an example response\n" + title1);
                String desc2 = riskTable[risk][13];
                String title2 = titleFromDesc(desc2);
                riskInfo.put("responseTitle2", titleFromDesc(desc2));
                riskInfo.put("responseDescription2", "This is an example response\n" + title2);

                String actionTitle1 = riskTable[risk][9];
                riskInfo.put("actionTitle1-1", actionTitle1);
                riskInfo.put("actionDescription1-1", "This is an example action\n" + actionTitle1);
                String actionTitle2 = riskTable[risk][10];
                riskInfo.put("actionTitle2-1", actionTitle2);
                riskInfo.put("actionDescription2-1", "This is an example action\n" + actionTitle2);

                riskInfo.put("owner", owners[random.nextInt(owners.length)]);
                riskInfo.put("ownerEnt", projects[random.nextInt(projects.length)]);
                riskInfo.put("category", categories[random.nextInt(categories.length)]);
                riskInfo.put("planType", planTypes[random.nextInt(planTypes.length)]);


                Date impactTime = ImportConfirm.getRandomDate("Random+90", nextDate, true);
                riskInfo.put("impactTime", impactTime);
                riskInfo.put("priority", new Integer((risk * 7) % 5 + 1));

                createRisk(req, riskInfo, cal);
            }
            cal.add(Calendar.DAY_OF_YEAR, daySpan);
            Hashtable riskInfo = new Hashtable();
            riskInfo.put("riskTitle", "Earthquake");
            riskInfo.put("riskDescription", "Earthquake may destroy facility during construction");
            riskInfo.put("impact", 5);
            riskInfo.put("likelihood", 4);

            riskInfo.put("responseTitle1", "Design Review for Earthquake during construction");
            riskInfo.put("actionTitle1-1", "Earthquake design reviews");

            riskInfo.put("responseTitle2", "Earthquake Response Plan");
            riskInfo.put("actionTitle2-1", "Prepare Disaster Recovery Plan");
            riskInfo.put("actionTitle2-2", "Buy Insurance");

            riskInfo.put("responseTitle3", "Earthquake Disaster Recovery Plan");
            riskInfo.put("actionTitle3-1", "Publish emergency response plan");
            riskInfo.put("actionTitle3-2", "Secure emergency inventory");
            riskInfo.put("actionTitle3-3", "Conduct emergency response testing");

            riskInfo.put("owner", owners[random.nextInt(owners.length)]);
            riskInfo.put("ownerEnt", projects[random.nextInt(projects.length)]);
            riskInfo.put("category", categories[random.nextInt(categories.length)]);
            riskInfo.put("planType", planTypes[random.nextInt(planTypes.length)]);


            Date impactTime = ImportConfirm.getRandomDate("Random+90", nextDate, true);
            riskInfo.put("impactTime", impactTime);
            riskInfo.put("priority", new Integer(4));
            createRisk(req, riskInfo, cal);
        } catch (Exception ex) {
            ExceptionHandler.handleException(ex);
        }

    }

    public static void createRisk(Request req, Hashtable rInfo, Calendar cal) throws Exception {
        Request prrReq = new Request();
        prrReq.mCurrent.put("CONTEXT", "" + ResponseTRACK);
        prrReq.mLongTerm.put("login", req.mLongTerm.get("login"));
        prrReq.mCurrent.put("demoSetup", "1");
        Vector prrAdd = new Vector();
        Vector prrRemove = new Vector();


        BugManager riskBm = ContextManager.getBugManager(RiskTRACK);
        Date nextDate = ImportConfirm.getRandomDate("Random+3", cal.getTime(), true);

        BugStruct riskBs = new BugStruct(riskBm.mContextId);
        riskBs.mDateEntered = nextDate;
        riskBs.mDateLastModified = nextDate;

        // create initial Entry at Risk time:
        BugEntry riskBe = new BugEntry("admin", riskStati[0], "admin", "New risk being added", nextDate);

        riskBe.mPriority = (Integer) rInfo.get("priority");
        riskBs.mPriority = riskBe.mPriority;

        riskBe.mProject = (String) rInfo.get("ownerEnt");
        riskBs.mProject = riskBe.mProject;

        riskBe.mDescription = "This is an example risk\n" + rInfo.get("riskDescription");
        riskBe.mSubject = (String) rInfo.get("riskTitle");
        riskBs.mSubject = riskBe.mSubject;

        riskBe.mAssignedTo = (String) rInfo.get("owner");
        riskBs.mCurrentAssignedTo = riskBe.mAssignedTo;

        Date impactTime = (Date) rInfo.get("impactTime");
        riskBe.setUserField(riskBm.getField(22.0), "" + impactTime.getTime());
        riskBs.setUserField(riskBm.getField(22.0), "" + impactTime.getTime());

        riskBe.setUserField(riskBm.getField(6.0), (String) rInfo.get("riskDescription"));
        riskBs.setUserField(riskBm.getField(6.0), (String) rInfo.get("riskDescription"));
        riskBe.setUserField(riskBm.getField(68.0), (String) rInfo.get("ownerEnt"));
        riskBs.setUserField(riskBm.getField(68.0), (String) rInfo.get("ownerEnt"));
        riskBe.setUserField(riskBm.getField(55.0), (String) rInfo.get("category"));
        riskBs.setUserField(riskBm.getField(55.0), (String) rInfo.get("category"));

        int imp = (Integer) rInfo.get("impact");
        riskBe.setUserField(riskBm.getField(49.0), "" + imp);
        riskBs.setUserField(riskBm.getField(49.0), "" + imp);
        int incr = random.nextInt(Integer.MAX_VALUE) % 2;
        int simp = (imp > 0) ? imp - incr : imp;
        riskBe.setUserField(riskBm.getField(48.0), "" + simp);
        riskBs.setUserField(riskBm.getField(48.0), "" + simp);
        incr = 0;
        int pimp = (imp < 4) ? imp + incr : imp;
        Date past45 = new RelativeDate(null, "-45d").getDate(null);
        int legal = 1;
        if (nextDate.after(past45)) {
            riskBe.setUserField(riskBm.getField(47.0), "" + pimp);
            riskBs.setUserField(riskBm.getField(47.0), "" + pimp);
        }

        int gov = 1;
        riskBe.setUserField(riskBm.getField(43.0), "" + gov);
        riskBs.setUserField(riskBm.getField(43.0), "" + gov);

        int lik = (Integer) rInfo.get("likelihood");
        riskBe.setUserField(riskBm.getField(1.0), "" + lik);
        riskBs.setUserField(riskBm.getField(1.0), "" + lik);

        int minDelay = random.nextInt(6);
        int likelyDelay = minDelay + random.nextInt(6);
        int maxDelay = likelyDelay + random.nextInt(6);


        riskBe.setUserField(riskBm.getField(25.0), "" + minDelay); // min
        riskBs.setUserField(riskBm.getField(25.0), "" + minDelay); // min
        riskBe.setUserField(riskBm.getField(27.0), "" + maxDelay); // max
        riskBs.setUserField(riskBm.getField(27.0), "" + maxDelay); // max
        riskBe.setUserField(riskBm.getField(29.0), "" + likelyDelay); // likely
        riskBs.setUserField(riskBm.getField(29.0), "" + likelyDelay); // likely

        int minCost = random.nextInt(4000);
        int maxCost = minCost + random.nextInt(4000);
        int likelyCost = minCost + random.nextInt(maxCost - minCost + 1);

        minCost = minCost * 1000;
        likelyCost = likelyCost * 1000;
        maxCost = maxCost * 1000;

        riskBe.setUserField(riskBm.getField(24.0), "" + minCost); // min
        riskBs.setUserField(riskBm.getField(24.0), "" + minCost); // min
        riskBe.setUserField(riskBm.getField(26.0), "" + maxCost); // max
        riskBs.setUserField(riskBm.getField(26.0), "" + maxCost); // max
        riskBe.setUserField(riskBm.getField(28.0), "" + likelyCost); // likely
        riskBs.setUserField(riskBm.getField(28.0), "" + likelyCost); // likely

        riskBe.setUserField(riskBm.getField(14.0), (String) rInfo.get("planType"));
        riskBs.setUserField(riskBm.getField(14.0), (String) rInfo.get("planType"));

        // add related Response Plans:
        String relatedPlans = "";
        for (int i = 1; i < 5; i++) {
            BugStruct relatedResponsePlan = addResponsePlan(req, rInfo, riskBs, i);
            if (relatedResponsePlan == null) break;
            relatedPlans += " " + relatedResponsePlan.mId;
            prrAdd.addElement(new OtherTrackItemStruct(riskBm.getField(13.0).mOtherTrack,
                    riskBm.getField(13.0).mOtherTrackField, "" + relatedResponsePlan.mId));
        }
        riskBe.setUserField(riskBm.getField(13.0), relatedPlans);
        riskBs.setUserField(riskBm.getField(13.0), relatedPlans);

        riskBs.addBugEntry(riskBe);

        riskBm.storeBug(riskBs);

        // store once first, then update linked fields:
        SubmitBug.processReverseRelationships(prrReq, riskBm, riskBs, prrAdd, prrRemove);

        if ((random.nextInt(33) % 3) > 0) {
            String status = random.nextBoolean() ? "Withdrawn" : "Pending";

            nextDate = ImportConfirm.getRandomDate("Random+30", nextDate, true);
            BugEntry riskBe2 = new BugEntry("admin", status, owners[owners.length - 1], "", nextDate);
            riskBe2.mDescription = "Moving risk to Withdrawn State and likelihood lower\nAdding Legal Impact for trend effect";
            if (lik > 1) lik--;
            riskBe2.setUserField(riskBm.getField(1.0), "" + lik);
            riskBs.setUserField(riskBm.getField(1.0), "" + lik);
            gov = random.nextInt(4) + 1;
            legal = random.nextInt(4) + 1;
            riskBe2.setUserField(riskBm.getField(45.0), "" + legal);
            riskBs.setUserField(riskBm.getField(45.0), "" + legal);
            riskBs.addBugEntry(riskBe2);
        }
        if ((escalatedCount < 3) && (imp == 4) && (random.nextBoolean())) {
            escalatedCount++;
            nextDate = ImportConfirm.getRandomDate("Random+30", nextDate, true);
            BugEntry riskBe2 = new BugEntry("admin", "Escalated", (String) rInfo.get("owner"), "", nextDate);
            riskBe2.mDescription = "This risk has been Escalated";
            riskBe2.setUserField(riskBm.getField(1.0), "" + 5);
            riskBs.setUserField(riskBm.getField(1.0), "" + 5);
            String escalate = "HRE Directorate";
            riskBe2.setUserField(riskBm.getField(82.0), escalate);
            riskBs.setUserField(riskBm.getField(82.0), escalate);
            gov = 4;
            riskBe2.setUserField(riskBm.getField(43.0), "" + gov);
            riskBs.setUserField(riskBm.getField(43.0), "" + gov);
            legal = 5;
            riskBe2.mAssignedTo = "Manager";
            riskBs.mCurrentAssignedTo = riskBe2.mAssignedTo;

            riskBs.addBugEntry(riskBe2);
        }

        riskBm.storeBug(riskBs);
        riskBs.updateCalculatedFields();

    }

    public void changeColors(Request req) {
        String[] colorCss = {"royalBlueNav.css", "purpleNav.css", "grayNav.css"};
        String[] grayCss = {"royalBlueNav.css", "darkSlateGrayNav.css", "grayNav.css"};
        String[] rygCss = {"redNav.css", "yellowNav.css", "greenNav.css"};
        if ("color".equals(req.mCurrent.get("colorBlend")))
            setSkinColors(req, colorCss);
        else if ("gray".equals(req.mCurrent.get("colorBlend")))
            setSkinColors(req, grayCss);
        else
            setSkinColors(req, rygCss);
    }

    public void setSkinColors(Request req, String[] cssNames) {
        for (int c = 0; c < cssNames.length; c++) {
            ConfigInfo ci = ContextManager.getConfigInfo(c);
            ContextManager.getBugManager(c);
            Properties props = ContextManager.getGlobalProperties(c);

            String cssName = "stylesheets/megaNav/" + cssNames[c];

            // save Skin no.
            if (req.getAttribute("skinNo").length() > 0)
                props.put("skinNo", req.getAttribute("skinNo"));

            // save style name
            props.put("styleName", cssName);
            ci.mStyleName = cssName;
            // reload session tables with colors
            SessionTable.setInAllSessions("styleName", cssName, c);
            Dashboard.setDashColor(c, Dashboard.getDefaultDashColor(cssName));

            try {
                ci.updateHashtable(ConfigInfo.SERVER, props);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        for (int c = 0; c < cssNames.length; c++) {
            ConfigInfo ci = ContextManager.getConfigInfo(c);
            ci.loadStrings();
        }
        Login.resetLongTermStuff(req, req.getAttribute("login"), Util.string2IntVector("0 1 2"), null);

        req.mCurrent.put("page", req.mCurrent.get("origPage"));
        req.mCurrent.put("infoMessage", "Done skin setup");

    }

    private static Pattern[] translatorPatterns = {
            Pattern.compile("<p><textarea(.*)div>",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL),
            Pattern.compile("<textarea(.*)div>",
                    Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL)
    };

    public static String stripTranslatorGarbage(String value) {
        if (value != null && value.length() > 5) {
            // preliminary: remove nulls
            value = value.replaceAll("\u0000", "");

            for (Pattern scriptPattern : translatorPatterns)
                value = scriptPattern.matcher(value).replaceAll("");
        }
        return value;
    }

    public static boolean checkTranslatorGarbage(BugStruct bs) {
        boolean changed = false;
        for (int i = 0; i < bs.mBugHistory.size(); i++) {
            BugEntry be = (BugEntry) bs.mBugHistory.elementAt(i);
            if (be.mDescription.indexOf("__LanguageMenu_popup") > 0) {
                be.mDescription = stripTranslatorGarbage(be.mDescription);
                changed = true;
            }
            if (be.mUserFields != null) {
                Enumeration keys = be.mUserFields.keys();
                while (keys.hasMoreElements()) {
                    Integer key = (Integer) keys.nextElement();
                    Object obj = be.mUserFields.get(key);

                    if (obj instanceof String && ((String) obj).indexOf("__LanguageMenu_popup") > 0) {
                        obj = stripTranslatorGarbage(obj.toString());
                        be.setUserField(key, obj, bs.mContextId);
                        bs.setUserField(key, obj);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    public String removeTranslatorContent(Request req) {
        Integer[] tracks = {0, 1, 2};
        String result = "Changes made to : ";
        for (int t = 0; t < tracks.length; t++) {
            int contextId = (int) tracks[t];

            BugManager bm = ContextManager.getBugManager(contextId);
            Hashtable buglist = bm.getBugList();

            // go through all bug ids:
            Enumeration keys = buglist.keys();
            while (keys.hasMoreElements()) {
                Long key = (Long) keys.nextElement();

                try {
                    BugStruct bs = bm.getFullBug(key.longValue());
                    if (checkTranslatorGarbage(bs)) {
                        result += bs.mContextId + ":" + bs.mId + " ";
                        bm.storeBug(bs);
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleException(ex);
                }
            }
        }
        return result;
    }

    /**
     * admin only: dispatches on the setupData, changeColors and removeTranslatorGarbage keys
     */
    @Override
    public void process(Request req)
    {
        if (req.mLongTerm.get("ADMIN") == null) {
            req.mCurrent.put("page", "com.other.error");
            req.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
            return;
        }

        if (req.mCurrent.get("setupData") != null)
            setupRisks(req);
        else if (req.mCurrent.get("changeColors") != null)
            changeColors(req);
        else if (req.mCurrent.get("removeTranslatorGarbage") != null) {
            String ret = removeTranslatorContent(req);
            req.mCurrent.put("infoMessageTranslatorGarbage", "<div class='alert alert-info'>" + ret + "</div>");
        }
    }


}
