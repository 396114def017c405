package org.wellarel.font;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.wellarel.cache.ClassPathResourceProvider;
import org.wellarel.cache.ResourceCache;

public class FontRegistry {

    private static String configFileName = "pd4fonts.properties";

    public static String configFilePath = "/" + configFileName;

    // cache for font mappings. key is class provider name.
    // value is a
    // FontConfig object
    private static Map configs = Collections.synchronizedMap( new HashMap() );

    // cache for font mapping aliases
    private static Map aliases = Collections.synchronizedMap( new HashMap() );

    //print debug messages.
    public static boolean debug = false;

    // key: "TT" + lower case font name, value: soft reference to the TrueType data
    private static Map fontCache = Collections.synchronizedMap( new HashMap() );

    private static ResourceCache resourceCache;

    public FontRegistry() {
    }

    /**
     * 
     * Initialize the font registry cache. A check is made whether a
     * pd4fonts.properties file exists and whether it has already been read. If
     * it not yet been read it will be loaded from the provided class provider.
     * 
     * @param classProvider either a path to the pd4fonts.properties file or
     *        the location that contains it.
     * @param resourceCache the cache used to read the configuration and font
     *        files.
     * @param debugFlag Print debug information to the console.
     * @param loadDefaults Load the default fonts if they are not loaded yet.
     * @return was the current configuration file processed successfully?
     * @throws FileNotFoundException
     */
    public static boolean initialize( String classProvider,
                                      ResourceCache resourceCache,
                                      boolean debugFlag, boolean loadDefaults )
                                      throws FileNotFoundException {

        // The resource cache is static and shared by all providers; each call replaces it.
        FontRegistry.resourceCache = resourceCache;

        debug = debugFlag;

        boolean goodConfig = true;

        // A null or blank provider skips loading and leaves the result true.
        if (classProvider != null && classProvider.trim().length() > 0) {
            // resolve an alias
            String realName = (String)aliases.get( classProvider );
            if (realName != null) {
                classProvider = realName;
            }

            // have we already read this config?
            FontConfig config = (FontConfig)configs.get( classProvider );
            if (config == null) {
                goodConfig = loadConfigFile( classProvider );
            }
        }

        if (loadDefaults) {
            // load the default fonts if not yet done
            FontConfig config = (FontConfig)configs.get( "java:/defaultfonts" );
            if (config == null) {
                // The outcome of loading the defaults does not affect the returned value.
                loadConfigFile( "java:/defaultfonts" );
            }
        }

        return goodConfig;
    }

    /**
     * Called internally when the properties for a new class provider must be
     * loaded.
     * @param classProvider
     * @throws FileNotFoundException
     */
    private static boolean loadConfigFile( String classProvider )
                                          throws FileNotFoundException {
        FontConfig config = new FontConfig();
        Properties props = new Properties();

        // By default the configuration is "<provider>/pd4fonts.properties", e.g. "/opt/fonts"
        // gives "/opt/fonts/pd4fonts.properties". A provider that is itself an existing file is
        // read directly.
        String cfgFile = classProvider + configFilePath;

        // does a local (file system) pd4fonts.properties exist?
        File f = new File( classProvider );
        if (f.exists() && f.isFile()) {
            cfgFile = classProvider;
        }
        else {
            // A path naming the properties file that does not exist on disk is not looked up in
            // the resource cache.
            if (classProvider.endsWith( configFilePath )) {
                System.out.println("TTF configuration file "
                                   + f.getAbsolutePath() + " does not exist");
                return false;
            }
        }

        byte[] data = resourceCache.getObject( cfgFile, true );

        // Missing or empty data gives false rather than an exception, and nothing is stored, so
        // the load is retried on the next initialize.
        if (data == null || data.length <= 0) {
            return false;
        }

        try {
            props.load( new ByteArrayInputStream( data ) );
        }
        catch (IOException iox) {
            // Read failures surface as FileNotFoundException, the only checked exception this
            // method declares.
            throw new FileNotFoundException( classProvider + configFilePath
                                             + " not found or not readable" );
        }
        catch (NullPointerException npx) {
            throw new FileNotFoundException( classProvider + configFilePath
                                             + " not found or not readable" );
        }

        // determine the location of the TTF files
        String dirLoc = props.getProperty( "font.dir.location" );
        // The directory entry is removed so it is not taken as a font name below.
        if (dirLoc != null) {
            // remove it from regular properties
            props.remove( "font.dir.location" );
            config.dirLocation = dirLoc;
        }

        Enumeration e = props.keys();
        String key, val;
        while (e.hasMoreElements()) {
            key = (String)e.nextElement();
            val = (String)props.get( key );
            // Keys are lower-cased to match the lower-cased lookup names; file names keep their
            // case. Keys differing only in case collapse into one entry, and the last one
            // enumerated wins.
            config.fontFiles.put( key.toLowerCase(), val );
        }

        // A config stored meanwhile by another thread is kept, together with its loaded fonts and
        // rejected names.
        if (configs.get( classProvider ) == null) {
            configs.put( classProvider, config );
        }
        return true;
    }

