/*
 * Shows an entry read-only by marking the request for the ViewBug page and running ViewBug on it.
 */
package com.other;

public class MailViewBug implements Action, SecurityOverride {
  
  
  public void process( Request r ) {
    r.getAttribute( "id" );
    r.getAttribute( "cpwd" );
    r.getAttribute( "bugId" );
    r.getAttribute( "check" );
    
    r.mCurrent.put( "page", "com.other.ViewBug" );
    r.mCurrent.put( "READONLY", "1" );
    ViewBug vb = new ViewBug();
    vb.process( r );
  }
}
