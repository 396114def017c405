/*
 * Runs the tracker's search and access-control checks against the data4 data set. testAll loads
 * that data, starts the server and then calls the four stub checks in a fixed order. The first two
 * stubs compare what the admin and owner logins see, through both the bug manager's set
 * definitions and the menu links on the rendered page. The last stub fills request parameters by
 * hand, builds FilterStruct objects on context 0 and asserts exact hit counts, so every count
 * depends on the contents of data4.
 */
package com.other.test;

import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.parsing.HTMLParserListener;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ContextManager;
import com.other.FilterStruct;
import com.other.MainMenu;
import com.other.Request;
import com.other.SetDefinition;

import java.util.Vector;

import junit.textui.TestRunner;

public class SearchTest extends BaseInteractiveTest implements HTMLParserListener 
{
	public SearchTest(String theName) {
		super(theName);
	}

	/**
	 * Runs the class through JUnit's text runner, which picks up testAll as the only method whose
	 * name starts with test.
	 */
	public static void main(String args[]) {
		TestRunner.run(SearchTest.class);
	}
	
	/**
	 * The stub methods lack the test prefix, so JUnit does not run them on its own; they depend on
	 * the data and server set up here, which is why they run only from this method.
	 */
	public void testAll() throws Exception
	{
		// The data4 set supplies every number asserted below: the more than 300 bugs, bug 300 and
		// all the filter hit counts.
		init("data4");

		this.startServer();

		this.stubOwnerSecurityFilter();
		this.stubTestMenuControlsAdmin();
		this.stubTestMenuControlsOwner();
	
		this.stubFilterTestsToCheckLuceneChanges();
	}
		
	public void stubOwnerSecurityFilter() throws Exception
	{
		// TS support user should see EVERYTHING:
		Request reqAdmin = getLoginRequest("admin", "admin123");
		BugManager bmHomes	= ContextManager.getBugManager(reqAdmin);
		// The admin login must resolve to context 1, the context whose bug manager the
		// security-filter check uses.
		assertTrue(bmHomes.mContextId == 1);
		SetDefinition sd = MainMenu.getSetDefinition(reqAdmin);
		Vector buglist = bmHomes.getBugList(sd, reqAdmin);
		// More than 300 bugs shows that the admin's set definition trims nothing from the full
		// list.
		assertTrue(buglist.size() > 300);
			
		// Support TEST user should see only the Test BUG (300)
		Request reqOwner = getLoginRequest("owner", "owner");
		
		// The same bug manager is reused with the owner's set definition, so only the security
		// filter differs between the two counts.
		sd = MainMenu.getSetDefinition(reqOwner);
		buglist = bmHomes.getBugList(sd, reqOwner);
		assertTrue(buglist.size() == 1);
		
		// just to make sure the filter isn't working in reverse:
		BugStruct bs = bmHomes.getBug(300L);
		// Bug 300 is run through the owner's security filters but with the admin request, and the
		// assertion expects it to be rejected there.
		assertTrue(!FilterStruct.bugPassesFilters(sd.mSecFilterVector, bs, reqAdmin));
	}
	
	public void stubTestMenuControlsAdmin() throws Exception
	{
		// Links are found by their visible text, and null means the page has no such link, so
		// renaming a menu label breaks these checks.
		WebResponse resp = this.login("admin", "admin123");
		
		WebLink mainMenuLink = resp.getLinkWith("Main Menu");
		assertTrue(mainMenuLink != null);

		WebLink newBugLink = resp.getLinkWith("New Home");
		assertTrue(newBugLink != null);
		

		WebLink editProfileLink = resp.getLinkWith("Edit Profile");
		assertTrue(editProfileLink != null);		
		
		WebLink adminMenuLink = resp.getLinkWith("Admin Menu");
		assertTrue(adminMenuLink != null);		
		
		WebLink dashboardLink = resp.getLinkWith("Dashboard");
		assertTrue(dashboardLink != null);		
	}
	
	public void stubTestMenuControlsOwner() throws Exception
	{
		WebResponse resp = this.login("owner", "owner");
		
		WebLink mainMenuLink = resp.getLinkWith("Main Menu");
		assertTrue(mainMenuLink != null);

		WebLink newBugLink = resp.getLinkWith("New Home");
		// The owner must not get the New Home link that the admin page shows.
		assertTrue(newBugLink == null);
		

		WebLink editProfileLink = resp.getLinkWith("Edit Profile");

		WebLink bulkUpdateLink = resp.getLinkWith("Bulk Update");
		// Bulk Update must appear for the owner, while the admin check does not look for it.
		assertTrue(bulkUpdateLink != null);

		WebLink adminMenuLink = resp.getLinkWith("Admin Menu");
		// Admin Menu and Dashboard must both be hidden from the owner.
		assertTrue(adminMenuLink == null);		
		
		WebLink dashboardLink = resp.getLinkWith("Dashboard");
		assertTrue(dashboardLink == null);		
	}
	
