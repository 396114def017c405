/*
 * Keeps a show or hide state for row fields at each level in mLongTerm, under keys
 * rowFieldsDisplay plus the level, where level -1 is the top. The toggleRowFields action flips one
 * level and returns the empty page. The update action rewrites every level posted by the options
 * form. Unless the action was a toggle, checkbox markup is then built from the stored states.
 */
package com.other;

import java.util.Set;

public class QuickRowFieldOptions implements Action {

    /**
     * The level parameter becomes the key suffix, with -1 when it is absent; for example, level=2
     * selects rowFieldsDisplay2.
     */
    public String levelSuffix(Request req) {
		String level = (String) req.mCurrent.get("level");
		String suffix = "-1";
    	if (level != null) {
			suffix = level;
		}
		return suffix;
    }

    @Override
	public void process(Request req) {
		String action = (String) req.mCurrent.get("action");
		if ("toggleRowFields".equals(action)) {
            String suffix = levelSuffix(req);
            String rfState = req.getAttribute("rowFieldsDisplay" + suffix);
            // A state containing display:none is shown by removing the stored entry, and any other
            // state is stored as hidden.
            if (rfState.indexOf("display:none") > 0) {
				req.mLongTerm.remove("rowFieldsDisplay" + suffix);
			} else {
				req.mLongTerm.put("rowFieldsDisplay" + suffix, "hidden");	
			}
            req.mCurrent.put("page", "com.other.empty");
			return;
		} else if ("update".equals(action)) {
			// Each hidden rowFieldsOptionN input marks a level that was on the form, and browsers
			// omit unchecked checkboxes, so a missing showRowFieldsN stores hidden.
			Set<String> keys = req.mCurrent.keySet();
			for(String key: keys) {
				if (key.startsWith("rowFieldsOption")) {
					String showKey = key.replace("rowFieldsOption", "showRowFields");
					String longTermKey = key.replace("rowFieldsOption", "rowFieldsDisplay");
					if ("on".equals(req.mCurrent.get(showKey))) {
						req.mLongTerm.put(longTermKey, "visible");
					} else {
						req.mLongTerm.put(longTermKey, "hidden");
					}
				}
			}
		}

		// The top level is checked unless its stored value contains hidden, so having no entry
		// counts as shown.
		if (req.mLongTerm.get("rowFieldsDisplay-1") == null || req.mLongTerm.get("rowFieldsDisplay-1").toString().indexOf("hidden") < 0) {
			req.mCurrent.put("showRowFields-1CHECKED", "CHECKED");
		}
		String subLevels = "";
		Set<String> keys = req.mLongTerm.keySet();
		for (String key: keys) {
			if (key.startsWith("rowFieldsDisplay")) {
				// The text after the prefix is parsed as the level, and negative levels are
				// skipped because the top level is handled above.
				int level = Integer.parseInt(key.substring("rowFieldsDisplay".length()));
				if (level < 0) {
					continue;
				}

				// A level with no hidden marker is shown checked.
				String isChecked = " checked";
				// the checkbox reflects the current showRowFields state at this level
				if(req.mLongTerm.get(key) != null) {
					if (req.mLongTerm.get(key).toString().indexOf("hidden") >= 0) {
						isChecked = " ";
					}
				}
				subLevels += 
					"<div class='col-sm-10'>" + 
					"  <div class='form-check'>" + 
					"    <input type=hidden name='rowFieldsOption" + level +"'>" + 
					"    <input class='form-check-input' type='checkbox' id='showRowFields" + level + "' name='showRowFields"+ level + "'" + isChecked + ">" +
					"    <label class='form-check-label pl-2' for='showRowFields"+ level + "'>" +
					"     Show Child Row Fields  (level "+ level + ")" +
					"    </label>" +
					"  </div>" +
					"</div> <p> ";
			}
		}
		req.mCurrent.put("subLevels", subLevels);
	}
}
