/*
 * Computes a response plan's residual likelihood and exposes it as a read-only custom field for
 * list columns, filters and the bug form. The plan's field 2 names the linked risk. That risk is
 * loaded from bug manager 0, and its likelihood score is scaled down by the plan's percentage
 * reduction in field 7. Every display and filter method calls getResidualLikelihood again, so
 * nothing is cached. The constructor has to run setupTitles so that the filter name used by
 * customBugPass and customForFilter exists under RESIDUALLIKELIHOOD.
 */
package selroria.custom.esa;

import com.other.BugManager;
import com.other.BugStruct;
import com.other.CustomUserField;
import com.other.FilterStruct;
import com.other.Request;
import com.other.UserField;
import com.other.UserProfile;
import com.other.WorkflowStruct;

import java.util.Hashtable;

/**
 * Computed custom field that holds no stored value of its own; every output is derived from the
 * plan and its linked risk.
 */
public class oldEsaResidualLikelihoodCustomUserField extends CustomUserField {
  /**
   * Key into the inherited mTitles and mFilterName tables for the single sub-field this class
   * defines.
   */
  public static Integer RESIDUALLIKELIHOOD = new Integer(1);

  public void setupTitles() {
    mTitles.put(RESIDUALLIKELIHOOD, "Residual Likelihood");
    mFilterName.put(RESIDUALLIKELIHOOD, "Residual Likelihood");
  }
  public oldEsaResidualLikelihoodCustomUserField(UserField uf) {
    super(uf, "ResidualLikelihood");
    me = uf;
    setupTitles();
  }

  public String customColumnHeading(UserProfile up, int id) {
    return me.mName;
  }

  /**
   * Takes the risk id as the text before the first space in field 2, so "12 Some title" gives 12.
   * It multiplies the risk's likelihood (field 3) by 1 minus field 7 as a percent; likelihood 4
   * with reduction 25 gives 4 × 0.75 = 3.0. An empty id gives 0, and so does any lookup or parse
   * exception, which is printed. The result is not rounded or floored.
   */
  public double getResidualLikelihood(BugStruct bs) {
    double reductionToLikelihood = bs.getUserFieldAsDouble(7);
    String riskId = (String)bs.getUserField(2);
    int space = riskId.indexOf(" ");
    // A space at index 0 leaves the text whole, and the later trim removes it before parsing.
    if (space > 0) {
        riskId = riskId.substring(0, space);
    }
    BugStruct risk = null;
    try {
        if (riskId.length() > 0) {
            BugManager bmRisks = BugManager.getInstance(0);
            risk = bmRisks.getFullBug(Long.parseLong(riskId.trim()));
            double riskLikelihoodScore = risk.getUserFieldAsDouble(3);
            return riskLikelihoodScore * (1 - (reductionToLikelihood/100));      
        } else {
            return 0;
        }
    } catch (Exception ex) {ex.printStackTrace();}
    return 0;
  }

  public String customColumnValue(Request req, Object val, int id, BugStruct bs) {
    double residual = getResidualLikelihood(bs);
    // Zero or negative results, including the failure value 0, show as an empty cell rather than
    // "0.0".
    if (residual > 0) {
        return residual+"";
    } else {
        return "";
    }
  }
  public boolean customBugPass(Request req, Object bsValObj, FilterStruct fs, BugStruct bs) {
    // Filter criteria for this field are stored under the field id plus "_CustomUF", and
    // checkComplexNum compares them against the computed value.
    Hashtable cusHash = (Hashtable)fs.mUserFields.get(me.mId + "_CustomUF");
    Double d = new Double(getResidualLikelihood(bs));
    if (!checkComplexNum(cusHash, (String)mFilterName.get(RESIDUALLIKELIHOOD), d))
      return false;
    return true;
  }
  public void customForFilter(Request req, boolean readonly, boolean newBug,
    Object val, int span, String fieldPrefix, UserProfile up, 
    String bugInfo, WorkflowStruct wf,
                              StringBuffer sb, StringBuffer sbTextOnly) {
    sb.append("<tr id=\"customRow" + me.mId + ".1\">");
    sb.append("<td class=fitlabel><!-- options --></td>");
    sb.append("<td class=fitlabel>" 
          + me.mName + ":</td>");
        // The input name joins the field id with the filter name registered in setupTitles, so a
        // change to that title also changes the request parameter name.
        String internal = "mCustomUF" + me.mId + "_" + mFilterName.get(RESIDUALLIKELIHOOD);
    sb.append(UserField.getFilterOps(internal));
    sb.append("</tr>");
  }

  public void customFormatting(Request req, BugStruct bs, boolean mandatory, boolean readonly, boolean newBug, boolean forFilter,
    Object val, int span, String fieldPrefix, UserProfile up, 
    String bugInfo, WorkflowStruct wf,
                              StringBuffer sb, StringBuffer sbTextOnly) {
    String color = "";
    Double d = new Double(getResidualLikelihood(bs));
    sb.append("<td class=fitlabel>"
      + me.mName + ":</td><td colspan=1 class=in><DIV class=in"+color+" name=field" 
      + me.mId + ">" + d + "</DIV></td>");
  }
}
