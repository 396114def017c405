/*
 * Builds the chart panel shown on the main menu and fills request variables that page templates
 * later substitute. `process` calls `addMainMenuCanvas`, which chooses a canvas type from request
 * and property values and maps it to a list of component names. For each component it calls
 * `setupComponentLogic`, which runs one `configure*` method per chart group, and then
 * `setupCanvasContainer`, which loads the component's HTML and JS templates. The `configure*`
 * methods tally bug records into counts and costs, grouped by field value, risk-matrix cell, color
 * or time interval. They write the results as CanvasJS-style object-literal strings into
 * `req.mCurrent`. The static `priorityNames` cache is shared by all calls and is filled only once.
 */
package com.other.reports.canvas;

import com.other.Action;
import com.other.AdminChart;
import com.other.BugManager;
import com.other.BugStruct;
import com.other.ConfigInfo;
import com.other.ContextManager;
import com.other.DropdownHashtable;
import com.other.HttpHandler;
import com.other.MainMenu;
import com.other.ModifyBug;
import com.other.PriorDataSet;
import com.other.Report;
import com.other.Request;
import com.other.RiskMatrixColor;
import com.other.SetDefinition;
import com.other.SubmitBug;
import com.other.UserProfile;
import com.other.reports.RiskMatrixReport;
import com.other.riskmgr.ResidualRiskCustomUserField;
import com.other.riskmgr.RiskCustomUserField;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.apache.commons.text.StringEscapeUtils;

/**
 * `Action` entry point whose static helpers all read from and write to the same `Request`, so call
 * order decides which variables exist when the container template is substituted.
 */
public class CanvasReport implements Action {
  /**
   * Looks up the templates by the name `component` + cname, with a `JS` suffix for the script.
   * Index "2" yields container `canvasDiv2` and chart `canvasChart2`, stored under
   * `canvasComponent2` and `canvasComponentJS2`.
   */
  public static void setupCanvasContainer(Request req, String cname, String indexStr) {
    String comp = HttpHandler.loadTemplate("com/other/reports/canvas/component" + cname);
    // A missing, empty or PLACEHOLDER template falls back to a bare 300px div with the same id the
    // JS template expects.
    if (comp == null || comp.length() == 0 || comp.startsWith("PLACEHOLDER")) {
      comp = "<div id='canvasDiv" + indexStr + "' style='height: 300px;'>initializing ...</div> ";
    }
    req.mCurrent.put("canvasComponent" + indexStr, comp);
    String js = HttpHandler.loadTemplate("com/other/reports/canvas/component" + cname + "JS");
    if (js != null && js.length() > 0) {
      js = js.replace("<SUB containerName>", "canvasDiv" + indexStr);
      js = js.replace("<SUB chartName>", "canvasChart" + indexStr);
    }
    req.mCurrent.put("canvasComponentJS" + indexStr, js);
  }

  /**
   * Dispatches a component name to its data builder. `cDone` records which chart groups are
   * already built, so several components of one group share a single computation; a null `cDone`
   * forces the build.
   */
  public static void setupComponentLogic(Request req, String cname, Vector buglist, Hashtable cDone) {
    boolean useResidual = false;
    Properties props0 = ContextManager.getGlobalProperties(0);
    // Residual scores are the default only when the global ESANOIRLAB property is set; a
    // `showInitialScores` request value switches back to initial scores, and the link offered lets
    // the user do that.
    if (props0.get("ESANOIRLAB") != null) {
      useResidual = true;
      if (req.mCurrent.get("showInitialScores") != null) {
        useResidual = false;
      }
      req.mCurrent.put("showInitialScoresLink", "<a style='margin-left: 10px;' href='<SUB URLADD>?CONTEXT=0&page=com.other.MainMenu&canvasType=mmQuickReportESA&mmQuickShow=1&showInitialScores=1'>(Initial Scores)</a>");
    }
    String funcName = "";

    switch (cname) {
      case "TrendRisksOverTime":
      case "TrendRiskCostsOverTime":
      case "TrendRisksOverTimeHistogram":
      case "TrendRiskCostsOverTimeHistogram": ///////////// trend risks over time canvas charts
        // `Hashtable.put` returns the previous value, so only the first component of a group sees
        // null and triggers the configure call; later ones are skipped.
        if (cDone == null || cDone.put("TrendRisk", "1") == null) {
          configureEsaTrendCanvas(req, useResidual);
        }
        break;

      case "OpportunityFunnel":
      case "OpportunityStack": ///////////// opportunity canvas charts
        if (cDone == null || cDone.put("Opportunity", "1") == null) {
          configureOpportunityCanvas(req, buglist);
        }
        break;

      case "RiskMatrix5x5":
      case "RiskStackByProject":
      case "RiskBubbleMatrix":
      case "RiskColorPie": ///////////// risk canvas charts
        if (cDone == null || cDone.put("EsaRisk", "1") == null) {
          configureEsaRiskCanvas(req, buglist, useResidual);
        }
        break;

      case "Stack":
      case "Pie":
      case "Bar":
      case "Line": ///////// default canvas charts
        if (cDone == null || cDone.put("Summary", "1") == null) {
          configureSummaryCanvas(req, buglist);
        }
        break;
    }
  }

