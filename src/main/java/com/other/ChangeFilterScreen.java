/*
 * For each context the user can reach, replaces the session's filter screen with a new
 * FilterStruct limited to the posted projectList, or clears it when "Clear" is present. It then
 * re-runs the handler chain as the main menu.
 */
package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ChangeFilterScreen implements Action
	{
	
	public ChangeFilterScreen()
		{
		}
		
	/*
	 * @see Action#process(Request)
	 */
	public void process(Request r)
		{
		Vector pl = r.getAttributesAsVector("projectList");  
		ContextManager.getContextId(r);
		Vector contexts = ContextManager.getAccessibleContextList(r);
		
		Hashtable longTermTable = (Hashtable) r.mLongTerm.get("longTermTable");
		
		Enumeration e = contexts.elements();
		
		while (e.hasMoreElements()) {
			Integer I = (Integer) e.nextElement();
			// Per-context session tables are keyed by Integer context id.
			Hashtable contextLongTerm = (Hashtable) longTermTable.get(I);
		
			SetDefinition sd = MainMenu.initSetDefinition(I.intValue(), contextLongTerm);
			
			if ( r.mCurrent.get("Clear") != null ) {
				sd.mFilterScreen=null;
				continue;
				}
			// override any filter screen definition
			FilterStruct fs = new FilterStruct(I.intValue(),false);
				// The same project vector is shared by the filters of all contexts.
				fs.mProject=pl;
			sd.mFilterScreen = fs;
			}
		r.mCurrent.put("page","com.other.MainMenu");
		HttpHandler.getInstance().processChain(r);
		}
	}
