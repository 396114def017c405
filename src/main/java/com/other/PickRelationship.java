/*
 * Answers the AJAX call made when related records are picked: a displayDiv such as "display7"
 * gives user field 7, whose parent/child table is rebuilt for the selected ids and returned in a
 * setRelDisplay call stored as AJAXRESPONSE.
 */
package com.other;

/**
 * An intermediary between picking a specific relationship item and adding
 * the item to the table
 */
public class PickRelationship implements Action
{
	public void process(Request req)
	{
		String val = req.getAttribute("selected");
		String displayDiv = req.getAttribute("displayDiv");
		int fieldId = Integer.parseInt(displayDiv.substring("display".length()));
		BugManager bm = ContextManager.getBugManager(req);
		int context = ContextManager.getContextId(req);
		UserField uf = bm.getField(fieldId);
		String ret = uf.getParentChildTrackTable(req,val,false,context,false);
		int otherFieldId = uf.getOtherFieldId();
		// Parent fields get pick and new buttons; other types get a link that opens a new record
		// in the other track, preset through field<otherFieldId> and parentId.
		if (uf.mType == UserField.PARENTTRACK_TYPE)
		{
			ret +=  "<button type=button onclick=\"pickRel('relPicker"+uf.mId+"');\" id=\"relPickerLink"+uf.mId+"\"><SUB sRelationshipSelectText></button>";
			ret +=  "<button type=button onclick=\"toggle_svNew(-1,"+uf.mId+","+uf.mOtherTrack+","+uf.getOtherFieldId()+");\" id=\"relPickerNew"+uf.mId+"\"><SUB sRelationshipNewText></button>";
		}
		else
		{
			ret += "<div style=\"padding: 2;\"><a ID=\"AddLink"+uf.mOtherTrack+"\" HREF=\"<SUB URLADDWITHOUTCONTEXT>&page=com.other.NewBug&CONTEXT="+uf.mOtherTrack+"&field"+otherFieldId+"=<SUB bs.mId>&parentId=<SUB bs.mId>\" onclick=\"return addRelationshipWarning();\"><SUB sRelationshipAddText></a></div>";
		}
		req.mCurrent.put("AJAXRESPONSE","setRelDisplay('"+uf.mId+"','"+ret.toString().replace("'", "\\'").replace("\n", "").replace("\r", "")+"',true);");
	}

}
