/*
 * Builds a readable risk statement for a record from a fixed template whose placeholders are
 * written in braces. Values are pulled from records linked by id in two other BugManager contexts
 * and substituted into the matching placeholders. getRiskStatement does all of the building.
 * customColumnValue returns its result as plain text, while customFormatting HTML-escapes it and
 * appends it to sb as a labelled table row. Any placeholder that gets no value keeps its original
 * wording.
 */
package com.other.aeksys;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.CustomUserField;
import com.other.ExceptionHandler;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.Util;
import com.other.WorkflowStruct;

import java.util.Vector;

public class RiskStatementCustomUserField extends CustomUserField {

	/**
	 * Segments are separated by "|". getRiskStatement replaces only the wording inside a pair of
	 * braces, so the braces stay around each inserted value. For example, "{insert entry from
	 * 'Threat' track = 'Threat Type' field}" becomes "{X}" when the collected type is X.
	 */
	public static String baseRiskStatement = "" + "| a THREAT "
			+ ""
			+ "[comprising THREAT TYPE {insert entry from 'Threat' track = 'Threat Type' field}"
			+ " effected by THREAT ACTION {insert entry from 'Threat' track = 'Threat Action' field}"
			+ " sponsored by THREAT AGENT {insert entry from 'Threat' track = 'Threat Agent' field]"
			+ " | is enabled as a consequence of one or many WEAKNESS(ES)"
			+ " {insert entry from 'Vulnerability' track = 'Weakness' field} " + "| the THREAT is constrained by "
			+ "effective SECURITY CONTROL(S) {insert entry from 'Threat' track = 'Security Control(s)' field}"
			+ " OR, is: enabled by / lack of"
			+ " SECURITY CONTROL(S)" + " " + "| this enables the analyst to assess"
			+ " (THREAT POSSIBILITY) {insert entry from 'Threat' track = 'Threat Possibility' field}" + " "
			+ "| the THREAT is enabled to "
			+ "LEVERAGE a WEAKNESS, following which a VULNERABILITY is triggered {insert entry from 'Vulnerability' track = 'Vulnerability' field}"
			+ " " + "| the analyst then determines the "
			+ "IMPACT OUTCOMES {insert entry from 'Threat' track = 'Impact Outcomes' field} when/if the"
			+ " THREAT leverages the VULNERABILITY " + "| then, having identified the "
			+ "possible TARGET ASSET(S) {insert entry from 'Asset' track =  'Target Asset(s)' field}" + " "
			+ "| the analyst assesses the inputs to the "
			+ "RISK RATING formula, comprising: "
			+ "LIKELIHOOD [L] {insert entry from 'Risk Statement' track = 'Risk Likelihood' field, where 1 = rare; 2 = unlikely; 3 = possible; 4 = likely; 5 = almost certain}"
			+ " & " + "IMPACT [I] {insert entry from 'Risk Statement' track = 'Risk Impact' field, where 1 = negligible; 2= minor; 3 = moderate; 4 = major; 5 = catastrophic }"
			+ " " + "| the analyst is enabled to calculate the "
			+ "RISK RATING from the formula: LIKELIHOOD [L] x IMPACT [I] = RISK RATING (RR) expressed as: {insert calculation from 'Risk Statement' track = 'Risk Rating' field, where: VERY LOW; LOW; MODERATE; HIGH; CRITICAL}"
			+ " " + "| then, having identified the "
			+ "TARGET ASSET, the analyst is able to identify the appropriate associated"
			+ " DIVISION / DIRECTORATE / DEPT {insert entry from 'Asset' track =  'Division / Directorate / Dept' field};"
			+ " SERVICE LINE (SL) {insert entry from 'Asset' track =  'Service Line (SL) field};"
			+ " SUB-SL {insert entry from 'Asset' track =  'Sub-SL' field};"
			+ " &, TECHNICAL SUB-SL {insert entry from 'Asset' track =  'Technical Sub-SL' field}"

			+ " " + "| When all necessary data has been collected, "
			+ "the analyst may prescribe VULNERABILITY MITIGATION {insert entry from 'Mitigation' track =  'Vulnerability Mitigation' field}"
			+ " & RISK MITIGATION {insert entry from 'Mitigation' track =  'Risk Mitigation' field}" + " "
			+ "| the software tool displays RISK HEAT MAP illustrating the LIKELIHOOD [L] & IMPACT [I]  {insert graphic 'Risk Statement' track =  'Risk Heat Map'}";

	@Override
	public void setupTitles() {
		// no titles
	}

	/**
	 * The field is kept in me so that customFormatting can read its mName for the label and its
	 * mId for the element id.
	 */
	public RiskStatementCustomUserField(UserField uf) {
		super(uf, "RiskStatement");
		me = uf;
	}

	/**
	 * Turns a missing field value into an empty string, so that the concatenation in
	 * getRiskStatement never appends the text "null".
	 */
	public String notNull(Object o) {
		if (o == null)
			return "";
		return o.toString();
	}

