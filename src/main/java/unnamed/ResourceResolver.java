/*
 * Declares attribute setters, a check for whether a name is available, and a way to open a Reader
 * for it that fails with ResourceException.
 */
package unnamed;

import java.io.Reader;

public interface ResourceResolver  
{    
    public void setAttribute(String name, String value);
    public void setAttributeNs(String name, String qName, String value);
    public Reader openReader(ResourceSource src, String name) throws ResourceException;  
    public boolean isAvailable(String name);
}
