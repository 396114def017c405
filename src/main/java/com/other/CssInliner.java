package com.other;

import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Inlines all css styles inside the provided html
 * does not rewrite files, only inlines styles in the given String (html)!
 *
 *
 */
public class CssInliner 
{

	/**
	 * Inlines all styles defined in the <style> tags
	 * to the real elements where they belong.
	 * After inlining, all style-tags are removed.
	 * @param htmlWithStyle
	 * @return String for html and css
	 */
	public static String inlineCss(String htmlWithStyle)
	{
	    return inlineCss(htmlWithStyle, false);
	}
	
	/**
	 * Applies each style block's rules to the matching elements, then removes the block and
	 * returns the whole serialized document. On any failure the input comes back unchanged.
	 */
	public static String inlineCss(String htmlWithStyle, boolean addCheats)
	{
		try
		{
			String stylestart = "style";
			
			// now lets parse
			Document doc = Jsoup.parse(htmlWithStyle);
			Elements els = doc.select(stylestart);
			
			//go troug all stylestarts
			for(int i=0;i < els.size();i++)
			{
				Element e = els.get(i);
			

				// select the text of the style tag
				String rules = (e.getAllElements()).get(0).data();

				rules = rules.replaceAll("(?<!:)//.*",""); //remove ending comments
				// This must run before line breaks are removed. '.' does not cross lines, so only
				// comments opened and closed on one line go, and greedy matching also removes any
				// text between two such comments on a line.
				rules = rules.replaceAll("/\\*.*\\*/",""); //remove multiple line comments
				rules = rules.replaceAll("\n",""); //remove linebreak
				rules = rules.trim();
				
				String delims = "{}";
				// Tokens are taken in pairs, selector then declarations, so the rules must be
				// flat. A nested block such as @media shifts the pairing.
				StringTokenizer st = new StringTokenizer(rules, delims);
				
				// A trailing selector with no declarations is dropped.
				while (st.countTokens() > 1)
				{
				   //get selector and properties
				   String sel = st.nextToken();
				   String prop = st.nextToken();
				   if (sel.indexOf("<!--") != -1)
				   sel = sel.substring(sel.indexOf("<!--")+"<!--".length(),sel.length()); //remove comments that belong to selector

				   if (sel.indexOf(":") >= 0)
					   sel = sel.replaceAll("[Aa][\\.[a-zA-Z0-9]+]*:[a-zA-Z0-9]+", "ignore"); //replace anchor selectors with a :pseudo state
				   
				   prop = prop.trim();
				   // Spacing is normalized so property names parse the same way as the existing
				   // inline style.
				   prop = Util.replaceString(prop, "  ", " ");
				   prop = Util.replaceString(prop, ", ", ",");
				   prop = Util.replaceString(prop, ": ", ":");
				   prop = Util.replaceString(prop, "; ", ";");
				   // concatenate properties y / n
				   if (prop.length() > 0 && prop.endsWith(";") == false)
				        prop = prop + ";";

				    //select and ammend all selected elements
					try
					{
						// A selector jsoup cannot parse, or a declaration without ':', only skips
						// that rule; the others are still applied.
						Elements selectedElements = doc.select(sel);
						
						for(int j=0;j<selectedElements.size();j++){
							Element selElem2 = selectedElements.get(j);
							
							// concatenate properties
							String oldProp = selElem2.attr("style");
							// if oldProp is longer than 500 chars add \n
							if (oldProp.length() > 500)
							   oldProp = oldProp + "\n";
							
							// concatenate properties y/n
							if (oldProp.length() > 0 && oldProp.trim().endsWith(";") == false)  
								oldProp = oldProp + ";";

							// Values from the style block replace same-named properties already
							// inline, and later rules replace earlier ones.
							oldProp = removeCssMess(oldProp, prop);
							selElem2.attr("style" , oldProp);							
						}
						
					} catch (Exception ex) {
					}
					
				} // END WHILE
				e.remove();
			}
			return doc.toString();
		}
		catch(Exception ex)
		{
			ExceptionHandler.handleException(ex);
			return htmlWithStyle;
		}
	}
	
	static String outlook15Cheat = "\n<style type=\"text/css\">\n" +
     "  table.info { border-collapse:collapse; }\n" +
     "  div.in { padding: 0px !important; }\n" +
     "</style>\n";
	
    /**
     * String.replace inserts the block before every "</head>", not just the first.
     */
    public static String addCheats(String in)
    {
        return in.replace("</head>", outlook15Cheat + "</head>");
    }

	/**
	 * Merges the declarations of in over those of current. Gradient backgrounds, keys starting
	 * "XX" and keys ending "-image" are dropped.
	 */
	public static String removeCssMess(String current, String in)
	{
	 	String out = "";
	 	
	 	Hashtable h = Util.string2hash(current, ":", ";", true);
		StringTokenizer st = new StringTokenizer(in, ";");

		while (st.countTokens() > 0) {
			String next = st.nextToken();
			next = Util.replaceString(next, "padding:0px 5px", "padding: 0px");
			// A declaration without ':' makes substring throw here.
			int colon = next.indexOf(":");
			String key = next.substring(0, colon).trim();
			String value = next.substring(colon + 1);
			if (key.startsWith("background") && value.indexOf("linear") >= 0)
				continue;
			if (key.startsWith("XX"))
				continue;
			if (key.endsWith("-image"))
			    continue;

			h.put(key, value);
		}
		return Util.hash2String(h, ":", ";");
		
	}
	
	/**
	 * concatenate properties
	 */
	private static String concatenateProperties(String oldProp, String newProp)
	{
		oldProp = oldProp.trim();
		// concatenate properties
		if (newProp.endsWith(";") == false) 
        	newProp = newProp + ";"; 
		// add old properties
		newProp = newProp + oldProp;
		return newProp;
	}
	
	
    public static void main(String[] args) throws Exception
    {
        String html = "<html>";
        html += "<body>";
        html += "<style>";
        html += "body{background:#FFC}";
        html += "p{XXbackground:grey;background:red}";
        html += "body, p{font-weight:bold}";
        html += "</style>";
        html += "<p style='background:green'>...</p>";
        html += "</body>";
        html += "</html>";        
        System.out.println(CssInliner.inlineCss(html));

        String test = "sdfsdf\n/*sdfsdfsdf*/aaaaa\nsdfsdf";
        Pattern p = Pattern.compile("/\\*.*\\*/", Pattern.MULTILINE);
        System.out.println(test.replaceAll("/\\*.*\\*/", ""));
        
        String test2 = "a.fit-hidden";
        System.out.println(test2.replaceAll("[Aa][\\.[a-zA-Z0-9]+]*:[a-zA-Z0-9]+", "a"));
    }		
}
