/*
 * Builds the HTML for the main test-spec menu page: a tree table of projects, modules and test
 * cases, and a table of test runs, both placed in req.mCurrent. process checks access and applies
 * any expand/collapse request through Expander. It then calls generateProjectList, which sorts the
 * projects, filters them by the user's groups and renders each one through Util.expandAll or
 * Expander.toggleProject. The static getHtmlFor* row builders share one pattern: drop rows outside
 * the active test set, pick a link form from the function string, prepend indentation and
 * expand/collapse buttons, then add two side columns. Static tables map field ids to column titles
 * and to member names.
 */
package selroria.fts;

import com.other.Action;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Group;
import com.other.ModifyBug;
import com.other.Request;
import com.other.SortedEnumeration;
import com.other.UserProfile;

import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class ProjectList implements Action
{
	/**
	 * Indent levels passed to getTabs. The forward reference to TS_TAB_INCREMENT compiles because
	 * it is a qualified compile-time constant, so MOD_TABS folds to 1 and TC_TABS to 2, which
	 * getTabs turns into two and four &nbsp; respectively.
	 */
	public static final int PROJ_TABS = 0;
	public static final int MOD_TABS = ProjectList.PROJ_TABS + ProjectList.TS_TAB_INCREMENT;
	public static final int TC_TABS = ProjectList.MOD_TABS + ProjectList.TS_TAB_INCREMENT;
	public static final int TS_TAB_INCREMENT = 1;
	public static final int NUM_FIELDS = 11;

	/**
	 * Numeric field ids used as keys in the three static tables below. ID, ATTACHMENTS and TYPE
	 * have no entry in mFieldNameTable, and ATTACHMENTS has no title.
	 */
	public static Integer ID = new Integer(1);
	public static Integer ENTEREDDATE = new Integer(2);
	public static Integer ENTEREDBY = new Integer(3);
	public static Integer DATELASTMODIFIED = new Integer(4);
	public static Integer LASTMODIFIEDBY = new Integer(5);
	public static Integer PROJECTNAME = new Integer(6);
	public static Integer MODULENAME = new Integer(7);
	public static Integer TCACTION = new Integer(8);
	public static Integer TCEXPECTEDRESULT = new Integer(9);
	public static Integer ATTACHMENTS = new Integer(10);
	public static Integer TYPE = new Integer(11);
	public static Integer TESTRUNNAME = new Integer(12);

	/**
	 * Maps a field id to its column heading; most headings are <SUB ...> placeholders, while TYPE
	 * uses literal text.
	 */
	public static Hashtable mTitleTable = new Hashtable();
	/**
	 * Maps a field id to the name of the member holding its value, e.g. MODULENAME (7) maps to
	 * mShortDesc and TESTRUNNAME (12) to mName.
	 */
	public static Hashtable mFieldNameTable = new Hashtable();
	public static Vector mHistoryFields = new Vector();
	
	static
	{
		mTitleTable.put( ProjectList.ID, "<SUB sColumnBugId>" );
		mTitleTable.put( ProjectList.DATELASTMODIFIED, "<SUB sColumnDateLastModified>" );
		mTitleTable.put( ProjectList.ENTEREDDATE, "<SUB sColumnDateEntered>");
		mTitleTable.put( ProjectList.ENTEREDBY, "<SUB sColumnEnteredBy>" );
		mTitleTable.put( ProjectList.LASTMODIFIEDBY, "<SUB sColumnLastModifiedBy>" );
		mTitleTable.put( ProjectList.PROJECTNAME, "<SUB sFTSProjectName>" );
		mTitleTable.put( ProjectList.MODULENAME, "<SUB sFTSModuleName>" );
		mTitleTable.put( ProjectList.TCACTION, "<SUB sFTSAction>" );
		mTitleTable.put( ProjectList.TCEXPECTEDRESULT, "<SUB sFTSExpectedResult>" );
		mTitleTable.put( ProjectList.TYPE, "Type" );
		mTitleTable.put( ProjectList.TESTRUNNAME, "<SUB sFTSTestRunName>" );

		mFieldNameTable.put( ProjectList.ENTEREDDATE, "mCreateDate" );
		mFieldNameTable.put( ProjectList.ENTEREDBY, "mCreatedBy" );
		mFieldNameTable.put( ProjectList.DATELASTMODIFIED, "mLastModifiedDate" );
		mFieldNameTable.put( ProjectList.LASTMODIFIEDBY, "mLastModifiedBy" );
		mFieldNameTable.put( ProjectList.PROJECTNAME, "mProjectName" );
		mFieldNameTable.put( ProjectList.MODULENAME, "mShortDesc" );
		mFieldNameTable.put( ProjectList.TCACTION, "mLongDesc" );
		mFieldNameTable.put( ProjectList.TCEXPECTEDRESULT, "mExpectedResult" );
		mFieldNameTable.put( ProjectList.TESTRUNNAME, "mName" );
		
		mHistoryFields.addElement( ProjectList.PROJECTNAME );
		mHistoryFields.addElement( ProjectList.MODULENAME );
		mHistoryFields.addElement( ProjectList.TESTRUNNAME);
		mHistoryFields.addElement( ProjectList.TCACTION );
		mHistoryFields.addElement( ProjectList.TCEXPECTEDRESULT);
	}

	
	@Override
	public void process( Request req )
	{
		// Users without access get neither table.
		if( TestCaseManager.checkNoAccess( req ) ) return;
		
		// The spec type decides which create buttons appear: TESTER and READONLY both lose New
		// Project, but only READONLY loses New Test Run further down.
		String type = TestCaseManager.getTestSpecType( req );
		String newProjectButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.NewProject'\" value=\"<SUB sFTSNewProject>\">";
		if( type.equals( "TESTER" ) || type.equals( "READONLY" ) ) newProjectButton = "";
		
		// The expand/collapse request is applied before getExpanded is read, so the tree already
		// reflects this click. A failure sends the request to the error page without building
		// either table.
		try
		{
			Expander.handleExpandCollapse( req, "PROJECT_LIST" );
		}
		catch( Exception ex )
		{
			ExceptionHandler.handleException( ex );
			req.mCurrent.put( "errorMessage", "Error: Invalid id or function.  See Exception Log for details." );
			req.mCurrent.put( "page", "com.other.error" );
			return;
		}
			
		Hashtable expanded = Expander.getExpanded( req, "PROJECT_LIST" );
		// Function "html" makes every tree row a link to its detail page.
		generateProjectList( req, expanded, "html", newProjectButton );

		Vector runList = TestCaseManager.getInstance( req ).getTestRuns();
		
		String newTestRunButton = "<input type=button onclick=\"location.href='<SUB URLADD>&page=selroria.fts.EditTestRun'\" value=\"<SUB sFTSNewTestRun>\">";
		if( type.equals( "READONLY" ) ) newTestRunButton = "";
		
		StringBuffer runTable = new StringBuffer( "<table class=menu border=0 cellspacing=0 width=100%>" );
		runTable.append( "<tr class=ftsTitle><th><SUB sFTSTestRunList></th><th></th><th width=70%><div align=right>" + newTestRunButton + "</div></th></tr>" );
		
		// The empty message shows only when no runs exist at all; if canAccessTestRun filters out
		// every run, only the header row remains.
		if( runList.isEmpty() )
		{
			runTable.append( "<TR class=menurow1><TD colspan=3>Test Run List is currenty empty.  Use <b>\"Create New Test Run\"</b> button to add a Test Run.</TD></TR>" );
		} else {
			
			Vector groupNames = (Vector)(req.mLongTerm.get("group"));
			Vector groups = Group.getGroupsFromGroupNames( req, groupNames );
			
			Hashtable projectNames = TestCaseManager.getInstance( req ).getProjectHash();

			SortedEnumeration se = new SortedEnumeration( runList.elements(), new TestRunComparer() );
			// c counts only the rows actually written, so the stripe alternates among visible
			// runs: c=0 gives menurow1, c=1 gives menurow2, c=2 gives menurow1.
			int c = 0;
			
			while( se.hasMoreElements() )
			{
				TestRun run = (TestRun)( se.nextElement() );
				
				if( !(TestCaseManager.getInstance( req ).canAccessTestRun( req, projectNames, groups, run )))
					continue;
				
				// Only the run name is escaped; both summaries are inserted exactly as returned.
				runTable.append( "<tr class=menurow" + ((c++)%2+1) + "><td>" + "<A HREF=\"<SUB URLADD>&page=selroria.fts.TestRunDetail&id=" + run.mId + "\">" + ModifyBug.escapeHTML( "" + run.mName, req, true ) + "</A></td><td>" + run.getTestRunSummary() + "</td><td>" + run.getAutoPopulationSummary( req ) + "</td></tr>" );
			}
		}
		
		runTable.append( "</table>" );
		req.mCurrent.put( "testRunTable", runTable.toString() );
		req.mLongTerm.put( "breadCrumb", "Main Menu" );
	}
	

	/**
	 * Returns the Expand All, Collapse All and single toggle links for one tree row, each pointing
	 * back to the current page with function and id parameters for Expander. The toggle shows
	 * collapse when the row is expanded and expand otherwise.
	 */
	public static String getHtmlForButtons( Request req, String id, boolean expanded, boolean disabled )
	{
		String no = "";
		
		String page = (String)( req.mCurrent.get( "page" ));

		// With no page parameter the links fall back to this class's page, e.g. a collapsed row
		// with id 42 links to ...&page=selroria.fts.ProjectList&function=expand&id=42.
		if ((page == null) || (page.length() == 0))
		{
			page = "selroria.fts.ProjectList";
		}
		
		// A row with nothing to expand gets three blank images instead of links, keeping its label
		// aligned with rows that have buttons.
		if( disabled )
		{
			return( "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom><IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom><IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/no-expand.gif\" border=0 align=absbottom> " );
		}
		
		String expandCollapse;
		
		if ( expanded )
		{
			expandCollapse = "<A href=\"<SUB URLADD>&page=" + page + "&function=collapse&id=" + id + "\">";
			expandCollapse += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/collapse.gif\" border=0 align=absbottom title='Collapse' alt='Collapse'>";
			expandCollapse += "</A>";
		}
		else
		{
			expandCollapse = "<A href=\"<SUB URLADD>&page=" + page + "&function=expand&id=" + id + "\">";
			expandCollapse += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/expand.gif\" border=0 align=absbottom title='Expand' alt='Expand'>";
			expandCollapse += "</A>";
		}

		String ret = "";
		
		ret += "<A href=\"<SUB URLADD>&page=" + page + "&function=expandAll&id=" + id + "\">";
		ret += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/expand-all.gif\" border=0 align=absbottom title='Expand All' alt='Expand All'>";
		ret += "</A>";
		ret += "<A href=\"<SUB URLADD>&page=" + page + "&function=collapseAll&id=" + id + "\">";
		ret += "<IMG SRC=\"<SUB REVISIONPREFIX>selroria/fts/collapse-all.gif\" border=0 align=absbottom title='Collapse All' alt='Collapse All'>";
		ret += "</A>";
		ret += expandCollapse + " ";
		return ret;
	}

	/**
	 * Returns one project row, or "" when a test set is being built and the project is not part of
	 * it.
	 */
	public static String getHtmlForProject( Request req, Project p, String function, boolean expanded )
	{
		// If we're doing a test set, don't list projects that aren't involved since
		// an entire module won't be included unless at least one of its TCs is chosen
		if( req.mLongTerm.get( "testrun-testset" ) != null )
		{
			// Test set mode relies on mLongTerm also holding the TestRun under "testrun".
			TestRun tr = (TestRun)req.mLongTerm.get( "testrun" );

	        if( !tr.belongsToTestSet( req, p.mId ) )
	        {
	        	return "";
	        }
		}

		else if( ContextManager.getGlobalProperties( 0 ).get( "showAllDebug" ) != null )
		{
			 ExceptionHandler.addMessage( req.getAttribute( "login" ) + " showAll: " + p );
		}
		

		// The link is assembled from four pieces so that each function can blank some of them; for
		// project 7, "html" yields <A HREF="<SUB
		// URLADD>&page=selroria.fts.ProjectDetail&id=7">label</A>.
		String pageString = "selroria.fts.ProjectDetail&id=";
		String preLink = "<A HREF=\"<SUB URLADD>&page=";
		String preLink2 = p.mId + "\">";
		String postLink = "</A>";

		if(!("html".equals( function )))
		{
			// html_change_dates calls the page's submitForm script with the id; html_copy_mod
			// links to CopyDestination with the project as copyTo; any other function leaves the
			// label as plain text.
			if( "html_change_dates".equals( function ))
			{
				pageString = "";
				preLink = "<A HREF=\"javascript: submitForm(" + p.mId + ")\">";
				preLink2 = "";
			} else if( "html_copy_mod".equals( function ))
			{
				pageString = "selroria.fts.CopyDestination&copyTo=";
			} else
			{
				pageString = "";
				preLink = "";
				preLink2 = "";
				postLink = "";
			}
		}
		
		// Buttons are disabled for a project with no modules.
		String buttons = getHtmlForButtons( req, "" + p.mId, expanded, p.mModules.isEmpty() );
		Properties baseProps = ContextManager.getGlobalProperties( 0 );
		
		// Projects always use PROJ_TABS (no padding). The two side columns are the custom fields
		// named by the testspecProjectCol1 and testspecProjectCol2 global properties.
		return ("\n<TR class=projectList><TD>" + getTabs( ProjectList.PROJ_TABS ) + buttons + preLink + pageString + preLink2 + p.getLabelShort() + postLink + "</td><td style='border-left: 1px dashed gray;' width=30%><div style='margin-left: 10px; margin-right: 10px;'>" + getColumnValue( req, baseProps, "testspecProjectCol1", p ) + "</div></td>" + "<td style='border-left: 1px dashed gray;' width=30%><div style='margin-left: 10px; margin-right: 10px;'>" + getColumnValue( req, baseProps, "testspecProjectCol2", p ) + "</div></td></tr>");
	}


	/**
	 * Module counterpart of getHtmlForProject, indented by the caller's tabCount.
	 */
	public static String getHtmlForModule( Request req, Module m, String function, int tabCount, boolean expanded )
	{
		// If we're doing a test set, don't list modules that aren't involved since
		// an entire module won't be included unless at least one of its TCs is chosen
		if( req.mLongTerm.get( "testrun-testset" ) != null )
		{
			TestRun tr = (TestRun)req.mLongTerm.get( "testrun" );

	        if( !tr.belongsToTestSet( req, m.mId ) )
	        {
	        	return "";
	        }
		}
		else if( ContextManager.getGlobalProperties( 0 ).get( "showAllDebug" ) != null )
		{
			 ExceptionHandler.addMessage( req.getAttribute( "login" ) + "showAll:" + m );
		}

		String pageString = "selroria.fts.ModuleDetail&id=";
		String preLink = "<A HREF=\"<SUB URLADD>&page=";
		String preLink2 = m.mId + "\">";
		String postLink = "</A>";
		
		if(!("html".equals( function )))
		{
			if( "html_change_dates".equals( function ))
			{
				pageString = "";
				preLink = "<A HREF=\"javascript: submitForm(" + m.mId + ")\">";
				preLink2 = "";
			} else if( "html_copy_mod".equals( function ))
			{
				// With disableModulesAsChildren set, the module row offers no CopyDestination link
				// and shows a plain label instead.
				if( ContextManager.getGlobalProperties( req ).get( "disableModulesAsChildren" ) != null )
				{
					pageString = "";
					preLink = "";
					preLink2 = "";
					postLink = "";
				} else
				{
					pageString = "selroria.fts.CopyDestination&copyTo=";
				}
			} else
			{
				// Unlike projects and test cases, any other non-html function, such as
				// html_copy_tc, still links a module to CopyDestination.
				pageString = "selroria.fts.CopyDestination&copyTo=";
			}
		}
		
		Properties props = ContextManager.getGlobalProperties( 0 );
		String pre = "";
		String post = "";
			
		if( props.get( "disableTSFixDesc" ) != null )
		{
			pre = "<FORCE_HTML>";
			post = "</FORCE_HTML>";
		}
		
		// Buttons are disabled only when the module has neither test cases nor submodules.
		String buttons = getHtmlForButtons( req, "" + m.mId, expanded, m.mSubTestCases.isEmpty() && m.mModules.isEmpty() );
		Properties baseProps = ContextManager.getGlobalProperties( 0 );
		return ("\n<TR class=projectList><TD>" + getTabs( tabCount ) + buttons + preLink + pageString + preLink2 + m.getLabelShort() + postLink + "</td><td style='border-left: 1px dashed gray;' width=30%><div style='margin-left: 10px; margin-right: 10px;'>" + getColumnValue( req, baseProps, "testspecModuleCol1", m ) + "</div></td>" + "<td style='border-left: 1px dashed gray;' width=30%><div style='margin-left: 10px; margin-right: 10px;'>" + getColumnValue( req, baseProps, "testspecModuleCol2", m ) + "</div></td></tr>");
	}
	
	/**
	 * Renders the custom field whose number is stored in props under key for the given object.
	 * Returns "" when the property is missing, is not a number, or names no custom field.
	 */
	public static String getColumnValue( Request req, Properties props, String key, TestSpecObject tco )
	{
		int colField = -1;
		
		try
		{
			// A missing property makes parseInt throw; the exception is swallowed and colField
			// stays -1.
			colField = Integer.parseInt( (String)(props.get( key )) );
		} catch( Exception ex ) {}

		if( colField == -1 ) return "";
		
		CustomField cf = TestCaseManager.getInstance( ContextManager.getContextId( req ) ).getCustomField( colField );
		
		if( cf == null ) return "";
		
		UserProfile up = (UserProfile)req.mLongTerm.get( "userProfile" );
		Properties baseProps = ContextManager.getGlobalProperties( 0 );
		
		String pre = "";
		String post = "";
			
		// When disableTSFixDesc is set, the value is wrapped in FORCE_HTML tags before it goes
		// through escapeHTML and fixDescription.
		if( baseProps.get( "disableTSFixDesc" ) != null )
		{
			pre = "<FORCE_HTML>";
			post = "</FORCE_HTML>";
		}

		// A null value becomes "", so the type conversions below still receive a string.
		Object val = tco.getCustomField( colField );
		
		if( val != null )
		{
			val = ModifyBug.fixDescription( ModifyBug.escapeHTML( pre + val + post, req, false ) );
		} else
		{
			val = "";
		}
		
		// Date fields hold the time in milliseconds
		if( cf.mType == CustomField.DATE_TYPE )
		{
			try
			{
				Date date = new Date( Long.parseLong( val.toString() ) );
				val = ModifyBug.fixDate( date, up );
			} catch( Exception e ) {}
		}
		
		// User-list values are converted to their tag string for this context.
		if( cf.mType == CustomField.USER_LIST_TYPE )
		{
			val = UserProfile.getTagString( val.toString(), ContextManager.getContextId( req ) );
		}
		
		return val.toString();
	}
	
	
	/**
	 * Returns one test case row, or "" when the test case is outside the active test set. The side
	 * columns are always the action and the expected result text.
	 */
	public static String getHtmlForTestCase( Request req, TestCase tc, String function, int tabCount, boolean expanded )
	{
		// If we're doing a test set, don't list test cases that aren't involved
		if( req.mLongTerm.get( "testrun-testset" ) != null )
		{
			TestRun tr = (TestRun)req.mLongTerm.get( "testrun" );
			
	        if( !tr.belongsToTestSet( req, tc.mId ) )
	        {
	        	return "";
	        }
		}

		else if( ContextManager.getGlobalProperties( 0 ).get( "showAllDebug" ) != null )
		{
			 ExceptionHandler.addMessage( req.getAttribute( "login" ) + "showAll:" + tc.toString( req ) );
		}
		
		String pageString = "selroria.fts.TestCaseDetail&id=";
		String preLink = "<A HREF=\"<SUB URLADD>&page=";
		String preLink2 = tc.mId + "\">";
		String postLink = "</A>";
		
		if(!("html".equals( function )))
		{
			if( "html_change_dates".equals( function ))
			{
				pageString = "";
				preLink = "<A HREF=\"javascript: submitForm(" + tc.mId + ")\">";
				preLink2 = "";
			} else if( "html_copy_tc".equals( function ))
			{
				pageString = "selroria.fts.CopyDestination&copyTo=";
			} else
			{
				pageString = "";
				preLink = "";
				preLink2 = "";
				postLink = "";
			}
		}

		Properties props = ContextManager.getGlobalProperties( 0 );
		String pre = "";
		String post = "";
			
		// Same FORCE_HTML wrapping as getColumnValue, applied to both description columns.
		if( props.get( "disableTSFixDesc" ) != null )
		{
			pre = "<FORCE_HTML>";
			post = "</FORCE_HTML>";
		}
		
		// Buttons are disabled for a leaf test case.
		String buttons = getHtmlForButtons( req, "" + tc.mId, expanded, tc.isLeaf() );
		
		// The public id from TestCaseManager follows the label inside the link.
		return ("\n<TR class=projectList><TD valign=top>" + getTabs( tabCount ) + buttons + preLink + pageString + preLink2 + tc.getLabelShort() + " " + TestCaseManager.getInstance( tc.mContextId ).getPublicId( tc.mId ) + postLink + "</td><td valign=top width=30%  style='border-left: 1px dashed gray;'><div style='margin-left: 10px; margin-right: 10px;'>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( pre + tc.mLongDesc + post, req, false ) ) + "</div></td><td valign=top width=30% style='border-left: 1px dashed gray;'><div style='margin-left: 10px; margin-right: 10px;'>" + ModifyBug.fixDescription( ModifyBug.escapeHTML( pre + tc.mExpectedResult + post, req, false ) ) + "</div></td></tr>");
	}

	
	/**
	 * Emits two &nbsp; per level; zero or negative n gives "", and TC_TABS (2) gives four.
	 */
	public static String getTabs( int n )
	{
		String ret = "";
		
		for ( ; (n > 0) ; --n )
		{
			ret += "&nbsp;&nbsp;";
		}
		
		return ret;
	}

	
	/**
	 * Builds the project tree table into mCurrent under "projectTable", passing function on to
	 * Expander.toggleProject and placing newProjectButton in the header.
	 */
	public static void generateProjectList( Request req, Hashtable expanded, String function, String newProjectButton )
	{
		Vector v = TestCaseManager.getInstance( req ).getProjects();
		
		StringBuffer projectTable = new StringBuffer( "<table class=menu border=0 cellspacing=0 width=100%>" );
		projectTable.append( "<tr class=ftsTitle><th colspan=1><SUB sFTSProjectList></th><td colspan=2 align=right><div align=right>" + newProjectButton + "</div></td></tr>" );
		
		Vector groupNames = (Vector)(req.mLongTerm.get("group"));
		Vector groups = Group.getGroupsFromGroupNames( req, groupNames );
		
		// Projects are listed in ProjectComparer order and skipped unless groupHasAccess accepts
		// the user's groups.
		SortedEnumeration e = new SortedEnumeration( v.elements(), new ProjectComparer() );
		
		while( e.hasMoreElements() )
		{
			Project proj = (Project)( e.nextElement() );
			
			if(proj.groupHasAccess(groups))
			{
				// An expandAll flag in the request renders each project fully expanded through
				// Util.expandAll, without consulting the expanded table.
				if( req.mCurrent.get( "expandAll" ) != null )
				{
					projectTable.append(  Util.expandAll( proj, true ));
				} else
				{
					projectTable.append( "" + Expander.toggleProject( expanded, proj, function, true, req ) + "" );
				}
			}
		}

		// This tests the unfiltered project count, so if projects exist but none are visible, the
		// table has only its header.
		if( v.size() == 0 )
		{
			projectTable.append( "<TR><TD>Project List is currenty empty.  Use <b>\"Create New Project\"</b> button to add a Project.</TD></TR>" );
		}

		projectTable.append( "</table>" );
		req.mCurrent.put( "projectTable", projectTable.toString() );
	}
}
