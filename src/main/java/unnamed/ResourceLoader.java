/*
 * Holds a list of opened zip archives and looks up named entries in them in list order, returning
 * the first match. One shared instance is created by whichever getInstance overload runs first.
 * Later calls return that instance and ignore their arguments. The no-argument form opens
 * bugserver.jar if no instance exists.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The <code>ResourceLoader</code> class is used to load resources
 * from one or more Java Archive (JAR) files.
 */
public class ResourceLoader
{
    public Vector archives = new Vector();
    public static ResourceLoader instance = null;
    
    private ResourceLoader(String jarName) throws IOException
    {
        // A name that cannot be opened as a zip throws here. The exception passes through
        // getInstance, and instance stays null.
        archives.addElement(new ZipFile(jarName));
    }
    
    private ResourceLoader(Vector libraryNames) throws IOException
    {
        // Names that fail to open are skipped, so the loader may hold fewer archives than names
        // given, or none at all.
        for (int i = 0; i < libraryNames.size(); i++)
        {
            try
            {
	            archives.addElement(new ZipFile((String)libraryNames.elementAt(i)));
            }
            catch (Exception e)
            {
                continue;
            }
        }
    }
    
    /**
     * The name only matters on the first call. After that, the existing loader is returned
     * whatever name is passed.
     */
    public static ResourceLoader getInstance(String jarName) throws IOException
    {
        if (instance == null)
            instance = new ResourceLoader(jarName);
            
        return instance;
    }
    
    public static ResourceLoader getInstance(Vector libraryNames) throws IOException
    {
        if (instance == null)
            instance = new ResourceLoader(libraryNames);
            
        return instance;
    }
    
    public static ResourceLoader getInstance() throws IOException
    {
        if (instance == null)
        {
            // Only bootstrap once...
            
            System.err.println("WARNING: Boot-strapping with bugserver.jar...");
            instance = new ResourceLoader("bugserver.jar");
        }
            
        return instance;
    }

    /**
     * Gathers the entries of all archives into one Vector. If an archive fails partway through its
     * listing, the entries already added are kept and the scan moves on to the next archive.
     */
    public Enumeration listEntries() throws IOException
    {
        Vector v = new Vector();
        
        for (int i = 0; i < archives.size(); i++)
        {
            try 
            {
	            ZipFile zip = (ZipFile)archives.elementAt(i);
	            Enumeration e = zip.entries();
	            
	            while (e.hasMoreElements())
	            {
	            	ZipEntry entry = (ZipEntry)e.nextElement();
	           	 	v.addElement(entry);
	            }
            }
            catch (Exception e)
            {}
        }
        
        return v.elements();
    }
    
    /**
     * Returns a stream for the first archive that contains the entry, and the caller must close
     * it. Returns null if no archive has the entry or every attempt fails.
     */
    public InputStream openResource(String entryName)
    {
        try
        {
	        for (int i = 0; i < archives.size(); i++)
	        {
                try
                {
                    ZipFile zip = (ZipFile)archives.elementAt(i);
                    ZipEntry entry = zip.getEntry(entryName);
                    
                    InputStream stream = null;
                    
                    if (entry != null && (stream = zip.getInputStream(entry)) != null)
                    	return stream;
                }
                catch (Exception e)
                {
                    continue;
                }
	        }
        }
        catch (Exception e)
        {}
        
        return null;
    }
    
    /**
     * Searches the archives in the same order as openResource, but returns the ZipEntry itself
     * instead of its contents.
     */
    public ZipEntry findEntry(String entryName)
    {
        for (int i = 0; i < archives.size(); i++)
        {
            try
            {
	            ZipFile zip = (ZipFile)archives.elementAt(i);
	
	            if (zip.getEntry(entryName) != null)
	            	return zip.getEntry(entryName);
            }
            catch (Exception e)
            {
                continue;
            }
        }
        
        return null;
    }
}
