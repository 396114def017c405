/*
 * Splits an HTML character stream into a flat TokenList of nodes by pulling typed tokens from
 * Lexer on demand. The node types are start and end tags with attributes, comments, text, line
 * breaks, and whole script, style and svg elements. parse drives parseTokens, which hands each
 * node to parseToken; parseToken chooses a branch from the next token's kind or from two-token
 * lookaheads on a kind-11 token followed by kind 17, 18, 19, 20 or 21. All methods share one
 * singly linked token chain whose head is the last consumed token, and lexer states must be
 * switched before the next token is fetched. Failed tag parses fall back to text nodes, but a byte
 * order mark or meta charset that disagrees with the given encoding raises a ParseException
 * starting with "ENCODING_CHANGE: ". Other mismatches raise a ParseException listing the expected
 * token sequences.
 */
package org.wellarel.html.parser;

import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.wellarel.css.util.Attribute;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.doc.Document;
import org.wellarel.html.doc.TagType;
import org.wellarel.html.parser.tokens.Comment;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.LineBreak;
import org.wellarel.html.parser.tokens.Node;
import org.wellarel.html.parser.tokens.ScriptElement;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.StyleElement;
import org.wellarel.html.parser.tokens.TextNode;
import org.wellarel.html.parser.tokens.TokenList;

public class HtmlParser implements ParserConstants {
  
  /**
   * Compared by reference in parseStyleTag, so the charset check runs only when the tag's tagType
   * is this same instance.
   */
  public static final TagType META_TAG = TagType.forName("meta");
  
  /**
   * Encoding the input is being read as; byte order marks and meta charsets are compared against
   * it with Document.charsetsEqual.
   */
  private String encoding = null;
  /**
   * When true, which is the default of the single-argument constructor, meta tags never raise
   * ENCODING_CHANGE.
   */
  private boolean ignoreMetaCharset = true;
  
  /**
   * True while an svg body is being parsed; passed into every TextNode built meanwhile.
   */
  private boolean inSvgBody;
  /**
   * Set when parseStyleTag falls back to text; the next kind-16 token ending in '>' then yields an
   * empty TextNode and clears it.
   */
  private boolean recovering;
  
  public Lexer lexer;
  CharStream charStream;
  /**
   * Last consumed token; its next links point to tokens already lexed but not yet consumed.
   */
  public Token head;
  public Token lookahead;
  /**
   * Cached kind of head.next, or -1 when not yet looked up; consume and advance reset it.
   */
  private int currentKind;
  /**
   * Scan position of matchKind during a lookahead; furthest is the deepest token that scan has
   * reached.
   */
  private Token cursor;
  private Token furthest;
  /**
   * Tokens a lookahead still has to reach; a match at furthest when this is 0 ends the scan as a
   * success.
   */
  private int lookaheadDepth;
  /**
   * Number of tokens consumed so far; expectedKinds and LookaheadNode positions are measured in
   * it.
   */
  private int tokenPos;  
  
  /**
   * One slot per choice point, holding the tokenPos at which that point last saw no matching kind;
   * buildParseError uses the slots equal to the current tokenPos.
   */
  private final int expectedKinds[] = (new int[11]);

  /**
   * Bit j of entry i marks kind j here, or kind 32+j in firstSet2, as expected at choice point i.
   */
  static private int[] firstSet1;
  static private int[] firstSet2;



  /**
   * One list per lookahead method (0 meta, 1 script, 2 style, 3 svg, 4 doctype), recording where
   * scans started so error reporting can replay them.
   */
  private final LookaheadNode lookaheadNodes[] = new LookaheadNode[5];
  /**
   * True only inside runLookaheads, where it makes matchKind record the token paths it tries.
   */
  private boolean scanning = false;
  /**
   * Counts successful consumes; when it passes 100, stale tokens held by lookahead nodes are
   * released.
   */
  private int lookaheadCount = 0;