  /**
   * Entry point for the main-menu chart area. Nothing is built when `mainMenuCanvasFormat` is
   * "None" unless a `canvasType` was requested explicitly.
   */
  public static void addMainMenuCanvas(Request req, Vector buglist) {
    BugManager bm = ContextManager.getBugManager(req);
    Properties props0 = ContextManager.getGlobalProperties(0);
    Properties props = ContextManager.getGlobalProperties(req);

    if (!"None".equals(props.get("mainMenuCanvasFormat")) || req.mCurrent.get("canvasType") != null) {
      // A canvasType of "click" is only a request to show the panel: it is removed, so the default
      // type gets chosen below, and `mmQuickShow` is set.
      if ("click".equals(req.mCurrent.get("canvasType"))) {
        req.mCurrent.remove("canvasType");
        req.mCurrent.put("mmQuickShow", "1");
      }

      String format = (String) props.get("mainMenuCanvasFormat");
      // The panel is hidden with CSS when it was not explicitly shown and the format is unset or
      // "Minimized".
      if (req.mCurrent.get("mmQuickShow") == null && (format == null || "Minimized".equals(format))) {
        req.mCurrent.put("displayStyle", "display: none;");
      }

      Vector listFields = new Vector();
      listFields.addElement("2");
      listFields.addElement("6");
      listFields.addElement("14");
      listFields.addElement("15");
      req.mCurrent.put("headingSelect", AdminChart.getFieldsForSelect(req, null, false, null, false, false, listFields));

      // The default type is chosen by precedence: summary, then opportunity if
      // `mmOpportunityReport` is set, then the ESA report if ESARISKMGR is set and this is context
      // 0.
      String canvasDef = "mmQuickSummary";
      if (props.get("mmOpportunityReport") != null) {
        canvasDef = "mmQuickOpportunity";
        req.mCurrent.put("mmQuickCanvasMenuSpecific", "<SUB mmQuickCanvasMenuFunnel>");
      }
      if (props0.get("ESARISKMGR") != null && bm.mContextId == 0) {
        UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
        req.mCurrent.put("calendarDateFormat", ModifyBug.getDateFormatInput(up).toPattern());
        canvasDef = "mmQuickReportESA";
      } else {
        req.mCurrent.put("mmQuickCanvasMenuESA", " ");
      }

      // A `canvasType` in the request overrides the default. It is written back so the templates
      // see the type actually used.
      String canvasType = req.getAttributeOrDefault("canvasType", canvasDef);
      req.mCurrent.put("canvasType", canvasType);

      String[] cnames = {""};
      String containerType = "container3Components";
      // Each type fixes a container template and its ordered component list. Any other value,
      // including `mmQuickSummary`, falls to the default Stack and Pie pair.
      switch (canvasType) {
        case "mmQuickTrendESA":
          containerType = "container2Components";
          cnames = new String[]{"TrendRisksOverTime", "TrendRiskCostsOverTime"};
          break;

        case "mmQuickOpportunity":
          containerType = "container3Components";
          cnames = new String[]{"OpportunityFunnel", "OpportunityStack", "Pie"};
          break;

        case "mmQuickReportESA":
          containerType = "container3Components";
          cnames = new String[]{"RiskMatrix5x5", "RiskStackByProject", "RiskBubbleMatrix"};
          break;

        default:
          containerType = "container2Components";
          cnames = new String[]{"Stack", "Pie"};
          break;
      }

      Hashtable cDone = new Hashtable();
      // Components are numbered from 1, and that number becomes the suffix of their container,
      // chart and template variable names.
      for (int c = 1; c <= cnames.length; c++) {
        setupComponentLogic(req, cnames[c - 1], buglist, cDone);
        setupCanvasContainer(req, cnames[c - 1], "" + c);
        // For the ESA report, slot 2 (RiskStackByProject) is replaced by the RiskColorPie
        // templates when exactly one project was counted. `configureEsaRiskCanvas` sets
        // `riskColorNumProjects` during the call to `setupComponentLogic` for component 1. If the
        // value cannot be parsed, the stacked chart stays.
        if (canvasType.equals("mmQuickReportESA") && c == 2) {
          try {
            int numProjects = Integer.parseInt(req.getAttribute("riskColorNumProjects"));
            if (numProjects == 1) {
              setupCanvasContainer(req, "RiskColorPie", "" + c);
            }
          } catch (Exception x) {
          }
        }
      }
      // The container template is substituted against every variable gathered above, and the
      // finished HTML is stored as `mmQuickReportDiv`.
      String content = HttpHandler.loadTemplate("com/other/reports/canvas/" + containerType);
      if (content.length() > 0) {
        HttpHandler.setBuiltInVariables(req);
        req.mCurrent.put("mmQuickReportDiv", HttpHandler.subst(content, req, null));
      }
    }
  }

