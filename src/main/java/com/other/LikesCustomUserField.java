/*
 * Keeps a per-item list of likes in the LIKES hashtable from ConfigInfo, keyed by the item id as a
 * string, with each value a comma-separated list of logins. customAdjustment toggles one login in
 * or out of that list and writes the table back. numLikes and hasLiked read the list to build the
 * Like/Unlike markup in customColumnValue and customFormatting. Every reader treats a missing
 * entry as no likes.
 */
package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class LikesCustomUserField
	extends FormulaCustomUserField
{

	public LikesCustomUserField( UserField uf )
	{
		super( uf );
	}

	public boolean escapeHtml( Request req )
	{
		return( false );
	}

	// this is the function that defines what happens when a user in "colorcode" mode clicks 
	// on the field in a table view
	@Override
	public Object customAdjustment( BugStruct bs, Object val )
	{
		// The incoming value is taken as the login to toggle.
		String login = (String) val;
		Hashtable likeTable = ConfigInfo.getInstance(bs.mContextId).getHashtable( ConfigInfo.LIKES );
		String bsLikes = (String) likeTable.get( ""+bs.mId );
		if( bsLikes == null ) bsLikes = "";
		StringTokenizer st = new StringTokenizer( bsLikes, "," );
		boolean found = false;
		StringBuffer updatedLikes = new StringBuffer();
		int count = 0;
		boolean liked = false;
		
		// Copies every token except the login into the rebuilt list, so count ends as the number
		// of other likers; for example, "ann,bob" toggled for bob gives "ann", count 1, found
		// true.
		while( st.hasMoreTokens() )
		{
			String next = st.nextToken();
			if( next.equals( login ) ) {
				found = true;
			}
			else
			{
				if( updatedLikes.length() != 0 ) {
					updatedLikes.append( "," );
				}
				updatedLikes.append( next );
				count++;
			}
		}
		
		// The login was absent, so it is appended and this call counts as a like; for example,
		// "ann" toggled for bob gives "ann,bob", count 2, liked 1.
		if( found == false )
		{
			if( updatedLikes.length() != 0 ) {
				updatedLikes.append( "," );
			}
			updatedLikes.append( login );
			count++;
			liked = true;
		}

		// An unlike that empties the list stores "" rather than removing the key; StringTokenizer
		// yields no tokens for it, so the count stays 0.
		likeTable.put( ""+bs.mId, updatedLikes.toString() );
		// A failure to persist goes to the handler, but the table already holds the change and the
		// reply still reports OK.
		try
		{
			ConfigInfo.getInstance( bs.mContextId ).updateHashtable( ConfigInfo.LIKES, likeTable );
		}
		catch( Exception ex )
		{
			ExceptionHandler.handleException( ex );
		};
		
		// The reply is OK, then the like count after the toggle, then 1 for a like or 0 for an
		// unlike.
		return( "OK,"+count+","+(liked?1:0) );
	}	

	// this is the function that defines what happens when the case table is built
	@Override
	public String customColumnValue( Request req, Object val, int id, BugStruct bs )
	{
		boolean liked = hasLiked( req, bs );
		
		// The span id, built from the item and field ids, lets the client script find the count
		// and link after a toggle; the link passes true to like and false to unlike.
		return( 	"<span id=bs"+bs.mId+"field"+me.mId+"Likes>"+numLikes( req, bs )+(liked?
								" <a href=# onclick=\"colToggleLike("+bs.mId+",'field"+me.mId+"',false); return false;\">Unlike</a></span></DIV></td>":
								" <a href=# onclick=\"colToggleLike("+bs.mId+",'field"+me.mId+"',true); return false;\">Like</a></span></DIV></td>" ) );
	}
	
	@Override
	public int getColorCodeType()
	{
		return( 4 );
	}
	
	public int numLikes( Request req, BugStruct bs )
	{
		Hashtable likeTable = ConfigInfo.getInstance(bs.mContextId).getHashtable( ConfigInfo.LIKES );
		String bsLikes = (String) likeTable.get( ""+bs.mId );
		if( bsLikes == null ) return( 0 );
		StringTokenizer st = new StringTokenizer( bsLikes, "," );
		// StringTokenizer skips empty tokens, so doubled or trailing commas are not counted.
		return st.countTokens();
	}
	
	public boolean hasLiked( Request req, BugStruct bs )
	{
		Hashtable likeTable = ConfigInfo.getInstance(bs.mContextId).getHashtable( ConfigInfo.LIKES );
		String bsLikes = (String) likeTable.get( ""+bs.mId );
		if( bsLikes == null ) return( false );
		// The current user is identified by the sessionId cookie value, which is compared against
		// each stored token.
		String login = (String) req.mCookies.get( "sessionId" );
		StringTokenizer st = new StringTokenizer( bsLikes, "," );
		while( st.hasMoreTokens() )
		{
			String next = st.nextToken();
			if( next.equals( login ) ) return( true );
		}
		return( false );
	}

	@Override
	public void customFormatting( Request req, BugStruct bs,  
									boolean mandatory, boolean readonly, 
									boolean newBug, boolean forFilter, 
									Object val, int span, 
									String fieldPrefix, UserProfile up, String bugInfo, 
									WorkflowStruct wf,
									StringBuffer sb, StringBuffer sbTextOnly )
	{
		// With no item, as on a new entry, the count shows 0 and the link defaults to Like.
		String likeCount = "0";
		if( bs != null )
		{
			Hashtable likesTable = ConfigInfo.getInstance(bs.mContextId).getHashtable( ConfigInfo.LIKES );
			String likes = (String) likesTable.get( ""+bs.mId );
			if( likes != null )
			{
				StringTokenizer st = new StringTokenizer( likes, "," );
				likeCount = ""+st.countTokens();
			}
		}
		String iconTable = req.getAttribute( "iconTable" );
		String likeLink = " (You have not liked this post. <a href=# onclick=\"toggleLike('field"+me.mId+"',true); return false;\">Like</a>)";
		if( bs != null && hasLiked( req, bs ) ) {
			likeLink =" (You liked this post. <a href=# onclick=\"toggleLike('field"+me.mId+"',false); return false;\">Unlike</a>)"; 
		}
		sb.append( "<td class=fitlabel>"+iconTable+getNameTranslation( req, me )+":</td>"+
				   "<td colspan="+1+" class=in><DIV class=in id=field"+me.mId+" name=field"+me.mId+
				   "><span id=field"+me.mId+"Likes>"+likeCount+ " "+ likeLink +
				   "</span></DIV></td>" );
	}
}
