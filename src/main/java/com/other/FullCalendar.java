/*
 * Builds the text of a JavaScript "events: [...]" array for a calendar view and stores it in the
 * request's current map under "calendarEvents". Only tracks whose global properties name a
 * calendar date field contribute events. For each such track it also reads the optional end-date,
 * all-day and title field ids, then walks the track's bug list and emits one object per bug that
 * has a start date. Titles pass through escapeJs before being placed inside single quotes.
 */
package com.other;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class FullCalendar
	implements Action
{
	@Override
	public void process(Request req)
	{
		StringBuffer calendarEvents = new StringBuffer("\nevents: [");

		Vector tracks = ContextManager.getAccessibleContextList(req);
		SimpleDateFormat calendarFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat calendarTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

		// The flag spans all tracks, so a comma goes before every event except the very first one
		// emitted, whichever track it comes from.
		boolean first = true;
		for (int i = 0; i < tracks.size(); i++) {
			int trackId = ((Integer) tracks.get(i)).intValue();

			String color = (String)Dashboard.mSkinColors.get((new StringBuilder()).append("")
					.append(trackId).toString());

			BugManager eventsBm = ContextManager.getBugManager(trackId);

			int trackDateField = -1;
			int trackTitleField = -1;
			int trackEndDateField = -1;
			int trackAllDayField = -1;

			UserField dateField = null;
			UserField endDateField = null;
			// Configured field ids are stored with an offset of 100
			try {
				trackDateField = Integer.parseInt((String)ContextManager.getGlobalProperties(trackId)
						.get("calendarDateField"));
				dateField = eventsBm.getField(trackDateField - 100);
			} catch (Exception e) {
			}

			// A track is skipped when its date field id is missing or unparsable, or when that id
			// does not resolve to a field; the other configured ids are optional and stay -1 when
			// absent.
			if (trackDateField < 0 || dateField == null) {
				continue;
			}

			try {
				trackEndDateField = Integer.parseInt((String)ContextManager.getGlobalProperties(trackId)
						.get("calendarEndDateField"));
				endDateField = eventsBm.getField(trackEndDateField - 100);
			} catch (Exception e) {
			}

			try {
				trackAllDayField = Integer.parseInt((String)ContextManager.getGlobalProperties(trackId)
						.get("calendarAllDayField"));
			} catch (Exception e) {
			}

			try {
				trackTitleField = Integer.parseInt((String)ContextManager.getGlobalProperties(trackId)
						.get("calendarTitleField"));
			} catch (Exception e) {
			}

			Hashtable events = eventsBm.getBugList();
			Enumeration e = events.elements();
			while (e.hasMoreElements()) {
				BugStruct bs = (BugStruct)e.nextElement();

				// Bugs with no start date are skipped before the separator is written, so no empty
				// entry or stray comma appears.
				Date eventDate = bs.getUserFieldAsDate(trackDateField - 100);
				if (eventDate == null) {
					continue;
				}

				if (!first) {
					calendarEvents.append(",");
				}
				boolean allDay = false;
				// Any failure reading the all-day field, including having no such field
				// configured, leaves the event timed; only the exact value "on" marks it all-day.
				try {
					allDay = bs.getUserField(trackAllDayField - 100).equals("on");
				} catch (Exception ex) {
				}

				calendarEvents.append("\n{");
				calendarEvents.append("\n  title: '" + escapeJs(bs.getUserField(trackTitleField - 100)) + "',");
				// A date-only pattern is used when the event is all-day or the field holds no
				// time; otherwise the pattern with a 'T' and seconds is used.
				calendarEvents.append("\n  start: '"
						+ (allDay || !dateField.mDateTime ? calendarFormat : calendarTimeFormat).format(eventDate)
						+ "',");

				// The end entry is written only when an end-date field is configured and this bug
				// has a value in it.
				if (endDateField != null) {
					eventDate = bs.getUserFieldAsDate(trackEndDateField - 100);

					if (eventDate != null) {
						calendarEvents.append("\n  end: '"
								+ (allDay || !endDateField.mDateTime ? calendarFormat : calendarTimeFormat)
										.format(eventDate) + "',");
					}
				}

				if (allDay) {
					calendarEvents.append("\n  allDay: " + allDay + ",");
				}

				calendarEvents.append("\n  track: '" + bs.mContextId + "',");
				calendarEvents.append("\n  className: 'calendarPointer',");
				calendarEvents.append("\n  id: '" + bs.mId + "'");
				// The comma is written before color because the id line has no trailing comma, so
				// the object stays well formed whether or not a color follows.
				if (color != null) {
					calendarEvents.append(",\n  color: '" + color + "'");
				}
				calendarEvents.append("\n}");

				first = false;
			}
		}
		calendarEvents.append("\n]");
		req.mCurrent.put("calendarEvents", calendarEvents.toString());
	}

	// Makes a value safe to place inside a single-quoted JavaScript string
	private static String escapeJs(Object value)
	{
		// String.valueOf turns null into the text "null" instead of throwing. Backslashes are
		// replaced first so the backslashes added by later replacements are not doubled, and "<"
		// becomes \x3c so the output never contains a literal "<".
		String s = String.valueOf(value);
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n")
				.replace("<", "\\x3c");
	}
}
