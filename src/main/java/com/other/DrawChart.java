package com.other;

import java.awt.Frame;

/**
 * This Action class handles the screen
 * used to make charts for the bugs in the database.
 */
public class DrawChart implements  Action {

	/**
	 * Clears all old values from the previous run of draw chart
	 * @param req
	 */
	public static void clearLongTermForDefault(Request req) {

		req.mCurrent.put("page", "com.other.AdminChart");
		req.mLongTerm.remove("choice1");
		req.mLongTerm.remove("choice2");
		req.mLongTerm.remove("choice3");
		req.mLongTerm.remove("ChartType");
		req.mLongTerm.remove("lMargin");
		req.mLongTerm.remove("lMargin");
		req.mLongTerm.remove("rMargin");
		req.mLongTerm.remove("tMargin");
		req.mLongTerm.remove("bMargin");
		req.mLongTerm.remove("cWidth");
		req.mLongTerm.remove("cHeight");
		req.mLongTerm.remove("c3D");
		req.mLongTerm.remove("Period");
		req.mLongTerm.remove("firstDay");
		req.mLongTerm.remove("SD1day");
		req.mLongTerm.remove("SD1month");
		req.mLongTerm.remove("SD1year");
		req.mLongTerm.remove("ED1day");
		req.mLongTerm.remove("ED1month");
		req.mLongTerm.remove("ED1year");
		req.mLongTerm.remove("showValues");
		req.mLongTerm.remove("legend");
		req.mLongTerm.remove("chartFilterId");
	}

	/**
	 * Verifies the chart margins.
	 * @param req the client's request
	 * @param attributeName the name of the margin
	 * @param description the margin's label used in the error message
	 * @param errorString the error message to fill
	 */
	public void processMargin(Request req, String attributeName, String description, StringBuffer errorString) {
		String marginString;
		marginString = req.getAttributeOrDefault(attributeName, "0.1");
		double margin = 0.1;
		boolean error = false;
		try {
			margin = Double.valueOf(marginString).doubleValue();
		} catch (Exception e) {
			error = true;
		}
		// A value outside 0.0 to 0.5, or one that does not parse, falls back to 0.1. A valid value
		// is stored as typed, e.g. "0.25". Each message is separated from earlier ones by <br>.
		if (error || (margin > 0.5) || (margin < 0.0)) {
			marginString = "0.1";
			if (errorString.length() > 0) {
				errorString.append("<br>");
			}
			errorString.append(description + " margin must be a number between 0.0 and 0.5.");
		}
		req.mLongTerm.put(attributeName, marginString);
	}

	/**
	 * Verifies the chart heights and widths.
	 * @param req the client's request
	 * @param attributeName the name of the size attribute
	 * @param description the height or width
	 * @param errorString the error message to fill
	 */
	public void processChartHeightOrWidth(Request req, String attributeName, String description, StringBuffer errorString) {
		String value = req.getAttributeOrDefault(attributeName, "500");
		int size = 500;
		boolean error = false;
		try {
			size = Integer.parseInt(value);
		} catch (Exception e) {
			error = true;
		}
		int maxSize = 1600;
		try {
			// Any failure reading chartMaxSize, whether it is absent or not an integer, leaves the
			// limit at 1600.
			maxSize = Integer.parseInt(ContextManager.getGlobalProperties(0).get("chartMaxSize").toString());
		} catch (Exception ex) {}
		// Out-of-range or unparseable sizes are replaced. 2000 becomes the maximum (1600 by
		// default), and 150 or "abc" becomes 500. The result is stored in both the long-term and
		// the current maps.
		if (error || (size > maxSize) || (size < 200)) {
			value = "500";
			if (size > maxSize) {
				value = "" + maxSize;
			}
			if (errorString.length() > 0) {
				errorString.append("<br>");
			}
			errorString.append("Chart " + description + " must be an integer between 200 and " + maxSize + ".");
		}
		req.mLongTerm.put(attributeName, value);
		req.mCurrent.put(attributeName, value);
	}

