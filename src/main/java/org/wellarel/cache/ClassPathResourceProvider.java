package org.wellarel.cache;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Provides resources located in web application classpath.
 * It currently uses application classloader for this operation.
 */
public class ClassPathResourceProvider extends ResourceProvider
{
    /**
     * Reads the whole resource into memory. A missing resource raises an IOException naming the
     * normalized path rather than returning null.
     */
    public byte[] getResourceAsBytes(String src, boolean logTiming) throws java.io.IOException
    {
        long started = System.currentTimeMillis();
        ByteArrayOutputStream bufout = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int rd;
        InputStream dis = openResourceStream(src, ClassPathResourceProvider.class);
        BufferedInputStream bis = new BufferedInputStream(dis);
        if (dis == null) throw new IOException(new StringBuffer().append(
                "ClassLoader failed to load resource ").
                append(normalizePath(src)).toString());

        do
        {
            // read may return 0 before the end, so only -1 ends the loop and only positive counts
            // are copied.
            rd = dis.read(buffer, 0, buffer.length);
            if (rd > 0)
                bufout.write(buffer, 0, rd);
        } while (rd > -1);
        bufout.close();
        bis.close();
        dis.close();

        if (logTiming) reportLoadTime(src, started, getClass().getName());
        return bufout.toByteArray();
    }

    /**
     * Tries the context class loader, then this class's loader, then the caller's. A null caller
     * loader (bootstrap) is skipped.
     */
    private static URL resolveResource(String resource, Class caller)
    {
        if (resource == null) return null;
        resource = normalizePath(resource);
        URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
        if (url == null)
        {
            url = ClassPathResourceProvider.class.getClassLoader().getResource(resource);
        }
        if (url == null)
        {
            ClassLoader loader = caller.getClassLoader();
            if (loader != null)
            {
                url = loader.getResource(resource);
            }
        }
        // normalizePath strips leading slashes, so the first pass never starts with /. The retry
        // does, which stops the recursion after one step.
        if (url == null && resource.charAt(0) != '/')
        {
            // retry with a tab marker, which normalizePath turns into a leading /
            url = resolveResource('\t' + resource, caller);
        }

        return url;
    }

    /**
     * Opens input stream to read an html or image resource.
     *
     * @param uri a class path uri to a resource
     * @param caller original caller (to prefer caller classloader, if it's required
     *               by resource provider).
     * @return InputStream which can be either internally created file input stream, or
     *         resource input stream
     */
    public static InputStream openResourceStream(String uri, Class caller)
    {
        if (uri == null) return null;
        InputStream is = null;
        URL url = resolveResource(uri, caller);
        try
        {
            // With no URL, the context loader is asked directly. An IOException from openStream
            // yields null, which callers must handle.
            if (url == null)
            {
                String path = normalizePath(uri);
                is = Thread.currentThread().getContextClassLoader().
                        getResourceAsStream(path);
            } else
            {
                is = url.openStream();
            }
        } catch (IOException ioe)
        {
        }
        return is;
    }

    /**
     * Returns normalized Java resource path: a "java:" prefix and preceding / characters
     * are removed, and each leading tab character is replaced with /.
     * @param path path
     * @return normalized path
     */
    public static String normalizePath(String path)
    {
        if (path.startsWith("java:"))
        {
            path = path.substring(5); // length of "java:"
        }
        int i = 0;
        while (path.length() > i && path.charAt(i) == '/') i++;
        if (i > 0)
            path = path.substring(i); // trim /
        while (path.length() > 0 && path.charAt(0) == '\t')
            path = new StringBuffer().append("/").append(path.substring(1)).toString();
        return path;
    }
}
