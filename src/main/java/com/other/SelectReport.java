package com.other;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;


public class SelectReport implements Action {

    public void process(Request request)
	{
		MainMenu.setCurrentTab(request, "CURRENT_REPORT");
		BugManager bm = ContextManager.getBugManager(request);

		// select report to run or edit

		if (request.mCurrent.get("initialTab") == null)
			request.mCurrent.put( "initialTab" , "reportType" );

		int numTabs = 2;
		if (ContextManager.getGlobalProperties(request).get("gpsField") == null)
			{
				request.mCurrent.put( "mapCommentStart" , "<!--  Comment out Map" );
				request.mCurrent.put( "mapCommentEnd" , " -->" );
				numTabs--;
			}

		Properties globalProps = ContextManager.getGlobalProperties(0);
		if (globalProps.get("showTrendReportOption") == null
			&& globalProps.get("ESARISKMGR") == null)
			{
				request.mCurrent.put( "trendCommentStart" , "<!--  Comment out Map" );
				request.mCurrent.put( "trendCommentEnd" , " -->" );
				numTabs--;
			}

        ConfigInfo ci = null;
        String l = null;
        if (request != null)
        {
            l = request.getAttribute("Language");
            ci = ContextManager.getConfigInfo(request);
        }
        if (ci == null)
            ci = ContextManager.getConfigInfo(0);
        if (l == null || l.length() == 0)
            l = ConfigInfo.getLanguage(request);

        Hashtable ht = AdminLanguage.getLanguage(ci, l);
        request.mCurrent.put("sRepTitleDefaultSubbed",
                             "<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)ht.get("sRepTitleDefault")) + "</FBTNOSUB>");

        request.mCurrent.put("sRepHeaderDefaultSubbed",
                             "<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)ht.get("sRepHeaderDefault")) + "</FBTNOSUB>");

        request.mCurrent.put("sRepFooterDefaultSubbed",
                             "<FBTNOSUB>" + ModifyBug.escapeForJavascript((String)ht.get("sRepFooterDefault")) + "</FBTNOSUB>");

        request.mCurrent.put("fromPage", "com.other.SelectReport");

		UserProfile up = (UserProfile) request.mLongTerm.get("userProfile");
		if (up != null && request.mLongTerm.get("group") != null)
		{
			//
			// Find the userreports for this user.
			//
            Vector vUser = bm.getReportsForUser(up.mLoginId);
            if (vUser != null && vUser.size() > 0)
            {
                StringBuffer sb = new StringBuffer("&nbsp;&nbsp;<select name=\"rs\">");
              	//
    			// Sort the reports.
    			//
               	for (Enumeration e = new SortedEnumeration(vUser.elements(), new ReportComparer());
                	 e.hasMoreElements() ;)
			 	{
                    ReportStruct rs = (ReportStruct) e.nextElement();
				    sb.append( "<option value=\"" + rs.mReportId + "\">" + escapeHtml(rs.mReportName));
                }
                sb.append("</select>");
                sb.append("&nbsp;&nbsp;");
                sb.append("<input type=\"submit\" name=\"run\" value=\"<SUB sReportRun>\">");
                sb.append("&nbsp;&nbsp;");
                sb.append("<input type=\"submit\" name=\"edit\" value=\"<SUB sEdit>\">");
                sb.append("&nbsp;");
                sb.append("<input type=\"submit\" name=\"delete\" value=\"<SUB sDelete>\">");
                sb.append("&nbsp;");
                sb.append("<input type=\"submit\" name=\"dashboard\" value=\"<SUB sAddToDashboard>\">");
                request.mLongTerm.put("userReportMenu", sb.toString());
            }
            else
                request.mLongTerm.put("userReportMenu", "<SUB sEmpty>");

			Vector vSystem = bm.getSystemReports();
            if (vSystem != null && vSystem.size() > 0)
            {
                StringBuffer sb = new StringBuffer("&nbsp;&nbsp;<select name=\"sys_rs\">");
              	//
    			// Sort the reports.
    			//
               	for (Enumeration e = new SortedEnumeration(vSystem.elements(), new ReportComparer());
                	 e.hasMoreElements() ;)
			 	{
                    ReportStruct rs = (ReportStruct) e.nextElement();
				    if (rs.userHasAccess(request, false))
				    	sb.append( "<option value=\"" + rs.mReportId + "\">* " + escapeHtml(rs.mReportName));
                }
                sb.append("</select>");
                sb.append("&nbsp;&nbsp;");
                sb.append("<input type=\"submit\" name=\"sys_run\" value=\"<SUB sReportRun>\">");
                sb.append("&nbsp;&nbsp;");
                sb.append("<input type=\"submit\" name=\"sys_edit\" value=\"<SUB sEdit>\">");
                if (request.mLongTerm.get("ADMIN") != null || !AdminListFieldMenu.checkSpecialAdminPermission(request, "listFieldAdminGroups").isEmpty()) {
                	sb.append("&nbsp;");
                    sb.append("<input type=\"submit\" name=\"sys_delete\" value=\"<SUB sDelete>\">");
                }
                sb.append("&nbsp;&nbsp;");
                sb.append("<input type=\"submit\" name=\"sys_dashboard\" value=\"<SUB sAddToDashboard>\">");
                request.mLongTerm.put("systemReportMenu", sb.toString());
            }
            else
            	request.mLongTerm.put("systemReportMenu", "<SUB sEmpty>");


            //
            // Admins can add / modify system reports.
            //
	        if (request.mLongTerm.get("ADMIN") == null && AdminListFieldMenu.checkSpecialAdminPermission(request, "listFieldAdminGroups").isEmpty() && !MainMenu.isReadOnly(request))
	        {
	        	request.mCurrent.put("adminCommentStart", "<!--");
	            request.mCurrent.put("adminCommentEnd", "-->");
	        }

	        //
	        // If we are editing an existing report, then initialize page with report params.
            //

            int heading1 = 5;
            int heading2 = 0;
            int heading3 = 0;
            int sortBy1 = 0;
            int sortBy2 = 0;
            Vector sortorder = new Vector();
            Vector sortByGroup = new Vector();
            String reportName = "";
            int summaryTopHeadingField = 0;
            int summaryLeftHeadingField = 0;
            Vector summaryTopValues = new Vector();
            Vector summaryLeftValues = new Vector();
            int summaryBaseField = 1;
            int totalFunction = 0;

            //
            // create the new report structure.
            //
            ReportStruct rs = null;
            if (request.mCurrent.get("edit") == null && request.mCurrent.get("sys_edit") == null)
            {
            	rs = new ReportStruct(bm.mContextId);
            	rs.mTotalFields = new Vector();
            	getFiltersList(request, "-3");
            	request.mCurrent.put("key", request.mLongTerm.get("login"));
            	EditColumn.setupColumnTables( request, false, true );
            }
            else
            {
            	clearRequestColumnPrefs(request);

            	rs = bm.getReport(Long.parseLong((String) request.mCurrent.get("rs")));
	            request.mCurrent.put( "currentlyEditing" , "<SUB sCurrentlyEditing>" + escapeHtml(rs.mReportName));

	            heading1 = rs.mHeading1;
	            heading2 = rs.mHeading2;
	            heading3 = rs.mHeading3;
	            sortBy1 = rs.mSortBy1;
	            sortBy2 = rs.mSortBy2;
	            summaryTopHeadingField = rs.mSummaryTopField;
	            summaryLeftHeadingField = rs.mSummaryLeftField;
	            summaryBaseField = rs.mSummaryBaseField;
	            summaryTopValues = rs.mSummaryTopValues;
	            summaryLeftValues = rs.mSummaryLeftValues;
	            totalFunction = rs.mTotalFunction;
	            reportName = rs.mReportName;
	            sortorder = rs.mSortOrder;
	            sortByGroup = rs.mSortByGroup;

	            Vector saveMenu = (Vector)up.mRepMenu.clone();
	            Hashtable saveAttr = (Hashtable)up.mRepAttributes.clone();

	            up.mRepMenu = rs.mSelectColumns;
		        up.mRepAttributes = rs.mAttributes;

		        // user profile has to be updated with the report's columns
		        // before setting up the column tables.
                request.mLongTerm.put("userProfile", up);

		        request.mCurrent.put("key", request.mLongTerm.get("login"));

		        EditColumn.setupColumnTables( request, false, true );

		        // restore the user's own column settings
                up.mRepMenu = saveMenu;
                up.mRepAttributes = saveAttr;

                if (rs.mFilter != null)
				{
					if (rs.mFilter.mFilterId == -1)
						getFiltersList(request, "-2");
					else
					{
						// this is the case where a system report is being edited/added and includes a filter
						if (rs.mFilter.mFilterName != null)
						{
							request.mCurrent.put("FilterNeededForSystemReport", rs.mFilter.mFilterName);
						}
						getFiltersList(request, "" + rs.mFilter.mFilterId);
					}
				}
				else
					if (rs.mAlwaysUseCurrentFilter)
						getFiltersList(request, "-3");
					else
						getFiltersList(request, "-1");

                request.mLongTerm.put("userProfile", up);
            }

            request.mCurrent.put("reportStyle" + rs.mStyle + "Selected", "SELECTED");
            request.mCurrent.put( "repTitle", "<FBTNOSUB>" + AdminLanguageEditString.safeVal(rs.mRepTitle)  + "</FBTNOSUB>" );
            request.mCurrent.put( "reportHeader", "<FBTNOSUB>" + AdminLanguageEditString.safeVal(rs.mReportHeader)  + "</FBTNOSUB>" );
            request.mCurrent.put( "reportFooter", "<FBTNOSUB>" + AdminLanguageEditString.safeVal(rs.mReportFooter)  + "</FBTNOSUB>" );
            request.mCurrent.put("pageBreaks" + rs.mPageBreaks + "Selected", "SELECTED");

			String row; // table row for the optional historical entry settings

			// Add display entries after date time option if property set.
			if (ContextManager.getGlobalProperties(0).get("enableDisplayEntriesAfterSetting") != null) {
				row = "<tr><td class=fitlabel >Only Display Historical Entries After:</td><td style=\"white-space: nowrap;\"><input name=\"displayEntriesAfter\" value=\"<SUB displayEntriesAfter>\" onblur=\"javascript:checkDate(event,this);\"><img src=\"<SUB REVISIONPREFIX>com/other/calendar.gif\" title=\"<SUB sDateFormat><SUB sShowCalendar>\" alt=\"<SUB sDateFormat><SUB sShowCalendar>\" border=0 onclick=\"javascript:cal_show(event,'mainForm.displayEntriesAfter','<SUB calendarDateFormat>');\"></td></tr>";

				if (rs.mDisplayEntriesAfter != null) {
					request.mCurrent.put("displayEntriesAfter", rs.mDisplayEntriesAfter.fixDateInput(up));
				}

				request.mCurrent.put("displayEntriesAfterRow",row);
			}
			// End of "Only display historical entries after date time" option.

			// Add display entries made by user option if property set.
			if (ContextManager.getGlobalProperties(0).get("enableDisplayEntriesMadeByUser") != null) {
				row = "<tr><td class=fitlabel >Only Display Historical Entries Made By User:</td><td style=\"white-space: nowrap;\"><input name=\"displayEntriesMadeByUser\" value=\"<SUB displayEntriesMadeByUser>\"></td></tr>";

				if (rs.mDisplayEntriesMadeByUser != null && ! rs.mDisplayEntriesMadeByUser.isEmpty()) {
					request.mCurrent.put("displayEntriesMadeByUser", rs.mDisplayEntriesMadeByUser.get(0));
				}

				request.mCurrent.put("displayEntriesMadeByUserRow",row);
			}
			// End of "Only display historical entries made by user" option.

			// Add display last entries option if property set.
			if (ContextManager.getGlobalProperties(0).get("enableDisplayLastEntries") != null) {
				row = "<tr><td class=fitlabel >Display Last Historical Entries:</td><td style=\"white-space: nowrap;\"><input name=\"displayLastEntries\" value=\"<SUB displayLastEntries>\"></td></tr>";

				if (rs.mDisplayLastEntries > 0) {
					request.mCurrent.put("displayLastEntries", rs.mDisplayLastEntries);
				}

				request.mCurrent.put("displayLastEntriesRow",row);
			}
			// End of "Display last entries" option.

			// Print format.
			if ( rs.mPrintFormat )
				request.mCurrent.put( "printFormatChecked", "CHECKED" );
			else
				request.mCurrent.put("printFormatChecked", "" );

			// Report title location.
			if (rs.mAttributes != null)
			{
				String option = (String) rs.mAttributes.get("repTitleSelect");

				if (option != null)
					request.mCurrent.put("repTitleSelect" + option + "Selected", "SELECTED");

			}

			// Show report title
			if ( rs.mShowReportTitle )
				request.mCurrent.put( "showReportTitleChecked", "CHECKED" );
			else
				request.mCurrent.put("showReportTitleChecked", "" );

			// Show table headings
			if ( rs.mShowReportHeadings )
				request.mCurrent.put( "showReportHeadingsChecked", "CHECKED" );
			else
				request.mCurrent.put("showReportHeadingsChecked", "" );

			// Show report date
			if ( rs.mShowReportDate )
				request.mCurrent.put( "showReportDateChecked", "CHECKED" );
			else
				request.mCurrent.put("showReportDateChecked", "" );

			// Disabled Color Coding
			if ( rs.mDisableColorCodes )
				request.mCurrent.put( "disableColorCodesChecked", "CHECKED" );
			else
				request.mCurrent.put("disableColorCodesChecked", "" );

			// Print all totals at bottom of report
			if ( rs.mTotalsOnBottom )
				request.mCurrent.put( "totalsOnBottomChecked", "CHECKED" );
			else
				request.mCurrent.put( "totalsOnBottomChecked", " " );

			if ( rs.mTotalsByHeader)
				request.mCurrent.put( "totalsByHeaderChecked", "CHECKED" );
			else
				request.mCurrent.put("totalsByHeaderChecked", " " );

			// Show children
			if ( rs.mShowChildren )
				request.mCurrent.put( "showChildrenCHECKED", " CHECKED" );
			else
				request.mCurrent.put("showChildrenCHECKED", " " );

			if ( rs.mShowSpacer )
				request.mCurrent.put( "showSpacerCHECKED", " CHECKED" );
			else
				request.mCurrent.put("showSpacerCHECKED", " " );

			if ( rs.mRemoveFullWidth )
				request.mCurrent.put( "removeFullWidthCHECKED", " CHECKED" );
			else
				request.mCurrent.put("removeFullWidthCHECKED", " " );

			Vector numberFields = new Vector();
			numberFields.add("4");
			request.mCurrent.put( "totalFields", AdminChart.getFieldsForSelect(request, rs.mTotalFields, false, null, false, false, numberFields) );

			//
			// get the heading1 select field / menu
			//
			request.mCurrent.put( "H1fieldsForSelect", AdminChart.getFieldsForSelect( request, heading1, true ) );
			request.mCurrent.put( "H2fieldsForSelect", AdminChart.getFieldsForSelect( request, heading2, true ) );
			request.mCurrent.put( "H3fieldsForSelect", AdminChart.getFieldsForSelect( request, heading3, true ));
			request.mCurrent.put( "S1fieldsForSelect", AdminChart.getFieldsForSelect( request, sortBy1, true ));
			request.mCurrent.put( "S2fieldsForSelect", AdminChart.getFieldsForSelect(request, sortBy2, true));

			populateSortOrder(request, sortorder);
            populateSortByGroup(request, sortByGroup);

			if (rs.mSystemReport) {
			   request.mCurrent.put( "systemReportChecked", "CHECKED" );
			}

			if (rs.mMapReport) {
			   request.mCurrent.put( "mapReportChecked", "CHECKED" );
			}

			// if true add in sort by totals dropdown.
			if (ContextManager.getGlobalProperties(0).get("enableSortByTotals") != null) {

				// Set sortByTotals dropdown list.
				Vector headerTotal = new Vector();
				headerTotal.addElement( "" + rs.mSortByHeaderTotals );

				Vector fields = new Vector();
				fields.addElement("4");
				request.mCurrent.put("sortByTotalsFieldsForSelect", "<p>Sort By Total: <select name=\"sortByHeaderTotals\">" + AdminChart.getFieldsForSelect(request, headerTotal, true, null, false, false, fields)+"</select>");
			}


			//
			// Get the types for the Summary Report
			//
			Vector listFields = new Vector();
			listFields.addElement("2");
			listFields.addElement("6");
			listFields.addElement("14");
			listFields.addElement("15");
			if (ContextManager.getGlobalProperties(0).get("enableSummaryFormulaFields") != null) {
				listFields.addElement("11");
			}

			//
			// Top Heading Field
			//
			Vector h = new Vector();
			h.addElement( "" + summaryTopHeadingField );
			request.mCurrent.put( "topHeadingSelect", AdminChart.getFieldsForSelect( request, h, true, null, false, false, listFields ));

			//
			// Left Heading Field
			//
			h = new Vector();
			h.addElement( "" + summaryLeftHeadingField );

			//
			// Summary Report Base Field
			//
			if (ContextManager.getGlobalProperties(0).get("enableSummaryBaseField") != null)
			{
				Vector baseFieldSelected = new Vector();
				baseFieldSelected.add("" + summaryBaseField);
				request.mCurrent.put( "baseReportOnFieldRow",
					  "\r\n<tr><td class=fitlabel>Base Report on Field:</td><td>" +
					  "<select id=\"summaryBaseField\" name=\"summaryBaseField\">" +
					  AdminChart.getFieldsForSelect( request, baseFieldSelected, false, null, false, false, numberFields) +
					  "</select></td></tr>");
			}

			//
			// Total function selection
			//
			if (ContextManager.getGlobalProperties(0).get("enableReportTotalFunction") != null)
			{
				request.mCurrent.put( "totalFunctionSelectRow",
					  "\r\n<tr><td class=fitlabel>Function: </td><td>" +
					  "<select id=\"totalFunction\" name=\"totalFunction\">" +
					   getTotalFunctionSelect(totalFunction) +
					  "</select></td></tr>");
			}

			if (ContextManager.getGlobalProperties(0).get("enableSummaryDateFields") != null) {
				listFields.addElement("5");
			}
			if (ContextManager.getGlobalProperties(0).get("enableSummaryFormulaFields") != null) {
				listFields.addElement("11");
			}
			
			request.mCurrent.put( "leftHeadingSelect",
								  AdminChart.getFieldsForSelect( request, h, true, null, false, false, listFields ) );

			//
			// Top Summary Values
			//
			request.mCurrent.put("topSummaryValues","<SUB sNoheadingSelected>");

			if (summaryTopHeadingField != 0)
			{
			    try
			    {
                    request.mCurrent.put("topSummaryValues",
						    SelectReportAjax.getDropdownField(request,
                                        "topSummaryValues",
									    new Integer(summaryTopHeadingField),
									    summaryTopValues ));
			    }
				catch (Exception e) {} //just don't put anything in
		    }

			//
			// Left Summary Values
			//
			request.mCurrent.put("leftSummaryValues","<SUB sNoheadingSelected>");

			if (summaryLeftHeadingField != 0)
			{

                Vector set = summaryLeftValues;
                if (Report.isFieldDateType(request, summaryLeftHeadingField))
                {
                    set = new Vector();
                    set.add( "" + rs.mSummaryReportDatePeriod);
                }

			    try
			    {
                    request.mCurrent.put("leftSummaryValues",
							    SelectReportAjax.getDropdownField(request,
                                        "leftSummaryValues",
									    new Integer(summaryLeftHeadingField),
									    set ));
			    }
				catch (Exception e) {} //just don't put anything in
		    }

            String chartTypes[] = {"pie", "bar", "pareto", "stacked", "line"};
            String chartOptions = new String("<table class=chartOptions cellspacing=10 cellpadding=0>\n");
            for (int c=1; c <= ReportStruct.ChartMax; c++)
            {

                chartOptions += "<tr><td class=fitlabel><label for='chart" + c + "Types'><SUB sChart> " + c + "</label>: </td>";
                chartOptions += "<td><select class=formInput name=chart" + c + "Type id=chart" + c + "Selection>";
                chartOptions += "<option value='none'>Choose Type:</option>";
                for (int t=0; t < chartTypes.length; t++) {
                    chartOptions += "<option value='" + chartTypes[t] + "' ";
                    if (chartTypes[t].equals(rs.mChartAttributes.get("chart" + c + "Type"))) {
                        chartOptions += "SELECTED";
                    }
                    chartOptions += ">" + chartTypes[t] + "</option>";
                }
                chartOptions += "</select></td>\n";
                chartOptions += "<td>";
                chartOptions += "<input type=checkbox name='chart" + c + "ReverseAxes' ";
                if ("on".equals(rs.mChartAttributes.get("chart" + c + "ReverseAxes"))) {
                    chartOptions += "CHECKED";
                }
                chartOptions += "> Reverse Axes<br>";
                chartOptions += "<input type=checkbox name='chart" + c + "ShowPercent' ";
                if ("on".equals(rs.mChartAttributes.get("chart" + c + "ShowPercent"))) {
                    chartOptions += "CHECKED";
                }
                chartOptions += "> Show Percent (bar chart)<br>";
                chartOptions += "<input type=checkbox name='chart" + c + "ShowValue' ";
                if ("on".equals(rs.mChartAttributes.get("chart" + c + "ShowValue"))) {
                    chartOptions += "CHECKED";
                }
                chartOptions += "> Show Value (bar chart)<br>";
                chartOptions += "<input type=checkbox name='chart" + c + "HideTitle' ";
                if ("on".equals(rs.mChartAttributes.get("chart" + c + "HideTitle"))) {
                    chartOptions += "CHECKED";
                }
                chartOptions += "> Hide Title<br>";
                chartOptions += "</td>\n";
                chartOptions += "<td style='text-align: right;'>";
                chartOptions += "Width: <input name='chart" + c + "Width' ";
                if (rs.mChartAttributes.get("chart" + c + "Width") != null) {
                    chartOptions += "value='" + rs.mChartAttributes.get("chart" + c + "Width") + "'";
                }
                chartOptions += "> px <br>";
                chartOptions += "Height: <input name='chart" + c + "Height' ";
                if (rs.mChartAttributes.get("chart" + c + "Height") != null) {
                    chartOptions += "value='" + rs.mChartAttributes.get("chart" + c + "Height") + "'";
                }
                chartOptions += "> px <br>";
                chartOptions += "</td>\n";

            }
            chartOptions += "</tr></table>";
            request.mCurrent.put("CHARTOPTIONS", chartOptions);

            if ( rs.mSystemReportType == ReportStruct.HIDDEN ) {
                request.mCurrent.put( "hideSystemReportChecked", "checked" );
			} else if ( rs.mSystemReportType == ReportStruct.SELECTEDUSERS ) {
                request.mCurrent.put( "selectedUsersChecked", "checked" );
			} else {
    			request.mCurrent.put( "allUsersChecked", "checked" );
            }

			Vector groupNames = (Vector)request.mLongTerm.get("group");
			Vector groups = ContextManager.getBugManager(request).getGroups(groupNames);
			Group.getProjectSetForGroups(groups);

			// The set of users for the groups you're in.
			Vector userSet = Group.getUserSetForGroups(groups, request);

			// The set of groups for the group you're in.
			Vector groupSet = Group.getGroupSetForGroups(groups);
			request.mCurrent.put( "systemReportUserDropdown",
				ci.getDropdown(request, "users", "",
					rs.mSystemReportVisibleToUsers, userSet, true) );
			request.mCurrent.put( "systemReportGroupDropdown",
				ci.getDropdown(request,"group", "gdhOverride",
					rs.mSystemReportVisibleToGroups, groupSet, true) );

    		request.mCurrent.put("key", reportName);

			// Fields that hold user names.
			String userListFields = "3,8,19";

			//
			// Add in the row clause for userlist / employee field
			//
			Hashtable userFields = ContextManager.getBugManager(request).getFieldTable();
			for (Enumeration usrEnum = userFields.elements(); usrEnum.hasMoreElements() ;)
			{
				UserField uf = (UserField) usrEnum.nextElement();
				if (uf != null && ( uf.mType == UserField.USER_LIST_TYPE ||
				                    uf.mType == UserField.GROUP_LIST_TYPE))
				{
					userListFields += "," + ( uf.mId + 100);
				}
			}
			request.mCurrent.put("userListFields", userListFields);


			// Custom reports!
			String customReports = "";
			if (globalProps.get("ESARISKMGR") != null) {
				customReports = HttpHandler.subst("<SUB sCustomReportsConfig>", request, null);
				if (customReports.length() <= 0) {
					request.mCurrent.put("sCustomReportsConfig", "<input type=checkbox name=topTen <SUB topTenChecked>> Only show top ten (use with normal reports / temporary location)<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.RiskRegisterReport <SUB selroria.custom.esa.reports.RiskRegisterReportCHECKED>> Risk Register Report<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.TopTenReport <SUB selroria.custom.esa.reports.TopTenReportCHECKED>> Top Ten Risk Report<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.ImpactReport <SUB selroria.custom.esa.reports.ImpactReportCHECKED>> Impact Report<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.ImpactTrendReport <SUB selroria.custom.esa.reports.ImpactTrendReportCHECKED>> Impact Trend Report<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.WbsidReport <SUB selroria.custom.esa.reports.WbsidReportCHECKED>> WbsId Report<br>" +
					"<input type=radio name=customReport value=selroria.custom.esa.reports.WbsidTrendReport <SUB selroria.custom.esa.reports.WbsidTrendReportCHECKED>> WbsId Trend Report<br>" +
					"<!-- <a href='<SUB URLADD>&page=com.other.reports.ProportionReportForm'>Proportion Report</a> <br> -->");
				}
			}
			if (globalProps.get("AdobeSuccessFail") != null) {
				customReports = HttpHandler.subst("<SUB sCustomReportsConfig>", request, null);
				if (customReports.length() <= 0) {
					request.mCurrent.put("sCustomReportsConfig", "<a target=log href='<SUB URLADD>&page=selroria.custom.adobe.SuccessFailForm'>Success/Fail Report</a>");
				}
			}

			if (rs != null) {
				String activeReportType = "quickPanel";

				if (rs.mCustomReport != null && rs.mCustomReport.length() > 0) {
					activeReportType = "otherPanel";
				} else if (rs.mSummaryLeftField > 0 && rs.mSummaryTopField > 0) {
					activeReportType = "summaryPanel";
				}

				if (rs.mMetricEffectiveDate1 != null) {
					activeReportType = "trendPanel";
				}

				request.mCurrent.put("activeReportPanel", activeReportType);
			}

			// Grouping field select
			request.mCurrent.put("srgrouping_fieldsForSelect",  AdminChart.getFieldsForSelect( request, MainMenu.PROJECT.intValue() , true ));

			// Column filter options
			String fields = AdminChart.getFieldsForSelect( request, "", true );
			request.mCurrent.put("fieldsForSelectHF",  fields);
			request.mCurrent.put("fieldsForSelectSF",  fields);

			//If this is a custom report, check the right button and initialize any report specific fields
			if (rs != null && rs.mCustomReport != null) {
				request.mCurrent.put(rs.mCustomReport + "CHECKED", "checked");

				try {
					Class clz = Class.forName(rs.mCustomReport, false, SelectReport.class.getClassLoader()).asSubclass(ReportAction.class);
					ReportAction ract = (ReportAction) clz.newInstance();
					ract.populateRequestForSelect(request, rs);
				} catch (Exception ex) {
					ExceptionHandler.handleException(ex);
				}
			}

        }
        else
        {
             request.mCurrent.put( "errorMessage", "Missing user profile");
            request.mCurrent.put("page", "com.other.error");
        }
    }

    public static void clearRequestColumnPrefs(Request req)
	{
		for (int c=1; c <= MainMenu.NUM_FIELDS; c++)
		{
			req.mCurrent.remove("ml-" + c);
			req.mCurrent.remove("mw-" + c);
			req.mCurrent.remove("minw-" + c);
		}

		Vector userFields = UserField.getActiveUserFields(ContextManager.getContextId(req));

		for (int c=0; c < userFields.size(); c++)
		{
			UserField uf = (UserField)userFields.elementAt(c);

			req.mCurrent.remove("ml-" + (uf.mId + 100));
			req.mCurrent.remove("mw-" + (uf.mId + 100));
			req.mCurrent.remove("minw-" + (uf.mId + 100));
		}
	}



	//
	// Return the option list of the fields that can be totalled,
	// skipping hidden fields.
	//
	public static String getTotalFields(Request request, Vector selected)
	{
		ConfigInfo ci = ContextManager.getConfigInfo(request);
		BugManager bm = ContextManager.getBugManager(request);

		// read the group names from the session
		Vector groupNames = (Vector) request.mLongTerm.get("group");
		Vector groups = ContextManager.getBugManager(request).getGroups(groupNames);
		Properties props = ContextManager.getGlobalProperties(request);

        Hashtable fieldControl = ci.getHashtable(ConfigInfo.FIELDCONTROL);
        Hashtable fieldList = ci.getHashtable(ConfigInfo.FIELDS);
		Hashtable fieldStruct = bm.getFieldTable();
		StringBuffer sb = new StringBuffer("");

		for (int c=1; c <= MainMenu.NUM_FIELDS; c++)
		{
			if (MainMenu.mFieldTable.get(new Integer(c)) != null)
			{

				if (c >= 13 && c <= 18 &&
				    props.getProperty("disablepm") != null)
					continue;

				// only a fixed set of built-in fields can be totalled
				if (c != 1 &&
				    c != 16 &&
				    c != 15 &&
				    c != 28)
				{
					continue;
				}

			    String fieldName = (String) MainMenu.mTitleTable.get(new Integer(c));
			    String val = NewBug.controlVal(request, c, groups, fieldControl, null, false);

			    if (!AdminFieldControl.HIDDEN.equals(val))
			    {
			        if ( selected != null && selected.contains("" + c))
			            sb.append("<option value=\"" + c + "\" selected>" + fieldName);
			        else
			            sb.append("<option value=\"" + c + "\">" + fieldName);
			    }
			}
		}

		for (Enumeration e = fieldList.elements(); e.hasMoreElements();)
        {
            String fname = (String)e.nextElement();
            UserField uf = (UserField)fieldStruct.get(fname);

            if (uf != null)
			{
			    if (uf.mType != UserField.NUMBER_TYPE)
			        continue;

			    //
			    // skip hidden fields.
			    //
			    String val = NewBug.controlVal(request, (uf.mId + 100), groups, fieldControl, null, false);

			    if (AdminFieldControl.HIDDEN.equals(val))
			        continue;

				String selectString = "";
				String id = "" + ( uf.mId + 100);
				if (selected != null && selected.contains(id))
					selectString = "selected";

				sb.append("<option value=\"" + id + "\" " + selectString + ">" + uf.mName);
            }
        }
		return sb.toString();
	}


	public static void populateSortOrder(Request req, Vector v)
	{
		for (int i = 0; i < 5; i++) {
		    boolean descending = false;
		    try {
		        descending = ((String) v.elementAt(i)).equals("1");
		    }
		    catch (Exception e) {}
            req.mCurrent.put("sortOrderSelect" + (i + 1), getSortOrderSelect(descending));
        }
    }

    public static void populateSortByGroup(Request req, Vector v)
	{
		for (int i = 0; i < 5 && v.size() > i; i++) {
            if ("on".equals(v.elementAt(i)))
            {
			   req.mCurrent.put("sortByGroup" + (i + 1) + "Checked", "checked");
			   req.mCurrent.put("sortByGroup" + (i + 1), "on");
            }
        }
    }

    public static	String getSortOrderSelect(boolean b)
	{
    if (b)
		return "<option value=\"0\"><SUB sAscending><option value=\"1\" selected><SUB sDescending>";

	return "<option value=\"0\" selected><SUB sAscending><option value=\"1\"><SUB sDescending>";
	}

	public static	String getTotalFunctionSelect(int selected)
	{
        StringBuffer sb = new StringBuffer("");
		for (int i=0; i<3; i++)
			sb.append("<option value=\"" + i + "\" " + (i == selected ? "selected":"") + ">" + ReportStruct.TOTAL_FUNCTIONS[i]);
	    return sb.toString();
	}

    public static void getFiltersList(Request req, String selected)
	{
        AdminEvent.getSystemFilters(req, selected,true, true);
    }

    private static String escapeHtml(String s)
    {
        if (s == null)
            return s;
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

}