    /**
     * Return a font for the first of the given names that is configured for
     * the class provider, derived to the requested size. If none is found,
     * the configured default font of the generic family is used.
     * 
     * @param classProvider
     * @param names
     * @param style
     * @param size
     * @param embedded
     * @param allowDefaults
     * @return the font. Null if not available.
     */
    public static Font findFont( String classProvider, String[] names,
                                 int style, float size, boolean embedded,
                                 boolean allowDefaults ) {
        String name = null;

        if (classProvider != null) {
            // resolve an alias
            String realName = (String)aliases.get( classProvider );
            if (realName != null) {
                classProvider = realName;
            }

            // look for the properties with the TTF file names
            FontConfig config = (FontConfig)configs.get( classProvider );

            if (config != null) {
                String dir = config.dirLocation;
                if (dir != null) {
                    classProvider = dir;
                }

                // absolute file system paths are turned into file: locations
                 if (classProvider.startsWith( "/" ) || (classProvider.length() > 2 && classProvider.charAt(1) == ':'))
                     classProvider = "file:" + classProvider;

                String altDefaultFamily;
                Font font = null;

                altDefaultFamily = null;
                if (names != null && names.length > 0) {
                    for (int i = 0; i < names.length; i++) {
                        if (names[i] != null) {
                            name = names[i].trim().toLowerCase();

                            String oldName = name;

                            if (altDefaultFamily == null) {
                                // Only the first name that maps to a generic family decides the
                                // fallback. For names {"foo", "arial"}, "foo" gives null and
                                // "arial" then sets "Helvetica".
                                altDefaultFamily = toGenericFamily( name );
                            }

                            // A bold italic request for "arial" looks up "arial bold italic".
                            // oldName keeps "arial" as the alternate key.
                            name = applyStyle( style, name );

                            // skip names that were already rejected
                            if (config.rejectedNames.contains( name )) {
                                // Names are added here only when allowDefaults is false, as in the
                                // retry against java:/defaultfonts.
                                continue;
                            }

                            if (font == null) {// look up or load the font
                                font = loadFont( classProvider, name, oldName,
                                                 style, size, embedded, config );
                                if (font != null) {
                                    // Font.createFont yields a 1-point font, so the requested size
                                    // is derived on every return.
                                    return font.deriveFont( size ); // derive
                                    // requested
                                    // size
                                }
                            }

                            if ( !allowDefaults) {
                                // prevent further attempts to look up this font
                                // name
                                config.rejectedNames.add( name );
                                if (debug && !allowDefaults) {
                                    System.out.println( "reject TTF lookup for: '"
                                                        + name + "'" );
                                }
                            }
                        }
                    } // for i
                }

                // fall back to the configured default font of the generic
                // family
                if (altDefaultFamily == null) {
                    altDefaultFamily = "Helvetica";
                }
                String defaultFontFile = null;
                if ("Helvetica".equalsIgnoreCase( altDefaultFamily )) {
                    defaultFontFile = resourceCache.getDefaultSansSerif();
                }
                else if ("Times New Roman".equalsIgnoreCase( altDefaultFamily )) {
                    defaultFontFile = resourceCache.getDefaultSerif();
                }
                else if ("Courier New".equalsIgnoreCase( altDefaultFamily )) {
                    defaultFontFile = resourceCache.getDefaultMonospace();
                }
                if ( (config != null) && (defaultFontFile != null)) {
                    // The default file name from the resource cache is used as a fontFiles key,
                    // styled the same way as the requested names.
                    String fontName = applyStyle( style, defaultFontFile );
                    font = loadFont( classProvider, fontName, defaultFontFile,
                                     style, size, embedded, config );
                    if (font != null) {
                        return font.deriveFont( size );
                    }
                }
            }
        }

        // The retry passes allowDefaults as false, so at most one extra level of recursion
        // happens.
        if (allowDefaults) {
            // retry with the default fonts
            if (!"java:/defaultfonts".equals( classProvider )) {
                return findFont( "java:/defaultfonts", names, style, size,
                                 embedded, false );
            }
        }
        return null;
    }

