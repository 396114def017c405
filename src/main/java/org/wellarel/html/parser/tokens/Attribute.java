/*
 * Holds one tag attribute: the name lowercased and interned, and either a value or the valueless
 * flag, which decides whether toString gives name or name=value.
 */
package org.wellarel.html.parser.tokens;

import org.wellarel.html.parser.EntityCodec;

public class Attribute
{
  public String name;
  public String value;
  public boolean valueless;

  public Attribute(String name)
  {
    this.name = name.toLowerCase().intern();
    this.valueless = true;
  }

  public Attribute(String name, String value) {
    this.name = name.toLowerCase().intern();
    // The test uses the name as passed, before lowercasing.
    if ("value".equals(name) || "style".equals(name))
      this.value = EntityCodec.normalize(value);
    else
      this.value = value;
    this.valueless = false;
  }

  public boolean isValueless()
  {
    return this.valueless;
  }

  public String toString() {
    return this.valueless ? this.name : new StringBuffer().append(this.name).append("=").append(this.value).toString();
  }
}