  /**
   * Single preallocated throwable that matchKind throws to end a lookahead whose tokens all
   * matched.
   */
  private final ParseFailure lookaheadError = new ParseFailure();

  /**
   * Expected token-kind sequences, each an int[], collected for the next ParseException.
   */
  private List expansions = new ArrayList();
  private int[] tempKinds; // temporary

  /**
   * The encoding and flag set here feed the byte order mark check in parseToken and the meta
   * charset check in parseStyleTag.
   */
  public HtmlParser(Reader reader, String encoding, boolean ignoreMetaCharset)
  {
    this(reader);
    this.encoding = encoding;
    this.ignoreMetaCharset = ignoreMetaCharset;
  }

  /**
   * Returns the text of the tokens from {@code from} through {@code to}, including their special tokens.
   */
  private static String textBetween(Token from, Token to)
  {
    StringBuffer buffer = new StringBuffer();
    // Includes both ends, so to must be reachable from from through next links.
    for (Token t = from; t != to.next; t = t.next) {
      if (t.specialToken != null) {
        org.wellarel.html.parser.Token s = t.specialToken;
        // Special tokens hang off a token in reverse order, so this walks back to the earliest and
        // then forward to emit them in source order.
        while (s.specialToken != null) {
          s = s.specialToken;
        }
        while (s != null) {
          buffer.append(s.image);
          s = s.next;
        }
      }
      buffer.append(t.image);
    }
    return buffer.toString();
  }

  final public ParseResult parse() throws ParseException {
    TokenList tokenList = parseTokens();
    // The node list must be followed by kind 0, the kind parseText also accepts as a terminator;
    // any other token makes consume throw.
    consume(0);
    return new ParseResult(tokenList);
  }

  final public TokenList parseTokens() throws ParseException {
   TokenList list = new TokenList(4000);
   while (true)
   {
    // Only these kinds can start a node; any other kind ends the list without consuming it.
    switch ((currentKind == -1) ? nextKind() : currentKind)
    {
     case 9 :
     case 11 :
     case 12 :
     case 14 :
     case 15 :
     case 16 :
      {
       Node element = parseToken();
       list.add(element);
       break;
      }
     default :
      expectedKinds[0] = tokenPos;
      return list;
    }
   }
  }

