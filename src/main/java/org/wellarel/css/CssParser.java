/*
 * Parses CSS text from a markable Reader into Stylesheet rules, declaration handlers and Value
 * trees, recording problems as ParseError entries instead of throwing. The public entry points
 * reset the line counter and error list and then descend through the grammar: readStylesheet
 * dispatches @-rules and selector lists, readBlock and readDeclarations handle braces and
 * properties, and readValueList and readTerm build values. All lookahead goes through markPosition
 * and restorePosition, which save and restore the reader mark together with the line count; a new
 * mark replaces the previous one, so each peek must be finished before the next begins. Namespace
 * prefixes from @namespace and the screen/print flags are instance state that later selectors and
 * @media blocks depend on, so one instance serves one parse at a time.
 */
package org.wellarel.css;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import org.wellarel.css.util.ValueTransformer;

/**
 * <p>
 * Parses a CSS stylesheet. It also supports some CSS3 rules, such as
 * namespaces.
 * </p>
 * <p>
 * This parser is not thread safe, it is recommended to create one parser
 * instance per single thread.
 * </p>
 */
public class CssParser {
    /**
     * Created lazily by addError, so it stays null until the first error ever recorded on this
     * instance; later parses clear it rather than null it.
     */
    Vector errors;

    String encoding;

    Reader reader;

    /**
     * One-based line of the current read position; readChar advances it on each '\n', and error
     * messages use it unless a start line is passed explicitly.
     */
    int line;

    boolean lineCountPaused;

    /**
     * Snapshot taken by markPosition so that restorePosition can undo newlines counted during a
     * lookahead and keep line accurate after a rewind.
     */
    int savedLine;

    boolean savedLineCountPaused;

    private boolean screenMedia = true;

    private boolean printMedia = false;

    Hashtable namespaces = new Hashtable();

    String defaultNamespace;

    /**
     * Base passed to each UrlValue built from url(...) when no resolver is set; stays unchanged
     * when setBaseUrl gets a malformed string.
     */
    private URL baseUrl;

    /**
     * When non-null, url(...) terms are produced by this resolver instead of by a plain UrlValue
     * built from baseUrl.
     */
    UrlResolver urlResolver;

    /**
     * Consulted by applyProperty for every declaration; a null value leaves parsed values
     * untouched.
     */
    ValueTransformer valueHandler;

    private static byte[] utf8Bom = new byte[] { (byte) 0xEF, (byte) 0xBB,
            (byte) 0xBF };

    private static byte[] utf16BeBom = new byte[] { (byte) 0xFE, (byte) 0xFF };

    private static byte[] utf16LeBom = new byte[] { (byte) 0xFF, (byte) 0xFE };

    private static byte[] encodedBytes = new byte[] { 40, 63, 68, 61, 72, 73,
            65, 74, 20, 22 };

    /**
     * Keeps the field defaults: screen media accepted, print media rejected.
     */
    public CssParser() {
    }

    public CssParser(boolean screenMedia, boolean printMedia) {
        this.screenMedia = screenMedia;
        this.printMedia = printMedia;
    }

    /**
     * Set the handler to be used that can transform values from the stylesheet.
     * The given handler will be called each time a property is parsed in the
     * stylesheet.
     * 
     * @param handler
     *        Value handler or null to remove previously set handler.
     */
    public void setValueHandler(ValueTransformer handler) {
        // Takes effect for declarations parsed afterwards, because applyProperty reads the field
        // anew for each property.
        valueHandler = handler;
    }

    /**
     * Records the error at the current line, which may already be past the construct when a
     * newline was consumed while reading it.
     */
    private void addError(String message) {
        addError(line, message);
    }

    /**
     * Callers pass a line saved before reading a construct so the message points at where it
     * began, not where reading stopped.
     */
    private void addError(int line, String message) {
        if (errors == null) {
            errors = new Vector();
        }

        errors.add(new ParseError(line, message));
    }

    /**
     * Resets line and errors for a new parse; a Reader without mark support is wrapped in a
     * BufferedReader because every lookahead in the parser depends on mark and reset.
     */
    private void setInput(Reader reader) throws IOException {
        line = 1;
        if (errors != null) {
            errors.clear();
        }

        encoding = null;

        if (reader.markSupported()) {
            this.reader = reader;
        } else {
            this.reader = new BufferedReader(reader);
        }
    }

    /**
     * The read-ahead limit must cover the characters read before the matching restore; callers
     * pass 1, 2 or 3 to match the readChar calls in their peek.
     */
    private void markPosition(int readAheadLimit) throws IOException {
        reader.mark(readAheadLimit);
        savedLine = line;
        savedLineCountPaused = lineCountPaused;
    }

    /**
     * Returns the next character or -1 at end of input; line counting lives here so that every
     * consumer keeps the line number current.
     */
    private int readChar() throws IOException {
        int c = reader.read();
        if (c == '\n' && !lineCountPaused) {
            line++;
        }
        return c;
    }

    /**
     * Rewinds to the last mark and restores the line count saved with it, so newlines read during
     * the peek are not counted twice.
     */
    private void restorePosition() throws IOException {
        reader.reset();
        line = savedLine;
        lineCountPaused = savedLineCountPaused;
    }

    private void skipComment() throws IOException {
        // read until the closing '*/':

        for (;;) {
            int c = readChar();

            if (c < 0) {
                break;
            }

            while (c == '*') {
                c = readChar();
                if (c == '/' || c < 0) {
                    return;
                }
            }
        }
    }

    /**
     * Returns the next significant character without consuming it, consuming whitespace and
     * complete comments on the way; returns -1 at end of input.
     */
    private int nextNonSpace() throws IOException {
        for (;;) {
            markPosition(1);

            int c = readChar();
            if (c < 0) {
                return c;
            }

            if (c == '/') {
                restorePosition();
                markPosition(2);

                readChar();
                if (readChar() == '*') {
                    skipComment();
                    continue;
                }
                else {
                    restorePosition();
                    return '/';
                }
            }

            if (c != ' ' && c != '\n' && c != '\r' && c != '\t' && c != '\f') {
                restorePosition();
                return c;
            }
        }
    }

    /**
     * Consumes an unsupported value up to a ';' or, once a parenthesis has been seen, up to the
     * ')' that balances it. Example: ":DXImage.Alpha(opacity=50);" stops right after ')' and
     * leaves the ';' for readDeclarations. Quotes only shield parentheses; a line break resets the
     * quote state.
     */
    private void skipToSemicolon() throws IOException {
        boolean hasParen = false;
        int parenLevel = 0;

        char inString = 0;

        while (!hasParen || parenLevel > 0) {
            int c = readChar();

            if (c < 0) {
                break;
            }

            switch (c) {
                case '(':
                    if (inString == 0) {
                        hasParen = true;
                        parenLevel++;
                    }
                    break;
                case ')':
                    if (inString == 0) {
                        parenLevel--;
                    }
                    break;
                case '\'':
                case '"':
                    if (inString == c) {
                        inString = 0;
                    }
                    else if (inString == 0) {
                        inString = (char) c;
                    }
                    break;
                case '\\':
                    readEscape();
                    break;
                case '/':
                    if (inString == 0) {
                        markPosition(1);
                        if (readChar() == '*') {
                            skipComment();
                        }
                        else {
                            restorePosition();
                        }
                    }
                    break;
                case ';':
                    if (!hasParen) {
                        return;
                    }
                    break;
                case '\n':
                case '\r':
                    inString = 0;
                    break;
            }
        }
    }