	/**
	 * This method in general recieves the required data for the interface selected
	 * and loads it into the request to be shown to the user and does actions like
	 * add the chart to the chart list.
	 * Note: If the parameter default is found then the chart is sent to the AdminChart
	 * program screen and the entire data for that previously drawn chart is removed.
	 * If run is set, the saved chart is loaded and its parameters are put into the request.
	 * @param req takes in the information from the user.
	 */
	@Override
	public void process(Request req) {

		String action = req.getAttribute("action");

		// default clears all saved chart settings and goes straight to AdminChart, ignoring every
		// other flag.
		if (req.mCurrent.get("default") != null) {
			clearLongTermForDefault(req);
			HttpHandler.getInstance().processChain(req);
			return;
		}

		BugManager bm = ContextManager.getBugManager(req);
		ChartStruct cs = null;
		UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");
		if (req.mCurrent.get("run") != null || req.mCurrent.get("sys_run") != null) {

			// The sys_ variants copy sys_cs into cs so that the code below reads a single key.
			if (req.mCurrent.get("sys_run") != null) {
			//if we are running a system chart
				req.mCurrent.put("cs", req.mCurrent.get("sys_cs"));
			}

			// cs must be present and numeric here, otherwise parseLong throws out of process.
			cs = bm.getChart(Long.parseLong((String)req.mCurrent.get("cs")));

			if (cs == null) {
				req.mCurrent.put("page", "com.other.error");
				req.mCurrent.put("errorMessage", "Chart does not exist.");
				HttpHandler.getInstance().processChain(req);
				return;
			}

			// The loaded chart is handed to the branch below, which fills the request from it
			// instead of running the filter and save logic.
			req.mCurrent.put("runChart", cs);
		}

		if (req.mCurrent.get("edit") != null || req.mCurrent.get("sys_edit") != null) {

            if (req.mCurrent.get("sys_edit") != null) {
			//if we are editing a system chart
				req.mCurrent.put("cs", req.mCurrent.get("sys_cs"));
            }

			req.mCurrent.put("page", "com.other.AdminChart");
			HttpHandler.getInstance().processChain(req);
			return;

		} else {

			// Unlike the other branches this one does not return. After the chain runs, the chart
			// settings below are still computed and stored.
			if (req.mCurrent.get("setDefaults") != null) {
				req.mCurrent.put("page", "com.other.AdminChart");
				HttpHandler.getInstance().processChain(req);
			} else {

				if (req.mCurrent.get("delete") != null || req.mCurrent.get("sys_delete") != null) {

					if (req.mCurrent.get("sys_delete") != null) {
					//if we are deleting a system chart
						req.mCurrent.put("cs", req.mCurrent.get("sys_cs"));
					}

					// Failures are only logged, and the user is sent back to AdminChart either
					// way.
					try {
						bm.deleteChart(Integer.parseInt(req.getAttribute("cs")));
						AdminChart.getChartMenu(req);
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
					req.mCurrent.put("page", "com.other.AdminChart");
					HttpHandler.getInstance().processChain(req);
					return;
				}

				if (req.mCurrent.get("runChart") != null) {
					cs = (ChartStruct)req.mCurrent.get("runChart");
					cs.populateRequest(req);
					MainMenu.getSetDefinition(req);
				} else {

					SetDefinition sd = MainMenu.getSetDefinition(req);
					long filterId = -2;
					//first check if the request has the filter id
					try {
						// A filter id in the request wins. Otherwise the id kept from the last run
						// is used, or -2 if there is none.
						filterId = Long.parseLong(req.getAttribute("event_sys_fs"));
					} catch (Exception ex) {
						if (req.mLongTerm.get("chartFilterId") != null) {
							filterId = ((Long)req.mLongTerm.get("chartFilterId")).longValue();
						}
					}

					// -2 and -3 leave the current filter unchanged, -1 means a new empty filter
					if (!(filterId == -2 || filterId == -3)) {
						if (filterId == -1) {
							sd.mFilterStruct = new FilterStruct(bm.mContextId);
						} else {
							try {
								sd.mFilterStruct = bm.getFilter(filterId);
							} catch (Exception ex) {
								ExceptionHandler.handleException(ex);
							}
						}
					}
					// Stored even when it is -2 or -3, so the next run without event_sys_fs reuses
					// the same choice.
					req.mLongTerm.put("chartFilterId", new Long(filterId));
					String chartName = req.getAttribute("chartName");
					if (chartName != null) {
						chartName = CheckMailSearch.commaReplacer(chartName);
					}

					try {
						// A chart is saved only when it has a non-empty name and the SaveChart
						// flag is set.
						if ((chartName != null)
							 && (chartName.length() > 0)
							 && req.mCurrent.get("SaveChart") != null) {

							cs = ChartStruct.populateChartStruct(req);

							ChartStruct existing = null;

							if (req.mCurrent.get("SystemChart") != null) {

								existing = bm.getSystemChart(up.mLoginId, chartName);

							} else {

								existing = bm.getChart(up.mLoginId, chartName);
							}

							// Reusing the existing id and filename makes a save under an existing
							// name overwrite that chart rather than add a second one.
							if (existing != null) {

								cs.mChartId = existing.mChartId;
								cs.mFilename = existing.mFilename;

							}

							bm.storeChart(cs);
							bm.addChart(cs);
							AdminChart.getChartMenu(req);
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e);
					}
				}
			}

			if (!Chart.useBufferImage()) {
				try {
					// Creating a Frame checks whether AWT can run here. When it cannot, the error
					// page is set without calling processChain.
					new Frame();
				} catch (NoClassDefFoundError ncdfe) {
					ExceptionHandler.handleException(ncdfe);
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "Internal Error: Charting functionality not available.  Please review logs or contact technical support.");
					return;
				} catch (InternalError ie) {
					ExceptionHandler.handleException(ie);
					req.mCurrent.put("page", "com.other.error");
					req.mCurrent.put("errorMessage", "Internal Error: Charting functionality not available.  Please review logs or contact technical support.");
					return;
				}
			}

			StringBuffer charts = new StringBuffer();
			for (int c = 0;c < Chart.CHARTS3D.length;++c) {
				charts.append(
					"<A HREF=\"<SUB URLADD>&page=com.other.DrawChart&chart=" + Chart.CHARTS3D[c]
						+ "\">" + Chart.CHARTS3D[c] + "</a><br>");
			}
			req.mCurrent.put("charts", charts.toString());

			boolean twoCriteria = false;
			String choice1 = req.getAttributeOrDefault("choice1", AdminChart.FIELD1);
			req.mLongTerm.put("choice1", choice1);
			String choice2 = req.getAttributeOrDefault("choice2", AdminChart.FIELD2);
			// There are two criteria only when the choices differ. The pie chart note below
			// depends on this.
			twoCriteria = (!choice1.equals(choice2));

			req.mLongTerm.put("choice2", choice2);
			String chartType = Chart.STACK;
			if (req.mCurrent.get("chart") != null) {
				// Use the value from the chart link
				chartType = (String)req.mCurrent.get("chart");
				// A name from the chart links sets choice3 to its index, and sets c3D from whether
				// the name carries the 3D prefix. An unmatched name is used as given and leaves
				// both unchanged.
				boolean found = false;
				for (int i = 0;!found && i < Chart.CHARTS.length;++i) {
					if (Chart.CHARTS[i].equals(chartType)) {
						found = true;
						req.mLongTerm.put("choice3", "" + i);
						req.mLongTerm.put("c3D", "0");
					} else if (("3D " + Chart.CHARTS[i]).equals(chartType)) {
						found = true;
						req.mLongTerm.put("choice3", "" + i);
						req.mLongTerm.put("c3D", "1");
					}
				}
			} else {
				String choice3 = req.getAttributeOrDefault("choice3", "1");

				try {
					// Only the first choice3 value is used. If it is missing or not a valid index,
					// the type stays Chart.STACK.
					chartType = Chart.CHARTS[Integer.parseInt(req.getAttributes("choice3")[0])];
				} catch (Exception e) {
				}

				req.mLongTerm.put("choice3", choice3);
			}

			StringBuffer errorString = new StringBuffer();
			if ((chartType.equals(Chart.PIE) || chartType.equals(Chart.PIE3D))
				 && twoCriteria) {
				errorString.append("Note: Pie charts show only one criteria. The second criteria chosen is omitted.");
			}

			String c3D = null;
			// On add, c3D comes from a checkbox, so its absence means 0. Other actions keep the
			// stored value.
			if ("add".equals(action)) {
				if (req.mCurrent.get("c3D") == null) {
					req.mLongTerm.put("c3D", "0");
				} else {
					req.mLongTerm.put("c3D", "1");
				}
			}
			//only add 3D infront of the chart type if there is not definite type already set OR if the user clicked 3D infront of a 2d chart
			if (req.mLongTerm.get("c3D") != null && chartType.indexOf("3D") == -1 && ((String)req.mLongTerm.get("c3D")).equals("1")) {
				chartType = "3D " + chartType;
			}
			req.mLongTerm.put("ChartType", chartType);

			String period = req.getAttributeOrDefault("Period", "month");
			req.mLongTerm.put("Period", period);

			String firstDay = req.getAttributeOrDefault("firstDay", "Sunday");
			req.mLongTerm.put("firstDay", firstDay);

			// A non-numeric date part throws NumberFormatException here.
			Integer SD1day = new Integer(req.getAttributeOrDefault("SD1day", "1"));
			req.mLongTerm.put("SD1day", SD1day);

			Integer SD1month = new Integer(req.getAttributeOrDefault("SD1month", "0"));
			req.mLongTerm.put("SD1month", SD1month);

			Integer SD1year = new Integer(req.getAttributeOrDefault("SD1year", "2004"));
			req.mLongTerm.put("SD1year", SD1year);

			Integer ED1day = new Integer(req.getAttributeOrDefault("ED1day", "1"));
			req.mLongTerm.put("ED1day", ED1day);

			Integer ED1month = new Integer(req.getAttributeOrDefault("ED1month", "0"));
			req.mLongTerm.put("ED1month", ED1month);

			Integer ED1year = new Integer(req.getAttributeOrDefault("ED1year", "2004"));
			req.mLongTerm.put("ED1year", ED1year);

			processMargin(req, "lMargin", "Left", errorString);
			processMargin(req, "rMargin", "Right", errorString);
			processMargin(req, "tMargin", "Top", errorString);
			processMargin(req, "bMargin", "Bottom", errorString);

			processChartHeightOrWidth(req, "cWidth", "width", errorString);
			processChartHeightOrWidth(req, "cHeight", "height", errorString);
			String legend = req.getAttributeOrDefault("legend", "0");
			req.mLongTerm.put("legend", legend);

			// Same checkbox rule as c3D.
			if ("add".equals(action)) {
				if (req.mCurrent.get("showValues") == null) {
					req.mLongTerm.put("showValues", "0");
				} else {
					req.mLongTerm.put("showValues", "1");
				}
			}

			req.mCurrent.put("drawChartNote", errorString.toString());

			// Fetched again so that the filter chosen above is the one described.
			SetDefinition sd = MainMenu.getSetDefinition(req);
			FilterStruct fs = sd.mFilterStruct;
			if (fs != null) {
				req.mCurrent.put("M_FILTERDEF", fs.toHtmlString("com.other.DrawChart", req));
			}

		}

	}

}