  final public Node parseToken() throws ParseException {
   // Checked before the kind switch, so a kind-11 token followed by kind 20 is always parsed as a
   // start tag with attributes.
   if (lookAheadMeta(2))
   {
    return parseStyleTag();
   }
   switch ((currentKind == -1) ? nextKind() : currentKind)
   {
    case 12 :
     return parseText();
    case 14 :
     return parseRootTag();
    case 15 :
     return parseEndTag();
    default :
     expectedKinds[1] = tokenPos;
     // The script, style, svg and doctype lookaheads are tried only after kinds 12, 14 and 15 are
     // ruled out, each needing kind 11 plus its own second kind.
     if (lookAheadScript(2))
     {
      return parseScriptElement();
     }
     if (lookAheadStyle(2))
     {
      return parseTextTag();
     }
     if (lookAheadSvg(2))
     {
      return parseSvgElement();
     }
     if (lookAheadDocType(2))
     {
      // A doctype is kept as plain text with the "<" put back in front of the kind-21 image.
      consume(11);
      Token token = consume(21);
      return new TextNode("<" + token.image, this.inSvgBody);
     }
     switch ((currentKind == -1) ? nextKind() : currentKind)
     {
      case 9 :
       consume(9);
       return new LineBreak();
      case 16 :
       Token token = consume(16);

       // a byte order mark at the very start of the input
       if (token.beginColumn == 1 && token.beginLine == 1) {
         byte[] bytes = token.image.getBytes();
         // Bytes FF FE mean UTF-16LE; if that differs from the current encoding the caller must
         // re-read, otherwise the first two characters are dropped.
         if (bytes.length > 1 && (bytes[0] & 0xFF) == 255 && (bytes[1] & 0xFF) == 254) {
           if (!Document.charsetsEqual("UTF-16LE", this.encoding))
               throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName("UTF-16LE"));
           if (token.image.length() > 2)
             return new TextNode(token.image.substring(2), true);
           return new TextNode("", true);
         }
         if (bytes.length > 1 && (bytes[1] & 0xFF) == 255 && (bytes[0] & 0xFF) == 254) {
           if (!Document.charsetsEqual("UTF-16BE", this.encoding))
               throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName("UTF-16BE"));
           if (token.image.length() > 2)
             return new TextNode(token.image.substring(2), true);
           return new TextNode("", true);
         }
         // Bytes EF BB start a UTF-8 mark; no encoding check is made and three characters are
         // dropped.
         if (bytes.length > 2 && (bytes[0] & 0xFF) == 239 && (bytes[1] & 0xFF) == 187) {
           if (token.image.length() > 3)
             return new TextNode(token.image.substring(3), true);
           return new TextNode("", true);
         }
       }
       // Swallows the tail of a start tag that parseStyleTag turned into text.
       if ((this.recovering) && (token.image.endsWith(">"))) {
         this.recovering = false;
         return new TextNode("", this.inSvgBody);
       }
       return new TextNode(token.image, this.inSvgBody);
      default :
       expectedKinds[2] = tokenPos;
       // consume(-1) reports the mismatch through buildParseError, which lists what every choice
       // point failing at this tokenPos expected.
       consume(-1);
       throw new ParseException();
     }
   }
  }

  /**
   * Parses kind 23 as the name and, when kind 26 follows, kind 31 as the value; a name alone gives
   * a value-less Attribute.
   */
  final public Attribute parseProperty() throws ParseException {
   Token name, value = null;
    name = consume(23);
    switch ((currentKind == -1) ? nextKind() : currentKind)
    {
     case 26 :
      consume(26);
      value = consume(31);
      break;
     default :
      expectedKinds[3] = tokenPos; break;
    }
   if (value == null)
   {
    return new Attribute(name.image);
   }

   // a quoted value that swallowed the closing '>': insert a '>' token after it
   if ((value.image.endsWith(">")) && ((value.image.startsWith("'")) || (value.image.startsWith("\""))) )
   {
    Token fixtok = new Token();
    fixtok.image = ">";
    fixtok.kind = 24;
    // Linked right after head, ahead of any token already lexed, so the caller's consume(24)
    // closes the tag; it is placed on the last column of the value.
    fixtok.next = this.head.next;
    this.head.next = fixtok;
    fixtok.beginLine = this.head.beginLine;
    fixtok.beginColumn = this.head.endColumn - 1;
    fixtok.endLine = this.head.endLine;
    fixtok.endColumn = this.head.endColumn;
    // Lexer state 8 is used for the tokens that follow the tag.
    lexer.switchTo(8);
   }
   
   return new Attribute(name.image, value.image);
  }

  /**
   * Reads attributes while the next kind is 23; a repeated name goes to AttributeMap.put again.
   */
  final public AttributeMap parseAttributes() throws ParseException {
   AttributeMap attrs = new AttributeMap();
   Attribute prop;
   while (true)
   {
    switch ((currentKind == -1) ? nextKind() : currentKind)
    {
     case 23 :
      break;
     default :
      expectedKinds[4] = tokenPos; return attrs;
    }
    prop = parseProperty();
    // An id or class without a value is not stored at all, while other names are stored even when
    // their value is null.
    if ("id".equals(prop.name) || "class".equals(prop.name))
    {
     if (prop.value != null) {
           // lowercased but not normalised (i.e. other whitespace left intact)
           attrs.put(prop.name, ParseResult.attributeValue(prop.value.toLowerCase()));
     }
    }
    else
    {
     attrs.put(prop.name, ParseResult.attributeValue(prop.value));
    }
   }
  }

  /**
   * Parses kind 11, a kind-20 name, attributes and a closing kind 24 or 25 into a StartTag.
   */
  final public Node parseStyleTag() throws ParseException {
   Token endToken;
   Token name;
   AttributeMap attributes;
   // First token of the tag, kept so the fallback knows where the tag began.
   Token rollbackPt = peekAhead(1);
    try {
   consume(11);
     name = consume(20);
     attributes = parseAttributes();
      switch ((currentKind == -1) ? nextKind() : currentKind)
      {
       case 24 :
        endToken = consume(24);
        break;
       case 25 :
        endToken = consume(25);
        break;
       default :
        expectedKinds[5] = tokenPos;
        consume(-1);
        throw new ParseException();
      }
      StartTag element = new StartTag(name.image, attributes);
      // Kind 25 closes the tag and marks it empty.
      if (endToken.kind == 25) {
        element.setEmpty(true);
      }
      // a meta tag declaring a different charset requires re-reading the input
      if (!this.ignoreMetaCharset && element.tagType == META_TAG)
      {
        String type = attributes.getValue("http-equiv");
        if ((type != null) && type.equalsIgnoreCase("Content-Type"))
        {
          String contentType = attributes.getValue("content");
          if (contentType != null)
          {
            // For content "text/html; charset=UTF-8", idx is 11 and metaEncoding becomes "UTF-8";
            // a charset= at position 0 is not recognised.
            int idx = contentType.indexOf("charset=");
            if (idx > 0)
            {
              String metaEncoding = contentType.substring(idx + "charset=".length()).trim();
              if ((metaEncoding != null) && (metaEncoding.length() > 0) && !Document.charsetsEqual(metaEncoding, this.encoding)) {
                throw new ParseException("ENCODING_CHANGE: " + Document.getEncodingName(metaEncoding));
              }
            }
          }
        }
      }

      return element;
    } catch (ParseException ex) {
      // Encoding changes pass through so the caller can restart with the new encoding; every other
      // failure becomes text.
      if (ex.getMessage().startsWith("ENCODING_CHANGE: "))
      {
        throw ex;
      }
      // on failure, fall back to plain text
      lexer.switchTo(8);
      // The joined text is not used; advance only moves head onto the token that failed.
      textBetween(rollbackPt, advance());
      this.recovering = true;
      return new TextNode("", this.inSvgBody);
    }
  }

  /**
   * Parses kind 11, kind 19, attributes and kind 24, then the body up to kind 36, into an empty
   * "svg" StartTag.
   */
  final public Node parseSvgElement() throws ParseException {
    Token rollbackPt = peekAhead(1);
    try {
      AttributeMap attributes;
      TokenList body;
      consume(11);
      consume(19);
      attributes = parseAttributes();
      consume(24);
      // Must happen right after the '>' is consumed, before any later token is lexed in the old
      // state.
      lexer.switchTo(2);
      this.inSvgBody = true;
      body = parseSvgBody();
      consume(36);
      this.inSvgBody = false;
      // The body's toString result is carried in the "_svgbody" attribute instead of as child
      // nodes.
      attributes.put("_svgbody", body.toString());
      StartTag tag = new StartTag("svg", attributes);
      tag.setEmpty(true);
      return tag;
    } catch (ParseException e) {
      // on failure, fall back to plain text
      lexer.switchTo(8);
      // The text runs from the first token of the element through the token that failed.
      String text = textBetween(rollbackPt, advance());
      return new TextNode(text, this.inSvgBody);
    }
  }

  /**
   * Shared by svg, script and style bodies: kinds 38 and 39 are joined into text and kind 37 ends
   * a line; for 38 "a", 38 "b", 37, 39 "c" and then another kind, the result is Text "ab",
   * LineBreak, Text "c", LineBreak.
   */
  final public TokenList parseSvgBody() throws ParseException {
    StringBuffer buffer = new StringBuffer();
    TokenList tokens = new TokenList(4000);
    while (true) {
      switch ((currentKind == -1) ? nextKind() : currentKind) {
      case 37:
      case 38:
      case 39:
        break;
      default:
        expectedKinds[6] = tokenPos;
        if (buffer.length() > 0)
          tokens.add(new TextNode(buffer.toString(), this.inSvgBody));
        // The result always ends with a LineBreak, even when the body is empty.
        tokens.add(new LineBreak());
        return tokens;
      }
      switch ((currentKind == -1) ? nextKind() : currentKind) {
      case 37:
        consume(37);
        if (buffer.length() > 0) {
          tokens.add(new TextNode(buffer.toString(), this.inSvgBody));
          buffer = new StringBuffer();
        }
        tokens.add(new LineBreak());
        break;
      case 38:
        buffer.append(consume(38).image);
        break;
      case 39:
        buffer.append(consume(39).image);
        break;
      default:
        expectedKinds[7] = tokenPos;
        consume(-1);
        throw new ParseException();
      }
    }
  }

  /**
   * Parses kind 11, kind 17, attributes and kind 24, then a body in lexer state 1 closed by kind
   * 44, into a ScriptElement.
   */
  final public Node parseScriptElement() throws ParseException {
    Token rollbackPt = peekAhead(1);
    try {
      AttributeMap attributes;
      TokenList body;
      consume(11);
      consume(17);
      attributes = parseAttributes();
      consume(24); lexer.switchTo(1);
      body = parseSvgBody();
      consume(44); return new ScriptElement(attributes, body);
    } catch (ParseException ex) {
      // on failure, fall back to plain text
      lexer.switchTo(8);
      String text = textBetween(rollbackPt, advance());
      return new TextNode(text, this.inSvgBody);
    }
  }

  /**
   * Parses kind 11, kind 18, attributes and kind 24, then a body in lexer state 3 closed by kind
   * 35, into a StyleElement.
   */
  final public Node parseTextTag() throws ParseException {
    Token rollbackPt = peekAhead(1);
    try {
      AttributeMap attributes;
      TokenList body;
      consume(11);
      consume(18);
      attributes = parseAttributes();
      consume(24);
      lexer.switchTo(3);
      body = parseSvgBody();
      consume(35);
      return new StyleElement(attributes, body);
    } catch (ParseException ex) {
      // on failure, fall back to plain text
      lexer.switchTo(8);
      String text = textBetween(rollbackPt, advance());
      return new TextNode(text, this.inSvgBody);
    }
  }

  /**
   * Parses kind 14, a kind-20 name and kind 24 into an EndTag.
   */
  final public Node parseRootTag() throws ParseException {
    Token rollbackPt = peekAhead(1);
    try {
      Token tag;
      consume(14);
      tag = consume(20);
      consume(24);
      return new EndTag(tag.image);
    } catch (ParseException ex) {
      // on failure, fall back to plain text
      lexer.switchTo(8);
      String text = textBetween(rollbackPt, advance());
      return new TextNode(text, this.inSvgBody);
    }
  }

  /**
   * Returns a Comment holding the kind-33 image between kinds 15 and 34; unlike the tag parsers,
   * it has no text fallback.
   */
  final public Comment parseEndTag() throws ParseException {
    Token tag;
    consume(15);
    tag = consume(33);
    consume(34);
    return new Comment(tag.image);
  }

  /**
   * Collects kinds 41 and 43 after kind 12 into a Comment, stopping at kind 0 or 40.
   */
  final public Comment parseText() throws ParseException {
    StringBuffer buffer = new StringBuffer();
    consume(12);
    while (true) {
      switch ((currentKind == -1) ? nextKind() : currentKind) {
      case 41:
      case 42:
      case 43:
        switch ((currentKind == -1) ? nextKind() : currentKind) {
        case 41:
          buffer.append(consume(41).image);
          continue;
        case 42:
          consume(42);
          // Each kind-42 token is replaced by ParseResult.textValue, not by its own image.
          buffer.append(ParseResult.textValue);
          continue;
        case 43:
          buffer.append(consume(43).image);
          continue;
        default:
          expectedKinds[9] = tokenPos;
          consume(-1);
          throw new ParseException();
        }
      default:
        expectedKinds[8] = tokenPos;
        switch ((currentKind == -1) ? nextKind() : currentKind) {
        case 0:
          consume(0);
          break;
        case 40:
          consume(40);
          break;
        default:
          expectedKinds[10] = tokenPos;
          consume(-1);
          throw new ParseException();
        }
        return new Comment(buffer.toString());
      }
    }
  }

  /**
   * Each lookAhead method returns true when its peek matches all la tokens or runs out of depth,
   * and false on the first mismatch; finally saves the scan start for error reporting.
   */
  private boolean lookAheadMeta(int la) {
    lookaheadDepth = la;
    this.furthest = this.cursor = this.head;
    try {
      return !peekMeta();
    } catch (ParseFailure eofe) {
      return true;
    } finally {
      pushLookahead(0, la);
    }
  }

  private boolean lookAheadScript(int la) {
    lookaheadDepth = la;
    this.furthest = this.cursor = this.head;
    try {
      return !peekScript();
    } catch (ParseFailure eofe) {
      return true;
    } finally {
      pushLookahead(1, la);
    }
  }

  private boolean lookAheadStyle(int la) {
    lookaheadDepth = la;
    this.furthest = this.cursor = this.head;
    try {
      return !peekStyle();
    } catch (ParseFailure eofe) {
      return true;
    } finally {
      pushLookahead(2, la);
    }
  }

  private boolean lookAheadSvg(int la) {
    lookaheadDepth = la;
    this.furthest = this.cursor = this.head;
    try {
      return !peekSvgStart();
    } catch (ParseFailure eofe) {
      return true;
    } finally {
      pushLookahead(3, la);
    }
  }

  private boolean lookAheadDocType(int la) {
    lookaheadDepth = la;
    this.furthest = this.cursor = this.head;
    try {
      return !peekDocType();
    } catch (ParseFailure eofe) {
      return true;
    } finally {
      pushLookahead(4, la);
    }
  }

  /**
   * Each peek method returns true on a mismatch and false when its tokens match.
   */
  private boolean peekEndOrStyle() {
    if (matchKind(11))
      return true;
    if (matchKind(18))
      return true;
    return false;
  }

  private boolean peekScriptOrEnd() {
    if (matchKind(11))
      return true;
    if (matchKind(17))
      return true;
    return false;
  }

  private boolean peekStyle() {
    if (peekEndOrStyle())
      return true;
    return false;
  }

  private boolean peekMeta() {
    if (peekEnd())
      return true;
    return false;
  }

  private boolean peekScript() {
    if (peekScriptOrEnd())
      return true;
    return false;
  }

  private boolean peekEnd() {
    if (matchKind(11))
      return true;
    if (matchKind(20))
      return true;
    return false;
  }

  private boolean peekDocType() {
    if (matchKind(11))
      return true;
    if (matchKind(21))
      return true;
    return false;
  }

  private boolean peekSvg() {
    if (matchKind(11))
      return true;
    if (matchKind(19))
      return true;
    return false;
  }

  private boolean peekSvgStart() {
    if (peekSvg())
      return true;
    return false;
  }

  public HtmlParser(Reader stream) {
    this.charStream = new CharStream(stream, 1, 1);
    this.lexer = new Lexer(charStream);
    this.head = new Token();
    currentKind = -1;
    tokenPos = 0;
    for(int i = 0; i < 11; i++) expectedKinds[i] = -1;
    for (int i = 0; i < lookaheadNodes.length; i++) lookaheadNodes[i] = new LookaheadNode();
  }

  /**
   * Moves head one token on, lexing when the chain ends, and returns it when its kind equals the
   * argument.
   */
  private Token consume(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = this.head).next != null) this.head = this.head.next;
    else this.head = this.head.next = lexer.getNextToken();
    currentKind = -1;
    if (this.head.kind == kind) {
      tokenPos++;
      // Every 101st successful consume, lookahead nodes already behind tokenPos drop their token,
      // so old parts of the chain are no longer held by them.
      if (++lookaheadCount > 100) {
        lookaheadCount = 0;
        for (int i = 0; i < lookaheadNodes.length; i++) {
          for (LookaheadNode node = lookaheadNodes[i]; node != null; node = node.next) {
            if (node.position < tokenPos) {
              node.token = null;
            }
          }
        }
      }
      return this.head;
    }
    // On a mismatch head is restored, so it stays on the last token that matched.
    this.head = oldToken;
    unexpectedKind = kind;
    throw buildParseError();
  }

  /**
   * Extends Error so it passes through the peek methods and is caught only where a lookahead is
   * run.
   */
  static private final class ParseFailure extends Error {

    private ParseFailure(){}

  }


  /**
   * One saved lookahead: the tokenPos it reached, the token it started from and its depth.
   */
  static final class LookaheadNode {
    int position;

    Token token;
    int depth;

    LookaheadNode next;
  }
  /**
   * Steps cursor one token, extending furthest and lexing as needed, and returns true when that
   * token's kind differs.
   */
  private boolean matchKind(int kind) {
    if (cursor == furthest) {
        lookaheadDepth--;
        if (cursor.next == null) {
          Token token = lexer.getNextToken();
          cursor.next = token;
          cursor = token;
          furthest = token;
        } else {
          furthest = cursor = cursor.next;
        }
    } else {
        cursor = cursor.next;
    }

    if (scanning) {
        // During replay, the token's distance from head is counted so the attempted kind is
        // recorded at that path index.
        int position = 0;
        Token node;
        for (node = this.head;
            node != null && node != cursor;
            node = node.next) {
        ++position;
        }
        if (node != null) {
            recordPath(kind, position);
        }
    }

    if (cursor.kind != kind) {
        return true;
    }
    // A full match ends the scan by throwing rather than by returning.
    if (lookaheadDepth == 0 && cursor == furthest) throw lookaheadError;
    return false;
  }

  /**
   * Moves head one token without checking its kind and counts it in tokenPos.
   */
  public final Token advance() {
    if (this.head.next != null) this.head = this.head.next;
    else this.head = this.head.next = lexer.getNextToken();
    currentKind = -1;
    tokenPos++;
    return this.head;
  }
  /**
   * Returns the idx-th token after head without consuming; peekAhead(1) is head.next.
   */
  public final Token peekAhead(int idx) {
    Token t = this.head;
    for (int i = 0; i < idx; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = lexer.getNextToken();
    }
    return t;
  }
  /**
   * Looks up the kind of head.next, lexing one token if needed, and caches it in currentKind.
   */
  private int nextKind() {
    lookahead = this.head.next;
    if (lookahead == null)
    {
      this.head.next = lexer.getNextToken();
      currentKind = this.head.next.kind;
    }
    else
    {
      currentKind = lookahead.kind;
    }
    return currentKind;
  }
  /**
   * Current token-kind path being recorded during replay; indexes of 100 or more are ignored.
   */
  private int[] pathKinds = new int[100];
  private int pathLength;
  /**
   * An index one past the path end appends the kind; otherwise a non-empty path is copied out and
   * compared with expansions, and a non-zero index restarts the path there.
   */
  private void recordPath(int kind, int index) {
    if (index >= 100) {
      return;
    }
    if (index == pathLength + 1) {
        pathKinds[pathLength++] = kind;
    } else if (pathLength != 0) {
        tempKinds = new int[pathLength];
        for (int i = 0; i < pathLength; i++) {
            tempKinds[i] = pathKinds[i];
        }
outer:  for (Iterator it = expansions.iterator();it.hasNext();) {
            int[] oldKinds = (int[]) it.next();
            if (oldKinds.length == tempKinds.length) {
                for (int i = 0; i < tempKinds.length; i++) {
                    if (oldKinds[i] != tempKinds[i]) {
                    continue outer;
                    }
                }
                expansions.add(tempKinds);
                break;
            }
        }
        if (index != 0) {
            pathLength = index;
            pathKinds[pathLength - 1] = kind;
        }
    }
  }
  private int unexpectedKind = -1;
  /**
   * Marks the kind consume wanted plus every kind from choice points that failed at this tokenPos,
   * adds each as a one-kind sequence, then replays lookaheads for longer sequences.
   */
  public ParseException buildParseError() {
    expansions.clear();
    boolean la1tokens[] = new boolean[45];
    if (unexpectedKind >= 0) {
        la1tokens[unexpectedKind] = true;
        unexpectedKind = -1;
    }
    for (int i = 0; i < 11; i++) {
      if (expectedKinds[i] == tokenPos) {
        for (int j = 0; j < 32; j++) {
          if ((firstSet1[i] & (1 << j)) != 0)
            la1tokens[j] = true;
          if ((firstSet2[i] & (1 << j)) != 0)
            la1tokens[32+j] = true;
        }
      }
    }
    for (int i = 0; i < 45; i++) {
      if (la1tokens[i]) {
        tempKinds = new int[1];
        tempKinds[0] = i;
        expansions.add(tempKinds);
      }
    }
    pathLength = 0;
    runLookaheads();
    // Flushes the last recorded path without starting a new one.
    recordPath(0, 0);
    int[][] exptokseq = new int[expansions.size()][];
    for (int i = 0; i < expansions.size(); i++) {
        exptokseq[i] = (int[]) expansions.get(i);
    }
    return new ParseException(this.head, exptokseq, ParserConstants.tokenImage);
  }
  /**
   * Re-runs each saved lookahead that reached past tokenPos from its starting token; a successful
   * scan throws and skips the rest of that list.
   */
  private void runLookaheads() {
    scanning = true;
    for (int i = 0; i < lookaheadNodes.length; i++) {
        try {
          for (LookaheadNode node = lookaheadNodes[i]; node != null; node = node.next) {
            if (node.position > tokenPos) {
                this.lookaheadDepth = node.depth;
                this.furthest = this.cursor = node.token;
                switch (i) {
                case 0: peekMeta(); break;
                case 1: peekScript(); break;
                case 2: peekStyle(); break;
                case 3: peekSvgStart(); break;
                case 4: peekDocType(); break;
                }
            }
          }
        } catch (ParseFailure eofe) {
        }
    }
    scanning = false;
  }
  /**
   * Reuses the first node that is behind tokenPos, or appends a new one; for la 2, a full match
   * stores tokenPos + 2, and a mismatch on the first token stores tokenPos + 1.
   */
  private void pushLookahead(int index, int la) {
    LookaheadNode node = lookaheadNodes[index];
    while (node.position > tokenPos) {
      if (node.next == null) {
        node = node.next = new LookaheadNode();
        break;
      }
      node = node.next;
    } 
    node.position = tokenPos + la - lookaheadDepth;
    node.token = this.head;
    node.depth = la;
  }
  static
  {
      initTokenKinds();
      initTokenKinds2();
  }
  private static void initTokenKinds()
  {
      firstSet1 = (new int[]{121344,53248,66048,67108864,8388608,50331648,0,0,0,0,1});
  }
  private static void initTokenKinds2()
  {
      firstSet2 = (new int[]{0,0,0,0,0,0,224,224,3584,3584,256});
  }
}
