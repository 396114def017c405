/*
 * Keeps a context's attachments as files under mDir: each file is a block of CRLF-terminated
 * "Key:value" header lines followed by the raw content. Older versions live in a version directory
 * for each attachment, and folders are stored as header-only files. Loading parses these headers
 * into AttachmentDescriptor and AttachmentFolder objects and hands them to mAttachmentManager,
 * which also supplies directory names and id counter files. Storing writes the same header back,
 * so readers and writers must agree on the line order. Archiving renames files from mExtension to
 * .old and unarchiving reverses it. getInstance keeps one helper per context id, rebound to the
 * manager passed last; backup and bulk-delete helpers work over the same directory.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;

/**
 * Uses mDir, mPrefix, mExtension, mContextId, mBugManager and mLoadCount without declaring them,
 * so they are inherited. Attachment file names throughout are built as mPrefix + numeric id +
 * mExtension.
 */
public class AttachmentFileHelper
   extends FileHelper
   implements IAttachmentStorageHelper
{
   //
   // All attachment storage helpers are tied to a context ID
   // Use these static methods to get an Attachment Helper
   // for a particular context
   //
   private static Hashtable mInstanceTable = new Hashtable();
   /**
    * Replaced on every getInstance call, so the cached helper always works through the manager
    * passed most recently. Directory names, counter files and descriptor registration all go
    * through it.
    */
   protected com.other.AttachmentManager mAttachmentManager;

   // Protected to force use of getInstance()
   protected AttachmentFileHelper(AttachmentManager am)
   {
      // Directory, extension and prefix are fixed here from the first manager; later getInstance
      // calls rebind mAttachmentManager but leave these inherited values unchanged.
      super(am.getAttachmentDirectory(),
            am.getContextId(),
            am.getAttachmentExtension(),
            am.getAttachmentPrefix());
      mAttachmentManager = am;
   }

   private AttachmentFileHelper(BugManager bm)
   {
      super(bm,bm.getAttachmentExtension(),bm.getAttachmentPrefix());
      // don't set mBugManager here, use getInstance in order to use the cache
      // if it already exists
      mAttachmentManager = bm;
   }

   // shares the per-context cache with the AttachmentManager variant
   public static AttachmentFileHelper getInstance(BugManager bm) {
      // Widening to AttachmentManager sends the call through the same per-context cache, and the
      // cast inside the shared method recovers it as mBugManager.
      return getInstance((AttachmentManager)bm);
   }

   public static AttachmentFileHelper getInstance(AttachmentManager bm) {
      // One helper per context id is cached; the first manager passed for a context builds it, and
      // later calls reuse it, bound to the manager they pass (a track's manager made anew, as
      // after the install, gets the attachments and versions the helper loads and stores).
      Integer i = new Integer(bm.getContextId());
      // The key is the boxed context id, so two managers with the same id share one helper and its
      // inherited directory settings.
      if (mInstanceTable.get(i)==null) {
         AttachmentFileHelper instance = new AttachmentFileHelper(bm);
         mInstanceTable.put(i,instance);
      }
      AttachmentFileHelper ret =
         (AttachmentFileHelper)mInstanceTable.get(i);
      ret.mAttachmentManager = bm;
      // When the manager is not a BugManager the cast throws and is swallowed, leaving mBugManager
      // as it was; doLoad and init check it for null before logging.
      try { ret.mBugManager = (BugManager)bm; } catch (Exception ex) {}
      return ret;
   }

   // Reads past the attachment header and returns the number of bytes it took.
   protected long skipAttachmentHeader(DataInputStream dis)
      throws IOException
   {
      String firstLine;
      // The count lets callers subtract the header from the file length to get the content size.
      // Each line adds its characters plus 2 for the \r\n terminator that storeAttachment writes.
      long bytesRead = 0;
      firstLine = dis.readLine(); // may or may not be version
      try  {
         // Example: a first line "Version:1.0" has 11 characters and adds 13.
         bytesRead += firstLine.length() + 2;

         // In a new-style header, exactly nine lines follow the Version line in the order
         // storeAttachment writes them, so they are skipped without checking their keys. A full
         // header thus adds ten line lengths plus 20.
         if (firstLine.indexOf("Version:") == 0) {
            // Version line already read in...

            firstLine = dis.readLine(); //mAttachmentId
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mVersion
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mFolderId
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mCreator
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mComment
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mAttachmentDate
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mBugId
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mOriginalFilename
            bytesRead += firstLine.length() + 2;

            firstLine = dis.readLine(); //mContentType
            bytesRead += firstLine.length() + 2;

         } else {
            // Old-style headers carry no keys on their last lines; the creator and comment lines
            // are optional and are recognised by their lowercase prefixes.
            if (firstLine.indexOf("createdBy:") == 0) {
               // first line is creator, move on
               firstLine = dis.readLine();
               bytesRead += firstLine.length() + 2;
            }

            if (firstLine.indexOf("comment:") == 0) {
               // comment line, a timestamp may follow
               firstLine = dis.readLine();
               bytesRead += firstLine.length() + 2;
               try {
                 long l=Long.parseLong(firstLine);
                 // Only a number above 100000 is treated as a millisecond timestamp and skipped; a
                 // smaller number or non-number stays as the current line.
                 if (l>100000) {
                    // old style, if it was a timestamp
                    // probably a date in mills
                    firstLine = dis.readLine();
                    bytesRead += firstLine.length() + 2;
                 }
               } catch (Exception ex) {}
            }

            // bug id line
            firstLine = dis.readLine();
            bytesRead += firstLine.length() + 2;

            // next line will be the name of the original file
            firstLine = dis.readLine();
            bytesRead += firstLine.length() + 2;
         }
      }
      catch (NullPointerException npe)
      {
         // readLine returns null at end of stream, so a header cut short lands here and the bytes
         // counted so far are returned instead of an exception.
         ExceptionHandler.handleException(npe);
      }
      return bytesRead;
   }


   /**
    * Scans the attachment's version directory and loads every file named mPrefix + number +
    * mExtension as a version descriptor. Each one is registered with the manager, and all are
    * returned keyed by bare file name; the first argument is not read.
    */
   @Override
   public Hashtable getAttachmentVersionList(Hashtable notUsed,AttachmentDescriptor ad)
   {
      // get all the files in the version directory of the given attachment
      String dir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      File vDir = new File(mDir, dir);
      Hashtable vList = new Hashtable();
      // list returns null when the directory does not exist, which the loop condition turns into
      // an empty result.
      String[] fileList = vDir.list();

      // offset is where the numeric id starts in each matching name.
      int offset = mPrefix.length();
      for (int c = 0; fileList != null && c < fileList.length; c++)
      {
         if (fileList[c].startsWith(mPrefix) && fileList[c].endsWith(mExtension)) try
         {
            int ext_index = fileList[c].length() - mExtension.length();
            String filename = dir + "/" + fileList[c];
            // The id is the text between prefix and extension: with prefix "A" and extension
            // ".att", the name A17.att gives 17. A non-numeric middle throws into the catch, which
            // logs the name and skips that file.
            long id = Long.parseLong(fileList[c].substring(offset, ext_index));
            AttachmentDescriptor ad_version = loadAttachment(id, filename);

            // The parent's file name is what getFileSize uses to find this version again, and the
            // bare name is what the version readers join to the version directory.
            ad_version.mParentFilename = ad.mAttachmentFilename;
            ad_version.mAttachmentFilename = fileList[c];
            // Sizes the file under the parent's version directory with its header subtracted,
            // replacing the size loadAttachment set.
            ad_version.mFileSize = getVersionContentSize(ad,ad_version);

            vList.put(ad_version.mAttachmentFilename, ad_version);
            // Registration is a side effect for every caller, including doLoad, deleteAttachment
            // and unarchiveAttachmentVersions.
            mAttachmentManager.addAttachmentVersion(ad_version);
         }
         catch (Exception e)
         {
            ExceptionHandler.handleException(e);
            ExceptionHandler.addMessage("Attachment Version FileList: " + fileList[c]);
         }
      }
      return vList;
   }

   /**
    * Get a hashtable of folders for the given Bug
    *
    * Note: This method adds the folders to the hashtable
    * passed in, and then returns the default folder
    */
   @Override
   public AttachmentFolder getAttachmentFolders(Hashtable folderList,
                                AttachmentFolder folderDefault)
      throws IOException, SelroriaDataAccessException
   {
      // Each file in the folder directory whose name has the folder prefix and extension yields
      // one folder id. That id is passed, with folderList and the default, to the manager's
      // addAttachmentFolder.
      File folderDir = new File(mDir, mAttachmentManager.getAttachmentFolderDirectory());
      // listFiles returns null for a missing directory, leaving folderList untouched.
      File[] folderFile = folderDir.listFiles();
      if (folderFile != null)
      {
         for (int i = 0; i < folderFile.length; i++)
         {
            String filename = folderFile[i].getName();
            if (filename.startsWith(mAttachmentManager.getAttachmentFolderPrefix()) &&
                filename.endsWith(mAttachmentManager.getAttachmentFolderExtension()))
            {
               // A name whose middle is not a number throws NumberFormatException out of this
               // method and ends the scan.
               long fId = Long.parseLong(filename.substring(mAttachmentManager.getAttachmentFolderPrefix().length(),
                                   filename.length() - mAttachmentManager.getAttachmentFolderExtension().length()));
               mAttachmentManager.addAttachmentFolder(fId,folderList,folderDefault,folderDefault);
            }
         }
      }

      // return the default folder with the updated folder list
      return folderDefault;
   }

   // returns the default folder if the folder file is missing or doesn't match
   @Override
   public AttachmentFolder getAttachmentFolder(long fId, AttachmentFolder folderDefault)
      throws IOException, SelroriaDataAccessException
   {
      AttachmentFolder folder = folderDefault;
      String folderFile = mAttachmentManager.getAttachmentFolderFile(fId);

      BufferedReader br =null;
      try {
        // Any failure to open the file, such as a missing file, leaves br null so the default
        // folder is returned.
        br = getBufferedReader(folderFile);
      } catch (Exception ex) {} // file is not found
      if (br==null) return folderDefault;

      // file is there, read it
      String line = br.readLine();
      // Only a file whose first line starts with "Version:" is parsed; otherwise the default is
      // returned unchanged.
      if (line.indexOf("Version:") == 0)
      {
         long folder_id = folderDefault.mFolderId;
         String folder_name = null;
         long parent_folder_id = -1;
         long bug_id = -1;
         boolean is_global = false;
         long created_date = 0;
         String created_by = null;
         // Each key is optional: a line is consumed only when it starts with the expected key. A
         // missing key leaves the same line to be tested against the next key, so keys must appear
         // in the order storeAttachmentFolder writes them.
         line = br.readLine();
         if (line.indexOf("Id:") == 0)
         {
            try
            {
               // The value starts after the 3 characters of "Id:"; an unparsable value becomes -1,
               // which rejects the file below.
               folder_id = Long.parseLong(line.substring(3));
            }
            catch (Exception e)
            {
               folder_id = -1;
            }
            line = br.readLine();
         }
         if (line.indexOf("Name:") == 0)
         {
            folder_name = line.substring(5);
            line = br.readLine();
         }
         if (line.indexOf("ParentId:") == 0)
         {
            try
            {
               parent_folder_id = Long.parseLong(line.substring(9));
            }
            catch (Exception e)
            {
               parent_folder_id = -1;
            }
            line = br.readLine();
         }
         if (line.indexOf("BugId:") == 0)
         {
            try
            {
               bug_id = Long.parseLong(line.substring(6));
            }
            catch (Exception e)
            {
               bug_id = -1;
            }
            line = br.readLine();
         }
         if (line.indexOf("Global:") == 0)
         {
            try
            {
               // Boolean.parseBoolean gives true only for "true", ignoring case; any other text is
               // false.
               is_global = Boolean.parseBoolean(line.substring(7));
            }
            catch (Exception e)
            {
               is_global = false;
            }
            line = br.readLine();
         }
         if (line.indexOf("Timestamp:") == 0)
         {
            try
            {
               created_date = Long.parseLong(line.substring(10));
            }
            catch (Exception e)
            {
               created_date = -1;
            }
            line = br.readLine();
         }
         if (line.indexOf("CreatedBy:") == 0)
         {
            created_by = line.substring(10);
         }
         // A parsed folder is used only with a positive id, and only when it belongs to the
         // default folder's bug or is global. For example, Id:5 with BugId:9 against a default for
         // bug 9 is accepted, while BugId:8 with Global:false falls back to the default.
         if (folder_id > 0 && (bug_id == folderDefault.mBugId || is_global))
         {
            folder = new AttachmentFolder(folder_id, parent_folder_id, bug_id, is_global,
                  folder_name, created_by, new Date(created_date));
            // The context id is not stored in the file, so it comes from this helper.
            folder.mContextId = mContextId;
         }
      }
      // Reached only when a reader was opened; the early return above happens before any reader
      // exists.
      br.close();
      return folder;
   }

   @Override
   public String getVersionContent(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
      throws SelroriaDataAccessException, IOException
   {
      String vDir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      // The version file lives under mDir plus the parent's version directory, named by the
      // version descriptor. getContentFromStream strips the header and closes the stream.
      DataInputStream dis = new DataInputStream(new FileInputStream (
                                    new File(mDir+"/"+vDir, ad_version.mAttachmentFilename)));
      return getContentFromStream(dis);
   }

   @Override
   public String getContent(AttachmentDescriptor ad)
      throws SelroriaDataAccessException, IOException
   {
      // The current content is in the main attachment file directly under mDir.
      DataInputStream dis = new DataInputStream(new FileInputStream (
                                    new File(mDir, ad.mAttachmentFilename)));
      return getContentFromStream(dis);
   }


   protected String getContentFromStream(DataInputStream dis)
      throws SelroriaDataAccessException, IOException
   {
      // The header must be consumed first so only the content reaches the buffer.
      skipAttachmentHeader(dis);

      // The content is always returned as a String.
      int cBlockSize = 1000;
      byte[] buffer = new byte[cBlockSize];
      int len = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      do {
         // read returns -1 only at end of stream, which ends the loop; a 0-length read just loops
         // again.
         len = dis.read(buffer,0,cBlockSize);
         if (len > 0)
            baos.write(buffer,0,len);
      } while (len >= 0);

      dis.close();
      // toString(0) maps each byte to the char of the same value 0 to 255, so content of any bytes
      // is kept one char per byte rather than decoded as text.
      String ret = baos.toString(0);
      baos.close();

      return ret;
   }

   // returns file size without attachment header
   protected long getFileSizeFromTemplate(AttachmentDescriptor ad)
   {
      // Used when the attachment is not on disk: the size and header come from the entry of the
      // same name in the context's zip archive.
      long filesize = 0;
      try {
         Context context = ContextManager.getInstance().getContext(ad.mContextId);
         if (context.mZipReader != null) {

         }

         // ZipEntry.getSize is the uncompressed size, or -1 when unknown, in which case the
         // subtraction below goes negative and is clamped to 0.
         ZipEntry ze = context.mZipReader.getZipEntry(ad.mAttachmentFilename);
         if (ze!=null)
            filesize = ze.getSize();

         DataInputStream dis =
            new DataInputStream(context.mZipReader.readFile(ad.mAttachmentFilename));
         long headerSize = skipAttachmentHeader(dis);
         dis.close();

         filesize = filesize - headerSize;
         if (filesize < 0)
            filesize = 0;
         dis.close();
      } catch (Exception ex) {
         // Any failure, including a null context or zip reader, is logged. The size computed so
         // far is returned, or 0 if the failure came before the entry was read.
         ExceptionHandler.handleException(ex);
      }
      return filesize;
   }

   protected long getFileSize(File f)
   {
      try
      {
         // Content size is the file length minus the counted header bytes; a result below zero is
         // clamped to 0.
         long filesize = f.length();
         DataInputStream dis = new DataInputStream(new FileInputStream(f));
         long headerSize = skipAttachmentHeader(dis);
         dis.close();

         filesize = filesize - headerSize;
         if (filesize < 0)
            filesize = 0;
         dis.close();
         return filesize;
      }
      catch (Exception ex)
      {
         ExceptionHandler.handleException(ex);
         // A file that cannot be opened or read ends here with 0.
         return 0;
      }
   }

   public long getFileSize(AttachmentDescriptor ad)
   {
      String versionPath = "";
      // A version descriptor carries its parent's file name, so its file is looked for under
      // mDir/Attachment/<parent>.
      if (ad.mParentFilename != null)
         versionPath = "/Attachment/" + ad.mParentFilename;
      File f = new File(mDir+versionPath, ad.mAttachmentFilename);
      // not there, get from the archive
      if (f.exists()) {
         return getFileSize(f);
      }
      else {
         // fetch size, remove HEADER
         return getFileSizeFromTemplate(ad);
      }
   }

   protected long getVersionFileSize(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
   {
      // The version file path is mDir, then the parent's version directory, then the version's
      // bare file name.
      String vDir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      File f = new File(mDir, vDir+"/"+ad_version.mAttachmentFilename);
      return getFileSize(f);
   }

   @Override
   public long getContentSize(AttachmentDescriptor ad)
      throws SelroriaDataAccessException, IOException
   {
      return getFileSize(ad);
   }

   @Override
   public long getVersionContentSize(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
      throws SelroriaDataAccessException, IOException
   {
      return getVersionFileSize(ad,ad_version);
   }

   @Override
   public void updateAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
      throws SelroriaDataAccessException, IOException
   {
      // Re-reads the stored content and writes it back with the descriptor's current metadata, so
      // in effect only the header changes.
      String content = getVersionContent(ad,ad_version);
      storeAttachmentVersion(ad,ad_version,content);
   }

   @Override
   public void updateAttachment(AttachmentDescriptor ad)
      throws SelroriaDataAccessException, IOException
   {
      String content =  getContent(ad);
      storeAttachment(ad,content);
   }

   @Override
   public void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version, Object contents)
      throws SelroriaDataAccessException, IOException
   {
      storeAttachmentVersion(ad,ad_version,mDir,contents);
   }


   public void storeAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version,
                            String dir, Object contents)
      throws SelroriaDataAccessException, IOException
   {
      String vDir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      // A negative version id marks a new version: it takes the parent's attachment id, a fresh id
      // from the version counter file, and a file name built from that id.
      if (ad_version.mVersionId < 0)
      {
         ad_version.mAttachmentId = ad.mAttachmentId;
         ad_version.mVersionId = mAttachmentManager.getGenericId(
                                    mAttachmentManager.getAttachmentVersionCountFile());
         ad_version.mAttachmentFilename = mPrefix + ad_version.mVersionId + mExtension;
      }

      // Written through the general storeAttachment into dir plus the version directory.
      // ad_version.mAttachmentId is already non-negative, so no new attachment id is drawn there.
      storeAttachment(ad_version, dir+"/"+vDir, contents);
      // Set after writing so the descriptor matches what getAttachmentVersionList produces on
      // reload.
      ad_version.mParentFilename = ad.mAttachmentFilename;
   }

   @Override
   public void storeAttachment(AttachmentDescriptor ad, Object contents, boolean storeContents)
   {
       // This form only records a message and stores nothing; storing goes through the
       // two-argument form.
       ExceptionHandler.appendMessage("this storeAttachment should not be called from FS");
   }

   @Override
   public void storeAttachment(AttachmentDescriptor ad, Object contents)
      throws SelroriaDataAccessException, IOException
   {
      storeAttachment(ad, mDir, contents);
   }


   public void storeAttachment(AttachmentDescriptor ad, String bugDir, Object contents)
      throws SelroriaDataAccessException, IOException
   {
      // A negative id marks a new attachment: the id comes from the attachment counter file and
      // the version id starts equal to it.
      if (ad.mAttachmentId < 0)
      {
         ad.mAttachmentId = mAttachmentManager.getGenericId(mAttachmentManager.getAttachmentCountFile());
         ad.mVersionId = ad.mAttachmentId;
         ad.mAttachmentFilename = mPrefix + ad.mAttachmentId + mExtension;
      }
      String filename = ad.mAttachmentFilename;
      // An archived descriptor is written under the .old name that archiveAttachment gives such
      // files, so it stays in archived form.
      if (ad.mArchived > 0)
         filename = mPrefix + ad.mAttachmentId + ".old";

      // use bugDir if given
      String dir = mDir;
      if (bugDir!=null)
         dir=bugDir;

      File testDir = new File (dir);
      // mkdirs also creates missing parents, such as a new version directory.
      if (!testDir.exists() || !testDir.isDirectory()) {
         testDir.mkdirs();
      }

      // FileOutputStream truncates any existing file, so header and content are always rewritten
      // together.
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(dir, filename)));
      String header="";
      // skipAttachmentHeader and populateAd expect these ten lines in this order. A null text
      // field is written as an empty value, and a null date as 0, which populateAd ignores because
      // it is not above 100000.
      header+="Version:"+"1.0"+"\r\n";
      header+="Id:"+ad.mAttachmentId+"\r\n";
      header+="VersionString:"+(ad.mVersion!=null ? ad.mVersion : "1.0")+"\r\n";
      header+="FolderId:"+ad.mFolderId+"\r\n";
      header+="CreatedBy:"+(ad.mCreatedBy!=null ? ad.mCreatedBy : "")+"\r\n";
      header+="Comment:"+(ad.mComment!=null ? ad.mComment : "")+"\r\n";
      header+="Timestamp:"+(ad.mAttachmentDate!=null ? ad.mAttachmentDate.getTime() : 0)+"\r\n";
      header+="BugId:"+ad.mBugId+"\r\n";
      header+="Filename:"+(ad.mOriginalFilename!=null ? ad.mOriginalFilename : "" )+ "\r\n";
      header+="Content-Type:"+(ad.mContentType!=null ? ad.mContentType : "" ) + "\r\n";
      byte[] byteArray=null;
      byteArray=AttachmentDescriptor.getByteArray(header);
      dos.write(byteArray);

      writeContentsToOutputStream(contents,dos);

      dos.close();
   }

   public static void writeContentsToOutputStream(Object contents, OutputStream dos)
      throws IOException
   {
      // Accepts a byte array, a String converted through getByteArray, or otherwise an MBAOSMarker
      // that writes itself; any other type fails with ClassCastException.
      if (contents instanceof byte[]) {
         byte[] byteArray = (byte[])contents;
         dos.write(byteArray);
      } else if (contents instanceof String) {
         byte[] byteArray=AttachmentDescriptor.getByteArray((String)contents);
         dos.write(byteArray);
      } else {
         MBAOSMarker marker =(MBAOSMarker)contents;
         marker.write(dos);
      }
   }

   @Override
   public void storeAttachmentFolder(AttachmentFolder folder)
      throws IOException, SelroriaDataAccessException
   {
      storeAttachmentFolder(folder,mDir);
   }

   public void storeAttachmentFolder(AttachmentFolder folder, String dir)
      throws IOException, SelroriaDataAccessException
   {
      // A negative folder id is replaced by one from the folder counter file before the file name
      // is derived from it.
      if (folder.mFolderId < 0)
      {
         folder.mFolderId = mAttachmentManager.getGenericId(mAttachmentManager.getAttachmentFolderCountFile());
      }
      String filename = mAttachmentManager.getAttachmentFolderFile(folder.mFolderId);
      File folderFile = new File(dir, filename);
      // The folder file's parent directory is created when missing.
      File folderDir = new File(folderFile.getParent());
      if (folderDir != null && (!folderDir.exists() || !folderDir.isDirectory()))
         folderDir.mkdirs();
      DataOutputStream dos = new DataOutputStream(new FileOutputStream(folderFile));
      String header="";
      header+="Version:"+"1.0"+"\r\n";
      header+="Id:"+folder.mFolderId+"\r\n";
      header+="Name:"+folder.mFolderName+"\r\n";
      header+="ParentId:"+folder.mParentFolderId+"\r\n";
      header+="BugId:"+folder.mBugId + "\r\n";
      header+="Global:"+folder.mGlobal+"\r\n";
      // A folder without a creation date gets the current time in the file, but the object's
      // mCreatedDate stays null.
      header+="Timestamp:"+(folder.mCreatedDate!=null
                             ? folder.mCreatedDate.getTime() : new Date().getTime())+"\r\n";
      header+="CreatedBy:"+folder.mCreatedBy+"\r\n";
      byte[] byteArray = null;
      byteArray = AttachmentDescriptor.getByteArray(header);
      dos.write(byteArray);
      dos.close();
   }

   /** Swap current version with old
        *  with: ad_version that is to be made current
        *  current: ad that is to be changed
      */
   @Override
   public void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version,
                                     Object contents)
      throws IOException, SelroriaDataAccessException
   {
      swapAttachmentVersion(ad,ad_version,contents,mDir);
   }

   /**
    * Makes ad_version's content and metadata current in ad's file, and moves ad's former content
    * and metadata into ad_version's file.
    */
   public void swapAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version,
                                     Object contents, String dir)
      throws IOException, SelroriaDataAccessException
   {
      String vDir = mAttachmentManager.getAttachmentVersionDirectory(ad);

      // get the current version content from the attachment file and write
      // it to a new file with name = old version file
      String acontent = getContent(ad);
      // Both contents are read before either file is rewritten, since each store below overwrites
      // one of the files just read. A non-null contents replaces reading the version file.
      Object vcontent = contents;
      if (vcontent==null)
         vcontent = getVersionContent(ad,ad_version);

      // The attachment takes the version's id. ad_version keeps its own id and file name, so the
      // old content goes back into the same version file.
      ad.mVersionId = ad_version.mVersionId;

      // swap the current attachment descriptor with the version descriptor
      String temp = ad_version.mVersion;
      // Only version, creator, comment, date, original file name and content type trade places;
      // ids, bug, folder and file names stay with their descriptors.
      ad_version.mVersion = ad.mVersion;
      ad.mVersion = temp;
      temp = ad_version.mCreatedBy;
      ad_version.mCreatedBy = ad.mCreatedBy;
      ad.mCreatedBy = temp;
      temp = ad_version.mComment;
      ad_version.mComment = ad.mComment;
      ad.mComment = temp;
      Date temp_date = ad_version.mAttachmentDate;
      ad_version.mAttachmentDate = ad.mAttachmentDate;
      ad.mAttachmentDate = temp_date;
      temp = ad_version.mOriginalFilename;
      ad_version.mOriginalFilename = ad.mOriginalFilename;
      ad.mOriginalFilename = temp;
      temp = ad_version.mContentType;
      ad_version.mContentType = ad.mContentType;
      ad.mContentType = temp;

      // write the current attachment content to the attachment file
      storeAttachment(ad,dir,vcontent);
      // write the older content to the attachment version file
      storeAttachment(ad_version,dir+"/"+vDir,acontent);
      // Re-registers the version so the manager sees its swapped metadata.
      mAttachmentManager.addAttachmentVersion(ad_version);
   }

   @Override
   public void doLoad(long id, boolean fromTemplate)
      throws SelroriaDataAccessException, IOException
   {
      // A file that fails to load comes back null and is skipped without being counted.
      AttachmentDescriptor ad = loadAttachment(id);
      if (ad != null)
      {
         mAttachmentManager.addAttachment(ad);
         mLoadCount++;

         // Progress is logged once per 1000 attachments, and only while a BugManager is bound.
         if ((mBugManager!=null) && (mLoadCount % 1000==0)) {
            mBugManager.logStartupMessage("Loaded "+mLoadCount+" attachments, "
                                          +mLoadCount+" "+(mLoadCount%4));
         }
         // Loads and registers the attachment's versions right after the attachment itself.
         getAttachmentVersionList(null,ad);
      }
   }

   @Override
   public void doReset()
   {
      // Clears only the manager's in-memory list; no files are touched.
      mAttachmentManager.resetAttachmentList();
   }

   @Override
   public void init() throws IOException
   {
      // Wraps the inherited init with start and finish messages. The final count is the bug
      // manager's attachment list size after loading.
      if (mBugManager!=null)
         mBugManager.logStartupMessage("Track "+mContextId+ " loading attachments...");
      super.init();
      if (mBugManager!=null)
         mBugManager.logStartupMessage("Track "+mContextId+ " finished loading "
                                       +mBugManager.getAttachmentList().size()+" attachments");
   }

   @Override
   public AttachmentDescriptor loadAttachment(long id)
      throws SelroriaDataAccessException, IOException
   {
      // load corresponding attachment file
      String filename = mPrefix + id + mExtension;
      // Wrapping the two-argument form turns any failure into a logged message and a null result,
      // which doLoad relies on.
      AttachmentDescriptor ad =null;
      try {
        ad = loadAttachment(id, filename);
      }
      catch (Exception ex)
      {
         ExceptionHandler.addMessage("Problem with Attachment: " + id);
         ExceptionHandler.handleException(ex);
      }
      return ad;
   }

   private void populateAd(AttachmentDescriptor ad, BufferedReader br, long id)
      throws IOException
   {
       // Defaults before parsing are ids from the file name, no date and no comment. A header line
       // may override the attachment id, but the version id stays the one from the name.
       ad.mAttachmentId = id;
       ad.mVersionId = id;
       ad.mAttachmentDate = null;
       ad.mComment = null;
       ad.mContextId = mAttachmentManager.getContextId();

       String firstLine = br.readLine();
       String version = mDir;
       // For new-style headers, nine lines are read unconditionally in storeAttachment's order,
       // and each is applied only if it starts with the expected key. A line with the wrong key
       // leaves that field at its default rather than shifting the others.
       if (firstLine.indexOf("Version:") == 0) {
          // new style
          firstLine = br.readLine();
          if (firstLine.indexOf("Id:") == 0) {
             // new attachmentId
             long l =0;
             try {
                l = Long.parseLong(firstLine.substring(3));
                if (l<=0) l=0;
             } catch (Exception ex) {
             }
             // A zero, negative or unparsable Id value gives 0, which then replaces the id taken
             // from the file name.
             if (ad.mAttachmentId!=l) {
                ad.mAttachmentId = l;
             }
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("VersionString:") == 0) {
             // An empty VersionString becomes 1.0, the same default storeAttachment writes for a
             // null version.
             ad.mVersion = firstLine.substring(14);
             if (ad.mVersion.length()==0)
                ad.mVersion="1.0";
          }

          // folder support
          firstLine = br.readLine();
          if (firstLine.indexOf("FolderId:") == 0) {
             long fid = 0;

             try {
                fid = Long.parseLong(firstLine.substring(9));
                if (fid<=0) fid=0;
             } catch (Exception ex) {
             }
             // A folder id of 0 or less, or an unparsable one, is stored as -1.
             if (fid > 0)
                ad.mFolderId = fid;
             else
                ad.mFolderId = -1;
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("CreatedBy:") == 0) {
             // 10 bytes
             ad.mCreatedBy = firstLine.substring(10);
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("Comment:") == 0) {
             ad.mComment = firstLine.substring(8);
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("Timestamp:") == 0) {
            try {
               long l=Long.parseLong(firstLine.substring(10));
               // Only values above 100000 become a date, so the 0 that storeAttachment writes for
               // a missing date leaves mAttachmentDate null.
               if (l>100000) {
                  ad.mAttachmentDate= new Date(l);
               }
            } catch (Exception ex) {}
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("BugId:") == 0) {
             long bid = 0;
             try {
               bid = Long.parseLong(firstLine.substring(6));
             } catch (Exception ex) {
             }
             // An unparsable bug id becomes 0.
             ad.mBugId = bid;
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("Filename:") == 0) {
             ad.mOriginalFilename = firstLine.substring(9);
          }

          firstLine = br.readLine();
          if (firstLine.indexOf("Content-Type:") == 0) {
             ad.mContentType = firstLine.substring(13);
          }
       } else {
          // old style

          ad.mVersionId = -1;
          // Old-style files get version id -1; the creator and comment lines are optional, and
          // each is consumed only when present.
          if (firstLine.indexOf("createdBy:") == 0) {
             // first line is creator
             ad.mCreatedBy = firstLine.substring(10);
             firstLine = br.readLine();
          }

          if (firstLine.indexOf("comment:") == 0) {
             // comment line, a timestamp may follow
             ad.mComment = firstLine.substring(8);
             firstLine = br.readLine();
             try {
                 long l=Long.parseLong(firstLine);
                 if (l>100000) {
                    // old style, if it was a timestamp
                    ad.mAttachmentDate= new Date(l);
                    firstLine = br.readLine();
                 }
             } catch (Exception ex) {}
          }

          // fetch Id and Filename
          String bugIdString = firstLine;
          // An unparsable bug id throws NumberFormatException out of populateAd, which the
          // single-argument loadAttachment catches.
          ad.mBugId=Long.parseLong(bugIdString);
          // The original file name and content type lines carry no key; when the stream ends
          // early, readLine gives null for them.
          ad.mOriginalFilename = br.readLine();
          ad.mContentType = br.readLine();
       }
   }

   // public for version browsing; populates a new AttachmentDescriptor
   public AttachmentDescriptor loadAttachment(long id, String filename)
      throws SelroriaDataAccessException, IOException
   {
      // Builds a fresh descriptor bound to the current manager and fills it from the header. Once
      // the reader is closed, mFileSize is set through getContentSize.
      AttachmentDescriptor ad = new AttachmentDescriptor(mAttachmentManager);
      ad.mAttachmentFilename = filename;
      // Callers pass either a plain name from mDir or a version-directory path followed by the
      // version's file name.
      BufferedReader br= getBufferedReader(filename);
      populateAd(ad, br, id);

      br.close();
      ad.mFileSize = getContentSize(ad);

      return ad;
   }

   private static String readVarString(BufferedReader br)
      throws IOException
   {
      int descLen = Integer.parseInt(br.readLine());
      char[] buffer = new char[descLen];
      int len = 0;

      int toRead=descLen;
      while (toRead>0 && len>=0) {
         len = br.read(buffer,descLen-toRead,toRead);
         toRead-=len;
      }
      return new String(buffer);
   }


   @Override
   public synchronized void archiveAttachment(AttachmentDescriptor ad)
      throws IOException, SelroriaDataAccessException
   {
      // An attachment on disk is archived by renaming it with mExtension replaced by .old in the
      // same directory; when the file is absent, the name goes to the inherited deleteFile
      // instead.
      File f = new File(mDir, ad.mAttachmentFilename);
      if (f.exists())
      {
         String newName = TextUtils.replace(ad.mAttachmentFilename, mExtension, ".old");
         f.renameTo(new File(mDir, newName));
      }
      else
      {
         deleteFile(ad.mAttachmentFilename);
      }

      // Version files are archived in either case.
      archiveAttachmentVersions(ad);
   }

   public synchronized void archiveAttachmentVersions(AttachmentDescriptor ad)
      throws SelroriaDataAccessException, IOException
   {
         String vDir = mDir + "/" + mAttachmentManager.getAttachmentVersionDirectory(ad);
         File dir = new File(vDir);
         // No version directory means there are no versions to rename.
         if (!dir.exists())
            return;
         // Each file in the version directory is renamed with mExtension replaced by .old.
         String[] filelist = dir.list();
         for (int i=0; i<filelist.length; i++) {
            File f = new File(dir,filelist[i]);
            if (f.exists())
               {
                  String newName = TextUtils.replace(filelist[i], mExtension, ".old");
                  f.renameTo(new File(dir,newName));
               }
         }
   }

   // loads versions as well
   public synchronized void unarchiveAttachmentVersions(AttachmentDescriptor ad)
      throws SelroriaDataAccessException, IOException
   {
      // Reverses archiveAttachmentVersions for each file in the version directory, then reloads
      // the list so the restored versions are registered with the manager.
      String vDir = mDir + "/" + mAttachmentManager.getAttachmentVersionDirectory(ad);
      File dir = new File(vDir);
      if (!dir.exists())
         return;
      String[] filelist = dir.list();
      for (int i=0; i<filelist.length; i++) {
         File f = new File(dir,filelist[i]);
         if (f.exists())
            {
               String newName = TextUtils.replace(filelist[i], ".old", mExtension);
               f.renameTo(new File(dir,newName));
            }
      }

      // reload the restored versions
      getAttachmentVersionList(null,ad);
   }


   // returns list of Attachments
   @Override
   public synchronized Vector unarchiveAttachment(long id)
      throws IOException, SelroriaDataAccessException
   {
      // Scans mDir for archived files with the attachment prefix, loads each one, and restores
      // those belonging to bug id, returning their descriptors.
      Vector attachments = new Vector();
      File bugDir = new File(mDir);
      String[] fileList = bugDir.list();
      for (int c = 0; c < fileList.length; c++)
      {
         int end;
         // e.g.: Attach2.doc.....old
         if ((end = fileList[c].indexOf(".old")) > 0 && fileList[c].indexOf(mPrefix) == 0)
         {
             try {
                  // The id is extracted by CheckMailSearch.findGroup with a pattern of the prefix,
                  // digits and .old.
                  long attachId = Long.parseLong(CheckMailSearch.findGroup(fileList[c], mPrefix+"(\\d+).old"));
                  AttachmentDescriptor ad = loadAttachment(attachId, fileList[c]);
                  // The bug check uses the bug id read from the archived file's header.
                  if (ad!=null && ad.mBugId==id) {
                     File f = new File(mDir,ad.mAttachmentFilename);
                     String newName = TextUtils.replace(ad.mAttachmentFilename, ".old", mExtension);
                     f.renameTo(new File(mDir,newName));
                     // The descriptor's name and archived flag are updated to match the rename
                     // before its versions are restored.
                     ad.mAttachmentFilename=TextUtils.replace(ad.mAttachmentFilename, ".old", mExtension);
                     ad.mArchived=0;
                     attachments.addElement(ad);
                     unarchiveAttachmentVersions(ad);
                  }
             } catch (Exception ex) {
                 // A file that fails to parse or load is logged and skipped, so one bad file does
                 // not stop the scan.
                 ExceptionHandler.handleException(ex);
             }
         }
      }
      return attachments;
   }


   @Override
   public synchronized void deleteAttachment(AttachmentDescriptor ad)
      throws IOException, SelroriaDataAccessException
   {
      // get Attachment Version descriptors
      Hashtable vList =  getAttachmentVersionList(null, ad);
      // Versions are found by reloading the version directory, which also registers them with the
      // manager. Each version file is deleted before the main file.
      if (vList != null && vList.size() > 0)
      {
         Enumeration e = vList.elements();
         while (e.hasMoreElements())
         {
            AttachmentDescriptor adVersion = (AttachmentDescriptor) e.nextElement();
            deleteAttachmentVersion(ad, adVersion);
         }
      }
      File f = new File(mDir, ad.mAttachmentFilename);
      f.delete();
   }

   @Override
   public synchronized void deleteAttachmentVersion(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
      throws IOException, SelroriaDataAccessException
   {
      String version_dir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      // The version file sits under mDir plus the parent's version directory.
      File f = new File(mDir + "/" + version_dir, ad_version.mAttachmentFilename);
      f.delete();
   }

   @Override
   public synchronized void deleteAttachmentFolder(AttachmentFolder folder)
      throws IOException, SelroriaDataAccessException
   {
      String filename = mAttachmentManager.getAttachmentFolderFile(folder.mFolderId);
      // Only the folder's own file is removed here; attachment headers that name its id are not
      // rewritten.
      File folderFile = new File(mDir, filename);
      folderFile.delete();
   }

   @Override
   public synchronized void deleteArchivedAttachments(long id)
      throws IOException, SelroriaDataAccessException
   {
      File bugDir = new File(mDir);
      String fileList[] = bugDir.list();
      for (int c = 0; c < fileList.length; c++)
      {
         int end;
         // e.g.: Attach2.doc.....old
         if ((end = fileList[c].indexOf(".old")) > 0 && fileList[c].indexOf(mPrefix) == 0)
         {
            try
            {
               // Same id extraction as unarchiveAttachment.
               long attachId = Long.parseLong(CheckMailSearch.findGroup(fileList[c], mPrefix + "(\\d+).old"));
               AttachmentDescriptor ad = loadAttachment(attachId, fileList[c]);
               // Only archived attachments whose header bug id equals id are removed. Every file
               // in their version directory goes too, and then the directory itself.
               if (ad!=null && ad.mBugId==id) {
                  File f = new File(mDir, ad.mAttachmentFilename);
                  f.delete();

                  String dir = mAttachmentManager.getAttachmentVersionDirectory(ad);

                  // version files are deleted as well as versions themselves
                  File vDir = new File(mDir, dir);
                  File vFileList[] = vDir.listFiles();
                  for (int i = 0; vFileList != null && i < vFileList.length; i++)
                  {
                     vFileList[i].delete();
                  }
                  // Removing the directory can only succeed once the files above are gone, since
                  // File.delete does not remove a non-empty directory.
                  vDir.delete();
               }
            }
            catch (Exception e)
            {
               ExceptionHandler.handleException(e);
            }
         }
      }
   }

   @Override
   public void deleteAttachmentData()
      throws Exception
   {
      // Remove all ".att", ".old" and attachment version files.
      File bugDir = new File(mDir);
      // A null listing means mDir is missing or unreadable; this is reported and thrown before
      // anything is deleted.
      String[] fileList = bugDir.list();
      if (fileList==null) {
          System.err.println("AFH ERROR: mBugDir is unavailable ??");
         throw new Exception("AFH ERROR: mBugDir is unavailable ??");
      }
      for (int c=0; c<fileList.length; c++) {
         Debug.println("deleteAttachmentData:"+fileList[c]);
         // Matches names that start with the prefix and contain .old or mExtension anywhere.
         if (fileList[c].indexOf(mPrefix)==0 &&
            (fileList[c].indexOf(".old")>=0 || fileList[c].indexOf(mExtension)>=0)) {
            File f = new File(mDir, fileList[c]);
            if (!f.delete()) {
              System.out.println("Unable to remove : "+fileList[c]);
            }
         }
      }
      // force recursive remove of attachment/ sub-directory
      deleteDir(new File(mDir, mAttachmentManager.getAttachmentFolderDirectory()));

      // Delete counter files.
      File af = new File(mDir, mAttachmentManager.getAttachmentCountFile());
      // The three id counter files are removed along with the data they numbered.
      af.delete();
      af = new File(mDir, mAttachmentManager.getAttachmentVersionCountFile());
      af.delete();
      af = new File(mDir, mAttachmentManager.getAttachmentFolderCountFile());
      af.delete();

      // Attachments bundled in the context archive are removed as well.
      Context context = ContextManager.getInstance().getContext(mContextId);
      // Archive entries whose names look like attachments are passed to deleteFile; the archive is
      // only read here.
      if (context!=null && context.mZipReader != null) {
         Enumeration e = context.mZipReader.getAllZipEntries();
         while (e.hasMoreElements()) {
           ZipEntry ze = (ZipEntry)e.nextElement();
           if (isAttName(ze.getName())) {
              deleteFile(ze.getName());
           }
         }
      }
   }

   public static boolean isAttName(String name) {
      // True for names starting with A that contain .att or .old anywhere, independent of mPrefix;
      // charAt(0) needs a non-empty name.
      return name.charAt(0)=='A' && (name.indexOf(".att")>=0 || name.indexOf(".old")>=0);
   }

   public static boolean deleteDir(File dir) {
      // Depth-first: children are deleted before their directory, and the first failure stops the
      // loop and skips deleting the directory itself. A null dir counts as deleted, and a plain
      // file is simply deleted.
      boolean deleted = true;
      if (dir!=null) {
         if (dir.isDirectory()) {
            String[] entry = dir.list();
            for (int i=0; deleted && i<entry.length; i++)
               deleted&=deleteDir(new File(dir,entry[i]));
         }
         if (deleted) deleted=dir.delete();
      }
      return deleted;
   }

   // backup everything in the Attachment directory of the context
   public void backupAll(String dirname)
      throws Exception
   {
      // An empty ignore list means every top-level file is copied.
      backup(dirname,new Vector());
   }

   // backup all data except the program's own files
   public void backupData(String dirname)
      throws Exception
   {
      // Names are compared only against top-level file names; files with these names inside the
      // folder directory are still copied.
      Vector v = new Vector();

      v.addElement(ServerConstants.JARFILENAME);
      v.addElement("FastBugTrack.exe");
      v.addElement("FastBugTrack.lax");
      v.addElement("lax.jar");
      v.addElement("License.txt");
      backup(dirname,v);
   }

   // handle recursive backup
   public void backupDir(File backupDir, File dir) throws Exception
   {
     // The source path string is resolved under backupDir, so a relative dir such as
     // data/attachment ends up at backupDir/data/attachment; an absolute one is nested under
     // backupDir the same way.
     File subDir = new File(backupDir.toString(), dir.toString());
     subDir.mkdirs();
     // A false result from mkdirs is tolerated as long as the directory exists.
     if (subDir.isDirectory()) {
        String[] fileList = dir.list();
        if (fileList!=null) {
           String dirName = dir.toString();
           for (int c=0; c<fileList.length; c++) {
              File entry = new File(dirName,fileList[c]);
              if (entry.isDirectory()) {
                 // Subdirectories recurse with the same backupDir, so their full paths are rebuilt
                 // under it as well.
                 backupDir(backupDir, entry);
              }
              else {
                 backupFile(subDir, entry);
              }
           }
        }
     }
   }

   public void backup(String dirname, Vector ignoredFiles) throws Exception
   {
      // Create backup directory...
      File backupDir = new File(dirname);
      // mkdir creates only the last path element and returns false, without throwing, when it
      // already exists.
      backupDir.mkdir();

      // backup files directly in mDir first
      File bugDir = new File(mDir);
      String[] fileList = bugDir.list();
      if (fileList==null) {
          System.err.println("ERROR: mBugDir is unavailable ??");
         throw new Exception("ERROR: mBugDir is unavailable ??");
      }
      for (int c=0; c<fileList.length; c++) {
         File f = new File(mDir, fileList[c]);
         // Only regular files directly in mDir are copied here; subdirectories are skipped except
         // the folder directory handled below.
         if (f.isFile() && !(ignoredFiles.contains(fileList[c]))) {
            backupFile(backupDir,f);
         }
      }

      // backup folder directory if in use
      String folderDir = mAttachmentManager.getAttachmentFolderDirectory();
      // A null or empty folder directory name means no folder directory is backed up.
      if (folderDir!=null && folderDir.length() > 0) {
         File dir = new File(mDir,folderDir);
         if (dir.isDirectory()) {
            backupDir(backupDir,dir);
         }
      }
   }

   public void backupFile(File backupDir, File f) throws Exception
   {
      // The copy keeps only the file name, flat in the target directory, and overwrites any file
      // of that name.
      File fBack = new File(backupDir, f.getName());

      FileInputStream in = new FileInputStream(f);
      BufferedInputStream bin = new BufferedInputStream(in);
      FileOutputStream out = new FileOutputStream(fBack);
      BufferedOutputStream bout = new BufferedOutputStream(out);

      int i;
      // Copies one byte at a time through the buffers; -1 marks end of file.
      while ((i=bin.read())!=-1) {
        bout.write(i);
      }
      // Closing the buffered output first flushes it before the underlying stream closes.
      bout.close();
      bin.close();
      out.close();
      in.close();
   }


   public File uniqueDir(String basename)
   {
      Date now = new Date();
      int n1 = 0;
      int n2 = 0;
      int n3 = 1;

      // The name is basename, then the month name from AdminBackup.MONTHS indexed by the 0-based
      // month, then the day of month and the four-digit year, each joined by dashes.
      String backupName = basename + AdminBackup.MONTHS[now.getMonth()] + "-" +
         now.getDate() + "-" + (now.getYear() + 1900);
      // The first candidate ends in -001.
      File backupDir = new File(mDir, backupName+"-"+n1+n2+n3);
      // When -001 is taken, candidates are tried in order from 002 to 009, then 010 to 099, then
      // 100 to 999, and the first free one is returned. If every candidate exists, the last one
      // tried, -999, is returned anyway.
      if (backupDir.exists())
      {
         boolean done = false;
         n3++;
         while (n1 <= 9 && !done)
         {
            while (n2 <= 9 && !done)
            {
               while (n3 <= 9 && !done)
               {
                  backupDir = new File(mDir, backupName+"-"+n1+n2+n3);
                  done = !backupDir.exists();
                  n3++;
               }
               n2++;
               n3 = 0;
            }
            n1++;
               n2 = 0;
         }
      }
      return backupDir;
   }

   @Override
   public InputStream getVersionContentAsStream(AttachmentDescriptor ad, AttachmentDescriptor ad_version)
      throws IOException, SelroriaDataAccessException
   {
      String vDir = mAttachmentManager.getAttachmentVersionDirectory(ad);
      // The returned stream is positioned just after the header; the caller owns it and must close
      // it.
      DataInputStream dis = new DataInputStream(getBufferedInputStream(vDir+"/"+ad_version.mAttachmentFilename) );
      skipAttachmentHeader(dis);
      return dis;
   }

   @Override
   public InputStream getContentAsStream(AttachmentDescriptor ad)
         throws IOException, SelroriaDataAccessException
   {
      // Same as the version variant, but reads ad's own file name directly.
      DataInputStream dis = new DataInputStream(getBufferedInputStream(ad.mAttachmentFilename));
      skipAttachmentHeader(dis);
      return dis;
   }


}
