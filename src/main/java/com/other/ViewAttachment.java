/*
 * Serves an attachment's content over HTTP after checking that it exists, has finished uploading
 * and passes the user's security filters against its owning bug. process resolves the stored file
 * name, an optional version and the bug, then hands off to viewAttachment. viewAttachment builds
 * response headers for one of three cases: a forced binary download, a PCX converted to an inline
 * GIF, or inline content with its content type. Except for PCX, the body is either appended to RAW
 * as a string or passed as a stream under RAWINPUTSTREAM. doOmniLinguaStuff is an optional side
 * step that records downloads from certain folders on the bug.
 */
package com.other;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.imageio.ImageIO;

/**
 View the contents of an attachment.
*/ 


public class ViewAttachment implements Action
  {

     /**
      * Any failure is turned into the error page or only reported; nothing is rethrown.
      */
     public void process(Request r)
       { BugManager bm = ContextManager.getBugManager(r);

         try
           { String attachFile   = r.getAttribute("attachment"); 

             // A name ending in ".jpg" is mapped to its stored ".att" name, so "a12.jpg" becomes
             // "a12.att"; the cut is made at the first ".jpg".
             if (attachFile.endsWith(".jpg"))
               attachFile = attachFile.substring(0, attachFile.indexOf(".jpg")) + ".att";

             String versionFile  = r.getAttribute("version");
             AttachmentDescriptor ad  = bm.getAttachment(attachFile);
             AttachmentDescriptor ad_version  = null;
             // An attachment that is still uploading is refused before any version or bug lookup.
             if (ContextManager.getBugManager(r).isAttachmentUploading(ad.mAttachmentId))
                { r.mCurrent.put("page", "com.other.error");
                  r.mCurrent.put("errorMessage", "Attachment is still uploading. Please try again later!");
                  return;
                }

             // A version is used only when the parameter is non-empty and the version table holds
             // that key; otherwise ad_version stays null and the current content is served.
             if (versionFile != null && versionFile.length() > 0)
               { Hashtable versionTable = bm.getAttachmentVersionList(ad);

                 if (versionTable != null && versionTable.size() > 0)
                   ad_version = (AttachmentDescriptor)versionTable.get(versionFile);
               }

             BugStruct bs = bm.getBug(ad.mBugId);

             Vector secFilters     = (Vector)r.mLongTerm.get("SECFILTER");
             // Filters are checked only when the session has SECFILTER and the bug has no security
             // bypass.
             if (secFilters!=null && 
                !FilterStruct.checkSecurityBypass(r, bs))
                 if (!FilterStruct.bugPassesFilters(secFilters, bs, r))
                   { r.mCurrent.put("errorMessage", "<SUB sErrorNoPermission>");
                     r.mCurrent.put("page", "com.other.error");
                     return;
                   }

             ViewAttachment.viewAttachment(r, bm, ad, ad_version);
           }	

         catch (SelroriaDataAccessException adae)
           {  ExceptionHandler.handleException(adae);
              r.mCurrent.put("errorMessage", bm.getDataAccessError());
              r.mCurrent.put("page", "com.other.error");
           }
         catch (Exception e)
           { ExceptionHandler.handleException(e); }
       }

// STATIC METHODS

// BUILD THE RESPONSE FOR THE ATTACHMENT
     
     public static void viewAttachment(Request r, AttachmentManager am, AttachmentDescriptor ad)
       throws IOException, SelroriaDataAccessException
       { viewAttachment(r,am,ad,null); }
       
     /**
      * When ad_version is null, the current content is sent; otherwise that version's content is
      * sent.
      */
     public static void viewAttachment(Request r, AttachmentManager am, AttachmentDescriptor ad, AttachmentDescriptor ad_version)
       throws IOException, SelroriaDataAccessException
       {
          StringBuffer raw = new StringBuffer();

          // This GMT format is used only for the Date and Last-Modified headers of the binary
          // branch.
          SimpleDateFormat sdf = Util.getSimpleDateFormat("EEE, d MMMM yyyy hh:mm:ss z");
          sdf.setTimeZone(TimeZone.getTimeZone("GMT"));

          Properties baseProps = ContextManager.getGlobalProperties(0);
          // Download logging is turned on by enableViewAttachmentLogging in context 0's
          // properties.
          if ("1".equals(baseProps.get("enableViewAttachmentLogging")))
              {
                // .tsa files are not logged as downloads
                if (! (ad.mAttachmentFilename.endsWith(".tsa")))
                  LogAttachmentViews.logDownload(r, ad);
              }
              

   	     // This side step runs before the response is built, on every view, when
   	     // OmniLiguaFolderCount is "1".
   	     if ("1".equals(baseProps.get("OmniLiguaFolderCount")))
   	        doOmniLinguaStuff(r, ad);
   	         
          // BINARY forces a download as application/octet-stream; the content is appended by the
          // shared block below.
          if (r.mCurrent.get("BINARY") != null)
            {
              raw.append(HttpHandler.HTTP_OK +
                         "Date: " + sdf.format(HttpHandler.currentDate) + "\r\n" +
                         "Server: FastBugTrack/" + BugTrack.mVersion + "\r\n" +
                        HttpHandler.getHttpHeaders(r) +
                         "Last-Modified: " + sdf.format(HttpHandler.currentDate) + "\r\n" +
                         "Accept-Range: none" + "\r\n" +
                         "Content-Disposition: attachment; filename=\"" + ModifyBug.getAttachShortName(ad.mOriginalFilename) + "\"\r\n" +
                         "Connection: close" + "\r\n" +
                         "Content-Type: application/octet-stream" +
                         "\r\n\r\n"

                         );
            }
          else if (ad.mOriginalFilename.endsWith(".pcx"))
            {  if (r.mCurrent.get("SHOW") == null)
                 return;

               // The PCX branch writes the whole response itself and always returns, so the shared
               // content block never runs for it.
               try
                 { String pcxcontent = null;

                   if (ad_version != null)
                     pcxcontent = am.getAttachmentVersionContent(ad, ad_version);
                    else
                      pcxcontent = am.getAttachmentContent(ad);

                   // PCXimg is local to this request, so a failed read cannot serve an image from
                   // another request.
                   Image PCXimg = null;
                   ByteArrayInputStream in = new ByteArrayInputStream(AttachmentDescriptor.getByteArray(pcxcontent));

                   byte bytes[] = AttachmentDescriptor.getByteArray(pcxcontent);

                   PcxReader pr = new PcxReader();
                   PCXimg = pr.decode(in, bytes);

                  if (PCXimg == null)
                     {  r.mCurrent.put("page", "com.other.error");
                        r.mCurrent.put("errorMessage", "Unrecognized PCX: open using the [Save] link instead");
                        return;
                     }


                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
         
                  // The decoded Image is drawn onto an RGB BufferedImage because ImageIO.write
                  // needs a RenderedImage.
                  BufferedImage bi =   new BufferedImage( PCXimg.getWidth(null),  PCXimg.getHeight(null), BufferedImage.TYPE_INT_RGB);
                  bi.getGraphics().drawImage(PCXimg, 0, 0, null);

                  ImageIO.write(bi, "gif" , baos);

                  raw.append(HttpHandler.HTTP_OK +
                             "Content-Type: image/gif\r\n" +
                             "Date: " + ClientThread.rfc1123Format.format(HttpHandler.currentDate) + "\r\n" +
                             "Content-Disposition: inline; filename=file.gif\r\n" +
                             "Content-Length: " + baos.size() + "\r\n" +
                             "\r\n"
                            );
                  // toString with high byte 0 turns each byte into one char of the same value from
                  // 0 to 255, so the GIF bytes survive as a String in RAW.
                  raw.append(baos.toString(0));
            
                  r.mCurrent.put("RAW", raw.toString());
               }	

              catch (Exception e)
                { ExceptionHandler.handleException(e); }

              return;
            }
         else
            { String type = ad.mContentType;
              // When no content type is stored, it is guessed from the original file name.
              if (type == null || type.length() ==0)
                type = MailManager.tryToGetContentType(ad.mOriginalFilename);

              // Every type except PDF is sent with a sandboxing Content-Security-Policy, and
              // nosniff stops the browser from overriding the declared type.
              String sandbox = (type != null && type.trim().toLowerCase().startsWith("application/pdf"))
                                 ? "" : "Content-Security-Policy: sandbox\r\n";

              raw.append(HttpHandler.HTTP_OK + "Content-Type: " + type + "\r\n" +
                     "X-Content-Type-Options: nosniff\r\n" +
                     sandbox +
                     "Content-Disposition: inline; filename=\"" + ModifyBug.getAttachShortName(ad.mOriginalFilename) + "\"\r\n" +
                     "Date: " + ClientThread.rfc1123Format.format(new Date()) + "\r\n" +
                     HttpHandler.getHttpHeaders(r) + "\r\n" );
            }

         Properties props = ContextManager.getGlobalProperties(0);

         String enableDB = (String) props.get("EnableDB");
         String dbDriver = (String) props.get("dbDriver");

         // In database mode without ForceStreams, the content is appended as a string after the
         // headers; otherwise a stream is handed over in RAWINPUTSTREAM and RAW holds only the
         // headers.
         if (enableDB != null && enableDB.equals("1") && props.get("ForceStreams")==null)
           { String content;

             if (ad_version == null)
                content = am.getAttachmentContent(ad);
               else
                 content = am.getAttachmentVersionContent(ad, ad_version);

             raw.append(content);
           }
         else
           {
             InputStream contentStream;

             if (ad_version == null)
                contentStream = am.getAttachmentContentAsStream(ad);
             else
                 contentStream = am.getAttachmentVersionContentAsStream(ad, ad_version);

             r.mCurrent.put("RAWINPUTSTREAM", contentStream);
           }

         r.mCurrent.put("RAW", raw.toString());

       }
       
       
  // Downloads from folders 2, 3, 5 and 8 are recorded in the bug history;
  // folders 2, 3 and 5 also increment a counting user field, and folder 8
  // moves an "Invoice Submitted" bug to "Waiting on payment".

  public static void doOmniLinguaStuff(Request req, AttachmentDescriptor ad)
    { boolean update = false;

      BugManager bm = ContextManager.getBugManager(req);

      BugStruct bs = bm.getBugFromBugTable(ad.mBugId);

      // A fieldId of 0 means that no counting field is updated; folder 8 only adds history and may
      // change the status.
      int fieldId = 0;

      String status = bs.mCurrentStatus;

      if (ad.mFolderId == 2)
        { fieldId = 25;
          update = true;
        }
      else if (ad.mFolderId == 3 || ad.mFolderId == 5)
        { fieldId = 26;
          update = true;
        }
      else if (ad.mFolderId == 8)
        { update = true;
          if ("Invoice Submitted".equals(status))
            status = "Waiting on payment";
       }


      if (update)
        { try
            { AttachmentFolder folderDefault = new AttachmentFolder(ad.mBugId);

              AttachmentFolder folderRoot = bm.getAttachmentFolderRoot(ad.mBugId, null);

    	        AttachmentFolder folder = bm.getAttachmentFolder(ad.mFolderId, folderRoot, folderDefault);
            
              UserProfile up = (UserProfile)req.mLongTerm.get("userProfile");  
          
              // The entry carries the status that may have been changed above, so storing the bug
              // applies the move.
              BugEntry be = new BugEntry(req.getAttribute("login"), status, bs.mCurrentAssignedTo, "", new java.util.Date());

  	  	      if (fieldId > 0)
  	  	        { double val = bs.getUserFieldAsDouble(fieldId);

                  // The counter is read as a double, incremented, and put into the request as an
                  // int under "fieldN" for updateUserField to pick up.
                  val = val + 1;

                  req.mCurrent.put("field" + fieldId, (int) val); 

		              UserField uf = bm.getField(fieldId);

                  SubmitBug.updateUserField(req, up, uf, bs, be, "field" + fieldId, null, null);

                  // Records the bug's last-modified date in specialStaleMarker, keyed by bug id.
                  bm.specialStaleMarker.put(bs.mId, bs.mDateLastModified);
  	  	        }

              // The note names the folder and the original file, for example "Invoices Download:
              // report.pdf".
              be.setTraceField(bs.mContextId, MainMenu.NOTES, folder.mFolderName + " Download: " + ad.mOriginalFilename); 
    
              bs.addBugEntry(be);
  
  	  	        bm.storeBug(bs);
            }
            catch (Exception ex)
              { ExceptionHandler.handleException(ex); }
       	}
    }

  }
