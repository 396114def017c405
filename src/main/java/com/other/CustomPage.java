package com.other;

/**
 * Action that puts a substitution for the requested string into the page.
 *
 */
public class CustomPage implements Action
{
  @Override
  public void process(Request req)
  {
  	// The attribute value goes into the tag as is, without escaping.
  	req.mCurrent.put("CUSTOMHTML", "<SUB " + req.getAttribute("string") + ">");
  }
}
