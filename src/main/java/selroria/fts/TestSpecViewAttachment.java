/*
 * Sends a stored test spec attachment, named by the "attachment" parameter, through the shared
 * attachment viewer. On a data-access failure it shows the error page with the data-access
 * message; any other exception is only logged.
 */
package selroria.fts;

import com.other.Action;
import com.other.SelroriaDataAccessException;
import com.other.AttachmentDescriptor;
import com.other.BugManager;
import com.other.ContextManager;
import com.other.ExceptionHandler;
import com.other.Request;
import com.other.ViewAttachment;

public class TestSpecViewAttachment implements Action
{
    public TestSpecViewAttachment () 
    {
        
    }
    
    public void process(Request r) 
    {
      TestCaseManager tcm = TestCaseManager.getInstance( r );
      
      try
      {
          String attachFile = r.getAttribute("attachment");
          AttachmentDescriptor ad = tcm.getAttachment( attachFile );
          // The page is switched to the viewer only after viewAttachment returns without throwing.
          ViewAttachment.viewAttachment( r, tcm, ad );
          r.mCurrent.put( "page", "com.other.ViewAttachment" );
      }
      catch ( SelroriaDataAccessException adae )
      {
         ExceptionHandler.handleException( adae );
          BugManager bm = ContextManager.getBugManager( r );
           // The message text comes from the bug manager, not from the test case manager.
           r.mCurrent.put("errorMessage" , bm.getDataAccessError() );
           r.mCurrent.put("page" , "com.other.error" );
      }  
      catch ( Exception e )
      {
        ExceptionHandler.handleException(e);
      }
    }
}
