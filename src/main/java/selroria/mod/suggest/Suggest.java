/*
 * Serves prefix suggestions over contract codes. getList keeps a static cache, shared by all
 * instances, of the distinct first-column values of DATAFILE, and reloads it when the file's
 * modification time passes the stored one. process takes the request's q value and picks up to ten
 * cached codes that start with it. It then stores a sendRPCDone JavaScript call built from them
 * under JS in the request's current values, passing each string through escapeJs before quoting
 * it.
 */
package selroria.mod.suggest;

import com.other.Action;
import com.other.Request;
import com.other.SecurityOverride;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class Suggest implements Action,SecurityOverride
{

    public static String DATAFILE="data.csv";

    private static Vector mList=null;
    private static long mLastModified=0;


    public Vector getList()
    {

        try
            {
                File f=new File(DATAFILE);
                // Loads on first use or after the file changes. If the file is missing at first
                // use, the list stays empty, and because lastModified is then 0 it is not reread
                // until the file appears.
                if(mList==null||f.lastModified()>mLastModified)
                    {

                        mList=new Vector();

                        DataInputStream dis;

                        dis=new DataInputStream(new FileInputStream(f));


                        mLastModified=f.lastModified();


                        // skip the header line
                        dis.readLine();

                        String line;
                        while((line=dis.readLine())!=null)
                            {
                                // A line with no comma makes substring throw; the catch reports
                                // it, and the list keeps the codes read before that line.
                                String contract=line.substring(0,line.indexOf(","));
                                // Keeps first-seen order and drops repeats, e.g. rows A1,x / A1,y
                                // / B2,z give [A1, B2].
                                if(!mList.contains(contract))
                                    mList.addElement(contract);
                            }

                    }
            }
        catch(Exception ex)
            {
                ex.printStackTrace();
            }

        return mList;

    }

    // makes text safe to embed in a double-quoted JavaScript string
    private static String escapeJs(String s)
    {
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<s.length();i++)
            {
                char ch=s.charAt(i);
                switch(ch)
                    {
                        case '\\': sb.append("\\\\"); break;
                        case '"': sb.append("\\\""); break;
                        case '\'': sb.append("\\'"); break;
                        case '\n': sb.append("\\n"); break;
                        case '\r': sb.append("\\r"); break;
                        case '<': sb.append("\\u003c"); break;
                        case '>': sb.append("\\u003e"); break;
                        default: sb.append(ch);
                    }
            }
        return sb.toString();
    }

    @Override
    public void process(Request req)
    {

        DataInputStream dis=null;



        try
            {

                Vector results=new Vector();


                String q=(String)req.mCurrent.get("q");

                if(q==null)
                    q="";


                Vector list=getList();

                // An empty or missing q matches every code, so it returns the first ten in file
                // order; the match is case-sensitive.
                for(int c=0;c<list.size()&&results.size()<10;c++)
                    {
                        String contract=(String)list.elementAt(c);

                        if(contract.startsWith(q))
                            {
                                results.addElement(list.elementAt(c));
                            }

                    }


                // The query and the results appended below are escaped before insertion.
                StringBuffer ret=new StringBuffer("sendRPCDone(frameElement,\""+escapeJs(q)+"\", new Array(");


                for(int c=0;c<results.size();c++)
                    {
                        if(c>0)
                            ret.append(",");
                        ret.append("\""+escapeJs((String)results.elementAt(c))+"\"");
                    }

                // Example: q=AB over [AB1, XY, AB2] gives sendRPCDone(frameElement,"AB", new
                // Array("AB1","AB2"), new Array(""), new Array(""));
                ret.append("), new Array(\"\"), new Array(\"\"));");


                req.mCurrent.put("JS",ret.toString());

            }
        catch(Exception ex)
            {
                ex.printStackTrace();
            }
        finally
            {
                if(dis!=null)
                    {
                        try
                            {
                                dis.close();
                            }
                        catch(IOException e)
                            {
                                e.printStackTrace();
                            }
                    }
            }

    }
}