  /**
   * Escapes text for a JavaScript string literal, so a quote or newline in a label cannot break
   * the generated single-quoted data strings.
   */
  public static String safeLabel(String inStr) {
    return StringEscapeUtils.escapeEcmaScript(inStr);
  }

  /**
   * Appends one `stackedBar` series for `key` to the accumulated `data`, comma-separated. Every
   * assignee in `allS2Values` missing from this key's `TreeMap` is added with 0, which mutates the
   * map in `countHash`. That gives all series the same labels in the same sorted order. Example:
   * totals {ann:2} with assignees {ann, bob} emits ann y:2 and bob y:0. The y value is truncated
   * with `intValue`.
   */
  public static String addStackKey(String data, String key, Hashtable countHash, Hashtable allS2Values, String color) {
    String colorStr = "";
    if (color.length() > 0) {
      colorStr = "color: '" + color + "',";
    }
    if (data.length() > 0) {
      data = data + ",\n";
    }
    data = data + "  { type: 'stackedBar',\n    name: '" + safeLabel(key) + "',\n" + colorStr + "    dataPoints: [ \n";
    SortedMap<String, Double> totals = (SortedMap) countHash.get(key);
    if (totals != null) {
      for (String check : (Set<String>) allS2Values.keySet()) {
        if (!totals.containsKey(check)) {
          totals.put(check, 0D);
        }
      }
      Set<String> keys2 = totals.keySet();
      for (String key2 : keys2) {
        data = data + "  { name: '" + safeLabel(key) + "', y: " + totals.get(key2).intValue() + ", label: '" + safeLabel(key2) + "', click: onStackClick },\n";
      }
    }
    data = data + "] }";
    return data;
  }

  /**
   * Picks the grouping field: 5 by default, then a numeric `mmQuickSummary` value, then
   * `quickSummaryField`, read with the current value as its default.
   */
  public static void configureSummaryCanvas(Request req, Vector buglist) {
    int fld = 5;
    try {
      fld = Integer.parseInt(req.getAttribute("mmQuickSummary"));
    } catch (Exception x) { /*not a number*/ }
    fld = req.getAttributeAsInt("quickSummaryField", fld);
    configureSummaryCanvas(req, buglist, fld);
  }

  /**
   * Colors for the first, second and third priority names, matched by position.
   */
  public static String[] priorityColors = {"#ff3b30", "#ff9500", "#ffcc00"};
  /**
   * Cached across all requests once set. It is never reloaded, so later changes to the priority
   * list are not seen.
   */
  public static String[] priorityNames = null;
  /**
   * Copies at most the first three entries of the PRIORITY dropdown into the cache. Slots with no
   * entry keep "", and the loop stops after index 2.
   */
  public static void initializePriorityColors(Request req) {
    if (priorityNames == null) {
      DropdownHashtable dh = (DropdownHashtable) ContextManager.getConfigInfo(req).getHashtable(ConfigInfo.PRIORITY);
      priorityNames = new String[3];
      Arrays.setAll(priorityNames, i -> "");
      int i = 0;
      for (Enumeration e = dh.getList(null); e.hasMoreElements(); i++) {
        priorityNames[i] = (String) e.nextElement();
        if (i == 2) {
          break;
        }
      }
    }
  }
  /**
   * Returns the color at the position where `key` matches a cached priority name, or "" when it
   * matches none.
   */
  public static String priorityColor(Request req, String key) {
    String color = "";
    initializePriorityColors(req);
    if (key.equals(priorityNames[0])) {
      color = priorityColors[0];
    } else if (key.equals(priorityNames[1])) {
      color = priorityColors[1];
    } else if (key.equals(priorityNames[2])) {
      color = priorityColors[2];
    }
    return color;
  }
  /**
   * Wraps the color as a `color: '...',` property fragment, ready to prefix an object literal, or
   * returns "" when there is no color.
   */
  public static String priorityColorStr(Request req, String key) {
    String colorStr = priorityColor(req, key);
    if (colorStr.length() > 0) {
      colorStr = "color: '" + colorStr + "',";
    }
    return colorStr;
  }

