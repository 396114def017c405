/*
 * Lets an admin edit extra CSS stored in the ADDITIONAL_CSS config hashtable. The CSS is stored
 * encoded, with line breaks as <SUB NL> and commas as <SUB COMMA>. wrapAdditionalCSS decodes the
 * commas and wraps the text in a style element, which is pushed into every session after an edit.
 * A clear request restores the defaults before the table is read.
 */
package com.other;

import java.util.Hashtable;

public class AdminCSS implements Action
{
  public void process (Request req)
  { if (req.mLongTerm.get ("ADMIN") == null)
    { req.mCurrent.put ("page", "com.other.error");
      req.mCurrent.put ("errorMessage", "<SUB sErrorNoPermission>");
      return;
    }
    AdminMenu.getAdminSelectMenu (req);

    // The clear runs before the hashtable is read, so the form shows the reset values.
    if (req.mCurrent.get ("clear") != null)
    { ContextManager.getBugManager (req).addAdditionalCSSDefaults (false);
    }
    ConfigInfo ci = ContextManager.getConfigInfo (req);
	String hashName = ConfigInfo.ADDITIONAL_CSS;
    Hashtable h = ci.getHashtable (hashName);
    String css = (String) req.mCurrent.get ("css");
    // An empty submission changes nothing.
    if (req.mCurrent.get ("submit") != null &&
        css != null && css.length() > 0)
	{ req.mCurrent.put ("resultString", "<SUB sAdditionalCSSUpdated><BR><BR>");
      updateAdditionalCSS (css, h, ci.mContextId);
    }
    // Only commas are decoded for display; line breaks keep their <SUB NL> markers.
    req.mCurrent.put ("cssValue",
      CheckMailSearch.substitute ("" + h.get ("css"), "<SUB COMMA>", ","));
  }

  public static void updateAdditionalCSS (String css, Hashtable h, int contextId)
  { updateAdditionalCSS (css, h, false, contextId);
  }

  public static void updateAdditionalCSS (String css, Hashtable h,
    boolean init, int contextId)
  { css = CheckMailSearch.substitute (css, "\r\n", "<SUB NL>");
    css = CheckMailSearch.substitute (css, "\r", "<SUB NL>");
    css = CheckMailSearch.substitute (css, "\n", "<SUB NL>");
    css = CheckMailSearch.substitute (css, ",", "<SUB COMMA>");
    h.put ("css", css);
    try
    { ContextManager.getConfigInfo (contextId).updateHashtable (ConfigInfo.ADDITIONAL_CSS, h);

      // With init true the config is saved but live sessions are left unchanged.
      if (!init)
      { SessionTable.setInAllSessions ("ADDITIONAL_CSS", wrapAdditionalCSS (css), contextId);
      }
    }
    catch (Exception e)
    { ExceptionHandler.handleException (e);
    }
  }

  /**
   * E.g. stored "a<SUB COMMA>b" comes back as "a,b" inside style tags, with its line-break markers
   * kept.
   */
  public static String wrapAdditionalCSS (String css)
  { css = CheckMailSearch.substitute (css, "<SUB COMMA>", ",");
    return "<SUB NL><style type=\"text/css\"><SUB NL>" +
           css + "<SUB NL></style>";
  }
}
