/*
 * Empty action whose process method leaves the request unchanged.
 */
package com.other;

public class FitAttachmentJavaScript implements Action, SecurityOverride
{

  @Override
  public void process (Request req)
  {
  }

}