  /**
   * Tallies bugs two ways: by the value of field `fld` (s1) and by current assignee (s2).
   * `countHash` maps s1 to a `TreeMap` of assignee counts, `allS2Values` totals per assignee, and
   * `allS1Values` totals per s1 value. Example: (High, ann), (High, bob), (Low, ann) gives
   * High{ann:1, bob:1}, Low{ann:1} and High 2, Low 1.
   */
  public static void configureSummaryCanvas(Request req, Vector buglist, int fld) {
    String data = "";
    String pieData = "";
    Hashtable countHash = new Hashtable();
    BugManager bm = ContextManager.getBugManager(req);
    Hashtable allS2Values = new Hashtable();
    Hashtable allS1Values = new Hashtable();
    for (int idx = 0; idx < buglist.size(); idx++) {
      BugStruct bs = (BugStruct) buglist.elementAt(idx);
      String s1 = Report.getAnyFieldValue(req, bm, fld, bs);
      String s2 = bs.mCurrentAssignedTo;
      SortedMap<String, Double> stackTotals = (SortedMap) countHash.get(s1);
      if (stackTotals == null) {
        stackTotals = new TreeMap();
      }

      Double s2Total = stackTotals.get(s2);
      if (s2Total == null) {
        s2Total = 0D;
      }
      Double prevS2Total = s2Total;
      s2Total++;

      stackTotals.put(s2, s2Total);
      countHash.put(s1, stackTotals);

      Double allS2Total = (Double) allS2Values.get(s2);
      if (allS2Total == null) {
        allS2Total = 0D;
      }
      Double prevAllS2Total = allS2Total;
      allS2Total++;
      allS2Values.put(s2, allS2Total);

      Double allS1Total = (Double) allS1Values.get(s1);
      if (allS1Total == null) {
        allS1Total = 0D;
      }
      Double prevAllS1Total = allS1Total;
      allS1Total++;
      allS1Values.put(s1, allS1Total);
    }

    Set<String> keys = countHash.keySet();
    // `Hashtable` key order is unspecified, so the stacked series are not sorted by field value.
    // Only when the field id is 6 are series colored from the priority palette.
    for (String key : keys) {
      String color = "";
      if (fld == 6) {
        initializePriorityColors(req);
        if (key.equals(priorityNames[0])) {
          color = priorityColors[0];
        } else if (key.equals(priorityNames[1])) {
          color = priorityColors[1];
        } else if (key.equals(priorityNames[2])) {
          color = priorityColors[2];
        }
      }
      data = addStackKey(data, key, countHash, allS2Values, color);
    }

    // Builds one pie slice per field value, with y equal to its total count (printed as a double,
    // e.g. 2.0). `colorSet` is stored only when at least one slice exists.
    for (String key : (Set<String>) allS1Values.keySet()) {
      String colorStr = "";
      req.mCurrent.put("colorSet", "colorSet: 'colorSet2',");
      if (fld == 6) {
        colorStr = priorityColorStr(req, key);
      }
      pieData = pieData + "{" + colorStr + "y: " + allS1Values.get(key) + ",legendText: '" + safeLabel(key) + "', label: '" + safeLabel(key) + "' },\n";
    }

    String fname = bm.getFieldName(fld);
    req.mCurrent.put("stackTitle", fname + " Summary by Owner");
    req.mCurrent.put("stackData", data);
    req.mCurrent.put("canvasData", pieData);
    req.mCurrent.put("canvasTitle", fname + " Summary");
    // Records which fields the two charts group by: the chosen field and `MainMenu.ASSIGNEDTO`.
    req.mCurrent.put("canvasFld1", "" + fld);
    req.mCurrent.put("canvasFld2", "" + MainMenu.ASSIGNEDTO);
  }