    /**
     * With insideBlock false, consumes through the first ';' met before any '{' (statement-style
     * at-rules) or else through the '}' matching the first '{'; with true, the opening brace is
     * taken as already consumed. Example: "{ a { } } b" stops right after the outer '}', leaving "
     * b".
     */
    private void skipBlock(boolean insideBlock) throws IOException {
        int blockDepth = (insideBlock ? 1 : 0);
        boolean foundBlock = insideBlock;

        char inString = 0;

        while (!foundBlock || blockDepth > 0) {
            int c = readChar();

            if (c < 0) {
                break;
            }

            switch (c) {
                case '{':
                    if (inString == 0) {
                        foundBlock = true;
                        blockDepth++;
                    }
                    break;
                case '}':
                    if (inString == 0) blockDepth--;
                    break;
                case '\'':
                case '"':
                    if (inString == c) {
                        inString = 0;
                    }
                    else if (inString == 0) {
                        inString = (char) c;
                    }
                    break;
                case '\\':
                    readEscape();
                    break;
                case '/':
                    if (inString == 0) {
                        markPosition(1);
                        if (readChar() == '*') {
                            skipComment();
                        }
                        else {
                            restorePosition();
                        }
                    }
                    break;
                case ';':
                    if (!foundBlock) {
                        return;
                    }
                    break;
                case '\n':
                case '\r':
                    inString = 0;
                    break;
            }
        }
    }

