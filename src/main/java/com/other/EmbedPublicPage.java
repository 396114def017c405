/*
 * Loads the template named by the source parameter into WebPageSource for embedding. It first
 * strips ".html" and refuses names that are absolute or contain a ".." segment.
 */
package com.other;

import java.io.File;

public class EmbedPublicPage implements Action
{
	public EmbedPublicPage(){}
	
	public void process(Request req)
	{
		String source = req.getAttribute("source");
		source = Util.replaceString(source,".html","");
		if (!isRelativeTemplateName(source)) return;
		String htmlContent = HttpHandler.loadTemplate(source,false);
		req.mCurrent.put("WebPageSource",htmlContent);
	}

	private static boolean isRelativeTemplateName(String name)
	{
		if (name == null) return false;
		String normalized = name.replace('\\', '/');
		if (normalized.startsWith("/") || new File(name).isAbsolute()) return false;
		// Wrapping in slashes catches ".." at the start or end, or as the whole name. For example,
		// "../x" becomes "/../x/".
		return ("/" + normalized + "/").indexOf("/../") < 0;
	}
}