    private static String applyStyle( int style, String name ) {
        if ((style & java.awt.Font.BOLD) > 0) {
            name += " bold";
        }
        if ((style & java.awt.Font.ITALIC) > 0) {
            name += " italic";
        }
        return name;
    }

    /**
     * Read or load a TrueType file.
     * 
     * @param classProvider the location of the TTF files.
     * @param name name of the font to load.
     * @param altName name used to simulate a styled font if the styled one is
     *        not configured.
     * @return the font, or null if it can not be loaded.
     */
    public static Font loadFont( String classProvider, String name,
                                 String altName, int style, float size,
                                 boolean embedded, FontConfig config ) {

        TrueType ttf = null;
        String fileName = null;
        String key = name.toLowerCase();

        Font font = (Font)config.fonts.get( key );

        // reuse a loaded font only while its TrueType data is still cached
        if (font != null) {
            // A cached Font is reused only while the soft reference to its TrueType data still
            // holds. Once the collector has cleared it, the file is read again, so
            // getCachedTrueType can keep returning data for every font handed out.
            SoftReference ss = (SoftReference)fontCache.get( "TT"
                                                             + font.getName().toLowerCase() );
            if (ss != null && ss.get() != null) {
                return font;
            }
        }

        fileName = (String)config.fontFiles.get( key );
        if (fileName == null) {
            if (debug) {
                System.out.println( "'" + key
                                    + "' is not in pd4fonts.properties file" );
            }

            // With style 0 the name carries no suffix to drop, so no alternate is tried.
            if (style == 0) {
                return null;
            }

            // A styled name missing from the configuration falls back to the unstyled entry, e.g.
            // "arial bold" uses the file listed under "arial".
            fileName = (String)config.fontFiles.get( altName );
            if (fileName == null) {
                if (debug) {
                    System.out.println( "'"
                                        + altName
                                        + "' is not in pd4fonts.properties file" );
                }
                return null;
            }
            else {
                // found an alternate match
                if (debug) {
                    System.out.println( "Simulate '" + key
                                        + "' style with '" + altName + "'" );
                }
            }
        }

        // nameAndFile keeps any ".ttc_N" suffix and is handed to TrueType. ttfPath names the
        // physical file whose bytes are read.
        String nameAndFile = classProvider + "/" + fileName;

        String ttfPath = classProvider + "/" + stripTtcSuffix( fileName );

        try {
            byte[] data = resourceCache.getObject( ttfPath, true );
            if (data == null || data.length <= 0) {
                if (debug) {
                    System.out.println( "can not find '" + key + "' at "
                                        + ttfPath );
                }
                return null;
            }

            ttf = new TrueType( data, nameAndFile, resourceCache );
            
            Font newFont = null;
            
            // When this flag is set, the font is always created from the bytes already read.
            if (!org.wellarel.svg.parser.paintutil.Flags.isSet(5)) {
                // prefer creating the font from a local file when one can be
                // found
                File file = null;
                if (nameAndFile.startsWith( "file:" )) {
                    file = new File( nameAndFile.substring( 5 ) );
                }
                if (nameAndFile.startsWith( "java:" )) {
                    // Three class loaders are tried in turn: the context loader, the loader of
                    // ClassPathResourceProvider, then the loader of this class.
                    String jarPath = ClassPathResourceProvider.normalizePath( nameAndFile );
                    URL fileURL = null;
                    ClassLoader cl = Thread.currentThread()
                        .getContextClassLoader();                       
                    fileURL = cl.getResource( jarPath );
                    if (fileURL == null) {
                        Class thisClass = ClassPathResourceProvider.class;
                        cl = thisClass.getClassLoader();
                        fileURL = cl.getResource( jarPath );                    
                    }
                    if (fileURL == null) {                       
                        cl = FontRegistry.class.getClassLoader();
                        if (cl != null) {
                            fileURL = cl.getResource( jarPath );
                            
                        }
                    }
                    if (fileURL != null &&
                                    fileURL.getPath().length() > 0 ) {
                        // This yields a readable file only when the resource lies unpacked on
                        // disk. A resource inside a jar gives a "file:...jar!/..." path that fails
                        // the exists check below, so the bytes already read are used instead.
                        String path = fileURL.getPath();
                            // contains escape sequences?
                        if (path.indexOf( '%' ) >= 0) {
                            // URL paths encode characters such as spaces as %20, which File would
                            // take literally.
                            path = URLDecoder.decode( path );
                        }
                        file = new File( path );
                    }
                    if (debug) {
                         if (file != null && fileURL != null && file.exists() && file.canRead()
                                            && !file.isDirectory()) {                               
                            System.out.println( nameAndFile + " -> "
                                                + fileURL.toString() + " -> "
                                                + file.toString() );
                        }   
                    }                                            
                }
                if (file != null && file.exists() && file.canRead()
                                    && !file.isDirectory()) {
                    newFont = Font.createFont( Font.TRUETYPE_FONT, file );                    
                    String fontKey = "TT" + newFont.getName().toLowerCase();
                    SoftReference ref = new SoftReference( ttf );                    
                    fontCache.put( fontKey, ref );
                }                            
            }
            
            if (newFont == null) {
                // create the font from the raw bytes
                ByteArrayInputStream stream = new ByteArrayInputStream( data );
                newFont = Font.createFont( Font.TRUETYPE_FONT, stream );
                stream.close();
            }
            // The TrueType data is cached under "TT" plus the lower-cased name Java reports for
            // the font, not under the configured key. getCachedTrueType must therefore be called
            // with that reported name.
            String fontKey = "TT" + newFont.getName().toLowerCase();
            SoftReference ref = new SoftReference( ttf );
            fontCache.put( fontKey, ref );
            font = newFont;               
        }
        catch (IOException iox) {
            // Read and format failures are logged and give null, so findFont goes on to the next
            // name.
            System.err.println( "can not read '" + key + "' from " + ttfPath
                                + ": " + iox.getMessage() );
            return null;
        }
        catch (FontFormatException ffx) {
            System.err.println( "invalid font file '" + key + "' (" + ttfPath
                                + "): " + ffx.getMessage() );
            ffx.printStackTrace();
            return null;
        }
        if (debug) {
            System.out.println( "read '" + key + "' from " + ttfPath );
        }
        // The font is stored under the styled key even when the unstyled file was used, so the
        // alternate lookup is not repeated.
        config.fonts.put( key, font );

        return font;
    }