    /**
     * Maps a hex digit in either case to 0..15 and anything else, including -1 for end of input,
     * to -1.
     */
    private int hexValue(int c) {
        if ('0' <= c && c <= '9') {
            return c - '0';
        }
        if ('a' <= c && c <= 'f') {
            return c - 'a' + 10;
        }
        if ('A' <= c && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }

    /**
     * Called after a backslash has been consumed. Returns 0 for an escaped line break, which
     * callers drop as a line continuation; a hex escape that evaluates to 0 is dropped the same
     * way. Returns the code point of a hex escape, the escaped character itself otherwise, or -1
     * at end of input.
     */
    private int readEscape() throws IOException {
        int c = readChar();

        if (c == '\n') return 0;

        // Escaped CR, LF and CRLF all count as one line continuation; the second character of CRLF
        // is consumed only when it is an LF.
        if (c == '\r') {
            markPosition(1);
            if (readChar() != '\n') {
                restorePosition();
            }
            return 0;
        }

        if (hexValue(c) >= 0) {
            int val = hexValue(c);

            // A hex escape takes the first digit plus up to five more. One space or newline (CR, LF
            // or CRLF) after the digits ends it and is consumed; any other non-hex character is
            // put back.
            for (int i = 0; i < 5; i++) {
                markPosition(1);
                int c2 = readChar();

                if (c2 < 0 || c2 == ' ' || c2 == '\n') {
                    break;
                }
                if (c2 == '\r') {
                    markPosition(1);
                    if (readChar() != '\n') {
                        restorePosition();
                    }
                    break;
                }

                int hexc = hexValue(c2);

                if (hexc < 0) {
                    restorePosition();
                    break;
                }

                // Shifts in each further digit; "\263A" gives 0x263A, and "\41 B" gives 0x41 with
                // the space consumed so the next read starts at 'B'.
                val = (val << 4) | hexc;
            }
            return val;
        }

        return c;
    }

    /**
     * Plain CSS identifier: end 0 means spaces are never part of the name.
     */
    private String readIdent() throws IOException {
        return readName(0);
    }

    /**
     * Accumulates letters, digits, '-', '_', characters >= 128 and escapes, and also spaces when
     * end is 1; stops before the first other char. Returns null with an error when nothing was
     * read; text read before end of input is returned as is.
     */
    private String readName(int end) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (;;) {
            markPosition(1);

            int c = readChar();
            if (c < 0) {
                if (sb.length() > 0) {
                    return sb.toString();
                }
                addError("unexpected end of code");
                return null;
            }

            if (c == '\\') {
                c = readEscape();
                // A line continuation adds nothing to the name and reading goes on.
                if (c == 0) continue;
                if (c < 0) {
                    addError("unexpected end of code");
                    return null;
                }
            }
            else if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z'
                    || '0' <= c && c <= '9' || c == '-' || c == '_' || c >= 128
                    || end == 1 && c == ' ') {
                // ok
            }
            else {
                // The terminator is put back so the caller sees it, e.g. the ':' after a property
                // name.
                restorePosition();
                if (sb.length() == 0) {
                    addError("name expected");
                    return null;
                }
                return sb.toString();
            }

            sb.append((char) c);
        }
    }

    /**
     * Like readName but also accepts '.' and ':', for keyword and function names in values.
     * readTerm passes its term type as end, so T_MEDIA (1) lets "Times New Roman" in font-family
     * come back as one name that stops at the next ','.
     */
    private String readExtendedName(int end) throws IOException {
        StringBuffer sb = new StringBuffer();
        for (;;) {
            markPosition(1);

            int c = readChar();
            if (c < 0) {
                if (sb.length() > 0) {
                    return sb.toString();
                }
                addError("unexpected end of code");
                return null;
            }

            if (c == '\\') {
                c = readEscape();
                if (c == 0) continue;
                if (c < 0) {
                    addError("unexpected end of code");
                    return null;
                }
            }
            else if ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z'
                    || '0' <= c && c <= '9' || c == '-' || c == '_' || c == '.'
                    || c == ':' || c >= 128 || end == 1 && c == ' ') {
                // ok
            }
            else {
                restorePosition();
                if (sb.length() == 0) {
                    addError("name expected");
                    return null;
                }
                return sb.toString();
            }

            sb.append((char) c);
        }
    }

    /**
     * The caller has peeked a quote; that quote is consumed and used as the terminator, so the
     * other quote kind may appear inside. Escapes are decoded, and reaching end of input returns
     * the text read so far without an error.
     */
    private String readString() throws IOException {
        int endc = readChar();
        if (endc != '\'' && endc != '"') {
            addError("unterminated string");
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (;;) {
            int c = readChar();
            if (c < 0 || c == endc) {
                break;
            }

            if (c == '\\') {
                c = readEscape();
                if (c == 0) continue;
                // A backslash at end of input gives up on the whole string.
                if (c < 0) return null;
            }
            // A raw line break ends the string with an error; for an LF readChar has already
            // advanced line, hence line - 1 for the line the string was on.
            if (c == '\n' || c == '\r') {
                addError(line - 1, "unterminated string");
                break;
            }

            sb.append((char) c);
        }
        return sb.toString();
    }

    private Value readValue() throws IOException {
        return readTerm(0);
    }

    /**
     * T_NORMAL is the general case; T_FONT and T_SELECTOR let a leading comma be skipped in
     * readTerm, and T_SELECTOR also makes '=' end a space-separated list inside function
     * arguments.
     */
    final static int T_NORMAL = 0, T_FONT = 2;

    /**
     * Its value 1 is the "spaces allowed" flag of readExtendedName, which font-family values rely
     * on for unquoted multi-word names.
     */
    final static int T_MEDIA = 1;

    final static int T_SELECTOR = 3;

    /**
     * Reads one term, dispatching on its first significant character: quoted string, #color,
     * number with optional unit or '%', lone comma, identifier, function call or url(...). Returns
     * null with an error on bad syntax; the character after the term is left unconsumed.
     */
    private Value readTerm(int termType) throws IOException {
        int c = nextNonSpace();

        // For these term types a comma where a term should start is consumed, so runs of
        // separators do not produce empty terms.
        if (termType >= T_FONT && c == ',') {
            // skip additional separators:
            readChar();
            c = nextNonSpace();
        }

        switch (c) {
            case '"':
            case '\'':
                // read a string term:
                return new StringValue(readString());
            // Reads up to six hex digits after '#'; the first non-hex char is put back.
            case '#': {
                // read color:
                readChar();

                int val = 0, i;
                for (i = 0; i < 6; i++) {
                    markPosition(1);
                    int d = hexValue(readChar());
                    if (d < 0) {
                        restorePosition();
                        break;
                    }
                    val = (val << 4) | d;
                }

                // Three digits expand by doubling each: "#abc" gives 0xabc, then r=0xa, g=0xb,
                // b=0xc and val 0xaabbcc. Any count other than 3 or 6, such as "#abcd", is an
                // error.
                if (i == 3) {
                    int b = val & 0xf;
                    int g = (val >> 4) & 0xf;
                    int r = (val >> 8) & 0xf;
                    val = (r << 20) | (r << 16) | (g << 12) | (g << 8)
                            | (b << 4) | b;
                }
                else if (i != 6) {
                    addError("invalid color specification");
                    return null;
                }

                return new ColorValue(val);
            }
        }

        {
            // Peeks two characters so that "-5" and "-.5" are read as numbers while "-webkit-box"
            // goes on to the identifier branch.
            markPosition(2);

            readChar();
            int c2 = readChar();
            restorePosition();

            if ('0' <= c && c <= '9' || c == '.'
                    || c == '-'
                    && ('0' <= c2 && c2 <= '9' || c2 == '.')) {
                // read number:
                StringBuffer v = new StringBuffer();
                v.append((char) c);
                readChar();

                // Counts a leading '.' as the decimal point, so ".5" parses as a Double and a
                // later '.' is rejected.
                boolean dot = (c == '.');

                for (;;) {
                    markPosition(1);
                    int d = readChar();
                    // A second point as in "1.2.3" ends the term with an error and a null value.
                    if (d == '.') {
                        if (dot) {
                            addError("invalid number syntax");
                            return null;
                        }
                        dot = true;
                    }
                    else if ('0' <= d && d <= '9') {
                        // ok
                    }
                    else {
                        // Integer parsing can still fail, for example on "." alone or on digits
                        // beyond int range such as "99999999999"; both give "invalid number
                        // syntax" and null.
                        Number num;
                        try {
                            if (dot) {
                                num = new Double(v.toString());
                            }
                            else {
                                num = new Integer(v.toString());
                            }
                        }
                        catch (Exception nfe) {
                            addError("invalid number syntax");
                            return null;
                        }
                        // '%' is consumed as part of the term, so "50%" gives UnitValue(50.0,
                        // "%").
                        if (d == '%') {
                            return new UnitValue(num.doubleValue(), "%");
                        }
                        // A letter after the digits starts a unit: it is put back so readIdent
                        // reads the whole unit. An unknown unit is reported but the UnitValue is
                        // still returned, e.g. "10px" gives UnitValue(10.0, "px").
                        if ('a' <= d && d <= 'z' || 'A' <= d && d <= 'Z') {
                            restorePosition();

                            String unit = readIdent();
                            if (unit != null) unit = unit.trim();

                            if (!("px".equals(unit) || "pt".equals(unit)
                                    || "em".equals(unit)
                                    || "rem".equals(unit)
                                    || "ex".equals(unit)
                                    || "ms".equals(unit)
                                    || "s".equals(unit)
                                    || "cm".equals(unit)
                                    || "mm".equals(unit)
                                    || "in".equals(unit)
                                    || "pa".equals(unit)
                                    || "pc".equals(unit)
                                    || "deg".equals(unit)
                                    || "rem".equals(unit)
                                    || "vh".equals(unit) || "vw"
                                        .equals(unit))) {
                                addError("unknown unit: " + unit);
                            }

                            return new UnitValue(num.doubleValue(),
                                    unit.toLowerCase());
                        }
                        // Any other terminator is left for the caller, so "12;" gives
                        // NumberValue(12) with the ';' still unread.
                        restorePosition();

                        return new NumberValue(num);
                    }

                    v.append((char) d);
                }
            }
            else if (c == ',') {
                readChar();
                return new StringValue(""); // empty term
            }
            else {
                if (c == '-'
                        || (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z'))
                        || c >= 128 || c == '\\' || c == '_') {
                    // read keyword or identifier or function:

                    if (c == '+') {
                        readChar();
                        nextNonSpace();
                    }

                    // Identifiers may contain '.' and ':' here; the term type decides whether
                    // spaces are included too.
                    String str = readExtendedName(termType);

                    // Only a '(' directly after the name, with no space, makes a function call;
                    // otherwise the name is returned as a keyword.
                    markPosition(1);
                    if (readChar() != '(') {
                        restorePosition();
                        return KeywordValue.create(str);
                    }

                    // read function:
                    String lstr = str.toLowerCase();
                    // url(...) accepts a quoted string followed by ')' or raw text up to the first
                    // ')'.
                    if (lstr.equals("url")) {
                        c = nextNonSpace();

                        String param;
                        if (c == '\'' || c == '"') {
                            param = readString();
                            c = nextNonSpace();
                            if (c != ')') {
                                addError("invalid URL syntax");
                                return null;
                            }
                            readChar();
                        }
                        else {
                            // read URL without quotes:
                            StringBuffer sb = new StringBuffer();
                            // Raw URLs keep escapes decoded and drop trailing whitespace by
                            // cutting at the last non-space char; leading whitespace was already
                            // skipped by nextNonSpace. Example: "url( a.png  )" yields "a.png".
                            int lastNonSpace = -1;
                            int bline = line;
                            for (;;) {
                                c = readChar();
                                if (c < 0) {
                                    // Reports end of input at the line where the URL began.
                                    addError(bline, "invalid URL syntax");
                                    break;
                                }
                                if (c == ')') {
                                    break;
                                }

                                if (c == '\\') {
                                    c = readEscape();
                                    if (c == 0) continue;
                                    if (c < 0) return null;
                                }
                                else if (c != ' ' && c != '\t' && c != '\n'
                                        && c != '\r' && c != '\f') {
                                    lastNonSpace = sb.length();
                                }

                                sb.append((char) c);
                            }

                            sb.setLength(lastNonSpace + 1);
                            param = sb.toString();
                        }

                        // read URL:
                        return urlResolver != null ? urlResolver
                                .resolve(param) : new UrlValue(param,
                                baseUrl);
                    }

                    // report unknown functions:
                    if (!("rgba".equals(lstr) || "rgb".equals(lstr)
                            || "alpha".equals(lstr) || "rect".equals(lstr)
                            || "color-stop".equals(lstr)
                            || "chroma".equals(lstr)
                            || lstr.startsWith("-")
                            || "format".equals(lstr)
                            || "linear-gradient".equals(lstr)
                            || "translate".equals(lstr) || "from".equals(lstr)
                            || "to".equals(lstr) || "steps".equals(lstr)
                            || "rotate".equals(lstr) || "scale".equals(lstr)
                            || "compact".equals(lstr)
                            || "translate".equals(lstr)
                            || "translatex".equals(lstr)
                            || "translatey".equals(lstr)
                            || "calc".equals(lstr))) {
                        addError("unknown or misused CSS function: " + lstr);
                    }

                    // The '(' has been consumed; readFunctionArgs consumes through ')'.
                    Value[] params = readFunctionArgs();
                    if (params == null) {
                        addError("invalid function params");
                        return null;
                    }
                    return new FunctionValue(lstr, params);
                }

                // Any other character is reported; a ';' is left unconsumed and gives an empty
                // StringValue so the declaration still ends normally.
                addError("unexpected character '" + (char) c + "'");

                if (c == ';') return new StringValue("");

                return null;
            }
        }
    }

    /**
     * Called after '(' has been consumed. Each argument is a space-separated list, and ',' or '='
     * separate arguments: "rgba(0, 0, 0, .5)" yields four NumberValues and "alpha(opacity=50)"
     * yields two. Consumes the closing ')'; returns null on any other separator.
     */
    private Value[] readFunctionArgs() throws IOException {
        Vector params = new Vector();

        int bline = line;

        for (;;) {
            Value val = readValueList(' ', T_SELECTOR);
            if (val == null) {
                break;
            }
            params.add(val);

            int c = nextNonSpace();
            if (c == ')') {
                readChar();
                break;
            }
            if (c == ',' || c == '=') {
                readChar();
                continue;
            }
            // End of input is reported at the line where the argument list began.
            if (c < 0) {
                addError(bline, "invalid function syntax");
            }
            else {
                addError("invalid function parameter syntax '" + (char) c
                        + "'");
            }
            return null;
        }

        Value[] result = new Value[params.size()];
        params.copyInto(result);
        return result;
    }

    /**
     * Parses the argument of ":nth-...(an+b)" into {a, b}; missing parts default to 0. "even"
     * gives {2, 0} and "odd" gives {2, 1}. Returns null on ")"
     * right away, at end of input, or on bad syntax.
     */
    private Integer[] readNthArgs() throws IOException {

        // Saved so that every error below points at the line where the argument started.
        int bline = line;

        Vector params = new Vector();

        Integer pa = null, po = null;
        int i;
        String token = "";

        // A ')' right away is left unconsumed and gives null.
        int c = nextNonSpace();
        if (c == ')') {
            return null;
        }

        // Tokenizes up to and including ')': '+' and '-' become separate tokens, other characters
        // join the current token, and whitespace anywhere is dropped because each char goes
        // through nextNonSpace. Example: "-2n + 1" gives ["-", "2n", "+", "1"].
        while (true) {
            c = nextNonSpace();
            readChar();
            if (c < 0) {
                return null;
            }
            if (c == '+' || c == '-') {
                if (token.length() > 0) {
                    params.add(token);
                    token = "";
                }
                params.add("" + (char) c);
                continue;
            }
            if (c == ')') {
                if (token.length() > 0) {
                    params.add(token);
                }
                break;
            }

            token += (char) c;
        }

        // One token: "odd" gives {2, 1}, "n" gives {1, 0}, "3n" gives {3, 0} and "5" gives {0, 5}.
        if (params.size() == 1) {
            // single token: even, odd, an or b
            String para = (String) params.get(0);
            if ("even".equalsIgnoreCase(para)) {
                pa = new Integer(2);
                po = new Integer(0);
            }
            else if ("odd".equalsIgnoreCase(para)) {
                pa = new Integer(2);
                po = new Integer(1);
            }
            else {
                try {

                    if (para.toLowerCase().endsWith("n")) {
                        if (para.length() == 1) {
                            pa = new Integer(1);
                        }
                        else {
                            pa = new Integer(para.substring(0,
                                    para.length() - 1));
                        }
                    }
                    else {
                        po = new Integer(para);
                    }

                }
                catch (NumberFormatException e) {
                    addError(bline, "(" + 1 + "): '" + para + "'");
                    return null;
                }
            }
        }   
        else {
            // an+b
            boolean mult = true;
            for (i = 0; i < params.size(); i++) {

                String para = (String) params.get(i);

                if (para.equals("+")) {
                    mult = true;
                    continue;
                }

                if (para.equals("-")) {
                    mult = false;
                    continue;
                }

                try {
                    if (para.toLowerCase().endsWith("n")) {
                        if (pa != null) {
                            addError(bline, "(" + 2 + "): '" + para + "'");
                            return null;
                        }
                        if (para.length() == 1) {
                            pa = new Integer(mult ? 1 : -1);
                        }
                        else {
                            pa = new Integer((mult ? "" : "-")
                                    + para.substring(0, para.length() - 1));
                        }
                        mult = true;
                    }
                    else {
                        if (po == null) {
                            po = new Integer((mult ? "" : "-") + para);

                        }
                        else {
                            addError(bline, "(" + 3 + "): '" + para + "'");
                            return null;

                        }
                    }
                }
                catch (NumberFormatException e) {
                    addError(bline, "(" + 4 + "): '" + para + "'");
                    return null;
                }
            }
        }

        // Missing parts default to 0, so "-3" (tokens "-" and "3") gives {0, -3}.
        if (pa == null) pa = new Integer(0);
        if (po == null) po = new Integer(0);

        return new Integer[] { pa, po };
    }

    /**
     * Entry point for a full property value, the outermost comma level of the list grammar.
     */
    private Value readCommaValue() throws IOException {
        return readValueList(',', T_NORMAL);
    }

    /**
     * Sets the nesting order: comma lists hold space lists, which hold slash lists, which hold
     * terms. Example: "12px/1.5 Arial, serif" becomes a comma list of [space list [slash list
     * [12px, 1.5], Arial], serif].
     */
    private Value readSeparatedValue(char separator, int termType)
            throws IOException {
        switch (separator) {
            case ' ':
                return readValueList('/', termType);
            case ',':
                return readValueList(' ', termType);
            default:
                return readTerm(termType);
        }
    }

    /**
     * Returns the first value unwrapped when no separator follows and builds a ListValue only for
     * two or more items. ';', '}', '!', ')' and end of input end a list without being consumed; a
     * null item makes the whole list null.
     */
    private Value readValueList(char separator, int termType)
            throws IOException {
        Value val = readSeparatedValue(separator, termType);
        if (val == null) {
            return null;
        }

        int c = nextNonSpace();

        if (c == ';' || c < 0 || c == '}' || c == '!' || c == ')') {
            return val;
        }

        // Space lists consume no separator: any char other than the stop chars starts the next
        // item, while ',' and '/' are left for the enclosing or nested level.
        if (separator == ' ') {
            if (c == ',' || c == '/') {
                return val;
            }
            // '=' separates function arguments:
            if ((termType == T_SELECTOR) && (c == '=')) {
                return val;
            }
        }
        else {
            if (c != separator) {
                // skip 'progid:...' filter values:
                if (c == ':') {
                    if ("progid".equals(val.toString())) {
                        skipToSemicolon();
                    }
                }

                return val;
            }
            // Consumes the matched ',' or '/' before reading the second item.
            readChar();
        }

        Vector l = new Vector();
        l.add(val);

        for (;;) {
            val = readSeparatedValue(separator, termType);
            if (val == null) return null;
            l.add(val);

            c = nextNonSpace();

            // Same stop rules as above, applied after each further item.
            if (c == ';' || c < 0 || c == '}' || c == '!' || c == ')') {
                break;
            }

            if (separator == ' ') {
                if (c == ',' || c == '/') {
                    break;
                }
                continue;
            }
            if (c != separator) {
                break;
            }

            readChar();
        }

        Value[] vals = new Value[l.size()];
        l.copyInto(vals);
        return new ListValue(separator, vals);
    }

    /**
     * Passes parsed values through the value handler, using transformImportant for !important
     * values. The result may be a HashMap, which readDeclarations expands into several properties,
     * or null, which drops the declaration.
     */
    private Object applyProperty(String name, Object val) {
        if (!(val instanceof Value)) {
            return val;
        }

        if (valueHandler != null) {
            if (val instanceof ImportantValue) {
                return valueHandler.transformImportant(name, (Value) val);
            }
            return valueHandler.transform(name, (Value) val);
        }

        return val;
    }

    /**
     * Reads "name: value [!important]" declarations until a char that cannot start a property
     * name, such as '}' or end of input, which is left for the caller. Used both inside rule
     * blocks and by parseString, where no braces surround the declarations.
     */
    private void readDeclarations(DeclarationHandler handler)
            throws IOException {
        for (;;) {
            // read property name:
            int c = nextNonSpace();

            // The star of a "*zoom: 1" hack is consumed and the name is read without it; the peek
            // only checks that a name follows.
            if (c == '*') {
                readChar();
                // skip the '*property' hack:
                markPosition(1);
                c = readChar();
                restorePosition();
            }

            // Letters, '-', '_', '\\' and characters >= 128 can start a property; anything else
            // ends the declaration list.
            if (!('a' <= c && c <= 'z') && !('A' <= c && c <= 'Z') && c != '-'
                    && c != '_' && c != '\\' && c < 128) {
                break;
            }

            String prop = readIdent().toLowerCase();

            // read colon:
            if (nextNonSpace() != ':') {
                addError("property declaration error. missing colon.");
                break;
            }
            readChar();

            Value val = null;
            // font-family uses T_MEDIA so unquoted multi-word family names stay one keyword; font
            // uses T_FONT so extra commas are skipped.
            if ("font-family".equals(prop)) {
                val = readValueList(',', T_MEDIA);
            }
            else if ("font".equals(prop)) {
                val = readValueList(',', T_FONT);
            }
            else {
                val = readCommaValue();
            }
            // ignore declarations with invalid value:
            if (val == null) continue;

            c = nextNonSpace();

            // Whitespace is allowed around '!', and "important" is matched case-insensitively; any
            // other word stops the declaration list.
            if (c == '!') {
                readChar();
                nextNonSpace();
                String s = readIdent();

                if (s == null) return;

                if (!s.toLowerCase().equals("important")) {
                    addError("'important' expected");
                    return;
                }
                val = new ImportantValue(val);

                c = nextNonSpace();
            }

            // ';', '}', ')' or end of input complete a declaration; only a ';' is consumed and
            // lets the loop continue, the others end it.
            if (c == ';' || c == '}' || c < 0 || c == ')') {
                // apply property:
                if (c < 0 && (prop == null || val == null)) {
                    addError("unexpected end of code");
                }

                Object value = applyProperty(prop, val);
                if (value != null) {
                    // Expands a map returned by the handler into one property per key in place of
                    // the original name.
                    if (value instanceof HashMap) {
                        for (String key : (Set<String>) ((HashMap) value)
                                .keySet()) {
                            handler.setProperty(key, ((HashMap) value)
                                    .get(key));
                        }
                    }
                    else {
                        handler.setProperty(prop, value);
                    }
                }

                if (c != ';') {
                    break;
                }

                readChar();
            }
            else {
                addError("semicolon expected");
                break;
            }
        }
    }

    /**
     * Reads a chain of simple selectors written without whitespace, left-nested into
     * CompoundSelectors: "a.b:hover" becomes Compound(Compound(Type a, Class b), PseudoClass
     * hover). Returns null when the first char starts no selector; the char that ends the chain is
     * left unconsumed.
     */
    private Selector readSimpleSelector() throws IOException {
        int c = nextNonSpace();

        Selector selector = null;

        for (;;) {
            Selector add = null;

            switch (c) {
                case '*':
                    readChar();

                    add = new UniversalSelector();
                    break;
                case '#': {
                    readChar();

                    String id = readIdent();

                    add = new IdSelector(id);
                    break;
                }
                case '.': {
                    readChar();

                    String clss = readIdent();

                    add = new ClassSelector(clss);
                    break;
                }
                // Handles [attr], [prefix|attr] and an optional operator followed by a single term
                // value.
                case '[': {
                    readChar();

                    int ns = nextNonSpace();

                    String attrib;
                    String prefix = null;
                    String uri = null;

                    if (ns == '|') {
                        addError("invalid attribute selector");
                        attrib = null;
                    }
                    else {
                        attrib = readIdent();
                        if (attrib == null) {
                            addError("invalid attribute selector");
                            return null;
                        }

                        ns = nextNonSpace();
                    }

                    // The peek tells "[lang|=en]", where '|' belongs to the |= operator, from
                    // "[svg|href]", where '|' separates a namespace prefix.
                    if (ns == '|') {
                        // look past the '|' without consuming it:
                        markPosition(2);
                        readChar();
                        int cc = readChar();
                        restorePosition();

                        if (cc != '=') {
                            readChar();
                            prefix = attrib;

                            attrib = readIdent();
                            if (prefix == null) {
                                uri = "";
                            }
                            else {
                                uri = (String) namespaces.get(prefix);

                                if (uri == null) {
                                    addError("undeclared prefix '" + prefix
                                            + "'");
                                }
                            }

                            ns = nextNonSpace();
                        }
                    }

                    if (ns == ']') {
                        readChar();

                        // A presence test uses the empty match string and a null value.
                        add = new AttributeSelector(prefix, uri, attrib, "",
                                null);
                    }
                    else {
                        String match;
                        // Accepts '=' or a two-char operator ~=, |=, ^=, $=, != or *=; a lone
                        // operator char is put back and reported.
                        if (ns == '=') {
                            readChar();
                            match = "=";
                        }
                        else if (ns == '~' || ns == '|' || ns == '^'
                                || ns == '$' || ns == '!' || ns == '*') {
                            readChar();
                            markPosition(1);
                            int c2 = readChar();

                            if (c2 != '=') {
                                restorePosition();
                                addError("invalid attribute selector");
                                return null;
                            }

                            match = "" + (char) ns + (char) '=';
                        }
                        else {
                            addError("invalid attribute selector");
                            return null;
                        }

                        Value val = readValue();

                        if (val == null) return null;

                        if (nextNonSpace() != ']') {
                            addError("invalid attribute selector");
                            return null;
                        }
                        readChar();

                        add = new AttributeSelector(prefix, uri, attrib, match,
                                val);
                    }

                    break;
                }
                // Whitespace is tolerated after either colon because nextNonSpace is used; a
                // second colon marks a pseudo-element.
                case ':': {
                    readChar();

                    boolean doubleColon = (nextNonSpace() == ':');
                    if (doubleColon) {
                        readChar();
                        nextNonSpace();
                    }

                    String pseudoName = readIdent();
                    if (pseudoName == null) {
                        addError("invalid pseudo-element name");
                        return null;
                    }

                    if (nextNonSpace() == '(') {
                        // read pseudo-class/element parameters:
                        readChar();

                        // :matches and :not take a selector list; readSelectorList stops before
                        // ')', which the readChar below consumes.
                        if ("matches".equals(pseudoName)
                                || "not".equals(pseudoName)) {
                            Selector[] sp = readSelectorList();
                            if (sp == null || sp.length == 0) {
                                addError("invalid :" + pseudoName
                                        + " pseudo-element parameters");
                                return null;
                            }

                            readChar();
                            add = new FunctionalPseudoSelector(pseudoName, sp);
                            break;
                        }
                        else {
                            // Other parenthesized pseudos are parsed as an+b arguments, which
                            // readNthArgs consumes through ')'.
                            Integer[] nthArg = readNthArgs();

                            if (nthArg == null) {
                                addError("invalid :" + pseudoName
                                        + " pseudo-element parameters");
                                return null;
                            }

                            String pseudoClass = pseudoName.toLowerCase();

                            // A double colon or one of these names makes a PseudoElementSelector,
                            // which keeps only the lowercased name; others keep the parsed
                            // arguments.
                            if (doubleColon
                                    || pseudoClass.equals("first-line")
                                    || pseudoClass.equals("first-letter")
                                    || pseudoClass.equals("before")
                                    || pseudoClass.equals("after")
                                    || pseudoClass.equals("hover")
                                    || pseudoClass.equals("active")
                                    || pseudoClass.equals("focus")
                                    || pseudoClass.equals("link")
                                    || pseudoClass.equals("visited")) {
                                add = new PseudoElementSelector(pseudoClass);
                            }
                            else {
                                add = new PseudoClassSelector(pseudoClass,
                                        nthArg);
                            }
                            break;
                        }

                    }
                    else {
                        add = new PseudoClassSelector(pseudoName, null);
                        break;
                    }
                }
                // Reads "type", "prefix|type" or "|type": no prefix uses defaultNamespace, an
                // empty prefix means no namespace (""), and a named prefix is looked up in
                // namespaces with an error when undeclared.
                default: {
                    // read element type selector:
                    if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z')
                            || c == '_' || c == '-' || c >= 128 || c == '\\'
                            || c == '|') {

                        String prefix;
                        if (c != '|') {
                            prefix = readIdent();
                        }
                        else {
                            prefix = null;
                        }

                        // Peeks one char after the name to see whether it was a namespace prefix.
                        markPosition(1);

                        c = readChar();

                        String type;
                        String uri;

                        if (c == '|') {
                            type = readIdent();
                            if (prefix == null) {
                                uri = "";
                            }
                            else {
                                uri = (String) namespaces.get(prefix);

                                if (uri == null) {
                                    addError("undeclared prefix '" + prefix
                                            + "'");
                                }
                            }
                        }
                        else {
                            // no prefix: use the default namespace
                            uri = defaultNamespace;

                            // prefix is type name:
                            type = prefix;
                            prefix = null;
                            restorePosition();
                        }

                        add = new TypeSelector(prefix, uri, type);
                    }
                    break;
                }
            }

            // A char that starts no simple selector ends the chain, such as a '~' combinator or a
            // ')'.
            if (add == null) {
                break;
            }

            if (selector == null) {
                selector = add;
            }
            else {
                selector = new CompoundSelector(selector, add);
            }

            // Whitespace, '{', '>', '+', ',' or end of input end the chain without being consumed,
            // so readSelector can see the combinator.
            markPosition(1);
            c = readChar();
            restorePosition();
            if (c < 0 || c == '{' || c == '>' || c == '+' || c == ','
                    || c == ' ' || c == '\t' || c == '\r' || c == '\n'
                    || c == '\f') {
                break;
            }
        }

        return selector;
    }

    /**
     * Combines simple selectors left to right: '>', '+' and '~' are consumed as combinators and
     * whitespace alone means descendant, so "a b > c" becomes Child(Descendant(a, b), c). Returns
     * at ',' or '{' without consuming it, or when no further simple selector can be read.
     */
    private Selector readSelector() throws IOException {
        Selector selector = readSimpleSelector();

        for (;;) {
            switch (nextNonSpace()) {
                case ',':
                    return selector;
                case '{':
                    return selector;
                case '>': {
                    readChar();
                    Selector ss = readSimpleSelector();
                    if (ss == null) return null;

                    selector = new ChildSelector(selector, ss);
                    break;
                }
                case '+': {
                    readChar();
                    Selector ss = readSimpleSelector();
                    if (ss == null) return null;

                    selector = new AdjacentSiblingSelector(selector, ss);
                    break;
                }
                case '~': {
                    readChar();
                    Selector ss = readSimpleSelector();
                    if (ss == null) return null;

                    selector = new GeneralSiblingSelector(selector, ss);
                    break;
                }
                default: {
                    Selector ss = readSimpleSelector();
                    if (ss == null) {
                        return selector;
                    }
                    selector = new DescendantSelector(selector, ss);
                }
            }
        }
    }

    /**
     * Reads comma-separated selectors, consuming each comma; the first other char, normally '{' or
     * ')', is left for the caller. Returns null if any selector fails or input ends right after
     * one.
     */
    private Selector[] readSelectorList() throws IOException {
        Vector sbs = new Vector();

        for (;;) {

            Selector sel = readSelector();
            if (sel == null) {
                return null;
            }
            sbs.add(sel);

            int c = nextNonSpace();
            if (c < 0) {
                return null;
            }

            if (c != ',') {
                if (sbs.size() == 0) {
                    return null;
                }
                Selector[] result = new Selector[sbs.size()];
                sbs.copyInto(result);
                return result;
            }

            readChar();
        }
    }

    /**
     * Reads a comma-separated list of media names, lowercased and kept in sorted order, stopping
     * unconsumed at the first other char such as '{' or ';'. An empty list means "all". The filter
     * then walks the sorted set, removing names until it meets one that is accepted.
     */
    private java.util.Set readMediaTypes() throws IOException {
        TreeSet types = new TreeSet();
        boolean ideal = true;

        while (true) {
            int n = nextNonSpace();

            if (n < 0) {
                return null;
            }

            // The boolean alternates between expecting a name and expecting a comma, so "screen
            // print" stops after "screen".
            if ('a' <= n && n <= 'z' || 'A' <= n && n <= 'Z' || n == '_'
                    || n == '-' || n == '\\' || n >= 128) {

                if (ideal) {
                    ideal = false;

                    String type = readIdent();
                    if (type == null) return null;

                    types.add(type.toLowerCase());

                    continue;
                }
            }
            else if (n == ',' && !ideal) {
                ideal = true;
                readChar();
                continue;
            }

            break;
        }

        if (types.size() == 0) {
            types.add("all");
        }

        // Example with default flags: "screen, tv, handheld" sorts to handheld, screen, tv;
        // handheld is removed and screen is accepted, giving {screen, tv}. "print, tv" loses both
        // names and yields null.
        Iterator it = types.iterator();
        while (it.hasNext()) {
            String type = (String) it.next();
            if (type.equalsIgnoreCase("all") || type.equalsIgnoreCase("pdf")) {
                return types;
            }
            if (screenMedia && type.equalsIgnoreCase("screen")) {
                return types;
            }
            if (printMedia && type.equalsIgnoreCase("print")) {
                return types;
            }

            it.remove();
        }

        if (types.size() == 0) return null; // media directive not for us

        return types;
    }

    private void readFontFace(Stylesheet target) throws IOException {
        RuleSet rs = new RuleSet();

        if (readBlock(rs)) {
            target.addRule(rs);
        }
    }

    private void readNamespace(Stylesheet target) throws IOException {
        Value val1 = readValue();
        if (val1 == null) {
            addError("namespace rule syntax error");
            skipBlock(false);
            return;
        }

        Value val2;

        int c = nextNonSpace();
        // A single operand means a default namespace: it moves to val2 and no prefix is recorded.
        if (c == ';') {
            val2 = val1;
            val1 = null;
        }
        else {
            val2 = readValue();
            if (val2 == null) {
                addError("namespace rule syntax error");
                skipBlock(false);
                return;
            }

            if (nextNonSpace() != ';') {
                addError("semicolon expected");
                skipBlock(false);
                return;
            }
        }

        // Consumes the ';' that the checks above found.
        readChar();

        String uri;

        if (val2 instanceof StringValue) {
            uri = val2.toString();
        }
        else if (val2 instanceof UrlValue) {
            uri = ((UrlValue) val2).getUrlString();
        }
        else {
            addError("namespace rule syntax error");
            return;
        }

        String prefix;
        if (val1 == null) {
            defaultNamespace = uri;
            prefix = null;
        }
        else {
            prefix = val1.toString();
            namespaces.put(prefix, uri);
        }

        target.addRule(new NamespaceRule(prefix, uri));
    }

    /**
     * Takes the URL from a string or url(...) and then optional media types. If the media filter
     * rejects every type, the ImportRule is still added, with null types. Anything other than ';'
     * after the media list is skipped as a statement or block.
     */
    private void readImport(Stylesheet target) throws IOException {
        Value name = readValue();

        String url;
        if (name instanceof StringValue) {
            url = name.toString();
        }
        else if (name instanceof UrlValue) {
            url = ((UrlValue) name).getUrlString();
        }
        else {
            skipBlock(false);
            return;
        }

        java.util.Set types = readMediaTypes();

        int c = nextNonSpace();
        if (c == ';') {
            readChar();
        }
        else if (c >= 0) {
            skipBlock(false);
        }

        target.addRule(new ImportRule(url, types));
    }

    /**
     * When readMediaTypes returns null, the whole block is skipped through its closing brace.
     * Otherwise the style rules inside are added directly to the target until the closing '}'.
     */
    private void readMedia(Stylesheet target) throws IOException {

        if (readMediaTypes() == null) {
            skipBlock(false);
            return;
        }

        if (nextNonSpace() == '{') {
            readChar();
        }

        while (true) {
            if (nextNonSpace() == '}') {
                readChar();
                return;
            }

            Selector[] sp = readSelectorList();
            if (sp != null) {

                StyleRule sr = new StyleRule(sp);
                if (readBlock(sr)) {
                    target.addRule(sr);
                }

                continue;
            }

            // A failed selector list consumes one char before skipping to the end of the statement
            // or block, so the loop always advances; end of input stops it.
            if (readChar() < 0) {
                break;
            }
            skipBlock(false);
        }
    }

    /**
     * Reads an optional lowercased page pseudo such as ":first" and then the declaration block; a
     * missing block adds no rule.
     */
    private void readPage(Stylesheet target) throws IOException {
        String pseudo = null;

        int n = nextNonSpace();
        if (n < 0) return;

        if (n == ':') {
            readChar();

            markPosition(1);
            n = readChar();
            restorePosition();

            if (n < 0) return;

            if ('a' <= n && n <= 'z' || 'A' <= n && n <= 'Z' || n == '_'
                    || n == '-' || n == '\\' || n >= 128) {

                String v = readIdent();
                if (v == null) return;

                pseudo = v.toLowerCase();
            }
        }

        PageRule pageRule = new PageRule(pseudo);

        if (readBlock(pageRule)) {
            target.addRule(pageRule);
        }
    }

    private void readStylesheet(Stylesheet target) throws IOException {
        boolean ideal = true;

        while (true) {
            int c = nextNonSpace();
            // Taken after leading whitespace so that errors point at the line where the rule
            // starts.
            int bline = line;
            if (c < 0) {
                return;
            }
            else if (c == '@') {
                readChar();

                markPosition(1);
                int n = readChar();
                restorePosition();

                if (n < 0) break;

                if ('a' <= n && n <= 'z' || 'A' <= n && n <= 'Z' || n == '_'
                        || n == '-' || n == '\\' || n >= 128) {

                    String keyword = readIdent();
                    if (keyword == null) break;

                    keyword = keyword.toLowerCase();

                    if (keyword.equals("import")) {
                        if (ideal) {
                            readImport(target);
                        }
                        else {
                            addError(bline, "import not allowed here");
                        }
                    }
                    else if (keyword.equals("media")) {
                        readMedia(target);
                    }
                    else if (keyword.equals("page")) {
                        readPage(target);
                    }
                    else if (keyword.equals("namespace")) {
                        readNamespace(target);
                    }
                    else if (keyword.equals("font-face")) {
                        readFontFace(target);
                    }
                    else if (keyword.equals("charset")) {
                        // @charset is skipped through its ';'; the reader has already been decoded
                        // into characters.
                        skipBlock(false);
                    }
                    else {
                        // report unknown @rule:
                        addError(bline, "uncnown @ rule '" + keyword + "'");

                        // skip unknown rule block:
                        skipBlock(false);
                    }

                    if (ideal
                            && !(keyword.equals("import") || keyword
                                    .equals("charset"))) {
                        ideal = false;
                    }
                    continue;
                }

                // An '@' not followed by a name char skips the rest of that statement or block.
                skipBlock(false);
                continue;
            }

            if (c == ',' || c == ';') {
                addError("unexpected character '" + (char) c + "'");
                readChar();
                continue;
            }

            // After '<' is consumed, the next three chars are checked for "!--" so that HTML
            // comment markers around embedded CSS are ignored; otherwise only the '<' is dropped,
            // with an error.
            if (c == '<') {
                readChar();

                markPosition(3);

                c = readChar();

                if (c == '!' && readChar() == '-' && readChar() == '-') {
                    continue;
                }
                else {
                    addError("unexpected character '<'");
                    restorePosition();
                    continue;
                }
            }

            // "-->" is skipped likewise; any other '-' is put back so it can start a selector such
            // as "-foo".
            if (c == '-') {
                markPosition(3);
                readChar();
                if (readChar() == '-' && readChar() == '>') {
                    continue;
                }
                else {
                    restorePosition();
                }
            }

            // Any style rule ends the region where @import is allowed.
            ideal = false;

            Selector[] sp = readSelectorList();
            if (sp != null) {
                StyleRule sr = new StyleRule(sp);
                if (readBlock(sr)) {
                    target.addRule(sr);
                }

                continue;
            }

            // Same recovery as in readMedia: consume one char, then skip the broken statement or
            // block.
            if (readChar() < 0) {
                break;
            }
            skipBlock(false);
        }
    }

    /**
     * Parse a string with CSS declarations.
     * 
     * @param code
     *        CSS declarations
     * @return parsed declarations
     */
    public ParsedStylesheet parseString(String code) {
        // Parses bare declarations with no braces into a fresh ParsedStylesheet; errors go to the
        // error list and an IOException is printed while the partly filled result is still
        // returned. A StringReader supports mark, so no wrapping is needed.
        ParsedStylesheet s = new ParsedStylesheet();
        try {
            line = 1;
            if (errors != null) {
                errors.clear();
            }

            reader = new StringReader(code);

            readDeclarations(s);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Parse a string representation of a CSS stylesheet value.
     * 
     * @param code
     *        CSS property value
     * @return parsed value
     */
    public Value parseValue(String code) {
        // Reads one full value through the comma-list grammar; returns null on a syntax error or
        // IOException, with details in the error list.
        try {
            line = 1;
            if (errors != null) {
                errors.clear();
            }

            reader = new StringReader(code);

            return readCommaValue();
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parse a CSS stylesheet in the given {@link Reader}.
     * 
     * @return parsed stylesheet
     */
    public Stylesheet parse(Reader rdr) throws IOException {
        // Convenience wrapper around parseInto with a new Stylesheet.
        Stylesheet s = new Stylesheet();
        parseInto(rdr, s);
        return s;
    }

    /**
     * Parse a CSS stylesheet in the given {@link Reader} and add its rules to
     * the given stylesheet.
     * 
     * @param rdr
     *        CSS stylesheet
     * @param target
     *        stylesheet receiving the parsed rules
     */
    public void parseInto(Reader rdr, Stylesheet target) throws IOException {
        // Repeated calls with the same target append rules in order; namespace mappings from
        // earlier calls stay in effect.
        setInput(rdr);

        readStylesheet(target);
    }

    /**
     * Returns false, after skipping the statement or block, when no '{' follows. Otherwise it
     * reads the declarations and returns true even when the closing '}' is missing at end of
     * input, or when stray content before it is skipped to the matching brace.
     */
    private boolean readBlock(DeclarationHandler declarations)
            throws IOException {
        int n = nextNonSpace();

        if (n != '{') {
            skipBlock(false);
            return false;
        }

        readChar();

        readDeclarations(declarations);

        int c = nextNonSpace();

        if (c < 0) return true;

        if (c != '}') {
            addError("closing brace expected");
            // The '{' has already been consumed, so skipBlock starts at depth 1 and stops after
            // the brace that closes this block.
            skipBlock(true);
        }
        else {
            readChar();
        }

        return true;
    }

    /**
     * Keeps the list object, so getErrorIterator afterwards returns an empty iterator rather than
     * null.
     */
    public void clearErrors() {
        if (errors == null) {
            return;
        }
        errors.clear();
    }

    /**
     * Returns an iterator that iterates over the errors that occurred during
     * the last parse, or null if there were none.
     */
    public Iterator getErrorIterator() {
        // Null only while no error has ever been recorded on this instance; after that the
        // iterator reflects only the latest parse, because each parse clears the list.
        if (errors == null) return null;
        return errors.iterator();
    }

    /**
     * A malformed URL is ignored and the previous base, possibly null, stays in use.
     */
    public void setBaseUrl(String baseUrl) {
        try {
            this.baseUrl = new URL(baseUrl);
        }
        catch (MalformedURLException e) {
        }
    }
}
