/*
 * Spell-checks the words sent as request fields "0", "1", "2", … and stores in "message" a script
 * line that assigns the results to an array named data. The dictionary is loaded once per class
 * from file.dic, and a load failure is only logged.
 */
package com.other;

import com.swabunga.spell.engine.SpellDictionary;
import com.swabunga.spell.engine.SpellDictionaryHashMap;
import com.swabunga.spell.engine.Word;

import java.io.File;
import java.util.List;

public class Spell implements Action,SecurityOverride 
{
	private static SpellDictionary mDict = null;
	static
	{
		try
		{
			mDict = new SpellDictionaryHashMap(new File("file.dic"));
		}
		catch (Exception ex)
		{
			ExceptionHandler.handleException(ex);
		}
	}
    public void process(Request req) 
    {
    	StringBuffer ret = new StringBuffer("data = [");
    	int wordIndex = 0;
    	String word = null;
    	boolean done = false;
    	// Words are read from consecutive numeric keys until the first missing one, so a gap ends
    	// the list. No words at all gives "data = [];".
    	do
    	{
    		word = (String)req.mCurrent.get("" + wordIndex);
    		if (word == null) done = true;
    		else
    		{
	    		if (wordIndex > 0) ret.append(",");
	    		// Each correct word yields [1]. Each wrong word yields [0,[...]] with up to 10
	    		// quoted suggestions. For example, "teh","the" gives data =
	    		// [[0,["the",...]],[1]];.
	    		if (mDict.isCorrect(word)) ret.append("[1]");
	    		else
	    		{
	    			ret.append("[0,[");
	    			List suggestions = mDict.getSuggestions(word,10);
	    			for (int c = 0; c < suggestions.size(); c++)
	    			{
	    				Word suggest = (Word)suggestions.get(c);
	    				if (c > 0) ret.append(",");
	    				ret.append("\"" + suggest + "\"");
	    			}
	    			ret.append("]]");
	    		}
    		}
    		wordIndex++;
    	}
    	while (!done);
    	ret.append("];\r\n");
		req.mCurrent.put("message",ret.toString());
    }
   
}