    /**
     * Return the embedded TrueType object for a font name or null if not
     * cached/loaded.
     * 
     * @param name the font name
     * @return the TrueType object
     */
    public static TrueType getCachedTrueType( String name ) {
        // The name must be the one Java reports for the font. The result is null once the
        // collector has cleared the data.
        SoftReference ref = (SoftReference)fontCache.get( "TT"
                                                          + name.toLowerCase() );
        if (ref == null) {
            return null;
        }

        return (TrueType)ref.get();
    }

    /**
     * Clears the font, configuration and alias caches.
     */
    public static void clear() {
        // Dropping the configs also drops their loaded fonts and rejected names. The resource
        // cache and debug flag stay.
        fontCache.clear();
        configs.clear();
        aliases.clear();
    }

    /**
     * Attempts to map a complete font name to a generic family. For example
     * Verdana is likely a sans-serif font. Anything with "courier" in the name
     * is likely fixed-width.
     * 
     * @param name font name to analyse
     * @return "Courier New", "Times New Roman", "Helvetica", or null.
     */
    public static String toGenericFamily( String name ) {
        String lcName = name.toLowerCase();
        // "sans" is tested before "serif", so "liberation sans serif" maps to Helvetica. "dejavu
        // serif" falls through to Times New Roman.
        if (lcName.startsWith( "sansserif" ) || lcName.startsWith( "helv" )
                        || lcName.indexOf( "sans" ) >= 0
                        || lcName.indexOf( "arial" ) >= 0
                        || lcName.indexOf( "verdana" ) >= 0
                        || lcName.indexOf( "calibri" ) >= 0
                        || lcName.indexOf( "trebuchet" ) >= 0
                        || lcName.startsWith( "tahoma" ) ) {
            return "Helvetica";
        }
        if (lcName.indexOf( "serif" ) >= 0 || lcName.startsWith( "times" )
                        || lcName.startsWith( "tms" )
                        || lcName.startsWith( "book" )
                        || lcName.startsWith( "palatino" )
                        || lcName.startsWith( "thames" )
                        || lcName.startsWith( "georgia" )
                        || lcName.startsWith( "lucida bright" )
                        || lcName.startsWith( "garamond" ) ) {
            return "Times New Roman";
        }
        if (lcName.indexOf( "monospace" ) >= 0 || lcName.indexOf( "courier" ) >= 0
                        || lcName.indexOf( "typewriter" ) >= 0
                        || lcName.startsWith( "letter gothic" )) { return "Courier New"; }
        return null;
    }

    /**
     * A TrueType Font object might be contained in a "collection" (.ttc file)
     * which indicates the font number with a suffix like ".ttc_0". However, the
     * font files are physically named just ".ttc". This method strips the font
     * number suffix so it matches the physical file name again.
     * 
     * @param name physical file name with optional font number suffix
     * @return file name without the font number suffix
     */
    private static String stripTtcSuffix( String name ) {
        int pos = name.toLowerCase().indexOf( ".ttc_" );
        if (pos < 0) return name;
        // Lower-casing only locates the suffix; the original case is kept, e.g. "Fonts.TTC_1"
        // becomes "Fonts.TTC".
        return name.substring( 0, pos + 4 );
    }

    /**
     * Font configuration read from one pd4fonts.properties file.
     */
    private static class FontConfig {

        // where the TTF files are located.
        protected String dirLocation = null;

        // key: font name (lower case), value: loaded font
        protected Map fonts = Collections.synchronizedMap( new HashMap() );

        // key: font name (lower case), value: file name
        protected Map fontFiles = Collections.synchronizedMap( new HashMap() );

        // font names whose lookup failed; they are not looked up again.
        protected Set rejectedNames = Collections.synchronizedSet( new HashSet() );

    }

}