	/**
	 * Starts each call from a fresh copy of the template reference, because String.replace returns
	 * new strings and leaves baseRiskStatement itself unchanged.
	 */
	public String getRiskStatement(Request req, BugStruct bs) {
		String statement = baseRiskStatement;

		// get threat vector
		String threatType = "";
		String threatAction = "";
		String threatAgent = "";
		String threatSecurityControls = "";

		BugManager rsBm = BugManager.getInstance(6);
		UserField threatMapField = rsBm.getField(217.0);
		// The field holds a list of record ids in text form, which Util.string2Vector splits
		// apart. A null or empty value skips all loading. The cast throws ClassCastException if
		// the stored value is not a String.
		String threats = (String) bs.getUserField(threatMapField.mId);
		if (threats != null && threats.length() > 0) {
			BugManager threatBm = BugManager.getInstance(11);
			Vector v = Util.string2Vector(threats.toString());
			for (int i = 0; i < v.size(); i++) {
				String bugTitle = new String();
				// This parse sits outside the try, so an id that is not numeric throws
				// NumberFormatException out of the whole method.
				long threatId = Long.parseLong(v.elementAt(i).toString().trim());
				BugStruct threat = null;
				try {
					threat = threatBm.getBugFromBugTable(threatId);
				} catch (Exception ex) {
					ExceptionHandler.addMessage("C:" + threatBm.mContextId + " F:" + threatMapField.mId
							+ " can not load parent: " + threatId + "\n");
				}
				if (threat == null)
					continue;
				// Values from every linked record are appended with no separator, so two threats
				// with values "A" and "B" produce "AB".
				threatType += notNull(threat.getUserField(7));
				threatAction += notNull(threat.getUserField(1));
				threatAgent += notNull(threat.getUserField(2));
			}
		}

		// get vulnerability vector
		String vulWeaknesses = "";
		// Repeats the load-and-concatenate pattern for a second id list, taken from a different
		// field and resolved in context 7.
		UserField vulMapField = rsBm.getField(203.0);
		String vuls = (String) bs.getUserField(vulMapField.mId);
		if (vuls != null && vuls.length() > 0) {
			BugManager vulBm = BugManager.getInstance(7);
			Vector v = Util.string2Vector(vuls.toString());
			for (int i = 0; i < v.size(); i++) {
				String bugTitle = new String();
				long vulId = Long.parseLong(v.elementAt(i).toString().trim());
				BugStruct vul = null;
				try {
					vul = vulBm.getBugFromBugTable(vulId);
				} catch (Exception ex) {
					ExceptionHandler.addMessage("C:" + vulBm.mContextId + " F:" + vulMapField.mId
							+ " can not load parent: " + vulId + "\n");
				}
				if (vul == null)
					continue;
				// Records whose field is null add nothing here, because notNull turns the value
				// into an empty string.
				vulWeaknesses += notNull(vul.getUserField(2));
			}
		}

		// now update the statement string
		if (threatType.length() > 0)
			statement = statement.replace("insert entry from 'Threat' track = 'Threat Type' field", threatType);
		if (threatAction.length() > 0)
			statement = statement.replace("insert entry from 'Threat' track = 'Threat Action' field", threatAction);
		if (threatAgent.length() > 0)
			statement = statement.replace("insert entry from 'Threat' track = 'Threat Agent' field", threatAgent);
		if (threatSecurityControls.length() > 0)
			statement = statement.replace("insert entry from 'Threat' track = 'Security Control(s)' field",
					threatSecurityControls);
		if (vulWeaknesses.length() > 0)
			statement = statement.replace("insert entry from 'Vulnerability' track = 'Weakness' field", vulWeaknesses);
		return statement;
	}

	/**
	 * Returns the same fixed text whatever val or up holds.
	 */
	public String customQuickFormat(Request req, Object val, UserProfile up) {
		return "Custom Field not complete";
	}

	/**
	 * Every record passes any filter on this field.
	 */
	public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
		return true;
	}

	/**
	 * Ignores val and id and rebuilds the statement from the record on each call.
	 */
	public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
		return getRiskStatement(req, bs);
	}

	public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug,
			boolean forFilter, Object val, int span, String fieldPrefix, UserProfile up, String bugInfo,
			WorkflowStruct wf, StringBuffer sb, StringBuffer sbTextOnly) {
		// Escaping happens after substitution, so it covers both the template text and the values
		// taken from linked records before they reach the markup.
		String statement = escapeHtml(getRiskStatement(req, bs));
		sb.append("<td class=fitlabel>" + me.mName + ":</td>" + "<td colspan=" + 3 + " class=remainder>"
				+ "<DIV class=in id=field" + me.mId + " XXname=field" + me.mId + ">" + statement + "&nbsp;"
				+ "</DIV>" + "</td>");
	}

	/**
	 * Escapes the five characters that are special in HTML text and in quoted attributes. For
	 * example, a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 */
	private static String escapeHtml(String s) {
		// The input length is only the starting capacity. The builder grows whenever an entity
		// makes the output longer than the input.
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(ch);
			}
		}
		return out.toString();
	}

}
