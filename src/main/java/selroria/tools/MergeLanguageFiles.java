package selroria.tools;

import com.Ostermiller.util.ExcelCSVParser;
import com.other.CfgFileHelper;
import com.other.ExceptionHandler;
import com.other.ZipReader;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class MergeLanguageFiles
	{

		public static void mergeFiles(int contextId)
			{

				Hashtable f=new Hashtable();

				try
					{
						ZipReader.getInstance().addJar("fit.jar");

						// Existing French translations, keyed by name.
						f=CfgFileHelper.readJarStream("bugs.orig/french.cfg");

						InputStream is=ZipReader.getInstance("").readFile("bugs.orig/lang.cfg");

						ExcelCSVParser parser=new ExcelCSVParser(is);

						String[] line;

						String str=new String();

						// Writes every key from lang.cfg in its order, so the output lists all
						// keys and missing translations show up with the English value.
						while((line=parser.getLine())!=null)
							{
								String name=line[0];
								String value="";

								if(line.length>1)
									value=line[1];

								// prefer the existing translation when there is one
								if(f.get(name)!=null)
									{
										value=(String)f.get(name);
									}


								// The cfg reader splits a line at its first comma, so commas and quotes
								// stay as they are; a value holding a newline is wrapped in
								// ##FITstart/##FITend so it reads back as one value.
								if(value.indexOf('\n')>=0)
									value="##FITstart\n"+value+(value.endsWith("\n")?"":"\n")+"##FITend";
								str+=name+","+value+"\n";


							}

						DataOutputStream dos=new DataOutputStream(new FileOutputStream(new File("frenchToDo.cfg")));
						// The first line, ",UTF-8" as in lang.cfg, makes the cfg readers read the
						// file as UTF-8, so it is written in UTF-8.
						dos.write(str.getBytes("UTF-8"));
						dos.close();
					}
				catch(Exception ex)
					{
						ExceptionHandler.handleException(ex);
					}


			}

	    public static void main(String[] argv)
	        {

	        	mergeFiles(0);

	        }


	}
