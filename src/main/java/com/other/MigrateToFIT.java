/*
 * Switches an installation in the working directory over to fit.jar. It checks that fit.jar
 * exists, backs up every .lax file, and only then rewrites their class path and main class; next
 * it backs up and appends to server.cfg and writes ignore.cfg. Each step reports through
 * outputMessage, which appends to migrate.out and to the static output text printed whenever
 * doMigrate returns. The type, FBT or FIT, picks which jar name is replaced and which template
 * line is appended.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.util.Date;

public class MigrateToFIT
  {
  public static final String LAXPATH="lax.class.path=";
  public static final String MAINCLASS="lax.main.class=";
  public static final int FBT=0, FIT=1;
  /**
   * Static and never cleared, so a second doMigrate in one process prints the first run's messages
   * again.
   */
  public static String output="";
  
  /**
   * Returns false as soon as a step throws; steps already done are not undone, so edited .lax
   * files stay edited while their backups remain on disk.
   */
  public static boolean doMigrate(int type) 
    {    
    // Check for FIT.jar
    outputMessage("Migrating to FIT "+new Date());
    File f= new File("fit.jar");
    if (!f.exists())
      {
      outputMessage("fit.jar not found in installation directory.  \nPlease download it from the following page: http://www.tracker-vendor.example/support/upgrades.html");
      System.out.println(output);
      return false;
      }
    //get list of all lax files in directory
    CustomFileFilter laxFilter=new CustomFileFilter();
    laxFilter.addString(".lax");      
    f= new File(".");
    String[] laxFiles=f.list(laxFilter);
    outputMessage("Updating lax file...");
    //create backups
    for (int i=0;i<laxFiles.length;++i)
      {
      // Skips names starting with "backup", such as backupapp.lax, so earlier backups are neither
      // backed up again nor rewritten; the second loop uses the same test.
      if (laxFiles[i].indexOf("backup")!=0)
        {
        outputMessage("Found "+laxFiles[i]);
        try 
          {
          outputMessage("Backing up "+laxFiles[i]+" as "+backupFile(laxFiles[i]));
          }
          catch (Exception ex)
            {
            outputMessage("Backup of "+laxFiles[i]+" failed.\n");
            outputMessage("",ex);
            System.out.println(output);              
            return false;
            }
        }
      }
    //alter lax file
    for (int i=0;i<laxFiles.length;++i)
      {
      if (laxFiles[i].indexOf("backup")!=0)
        {
        String out="";        
        try 
          {
          out+="Updating "+laxFiles[i]+"... ";
          updateLaxFile(laxFiles[i], type);
          out+="done.";
          }
          catch (Exception ex)
            {
            out+="failed:\n";
            outputMessage(out);
            outputMessage("",ex);
            System.out.println(output);                            
            return false;
            }
        outputMessage(out);
        }
      }

    // The inner catch reports a failed backup and returns on its own, so the outer catch sees only
    // failures of updateServerFile.
    String out="";
    try 
      {
      //create backup of server.cfg
      try
        {
        outputMessage("Backing up server.cfg as "+backupFile("server.cfg"));
        } catch (Exception ex)
        {
        outputMessage("Backup of server.cfg failed.\n");
        outputMessage("",ex);
        System.out.println(output);
        
        return false;
        }
      out="Updating server.cfg... ";
      updateServerFile(type);
      out+="done.";
     
      } catch (Exception ex) 
        {
        out+="failed:\n";
        outputMessage(out);
        outputMessage("",ex);
        System.out.println(output);
        return false;        
        }
    outputMessage(out);
    /*ignore*/
    out="Creating ignore.cfg file...";
    try
      {
      // Overwrites any existing ignore.cfg with the single line ".bug".
      FileOutputStream fos=new FileOutputStream("ignore.cfg");
            
      PrintWriter pw=new PrintWriter(fos);
      //write data
      pw.write(".bug\n");
      pw.close();
      out+="done.";
      } catch (Exception ex)
        {
        out+="failed:\n";
        outputMessage(out);
        outputMessage("",ex);
        System.out.println(output);                    
        return false;
        }
    outputMessage(out);    
    System.out.println(output);    
    return true;
    }
  
  /**
   * Picks the first free name: "backup"+filename, then backup001, backup002 and so on; with
   * backupapp.lax and backup001app.lax present, app.lax is copied to backup002app.lax. The copy
   * goes byte by byte through buffered streams and the chosen name is returned.
   */
  public static String backupFile(String filename) throws Exception
    {
    String backupName="backup"+filename;
    File f=new File(backupName);
    int c=0;
    DecimalFormat df=new DecimalFormat("000");    
    while (f.exists())
      {
      backupName="backup"+df.format(++c)+filename;
      f=new File(backupName);
      }
    FileInputStream in=new FileInputStream(new File(filename));
    BufferedInputStream bin=new BufferedInputStream(in);
    FileOutputStream out=new FileOutputStream(f);
    BufferedOutputStream bout=new BufferedOutputStream(out);
    int i;
    while ((i=bin.read())!=-1)
      bout.write(i);
    bout.close();
    bin.close();
    out.close();
    in.close();
    return backupName;
    }
  
  
  /**
   * Reads the file as ISO-8859-1, edits it line by line and writes it back over itself, ending
   * every line with "\n". For FBT, "lax.class.path=lib.jar;bugserver.jar" becomes
   * "lax.class.path=lib.jar;fit.jar", replacing only the first match on the line; FIT does the
   * same for issueserver.jar.
   */
  public static void updateLaxFile(String filename, int type) throws Exception
    {
    File f=new File(filename);
    BufferedReader br=getProperBufferedReader(new FileInputStream(f));
    StringBuffer sb=new StringBuffer(2000);
    String line;

    String jar="bugserver.jar", main="BugTrack";
    if (type==FIT)
      {
      jar="issueserver.jar";
      main="IssueTrack";
      }
      
    try
      {      
      while ((line=br.readLine())!=null)
        {
        if (line.indexOf(LAXPATH)>=0 && line.indexOf(jar)>=0)
          line=line.substring(0,line.indexOf(jar))+"fit.jar"+line.substring(line.indexOf(jar)+jar.length());
        // Any line containing the main-class key is replaced whole, whatever it held before.
        if (line.indexOf(MAINCLASS)>=0)
          line="lax.main.class=Fit";
          
        sb.append(line+"\n");
        }
      } catch (Exception ex) {ex.printStackTrace();}
    br.close();
    
    //write out the file
    byte[] byteArray=getByteArray(sb.toString());    
    DataOutputStream dos=new DataOutputStream(new FileOutputStream(f));
    dos.write(byteArray);
    dos.close();    
    }

  /**
   * Scans server.cfg until a line starting with "EnableDB=1", then appends the template line for
   * the type, with any type other than FBT getting the issuetrack one, plus
   * ActiveModules=enterprise if that line was found. Because it appends, a second run adds the
   * lines again.
   */
  public static void updateServerFile(int type) throws Exception
    {
    String line;
    boolean enterprise=false;
    BufferedReader br=getProperBufferedReader(new FileInputStream(new File("server.cfg")));
    while ((line=br.readLine())!=null && !enterprise)
      enterprise=line.indexOf("EnableDB=1")==0;
    br.close();
    FileWriter fw=new FileWriter("server.cfg", true);    

    if (type==FBT) fw.write("Context0TemplateFile=bugtracktemplate.jar\n");
    else fw.write("Context0TemplateFile=issuetracktemplate.jar\n");

    if (enterprise) 
        fw.write("ActiveModules=enterprise\n");
    fw.close();
    }
  


	/**
	 * Tries three names for the ISO-8859-1 charset in turn and returns the first reader that can
	 * be made; if none works it reports the last error and returns null.
	 */
	public static BufferedReader getProperBufferedReader(InputStream is) throws IOException 
	  {
    BufferedReader br=null;
    /*try one character set name at a time, falling back to the alternative names for ISO-8859-1*/
    try 
      {
      br=new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
      } catch (Exception e) 
        {
        try 
          {
          br=new BufferedReader(new InputStreamReader(is, "ISO8859_1"));
          } catch (Exception ex2) 
            {
            /*latin-1? try it anyway*/
            try 
              {
              br=new BufferedReader(new InputStreamReader(is, "LATIN1"));
              } catch (Exception ex3) 
                {
                ExceptionHandler.handleException(ex3);
                }
            }
        }
      return br;      
	  } //end getProperBufferedReader 
	
  /**
   * Encodes with the same three charset names as getProperBufferedReader, reporting each failure;
   * if all fail it returns null.
   */
  public static byte[] getByteArray(String contents) 
    {
    byte[] byteArray = null;
    try 
      {
      byteArray = contents.getBytes("ISO-8859-1");
      } catch (Exception e1) 
        {
        ExceptionHandler.handleException(e1);
        try 
          {
          byteArray = contents.getBytes("ISO8859_1");
          } catch (Exception e2) 
            {
            ExceptionHandler.handleException(e2);
            try 
              {
              byteArray = contents.getBytes("LATIN1");
              } catch (Exception e3) 
                {
                ExceptionHandler.handleException(e3);
                }
            }
        }
    return byteArray;
    } //end getByteArray  

  
  public static void outputMessage(String message)
    {
    outputMessage(message, null);
    }
  
  /**
   * Opens migrate.out in append mode on each call, so messages from every run pile up there. The
   * stack trace goes only to the file, not into output; if the file can't be opened, the message
   * is also left out of output, since that append comes after.
   */
  public static void outputMessage(String message, Exception ex)
    {
    try
      {
      FileOutputStream fos=new FileOutputStream("migrate.out", true);
      PrintWriter pw=new PrintWriter(fos);
      pw.write(message+"\n");
      output+=message+"\n";
      if (ex!=null) ex.printStackTrace(pw);
      pw.close();
      } catch (Exception e)
        {
        System.err.println("Problems writing ouput file:\n");
        e.printStackTrace();
        }
    }


  }
