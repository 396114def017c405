package selroria.fts;

import com.other.Action;
import com.other.ExceptionHandler;
import com.other.HttpHandler;
import com.other.Request;

public class TestSetOptions implements Action
{
  public TestSetOptions()
  {
  }
  
  /*
   * Processes requests to set or unset testrun.testset
   */
  public void process( Request request )
  {
    // The test run comes from the long-term session map; when none is stored, only the page and
    // mode settings below take effect.
    TestRun tr = (TestRun)request.mLongTerm.get("testrun");
    String  option = request.getAttribute("option");
    
    // The page rendered is the one named by tsorigpage, so the chain returns the user to the page
    // the link came from.
    request.mCurrent.put( "page", request.getAttribute("tsorigpage") );

    boolean toggleShowAll = false;
    
    // A missing option attribute makes equals throw here. showAll and showTestSet only switch the
    // mode; they need no id and store nothing.
    if (option.equals("showAll")) {
      TestSetOptions.showAll( request );
      toggleShowAll = true;
    }
    if (option.equals("showTestSet")) {
      TestSetOptions.showTestSet( request );
      toggleShowAll = true;
    }
    
    int id = -1;
    if (!toggleShowAll) {
      try
      {
        id = Integer.parseInt(request.getAttribute( "id" ));
      } 
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
        // Without a parsable id the run is neither changed nor stored.
        tr = null;
      }
    } 
    else
    {
      tr = null;
    }

    if (tr != null) {
      if (option.equals("add")) {
        // Adding to an empty set leaves test-set mode before the case is added.
        if (tr.mTestSet.isEmpty()) {
          TestSetOptions.showAll( request );
        }
        tr.addToTestSet( request, id );
      } 
      else if (option.equals("remove")) {
        tr.excludeFromTestSet( request, id );
        
        if (tr.mTestSet.isEmpty())
        {
          // take user out of test set view mode
          TestRunDetail.setTestRunContext( request );
        }
      }
  
      TestCaseManager tcm = TestCaseManager.getInstance(request);
      try
      {
        tcm.storeObject( tr );
      }
      catch (Exception ex)
      {
        ExceptionHandler.handleException(ex);
      }
    }
    
    HttpHandler.getInstance().processChain( request );
  }
  
  /**
   * Put request into test-set mode for Test Run
   */
   
  static public void showTestSet( Request request )
  {
    request.mLongTerm.put( "testrun-testset", "1" );
    // The link is labeled with the mode now shown, and its option switches to the other mode.
    request.mLongTerm.put("testSetShow","[<a href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions&tsorigpage=<SUB page>&id=<SUB id>&option=showAll\">Showing Test Set</a>]");  
    
  }

  /**
   * Take request out of test-set mode for Test Run
   *
   */
  
  static public void showAll( Request request )
  {
    request.mLongTerm.remove( "testrun-testset" );     
    request.mLongTerm.put("testSetShow","[<a href=\"<SUB URLADD>&page=selroria.fts.TestSetOptions&tsorigpage=<SUB page>&id=<SUB id>&option=showTestSet\">Showing All Test Cases</a>]"); 
    
  }
  
  /**
   * Test to see if we should view Test Run in test-set mode
   *
   * @param   request       Current request
   * @return  boolean       True when test-set mode is on.
   */
  
  static public boolean showingTestSet( Request request )
  {
    return request.mLongTerm.get("testrun-testset") != null;  
    
  }
}
