package com.other;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;

import java.io.File;
import java.util.List;

public class SpellCheckAction implements Action, SecurityOverride
{
	private static SpellDictionary dictionary = null;
	
	/**
	 * Loaded once per class load, from a path relative to the working directory, and shared by all
	 * requests.
	 */
	static
	{
		try
		{
			dictionary = new SpellDictionaryHashMap(new File("file.dic"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
	
	public void process(Request request)
  	{
		// Start the JavaScript data array
		StringBuffer message = new StringBuffer("data = [");
		
		// For each expected request parameter
		int i = 0;		
		// Words come as parameters 0, 1, 2 and so on; the first missing index ends the loop, so
		// words after a gap are ignored.
		boolean done = false;
		do
		{			
			// Get next word
			String word = (String) request.mCurrent.get("" + i);
			
			// If there are no more
			if (word == null)
			{
				// All done
				done = true;
			}
			else
			{
				// Append delimiter
				if (i > 0)
				message.append(",");
				
				// Add data from spell check
				if (dictionary.isCorrect(word))
				{
					// If the word is correct, add a single 1
					message.append("[1]");
				}
				else
				{
					// If the word is incorrect, add the string 0 followed by a list of suggestions
					message.append("[0,[");
					// At most 10 suggestions; two words, the second misspelt, give
					// [[1],[0,["s1","s2"]]].
					List list = dictionary.getSuggestions(word, 10);
					for (int j = 0; j < list.size(); j++)
					{
						Word suggestion = (Word) list.get(j);
						if (j > 0)
							message.append(",");
						message.append("\"" + suggestion + "\"");
					}
					message.append("]]");
				}
			}
			i++;
		}
		while (done == false);
		
		// Add closing statements
		message.append("];\r\n");
		
		// Return the final data
		request.mCurrent.put("message", message.toString());
	}
}