  /**
   * Counts bugs and sums revenue per stage. The output lists only the four named stages, in funnel
   * order; bugs in other stages are tallied but never emitted.
   */
  public static void configureOpportunityCanvas(Request req, Vector buglist) {
    String data = "";
    Hashtable stageHash = new Hashtable();
    Hashtable stageRevHash = new Hashtable();
    for (int idx = 0; idx < buglist.size(); idx++) {
      BugStruct bs = (BugStruct) buglist.elementAt(idx);
      String stage = (String) bs.getUserField(18); // STAGE = 18
      Double rev = bs.getUserFieldAsDouble(13); // REVENUE = 13
      Integer stageTotal = (Integer) stageHash.get(stage);
      if (stageTotal == null) {
        stageTotal = 0;
      }
      Double revTotal = (Double) stageRevHash.get(stage);
      if (revTotal == null) {
        revTotal = 0D;
      }
      Integer prevStageTotal = stageTotal;
      stageTotal++;
      revTotal = revTotal + rev;
      stageHash.put(stage, stageTotal);
      stageRevHash.put(stage, revTotal);
    }
    data = data + "{ y: " + stageRevHash.get("Qualify") + ", count: " + stageHash.get("Qualify") + ", label: \"Qualify\" },";
    data = data + "{ y: " + stageRevHash.get("Develop") + ", count: " + stageHash.get("Develop") + ", label: \"Develop\" },";
    data = data + "{ y: " + stageRevHash.get("Propose") + ", count: " + stageHash.get("Propose") + ", label: \"Propose\" },";
    data = data + "{ y: " + stageRevHash.get("Close") + ", count: " + stageHash.get("Close") + ", label: \"Close\" }";
    req.mCurrent.put("funnelData", data);
  }

  /**
   * Maps likelihood 1..5 to letters A..E; index 0 is blank so a likelihood can index the array
   * directly.
   */
  public static String[] probAlpha = {"", "A", "B", "C", "D", "E"};

  /**
   * Stores a background-color style for each of the 25 matrix cells, e.g. impact 3 with likelihood
   * 2 gives `index3Bcolor`.
   */
  public static void setupIndexColors(RiskMatrixColor rmc, Request req) {
    BugManager bm = ContextManager.getBugManager(req);
    for (int imp = 1; imp <= 5; imp++) {
      for (int lik = 1; lik <= 5; lik++) {
        int score = RiskMatrixReport.riskScore(lik, imp);
        String index = imp + probAlpha[lik];
        String color = RiskMatrixColor.riskColor(bm.mContextId, lik, imp, score);
        req.mCurrent.put("index" + index + "color", " style='background-color:" + color + "'");
      }
    }
  }