	public void stubFilterTestsToCheckLuceneChanges() throws Exception
	{
		
		java.util.Properties props0 = ContextManager.getGlobalProperties(0);		
		// Points defaultContext at 0 before the login, since every filter below is built for
		// context 0.
		props0.put("defaultContext", "0");
		
		Request reqAdmin = getLoginRequest("admin", "admin123");
		BugManager bmComplaints	= ContextManager.getBugManager(reqAdmin);
		// The returned list is not kept; each case below reads its list again from
		// BugManager.getInstance(0).
		bmComplaints.getBugList();
			
		// mCurrent holds the parameters that populateFilterStruct reads, and it is replaced before
		// each case so no parameter carries over into the next one.
		reqAdmin.mCurrent = new java.util.Hashtable();
		reqAdmin.mCurrent.put("CONTEXT", "0");
		reqAdmin.mCurrent.put("field17", "77");
		reqAdmin.mCurrent.put("field17_Op", "3");		

		// Each case builds a fresh FilterStruct for context 0 and keeps the one that
		// populateFilterStruct returns.
		FilterStruct fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);

	    java.util.Hashtable h = BugManager.getInstance(0).getBugList();
	    // filterBugs returns a Hashtable of the matching bugs, so its size is the hit count
	    // asserted.
	    java.util.Hashtable bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		// bs serves only the failure message, which prints bug 11's field 17 as a double.
		BugStruct bs = bmComplaints.getBugFromBugTable(11L);
		
		assertTrue("bs(7) value " + bs.getUserFieldAsDouble(17) + " fs context [" + fs.mContextId + "] : Expecting size of 3 for 'Test Number' = '77' search. got: " + bugHash.size(), bugHash.size() == 3);

		reqAdmin.mCurrent = new java.util.Hashtable();		

		reqAdmin.mCurrent.put("field18", "Bengy");

		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);

	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 3 for 'Test Dropdown' = 'Bengy'.  Got: " + bugHash.size(), bugHash.size() == 3);

		reqAdmin.mCurrent = new java.util.Hashtable();		

		// The value Ben gives 7 hits against 3 for Bengy, so in data4 the shorter dropdown value
		// matches more bugs.
		reqAdmin.mCurrent.put("field18", "Ben");

		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);

	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 7 for 'Test Dropdown' = 'Ben'.  Got: " + bugHash.size(), bugHash.size() == 7);
		
		reqAdmin.mCurrent = new java.util.Hashtable();		

		Vector v = new Vector();
		v.add("Ben");
		v.add("Leo");
		// The INTERNALV: key carries the selected values Ben and Leo alongside field18, and
		// together they give 8 hits, one more than Ben alone.
		reqAdmin.mCurrent.put("INTERNALV:field18", v);
		reqAdmin.mCurrent.put("field18", "Leo");

		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);

	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 8 for 'Test Dropdown' = 'Ben,Leo'.  Got: " + bugHash.size(), bugHash.size() == 8);
		
		
		reqAdmin.mCurrent = new java.util.Hashtable();
		reqAdmin.mCurrent.put("mSearchString", "needed some");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 2 for 'SearchString'='needed some'.  Got: " + bugHash.size(), bugHash.size() == 2);

		reqAdmin.mCurrent = new java.util.Hashtable();
		// The quoted phrase combined with field18=Bengy leaves a single hit, so both criteria must
		// match.
		reqAdmin.mCurrent.put("mSearchString", "\"needed some\"");
		reqAdmin.mCurrent.put("field18", "Bengy");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 1 for 'SearchString'=QUOTED(\"needed some\") AND 'Test Dropdown'='Bengy'.  Got: " + bugHash.size(), bugHash.size() == 1);

		reqAdmin.mCurrent = new java.util.Hashtable();
		reqAdmin.mCurrent.put("mSearchString", "supply of");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 9 for 'SearchString'='supply of'.  Got: " + bugHash.size(), bugHash.size() == 9);

		reqAdmin.mCurrent = new java.util.Hashtable();
		reqAdmin.mCurrent.put("mSearchString", "\"was not\"");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);

		assertTrue("Expecting size of 2 for 'SearchString'=QUOTED(\"was not\") .  Got: " + bugHash.size(), bugHash.size() == 2);		

		reqAdmin.mCurrent = new java.util.Hashtable();
		// The unquoted words give 11 hits where the quoted phrase gave 2, so an unquoted search is
		// looser.
		reqAdmin.mCurrent.put("mSearchString", "was not");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);
	    
		assertTrue("Expecting size of 11 for 'Subject'='was not' .  Got: " + bugHash.size(), bugHash.size() == 11);		

		reqAdmin.mCurrent = new java.util.Hashtable();
		// mSubject with was gives 6 hits but with was not only 1, so here more words narrow the
		// match, unlike the unquoted search string above.
		reqAdmin.mCurrent.put("mSubject", "was");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);
	    
		assertTrue("Expecting size of 6 for 'Subject'='was') .  Got: " + bugHash.size(), bugHash.size() == 6);

		reqAdmin.mCurrent = new java.util.Hashtable();
		reqAdmin.mCurrent.put("mSubject", "was not");
		
		fs = new FilterStruct(0);
		fs = FilterStruct.populateFilterStruct(fs, reqAdmin);
	    h = BugManager.getInstance(0).getBugList();
	    bugHash = fs.filterBugs(h.elements(), reqAdmin, null);
	    
		assertTrue("Expecting size of 1 for 'Subject'='was not' .  Got: " + bugHash.size(), bugHash.size() == 1);
	}
}
