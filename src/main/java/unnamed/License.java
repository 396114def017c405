/*
 * Decides once, on first use, whether the installation is licensed; it then sets the bug limit and
 * the message shown to users. The constructor reads reg.bin from the work directory, XORs it with
 * bytes from a bundled resource and, if the text starts with "OK", parses colon-separated fields.
 * If a date check fails, the limit and licensed flag go back to their defaults. Any exception
 * leaves the defaults unchanged: 25 bugs, unlicensed.
 */
package unnamed;

import com.other.BugManager;
import com.other.ConfigInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.StringTokenizer;

public class License
{   
    public static License instance = null;
    public boolean checked  = false;
    
    public static String demoMessage = "This is the FREE DEMO version of Fast BugTrack.  It is limited to 25 bugs." +
                                        "\nGo to http://www.examplesoft.example/ to get the full version.";
    /**
     * This is the default bug limit. A valid license raises it to 1000000.
     */
    public static int maxBugs = 25;
    public static int licensedBugs = 9999;

    public static boolean licensed;
    private License ()
    {
        String file = ConfigInfo.getInstance().getWorkDir();
        
        try
        {
            File f = new File(file, "reg.bin");
            InputStream rd = new FileInputStream(f);
            
            // Get the string
            
            int len = 0;
            int ind = 0;
            byte[] buffer1 = new byte[1000];
            
            for (int i = 0; i < 1000; i++)
                buffer1[i] = 0;
            
            // A single read call fills at most 1000 bytes, and len is the count it actually
            // returned. An empty file gives -1, so the array allocation below throws and the catch
            // keeps the defaults.
            len = rd.read(buffer1, ind, buffer1.length);
            rd.close();
            
            // Now copy it.
            
            byte[] buffer2 = new byte[len];
            
            System.arraycopy (buffer1, 0, buffer2, 0, len);
            // BigInteger reads the bytes as a big-endian two's-complement number, so XOR below
            // combines the two byte arrays aligned at their ends.
            BigInteger encoded = new BigInteger(buffer2);
            
            // The key is read from a bundled resource
            
            byte[] keyArray = new byte[512];
            // If no loader exists yet, this call tries to create one from the given name. A
            // failure, or a null stream, ends in the outer catch with the defaults unchanged.
            InputStream kd = ResourceLoader.getInstance("").openResource("com/other/test.jpg");    	
            kd.read(keyArray,0,keyArray.length);
            kd.close();
            
            BigInteger keyDecoded = new BigInteger(keyArray);
            BigInteger decoded = encoded.xor(keyDecoded);
            // toByteArray returns the minimal two's-complement form of the result. Those bytes
            // become the license text in the platform default charset.
            byte[] bytes = decoded.toByteArray();
            
            String license = new String(bytes);
            
            if (license.indexOf("OK") == 0)
            {
                // The first token, which begins with "OK", is skipped. The second token is the
                // provider type, which selects the layout of the remaining fields.
                StringTokenizer strings = new StringTokenizer(license,":");
                boolean error = false;
                
                strings.nextToken();
                String provider = strings.nextToken();
                
                // The deprecated constructor counts years from 1900 and months from zero. Only
                // provider "1" keeps this start date, since it supplies no dates of its own.
                Date startDate = new Date(102,6-1,1,0,0,0);
                Date endDate = null;
                
                maxBugs = 1000000;
                licensed = true;
                
                if (provider.equals("1"))
                {
                    // For provider "1", the message is everything after the first five characters
                    // of the text.
                    demoMessage = license.substring(5);
                }
                else if (provider.equals("2"))
                {
                    String sd = strings.nextToken();
                    startDate = new Date(Long.parseLong(sd));
                    
                    sd = strings.nextToken();
                    // An end field of "0" means no expiry. Any other value is read as milliseconds
                    // since the epoch.
                    if (!sd.equals("0"))
                    {
                        endDate = new Date(Long.parseLong(sd));
                    }
                    
                    demoMessage = strings.nextToken();
                }
                else
                {
                    String sd = strings.nextToken();
                    startDate = new Date(Long.parseLong(sd));
                    
                    sd = strings.nextToken();
                    if (!sd.equals("0"))
                    {
                        endDate = new Date(Long.parseLong(sd));
                    }
                    
                    demoMessage = strings.nextToken();
                    try
                    {
                        // A missing or non-numeric count leaves licensedBugs at 9999.
                        licensedBugs = Integer.parseInt(strings.nextToken());
                    }
                    catch (Exception e){}
                }
                
                
                // Set the return values accordingly
                
                Date nowDate = new Date();
                
                if ((endDate != null) && (nowDate.after(endDate)))
                {
                    error = true;
                }
                
                Date releaseDate = BugTrack.releaseDate;
                // setYear changes the Date object referenced by BugTrack.releaseDate itself. The
                // check then rejects any start date earlier than one year before that release
                // date.
                releaseDate.setYear(releaseDate.getYear() - 1);
                
                if (releaseDate.after(startDate))
                {
                    error = true;
                }
                
                
                // On any date error, the limit and licensed flag go back to the unlicensed
                // defaults. The message parsed from the license is kept.
                if (error)
                {
                    System.err.println("Lincese error: Please contact Examplesoft http://www.examplesoft.example/");
                    
                    maxBugs = 25;
                    licensed = false;
                    return;
                }
            }
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * The license is evaluated only on the first call. Later calls return the cached result.
     */
    public static License getInstance()
    {
        if (instance == null)
            instance = new License();
        
        return instance;            
    }
    
    public boolean isBugLimitReached()
    {
        // The limit counts as reached once the bug count is equal to or greater than maxBugs; for
        // example, 25 bugs with the default limit.
        return getMaxBugs() <= BugManager.getList().size();
    }
    
    public boolean isLicensed()
    { return licensed; }
    
    public long getMaxBugs()
    { return maxBugs; }
    
    public String getMessage()
    { return demoMessage; }
    
    /**
     * Adds interval to each byte of the string's default-charset encoding, and the byte addition
     * wraps around. For example, "A" (65) with interval 1 becomes "B".
     */
    public static String offsetBytes(Object source, int interval)
    {
        String strng = source.toString();
        
        byte[] bytes = strng.getBytes();
    	
    	// Make the offset... and encode...
    	
    	for (int i = 0; i < bytes.length; i++)
    		bytes[i] += interval;
    	
    	return new String(bytes);
    }
}
