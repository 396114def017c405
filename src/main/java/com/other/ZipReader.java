/*
 * Serves files and classes out of one or more zip or jar archives, which stay open for the life of
 * the object. The first getInstance call creates a shared instance lazily, so the archive list
 * from that call is the one every later caller sees; getPrivateZipReader builds a separate reader
 * instead. Lookups walk the archive list in insertion order and stop at the first archive holding
 * the entry. loadClass uses the same lookup to define classes the system loader cannot supply.
 * close closes every archive and clears the shared instance, so the next getInstance opens afresh.
 */
package com.other;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipReader extends ClassLoader {
    /**
     * Open ZipFile objects in search order; when two archives contain the same entry name, the
     * earlier one wins.
     */
    private Vector mZipFiles = new Vector();
    
    /**
     * Shared reader; once it is set, getInstance arguments are ignored until close clears it.
     */
    private static ZipReader mInstance = null;

    private ZipReader() {
    }

    private ZipReader(String jarfile) throws IOException {
        mZipFiles.addElement(new ZipFile(jarfile));
    }

    /**
     * Any path that fails to open is skipped, so the reader may hold fewer archives than paths
     * given, or none at all.
     */
    private ZipReader(Vector jarFiles) throws IOException {
        for (int i = 0; i < jarFiles.size(); i++) {
            try {
                mZipFiles.addElement(new ZipFile((String) jarFiles.elementAt(i)));
            } catch (Exception e) {
            }// maybe file just didn't exist.
        }
    }
    public static ZipReader getInstance(String jarfile) throws IOException {
        if (mInstance == null) {
            // An empty path falls back to the default jar named in ServerConstants and prints a
            // warning.
            if("".equals(jarfile)) {
                System.err.println("WARNING: Boot-strapping with "+ServerConstants.JARFILENAME);
                mInstance = new ZipReader(ServerConstants.JARFILENAME);
            } else {
                mInstance = new ZipReader(jarfile);
            }
        }
        return mInstance;
    }
    public static ZipReader getInstance(Vector jarFiles) throws IOException {
        if (mInstance == null) {
            mInstance = new ZipReader(jarFiles);
        }
        return mInstance;
    }
    public static ZipReader getInstance() throws IOException {
        if (mInstance == null) {
            System.err.println("WARNING: Boot-strapping with "+ServerConstants.JARFILENAME);
            mInstance = new ZipReader(ServerConstants.JARFILENAME);
        }
        return mInstance;
    }

    public Enumeration getAllZipEntries() throws IOException {
        Vector entries = new Vector();
        // Entries are collected from every archive in order, so a name present in two archives
        // appears twice. An archive whose listing throws keeps whatever entries were added before
        // the failure.
        for (int i = 0; i < mZipFiles.size(); i++) {
            try {
                ZipFile zf = (ZipFile) mZipFiles.elementAt(i);
                Enumeration subEnt = zf.entries();
                while (subEnt.hasMoreElements()) {
                    entries.addElement(subEnt.nextElement());
                }

            } catch (Exception e) {
            }
        }
        return entries.elements();

    }

    //returns an InputStream for the given filename from the first jar that contains it
    public InputStream readFile(String filename) {
        try {
            for (int i = 0; i < mZipFiles.size(); i++) {
                try {
                    ZipFile zf = (ZipFile) mZipFiles.elementAt(i);
                    ZipEntry ze = zf.getEntry(filename);
                    if (ze != null) {
                        InputStream is = zf.getInputStream(ze);
                        if (is != null) {
                                // Deflated entries are wrapped in ZipFileInflaterInputStream
                                // together with the entry's uncompressed size; other entries are
                                // returned as the raw stream.
                                if(ze.getMethod()==ZipEntry.DEFLATED) {
                                    return new ZipFileInflaterInputStream(is, ze.getSize());

                                } else {
                                    return is;
                                }
                        }

                    }
                } catch (Exception ex) {
                }
            }
            // Reached when no archive has the entry or every matching read threw, so callers get
            // null rather than an exception.
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    //returns the ZipEntry for the given filename from the first jar that contains it
    public ZipEntry getZipEntry(String filename) {

            for (int i = 0; i < mZipFiles.size(); i++) {
                try {
                    ZipFile zf = (ZipFile) mZipFiles.elementAt(i);
                    if (zf.getEntry(filename) != null) {
                        return zf.getEntry(filename);
                    }
                } catch (Exception e) {
                }

            }
            return null;

    }

    //returns a new private ZipReader for the given filename
    public static ZipReader getPrivateZipReader(String name) throws IOException {
        return new ZipReader(name);
    }

    /**
     * Returns the last class path entry whose text contains name anywhere, or null. For example,
     * with class path a.jar:lib/app.jar:app-extra.jar and name app, both later entries match and
     * app-extra.jar is returned.
     */
    public static String findJar(String name) {
        String sep = System.getProperty("path.separator");
        String cp = System.getProperty("java.class.path");
        StringTokenizer st = new StringTokenizer(cp, sep);
        String found = null;
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token.indexOf(name) >= 0)
                found = token;
        }
        return found;
    }

    public void close() throws IOException {
        if (mZipFiles == null)
            return;
        for (int i = 0; i < mZipFiles.size(); i++) {
            ZipFile zf = (ZipFile) mZipFiles.elementAt(i);
            zf.close();
        }
        // The shared reference is cleared even when close is called on a private reader.
        mInstance = null;
    }

    public void addJar(String jar) throws IOException {
        if (mZipFiles == null)
            mZipFiles = new Vector();
        // The archive is opened first so that its getName can be compared with those already held;
        // a match leaves the list unchanged.
        ZipFile zf = new ZipFile(jar);
        boolean found = false;
        for (int i = 0; i < mZipFiles.size(); i++) {
            ZipFile zf2 = (ZipFile) mZipFiles.elementAt(i);
            if (zf2.getName().equals(zf.getName()))
                return;
        }
        mZipFiles.addElement(zf);
    }

    public static void main(String[] argv) {
        try {
            // argv[0] is part of a jar name on the class path, and argv[1] is the entry whose
            // lines are printed to standard error.
            ZipReader zf = ZipReader.getInstance(ZipReader.findJar(argv[0]));
            DataInputStream is = new DataInputStream(new BufferedInputStream(zf.readFile(argv[1])));
                String line;
                while ((line = is.readLine()) != null) {
                    System.err.println(line);
                }

        } catch (Exception e) {
            ExceptionHandler.handleException(e);
        }
    }

    protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException
      {
        // Lookup order is: classes this loader has already defined, then the system loader, then
        // the archives.
        Class clazz = findLoadedClass(name);
        if(clazz == null)
          {
            // IT may have been loaded by our VM already?
            try
              {
                clazz= findSystemClass(name);
              }
            catch(Exception ex)
              {

              }
          }
        if (clazz == null)
          {
            // not a system class
            String filename = name.replace('.','/')+".class";
            try
              {
                // When no archive has the entry, loadClassData throws NullPointerException, which
                // is reported as a missing class. For example, com.x.Foo is sought as
                // com/x/Foo.class.
                byte data[] = loadClassData(filename);
                clazz = defineClass(name, data, 0, data.length);
                if (clazz == null)
                    throw new ClassNotFoundException(name);
              }
            catch(NullPointerException npe)
              {
                throw new ClassNotFoundException("Class does not exist: "+filename);
              }
            catch (IOException ioe)
              {
                throw new ClassNotFoundException("Error reading file: "+filename);
              }
          }
        if (resolve)
            resolveClass(clazz);
        return clazz;
      }

    private byte[] loadClassData(String filename) throws IOException, NullPointerException
      {
        byte buff[] = null;
        ZipEntry ze=getZipEntry(filename);
        // The buffer is sized from the entry's recorded uncompressed size and filled with
        // readFully, so the stream must yield that many bytes or an EOFException is thrown.
        int size = (int)ze.getSize();
        buff = new byte[size];
        DataInputStream dis = new DataInputStream(readFile(filename));
        dis.readFully(buff);
        dis.close();
        return buff;
      }

}
