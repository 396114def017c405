/*
 * Declares operations on a server string, schema name and int length, plus transfer, which takes a
 * path with a ResourceSource and ResourceResolver. Every method may throw any Exception, so
 * callers must handle failures.
 */
package unnamed;

import java.util.Properties;

public interface DataSink
{
    public void transfer(String infoPath, ResourceSource infoSource, ResourceResolver propertyResolver, boolean authProfileWanted) throws Exception;
    public void bind(String serverEntrance, String schemaName, int reslength) throws Exception;
    public void unbind(String serverPort, String schemaName, int reslength) throws Exception;
    public void bindWithUser(String serverEntrance, String userzone, String schemaName, int reslength) throws Exception;
    public void bindWithProperties(String serverEntrance, Properties errorStatus, String schemaName, int reslength) throws Exception;
    public void bindPort(String server, int reslength) throws Exception;

    
}
