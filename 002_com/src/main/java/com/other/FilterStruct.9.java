package com.other;

public class FilterStruct implements Cloneable
{
	public int mContextId = -1;
	
	/**
	 * Returns the filter definition as a table of <tr>/<td>
	 */
	public String toHtmlTableString(UserProfile up, String td_options)
	{
		StringBuffer	html = new StringBuffer();
		String			def = this.toString(up);
		int				state=0;
		String			field="";
		String			value="";
		String			td = "<td>";
		
		// Without options, plain "<td>" cells are used.
		if ((td_options != null) && (td_options.length() > 0))
			td = "<td " + td_options + ">";
			
		// Parses "name = value, name = [a,b], ..." into rows. Commas inside brackets become "<br>"
		// instead of ending the row.
		for (int i=0; i < def.length(); i++)
		{
			char c = def.charAt(i);
			
			switch(state)
			{
				case 0:	//Looking for field name start
						if (c != ' ')
						{
							field += c;
							state = 1;
						}
						break;
						
				case 1: //Looking for field name end
						if (c == '=')
						{
							field = field.trim();
							state = 2;
						}
						else field += c;
						break;
						
				case 2:	//Looking for value or array start
						if (c == ' ')
							break;
						if (c == '[')
						{
							state = 4;
							break;
						}
						value += escapeHtml(String.valueOf(c));
						state = 3;
						break;
						
				case 3: //Looking for value end
						if (c == ',')
						{
							html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value.trim() + "</td></tr>");
							field="";
							value="";
							state = 0;
						}
						else value += escapeHtml(String.valueOf(c));
						break;
						
				case 4: //Looking for array element end
						if (c == ']')
						{
							html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value.trim() + "</td></tr>");
							field="";
							value="";
							state = 5;
						}
						else if (c == ',')
							value += "<br>";
						else
							value += escapeHtml(String.valueOf(c));
						break;
						
				// After a closing ']', everything up to the next comma is skipped.
				case 5: //Go look for next value
						if (c == ',')
							state = 0;
						break;
			}
		}
		// The last pair has no trailing comma, so it is flushed here.
		field = field.trim();
		value = value.trim();
		if ((field != "") || (value != ""))
			html.append("<tr>" + td + escapeHtml(field) + "</td>" + td+value + "</td></tr>");
		return(html.toString());
	}
	
	private static String escapeHtml(String s)
	{
		if (s == null)
			return "";
		StringBuffer out = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	public String getHtmlTableRow(UserProfile up, String td_options, Double fieldNo)
	{
		StringBuffer html = new StringBuffer();
		
		String fieldName = null,
			   value = null;
		
		// Try to find proper field name and value
		if (fieldNo != null)
		{
			// Filter field is builtin
			if (0 < fieldNo.intValue() && fieldNo.intValue() < 100)
			{
				String ret = getBuiltinString(up, new Integer(fieldNo.intValue()), "<br>");
				
				if (ret.length() > 0)
				{
					 int equals = ret.indexOf(" = ");
					 if (equals <= 0)
						 equals = ret.indexOf(" ~ ");
					 if (equals <= 0)
						 equals = ret.indexOf(" < ");
					 if (equals <= 0)
						 equals = ret.indexOf(" <= ");
					 if (equals <= 0)
						 equals = ret.indexOf(" = ");
					 if (equals <= 0)
						 equals = ret.indexOf(" >= ");
					 if (equals <= 0)
						 equals = ret.indexOf(" > ");
			
					if (equals > 0) 
					{
						fieldName = ret.substring(0, equals);
						// Adding 3 skips the three-character operator " = " along with its
						// surrounding spaces.
						value = ret.substring(equals + 3);
					}
				}
			}
			// Filter field is custom
			else if (100 <= fieldNo.intValue())
			{
				StringBuffer ret = new StringBuffer();
				Double fId = new Double(fieldNo.intValue() - 100);
				try { 
	 				// Drops the leading digit of the text form and keeps any fraction, e.g. 112.3
	 				// becomes "12.3" and then 12.3. If parsing fails, the fallback of fieldNo -
	 				// 100 keeps only the whole part.
	 				fId = Double.valueOf(fieldNo.toString().substring(1)); 
	 			} catch (Exception error) {
	 				/* IGNORE */
	 			}
				
				toStringUserField(up, fId, ret, false, "<br>");
			
				// Custom field appears in the filter definition
				if (ret.length() > 0)
				{
					int equals = ret.indexOf(" = ");
					if (equals > 0)
					{
						fieldName = ret.substring(0, equals);
						value = ret.substring(equals + 3);
					}
					else 
					{
						equals = ret.indexOf(" < ");
						if (equals < 0)
							equals = ret.indexOf(" <= ");
						if (equals < 0)
							equals = ret.indexOf(" >= ");
						if (equals < 0)
							equals = ret.indexOf(" != ");
				
						if (equals > 0) 
						{
							fieldName = ret.substring(0, equals);
							value = ret.substring(equals+1);
						}
						else
						{
							UserField uf = ContextManager.getBugManager(mContextId).getField(fId.doubleValue());
							if (uf != null)
							{
								if (ret.toString().startsWith(uf.mName))
								{
									fieldName = uf.mName;
									value = ret.toString().substring(fieldName.length());
									while (value.charAt(0) == ' ')
										value = value.substring(1);
								}
							}
						}
					}
				}
				else
				{
					UserField uf = ContextManager.getBugManager(mContextId).getField(fId.intValue());
					if (uf != null)
					{
						if (uf.mType == 11)
						{
							try 
							{
								// Column id is the fractional part of the field id
								String sCol = "" + fId.doubleValue();
								// The digits after the decimal point select the column, e.g. 12.3
								// becomes "12.3" and then column 3.
								int id = Integer.parseInt(sCol.substring(sCol.indexOf(".") + 1));
								fieldName = uf.customColumnHeading(up, id);
							}
							catch(Exception e)
							{
								ExceptionHandler.handleException(e);
							}
						}
						else
							fieldName = uf.mName;
					}
				}
			}
		}
		
		//Construct html table row
		if ((fieldName != null) && (fieldName.length() > 0))
		{
			html.append("<tr><td ");
			html.append(td_options);
			html.append(">");
			html.append(escapeHtml(fieldName));
			html.append("</td><td ");
			html.append(td_options);
			html.append(">");
			if ((value != null) && (value.length() > 0))
			{
				// Array values arrive as "[a<br>b]", and the brackets are stripped before output.
				if (value.charAt(value.length()-1) == ']')
				{
					value = value.substring(0, value.length()-1);
					if (value.charAt(0) == '[')
						value = value.substring(1);
				}
				// Escaping runs first so any markup in the value is neutralised, then only the
				// "<br>" separators passed to the string builders are turned back into real line
				// breaks.
				html.append(escapeHtml(value).replace("&lt;br&gt;", "<br>"));
			}
			else
				html.append("ALL");
			
			html.append("</td></tr>");
		}

		return html.toString();
	}
}