  /**
   * Builds the data for the ESA risk charts: interactive matrix HTML, per-cell bubbles, the color
   * pie and per-project stacked columns. Bugs without a likelihood and impact of at least 1 are
   * ignored.
   */
  public static void configureEsaRiskCanvas(Request req, Vector buglist, boolean useResidual) {
    BugManager bm = ContextManager.getBugManager(req);
    RiskMatrixColor rmc = RiskMatrixColor.initializeRiskColors(bm.mContextId);
    setupIndexColors(rmc, req);
    String[] colors = rmc.colorArray;
    String[] colorLevelNames = rmc.colorNamesArray;
    req.mCurrent.put("InteractiveRiskMatrix", RiskCustomUserField.generateRiskMatrixTable(req, buglist));

    Hashtable costHash = new Hashtable();
    Hashtable countHash = new Hashtable();

    Hashtable prjColorHash = new Hashtable();
    Hashtable projectsHash = new Hashtable();

    for (int idx = 0; idx < buglist.size(); idx++) {
      BugStruct bs = (BugStruct) buglist.elementAt(idx);
      int likelihood = (int) bs.getUserFieldAsDouble(RiskCustomUserField.PROBABILITYFIELD);
      int impact = (int) bs.getUserFieldAsDouble(RiskCustomUserField.IMPACTSCOREFIELD);

      // Residual likelihood and impact replace the initial ones when `useResidual` is set.
      if (useResidual) {
        likelihood = (int) bs.getUserFieldAsDouble(ResidualRiskCustomUserField.PROBABILITYFIELD);
        impact = (int) bs.getUserFieldAsDouble(ResidualRiskCustomUserField.IMPACTSCOREFIELD);
      }
      if (likelihood >= 1 && impact >= 1) {
        int score = RiskMatrixReport.riskScore(likelihood, impact);

        // Cell key is the impact digit followed by the likelihood letter, e.g. impact 4 and
        // likelihood 1 gives "4A". Count and cost are accumulated per key.
        String index = impact + probAlpha[likelihood];
        Double cost = bs.getUserFieldAsDouble(28); // COST = 28

        String color = rmc.riskColor(likelihood, impact, score);

        Integer countTotal = (Integer) countHash.get(index);
        if (countTotal == null) {
          countTotal = 0;
        }
        Double costTotal = (Double) costHash.get(index);
        if (costTotal == null) {
          costTotal = 0D;
        }
        Integer prevCountTotal = countTotal;
        countTotal++;
        costTotal = costTotal + cost;
        countHash.put(index, countTotal);
        costHash.put(index, costTotal);

        // The first time a project is seen, every color gets a zero entry for it, so the project
        // shows up in each color series.
        if (projectsHash.get(bs.mProject) == null) {
          for (int c = 0; c < colors.length; c++) {
            projectsHash.put(bs.mProject, "1");
            prjColorHash.put(colors[c] + bs.mProject, new Integer(0));
            prjColorHash.put(colors[c], new Integer(0));
          }
        }
        // `prjColorHash` holds two kinds of key: color + project for per-project counts, and the
        // bare color for overall counts.
        String prjColor = color + bs.mProject;
        Integer prjColorCount = (Integer)prjColorHash.get(prjColor);
        if (prjColorCount == null) {
          prjColorCount = 0;
        }
        Integer colorCount = (Integer)prjColorHash.get(color);
        if (colorCount == null) {
          colorCount = 0;
        }
        Integer prevPrjColorCount = prjColorCount;
        prjColorCount++;
        prjColorHash.put(prjColor, prjColorCount);
        Integer prevColorCount = colorCount;
        colorCount++;
        prjColorHash.put(color, colorCount);
      }
    }
    String riskColorPieData = "";
    for (int c = 0; c < colors.length; c++) {
      // `remove` reads each overall color count and also drops the bare color keys. That step must
      // come before the sort below, or those keys would match `startsWith` and yield points with
      // empty labels.
      riskColorPieData = riskColorPieData + "{ color: '" + colors[c] + "', y: " + prjColorHash.remove(colors[c]) + ",legendText: '" + colorLevelNames[c] + "', indexLabel: '" + colorLevelNames[c] + "' },\n";
    }
    req.mCurrent.put("riskColorPieData", riskColorPieData);
    // Read back by `addMainMenuCanvas` to decide whether slot 2 shows the single-project pie.
    req.mCurrent.put("riskColorNumProjects", projectsHash.size());

    String bubbleData = "";
    Set<String> keys = countHash.keySet();
    for (String key: keys) {
      // Decodes the cell key: the letter minus 64 gives the likelihood ('A' → 1) and the digit
      // minus 48 gives the impact. For "3B" that is likelihood 2 and impact 3.
      int lik = key.charAt(1)-64;
      int imp = key.charAt(0)-48;
      int score = RiskMatrixReport.riskScore(lik, imp);
      if (bubbleData.length() > 0) {
        bubbleData = bubbleData + ",";
      }
      bubbleData = bubbleData + "{ x: " + imp + ", y: " + lik + ", z: " + costHash.get(key) + ", count: " + countHash.get(key) + ", color: '" + RiskMatrixColor.riskColor(bm.mContextId, lik, imp, score) + "', score: " + (lik*imp) + ", click: onBubbleClick }";
      // Exposes each cell's count as `index` + key, e.g. `index3B`, for the matrix template.
      req.mCurrent.put("index" + key, countHash.get(key));
    }
    req.mCurrent.put("bubbleData", bubbleData);

    String lowRiskData = "";
    String mediumRiskData = "";
    String highRiskData = "";
    // Sorting puts the keys in order by color prefix, then project. Each key is matched to its
    // color by prefix, and the rest of the key becomes the column label.
    List<String> tmp = Collections.list(prjColorHash.keys());
    Collections.sort(tmp);
    Iterator<String> it = tmp.iterator();
    String[] riskData = new String[colors.length];
    Arrays.fill(riskData, "");
    while(it.hasNext()) {
      String key = it.next();
      for (int c = 0; c < colors.length; c++) {
        if (key.startsWith(colors[c])) {
          if (riskData[c].length() > 0) {
            riskData[c] = riskData[c] + ", \n";
          }
          riskData[c] = riskData[c] + "{ label: '" + safeLabel(key.substring(colors[c].length())) + "', y: " + prjColorHash.get(key) + ", click: onStackClick } ";
        }
      }
    }

    String riskDataSets = "";
    // Series are emitted from the last color to the first.
    for (int c = colors.length-1; c >= 0; c--) {
      if (riskDataSets.length() > 0) {
        riskDataSets = riskDataSets + "  ,\n";
      }
      riskDataSets = riskDataSets + "{ \n  type: 'stackedColumn', \n  legendText: '" + colorLevelNames[c] + "', \n  color: '" + colors[c] + "', \n  showInLegend: 'true', \n  dataPoints: [ \n" + riskData[c] + "\n  ] \n}";
    }
    req.mCurrent.put("riskDataSets", riskDataSets);
  }

