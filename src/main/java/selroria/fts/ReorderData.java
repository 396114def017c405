/*
 * Moves one child id within its parent's ordered list and saves the parent. process looks the
 * parent up first as a test case, then as a module, then as a project, and picks the list that
 * holds the child. It then calls reorder, stores the parent and forwards to DetailRedirector to
 * show that parent again. reorder edits the Vector in place.
 */
package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

import java.util.Vector;

/**
 * Re-orders child test cases and modules inside their parent.
 */


public class ReorderData implements Action
{

	/**
	 * Request key holding the child's index before the move, as a string.
	 */
	public static final String REORDER_FROM = "REORDER_FROM";
	
	
	@Override
	public void process( Request req )
	{
		int parentId = Integer.parseInt( (String)( req.mCurrent.get( "parentId" ) ));		
		String childId = (String) req.mCurrent.get( "childId" );
		String action = (String) req.mCurrent.get( "action" );
		
		TestCase tc = TestCaseManager.getInstance( req ).getTestCase( parentId );
		
		Module mod = null;
		Project proj = null;
		Vector tcs = null;
		
		if( tc != null )
		{
			tcs = tc.mSubTestCases;
		} else
		{
			mod = TestCaseManager.getInstance( req ).getModule( parentId );
		
			if( mod != null )
			{
				// A module keeps submodules and test cases in separate lists, so the child's type
				// decides which list is reordered.
				TestSpecObject tco = TestCaseManager.getInstance( req ).getObject( Integer.parseInt( childId ));
				
				if( tco.getType() == "module" )
				{
					tcs = mod.mModules;
				} else
				{
					tcs = mod.mSubTestCases;
				}
				
			} else
			{
				// Any id that is neither a test case nor a module is treated as a project.
				proj = TestCaseManager.getInstance( req ).getProject( parentId );
				tcs = proj.getModules();
			}
		}

		ReorderData.reorder( req, tcs, childId, action );
		
		// A failed store is logged, and the page still redirects.
		try
		{
			if( tc != null )
			{
				TestCaseManager.getInstance( req ).storeObject( tc );
			} else if( mod != null )
			{
				TestCaseManager.getInstance( req ).storeObject( mod );
			} else if( proj != null )
			{
				TestCaseManager.getInstance( req ).storeObject( proj );
			}
		} catch( Exception ex ) { ExceptionHandler.handleException( ex ); }

		req.mCurrent.put( "id", "" + parentId );
		req.mCurrent.put( "page", "selroria.fts.DetailRedirector" );
		HttpHandler.getInstance().processChain( req );
	}
	

	/**
	* Shift the record pointed to by childId "UP", "DOWN", to the "TOP" or to the "BOTTOM".
	* action should be one of those strings.
	*
	*/
	
	public static boolean reorder( Request req, Vector tcs, String childId, String action )
	{
		// Ids are compared as strings, and only the first match moves. Returns false without
		// touching the list when childId is absent. E.g. [a,b,c] with c and UP: index 2 is removed
		// and reinserted at 1, giving [a,c,b]. DOWN swaps with the next element. Moves past either
		// end and unknown actions change nothing.
		boolean found = false;
		// Find the spot for the child
		int c = 0;
		for( ; ( c < tcs.size()) && !found; c++ )
		{
			String tcid = (String)( tcs.elementAt( c ) );
			
			if( tcid.equals( childId ))
			{
				found = true;
				
				req.mCurrent.put( ReorderData.REORDER_FROM, c + "" );
				
				if( "TOP".equals( action ) && ( c != 0 ))
				{
					tcs.removeElementAt( c );
					tcs.insertElementAt( tcid, 0 );
				} else if( "UP".equals( action ) && ( c != 0 ))
				{
					tcs.removeElementAt( c );
					tcs.insertElementAt( tcid, c - 1 );
				} else if( "DOWN".equals( action ) && (( c + 1 ) < (tcs.size())))
				{
					Object temp = tcs.elementAt( c + 1 );
					tcs.setElementAt( tcs.elementAt( c ), c + 1 );
					tcs.setElementAt( temp, c );
				} else if( "BOTTOM".equals( action ) && ( c != tcs.size() - 1 ))
				{
					tcs.removeElementAt( c );
					tcs.addElement( tcid );
				}
			}
		}
		
		return found;
	}
}
