/*
 * Converts an HTML string to PDF bytes, choosing the converter from the "pdfExport" global
 * property of context 0. The value "wkHtml" runs an external command; any other value, or none,
 * uses FitToPD4ml. generate creates the output folder if needed. If anything throws, it prints the
 * exception and returns the bytes of a fixed message instead of a PDF, so a failure never shows up
 * as null.
 */
package com.other.pdf;

import com.other.ContextManager;
import com.other.Request;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class GeneratePDF   {

  public static String pdfDir = "PDF";
  
   public static byte[] generate(String content) {
     // Callers without a request get a new, empty Request.
     return generate(new Request(), content);
   }
        
   public static byte[] generate(Request req, String content) {
      try {
         
         File destFolderPDF = new File(pdfDir);
                 
         if (!destFolderPDF.exists()) {
             destFolderPDF.mkdirs();
         }   
                  
        Properties props0 = ContextManager.getGlobalProperties(0);

        String pdfExport = (String) props0.get("pdfExport");
        
        if ("wkHtml".equals(pdfExport)) {
                
           return useWkHtml(content);
        } else {        
           return FitToPD4ml.doConversion(req, content);
        } // end else
      } // end try
      catch (java.io.IOException e1) {
        System.out.println("Exception::" + e1);
      }
      catch (Exception e) {
        System.out.println("Exception::" + e);
      }

         return "check exception log".getBytes();
    } // end generate
   
   /**
    * Writes the content to a temporary .html file in the "PDF" folder and runs the command from
    * property "wkhtmltopdfCMD". The input and output paths are absolute, built from the working
    * directory plus "/PDF/". It then reads the PDF back and deletes both temporary files.
    */
   public static byte [] useWkHtml (String content) throws Exception {
            
        // Input and output use unique file names in the PDF folder, so conversions running at the
        // same time keep separate files.
        File htmlFile = File.createTempFile("wkhtmltopdf", ".html", new File("PDF"));
        File pdfFile = File.createTempFile("wkhtmltopdf", ".pdf", new File("PDF"));
        FileUtils.writeStringToFile(htmlFile, content);
            
        String current = new java.io.File( "." ).getCanonicalPath();

        Properties props0 = ContextManager.getGlobalProperties(0);

        Process p = Runtime.getRuntime().exec(props0.get("wkhtmltopdfCMD") 
                              + " " 
                              + current
                              + "/PDF/" + htmlFile.getName() + " "
                              + current
                              + "/PDF/" + pdfFile.getName());      

        // Blocks until the converter exits, so the output file is complete before it is read.
        p.waitFor();
        
        byte [] bytes = FileUtils.readFileToByteArray(pdfFile);
        htmlFile.delete();
        pdfFile.delete();
        
        return bytes;        
   } // end useWkHtml
  
} // eof GeneratePDF
