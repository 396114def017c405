/*
 * Holds the presence record for one window: its random id, the user login, the time of its last
 * refresh in milliseconds, and its type, EDIT (1) or VIEW (2).
 */
package com.other;

public class AjaxWhoWhatUpdateStruct
{
	public static final int EDIT = 1;
	public static final int VIEW = 2;
	
    String randId;
    String login;
    long refresh;
	int type;
    
    AjaxWhoWhatUpdateStruct(String rand, String login, long refresh, int type)
    {
        randId = rand;
        this.login = login;
        this.refresh = refresh;
        this.type = type;
    }
}