  /**
   * Builds risk-count and risk-cost trends over 3, 6 or 12 intervals, each 1, 3 or 12 months
   * apart. For each interval it loads the prior data set at that date, fetches the bug list and
   * tallies count and cost per color.
   */
  public static void configureEsaTrendCanvas(Request req, boolean useResidual) {
    BugManager bm = ContextManager.getBugManager(req);
    RiskMatrixColor rmc = RiskMatrixColor.initializeRiskColors(bm.mContextId);

    Hashtable costHash = new Hashtable();
    Hashtable countHash = new Hashtable();

    Hashtable prjColorHash = new Hashtable();
    Hashtable projectsHash = new Hashtable();

    // Selecting five colors switches `rmc` to its five-color scheme, so `colors` and names below
    // come from that scheme. `resetColors` runs at the end.
    if (req.getAttribute("trendColors").equals("5")) {
      req.mCurrent.put("5TrendColorsSelected", "SELECTED");
      rmc.set5Color();
    }
    if (req.getAttribute("trendTotalsInline").equals("on")) {
      req.mCurrent.put("trendTotalsInlineCHECKED", "CHECKED");
    }

    String[] colors = rmc.riskColorArray();
    String[] colorLevelNames = rmc.riskColorNamesArray();

    int reps = 3;
    if (req.getAttribute("reps").equals("6")) {
      reps = 6;
      req.mCurrent.put("repetition6Selected", "SELECTED");
    } else if (req.getAttribute("reps").equals("12")) {
      reps = 12;
      req.mCurrent.put("repetition12Selected", "SELECTED");
    }
    Calendar[] cals = new Calendar[reps];
    for (int interval = 0; interval < reps; interval++) {
      for (int c = 0; c < colors.length; c++) {
        // Pre-seeds zeros for every interval and color, so each series has a point per interval
        // and the `Double` cast in the totals loop always finds a value.
        countHash.put("" + interval + "-" + colors[c], 0);
        costHash.put("" + interval + "-" + colors[c], 0D);
      }
      cals[interval] = Calendar.getInstance();
      int months = 1;
      if (req.getAttribute("duration").equals("Quarterly")) {
        months = 3;
        req.mCurrent.put("quarterlyDurationSelected", "SELECTED");
      } else if (req.getAttribute("duration").equals("Yearly")) {
        months = 12;
        req.mCurrent.put("yearlyDurationSelected", "SELECTED");
      }
      UserProfile up = (UserProfile) req.mLongTerm.get("userProfile");
      Date effectiveDate = null;
      try {
        effectiveDate = SubmitBug.getDate(req, "effectiveDate", up);
      } catch (Exception x) { }
      // Without an effective date, the anchor is the 1st of the current month. Each interval then
      // steps back months × (reps−1−interval). Monthly with reps 3 gives −2, −1 and 0 months, so
      // the last interval is the anchor.
      if (effectiveDate == null) {
        cals[interval].set(Calendar.DATE, 1);
      } else {
        cals[interval].setTime(effectiveDate);
      }
      cals[interval].add(Calendar.MONTH, -1 * months*((reps-1) - interval));

      // The prior data set for this date is loaded before the bug list is fetched and cleared
      // after the tally, so each interval's fetch runs with only its own date loaded.
      PriorDataSet.getInstance().loadPriorDataSet(req, cals[interval].getTime());
      SetDefinition sd = MainMenu.getSetDefinition(req);
      if (sd == null) {
        sd = MainMenu.initSetDefinition(req);
      }
      req.mCurrent.put("UseProjectMask", "1");
      Vector buglist = ContextManager.getBugManager(req).getBugList(sd, req);

      for (int idx = 0; idx < buglist.size(); idx++) {
        BugStruct bs = (BugStruct) buglist.elementAt(idx);
        // The trend reads the probability-score fields, while `configureEsaRiskCanvas` reads the
        // probability fields.
        int likelihood = (int) bs.getUserFieldAsDouble(RiskCustomUserField.PROBABILITYSCOREFIELD);
        int impact = (int) bs.getUserFieldAsDouble(RiskCustomUserField.IMPACTSCOREFIELD);

        if (useResidual) {
          likelihood = (int) bs.getUserFieldAsDouble(ResidualRiskCustomUserField.PROBABILITYSCOREFIELD);
          impact = (int) bs.getUserFieldAsDouble(ResidualRiskCustomUserField.IMPACTSCOREFIELD);
        }
        if (likelihood >= 1 && impact >= 1) {
          int score = RiskMatrixReport.riskScore(likelihood, impact);
          Double cost = bs.getUserFieldAsDouble(28); // COST = 28

          String color = rmc.riskColor(likelihood, impact, score);
          String key = "" + interval + "-" + color;

          Integer countTotal = (Integer) countHash.get(key);
          if (countTotal == null) {
            countTotal = 0;
          }
          Double costTotal = (Double) costHash.get(key);
          if (costTotal == null) {
            costTotal = 0D;
          }
          Integer prevCountTotal = countTotal;
          countTotal++;
          costTotal = costTotal + cost;
          countHash.put(key, countTotal);
          costHash.put(key, costTotal);
        }
      }
      PriorDataSet.getInstance().clearPriorDataSet(req);
    }

    String[] riskData = new String[colors.length];
    Arrays.fill(riskData, "");
    String[] riskCostData = new String[colors.length];
    Arrays.fill(riskCostData, "");
    String totalRiskCostData = "";

    for (int interval = 0; interval < reps; interval++) {
      Calendar cal = cals[interval];
      double totalCost = 0D;
      for (int c = 0; c < colors.length; c++) {
        // `Calendar.MONTH` is zero-based, like the month argument of JavaScript's `Date`
        // constructor, so it is passed through unchanged.
        riskData[c] = riskData[c] + "{ x: new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DATE) + "), y: " + countHash.get("" + interval + "-" + colors[c]) + " },\n";
        riskCostData[c] = riskCostData[c] + "{ x: new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DATE) + "), y: " + costHash.get("" + interval + "-" + colors[c]) + " },\n";
        totalCost += (Double)costHash.get("" + interval + "-" + colors[c]);
      }
      totalRiskCostData = totalRiskCostData + "{ x: new Date(" + cal.get(Calendar.YEAR) + "," + cal.get(Calendar.MONTH) + "," + cal.get(Calendar.DATE) + "), y: " + totalCost + " },\n";
    }
    String type = "line";
    // "Histogram" display renders the same points as stacked columns instead of lines.
    if (req.getAttribute("display").equals("Histogram")) {
      type = "stackedColumn";
      req.mCurrent.put("histogramTrendSelected", "SELECTED");
    }

    String trendTotalsInline = "";
    String trendTotalsInlineCost = "";
    // With inline totals on, label formatters show each point's value and hide zeros; cost labels
    // are formatted with grouping separators.
    if ("on".equals(req.mCurrent.get("trendTotalsInline"))) {
      trendTotalsInline = "  indexLabelFormatter: function(e){ \n    return (e.dataPoint.y==0) ? \"\" : e.dataPoint.y; \n  },\n  indexLabelPlacement: \"auto\",\n";
      trendTotalsInlineCost = "  indexLabelFormatter: function(e){ \n    var formatted = CanvasJS.formatNumber(e.dataPoint.y,\"#,###,###,##\");\n    if (e.dataPoint.y==0) { return  \"\"; } else { return formatted; } \n  },\n  indexLabelPlacement: \"auto\",\n";
    }

    String risksOverTimeData = "";
    String riskCostsOverTimeData = "";
    // When the five-level legend matches the number of levels, each series name gets its legend
    // text in parentheses.
    for (int c = colors.length-1; c >= 0; c--) {
      String level = colorLevelNames[c];
      if (rmc.colorNamesArray5Legend.length == colorLevelNames.length) {
        level = level + " (" + rmc.colorNamesArray5Legend[c] + ")";
      }
      if (risksOverTimeData.length() > 0) {
        risksOverTimeData = risksOverTimeData + "  ,\n";
      }
      risksOverTimeData = risksOverTimeData + "{ \n  type: '" + type + "', \n  name: '" + level + "', \n  color: '" + colors[c] + "', \n  showInLegend: 'true', \n  axisYIndex: 1, \n" + trendTotalsInline + "  dataPoints: [ \n" + riskData[c] + "\n  ] \n}";
      if (riskCostsOverTimeData.length() > 0) {
        riskCostsOverTimeData = riskCostsOverTimeData + "  ,\n";
      }
      riskCostsOverTimeData = riskCostsOverTimeData + "{ \n  type: '" + type + "', \n  name: '" + level + "', \n  color: '" + colors[c] + "', \n  showInLegend: 'true', \n  axisYIndex: 1, \n" + trendTotalsInlineCost + "  dataPoints: [ \n" + riskCostData[c] + "\n  ] \n}";
    }

    req.mCurrent.put("legendExtras", "horizontalAlign: 'right', verticalAlign: 'center', reversed: true, \n");
    req.mCurrent.put("risksOverTimeData", risksOverTimeData);
    req.mCurrent.put("riskCostsOverTimeData", riskCostsOverTimeData);
    RiskMatrixColor.resetColors(bm.mContextId);
  }

  /**
   * Action entry: marks the trend option and builds the main-menu canvas with no bug list passed
   * in.
   */
  @Override
  public void process(Request req) {
    req.mCurrent.put("mmQuickTrendESA", "trendESA");
    addMainMenuCanvas(req, null);
  }
} // CanvasReport
