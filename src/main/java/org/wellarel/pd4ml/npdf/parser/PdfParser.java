/*
 * Turns the lexer's tokens into PDF values using a two-token window (current and nextToken), so
 * that "num num R" references and a "stream" keyword after a dictionary can be recognized by
 * looking ahead. parseObject dispatches on the current token and recurses for arrays and
 * dictionaries, decrypting strings when a decryptor is given. A dictionary followed by "stream"
 * goes to parseStream, which finds the raw bytes from /Length or by scanning for endstream. Inline
 * images between BI and EI go to parseInlineImage, which scans the bytes for EI. Both stream paths
 * decrypt the byte slice and then wrap it in decoding filters through applyFilters, with the xref
 * table resolving indirect values along the way.
 */
package org.wellarel.pd4ml.npdf.parser;

import org.wellarel.pd4ml.npdf.PdfPage;
import org.wellarel.pd4ml.npdf.parser.PdfEncryption.Decryptor;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionaryBase;
import org.wellarel.pd4ml.npdf.parser.obj.PdfEof;
import org.wellarel.pd4ml.npdf.parser.obj.PdfIndirectReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfName;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStreamObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.obj.PdfValue;
import org.wellarel.pd4ml.npdf.parser.stream.Ascii85DecodeFilter;
import org.wellarel.pd4ml.npdf.parser.stream.ByteSource;
import org.wellarel.pd4ml.npdf.parser.stream.EmptyStreamFilter;
import org.wellarel.pd4ml.npdf.parser.stream.FlateInputStream;
import org.wellarel.pd4ml.npdf.parser.stream.PredictorFilter;

// object type codes used below: 2 reference, 3 string, 4 name, 7 number, 9 array
public class PdfParser {
  /**
   * current and nextToken are a one-token lookahead that shiftToken advances together; both must
   * be filled by readInitialTokens before any parse call.
   */
  public PdfLexer lexer;
  public PdfValue current;
  public PdfValue nextToken;
  /**
   * When false, a dictionary followed by "stream" is returned as a plain dictionary and its body
   * is not read.
   */
  public boolean readStreams;

  private XrefTable xref;

  public PdfParser(PdfLexer lexer, boolean readStreams, XrefTable xref) throws PdfParseException {
    this.lexer = lexer;
    this.readStreams = readStreams;
    this.xref = xref;
    readInitialTokens();
  }

  void readInitialTokens() throws PdfParseException {
    current = lexer.nextValue();
    nextToken = lexer.nextValue();
  }

  void shiftToken() throws PdfParseException {
    // The lexer is not advanced past ID because the bytes after it are raw image data; nextToken
    // stays null until parseInlineImage reads those bytes from the source directly and sets
    // nextToken to EI.
    if (nextToken == PdfKeyword.of("ID")) {
      // ID token is a special case
      current = nextToken;
      nextToken = null;
    } else {
      current = nextToken;
      nextToken = lexer.nextValue();
    }
  }

  public PdfValue parse() throws PdfParseException {
    return parseObject(null);
  }

  /**
   * On return, current holds the first token after the parsed object. With a null decryptor,
   * strings are returned exactly as read.
   */
  public PdfValue parseObject(Decryptor decryptor) throws PdfParseException {
    if (current == PdfKeyword.of("BI")) {
      shiftToken();
      return parseInlineImage(decryptor);
    } else if (current == PdfKeyword.of("[")) {
      shiftToken();
      PdfArray array = new PdfArray(xref);
      while (current != PdfKeyword.of("]") && current != PdfEof.EOF) {
        array.add(parseObject(decryptor));
      }
      // Running out of tokens before the closing bracket is fatal, unlike a bad dictionary key.
      if (current == PdfEof.EOF) {
        throw new PdfParseException("end of file inside array");
      }
      shiftToken();
      return array;
    } else if (current == PdfKeyword.of("<<")) {
      shiftToken();
      PdfDictionary dict = new PdfDictionary(xref);
      while (current != PdfKeyword.of(">>") && current != PdfEof.EOF) {
        // A key that is not a name is dropped with a warning, one token at a time, so parsing
        // picks up again at the next name instead of failing.
        if (current.type() != 4) {
          ParserLog.warn("Malformed dictionary, key must be a name object");
          shiftToken();
          continue;
        }
        String key = null;
        try {
          key = ((PdfName) current).getName();
          shiftToken();
          if (current == PdfEof.EOF)
            break;
          dict.put(key, parseObject(decryptor));
        } catch (Exception e) {
          ParserLog.error("Corrupted dictionary entry /" + key);
          continue;
        }
      }
      if (current == PdfEof.EOF) {
        throw new PdfParseException("end of file inside dictionary");
      }
      // This check runs while current is still ">>", so a "stream" lookahead means the body
      // follows and parseStream reads it straight from the byte source.
      if (nextToken == PdfKeyword.of("stream")) {
        return readStreams ? parseStream(dict, decryptor) : dict;
      }
      PdfObject typeValue = dict.get("Type");
      // The Type value's toString includes the leading slash, so only /Type /Page dictionaries are
      // wrapped as PdfPage.
      if (typeValue != null && typeValue.type() == 4 && "/Page".equals(typeValue.toString()))
        dict = new PdfPage(dict);
      shiftToken();
      // An endobj keyword right after the dictionary is consumed as well.
      if (current instanceof PdfKeyword && "endobj".equals(current.toString()))
        shiftToken();
      return dict;
    } else if (current.type() == 7) {
      PdfNumber number = (PdfNumber) current;
      shiftToken();
      // For "12 0 R", current is 0 and nextToken is R after the first shift, giving object 12
      // generation 0; two more shifts skip the 0 and the R. Without R, only the number is
      // returned, and current is already the token after it.
      if (current.type() == 7 && nextToken == PdfKeyword.of("R")) {
        PdfIndirectReference ref = new PdfIndirectReference(xref.getReference(number.value, ((PdfNumber) current).value), xref);
        shiftToken();
        shiftToken();
        return ref;
      }
      return number;
    } else if (current.type() == 3) {
      PdfString string = (PdfString) current;
      shiftToken();
      if (decryptor != null) {
        byte[] bytes = decryptor.decrypt(string.getBytes());
        string = new PdfString(bytes, false);
      }
      return string;
    }
    // Names, keywords, null, EOF and every other token are returned as they are and consumed.
    PdfValue value = current;
    shiftToken();
    return value;
  }

  public PdfStreamObject parseInlineImage(Decryptor decryptor) throws PdfParseException {
    // Reads the inline image dictionary up to ID, then scans the raw bytes for the EI marker.

    ByteSource source = lexer.source;

    PdfDictionary dict = new PdfDictionary(xref);
    // Here a key that is not a name is fatal, unlike in parseObject's dictionaries.
    while (current != PdfKeyword.of("ID") && current != PdfEof.EOF) {
      if (current.type() != 4) {
        throw new PdfParseException("dictionary key must be a name object: " + current);
      }
      String key = ((PdfName) current).getName();
      shiftToken();
      if (current == PdfEof.EOF)
        break;
      dict.put(key, parseObject(decryptor));
    }

    // Because shiftToken stopped lexing at ID, the source position is just past that keyword,
    // where the image bytes begin.
    int start = source.position;

    // search for "EI" followed by whitespace and readable bytes
    // using simple state machine: 0 - not in pattern, 2 - E, 3 - EI, 4 - EI<whitespace>
    int state = 0;
    // Scanning ends when the pattern reaches state 4 or the source returns -1.
    for (int c; state != 4 && (c = source.read()) != -1; ) {
      switch (c) {
        case 'E':
          state = 2;
          break;
        case 'I':
          state = state == 2 ? 3 : 0;
          break;
        case 10:
        case 13:
        case ' ':
          // check next 5 characters for readable chars
          for (byte b : source.readBytes(5))
            if (b != 10 && b != 13 && (b < 32 || b > 127)) {
              state = 0;
              break;
            }
          state = state == 3 ? 4 : 0;
          break;
        default:
          state = 0;
      }
    }

    // For example, if start is 100 and scanning stopped at position 160, the slice is 56 bytes
    // long.
    int length = source.position - 4 - start;

    ByteSource data = source.subSource(start, length, dict);

    // Decryption must come before the filters, which decode the decrypted bytes.
    if (decryptor != null) {
      data = decryptor.decrypt(data);
    }

    data = applyFilters(data, dict, length);
    // attach the stream dictionary to the decoded data
    data.dictionary = dict;

    // shiftToken moves EI into current and resumes lexing at the position where the byte scan
    // stopped.
    nextToken = PdfKeyword.of("EI");
    shiftToken();

    return new PdfStreamObject(dict, data);
  }

  /**
   * Only references (type 2) go through the xref table; other objects come back unchanged. Any
   * exception, including one from a null object, gives null, so callers must handle null.
   */
  public PdfValue resolve(PdfObject object) {
    try {
      return object.type() == 2 ? xref.resolveIndirect((PdfIndirectReference) object) : object;
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Called while current is ">>" and nextToken is "stream"; skipEol moves past the line end that
   * follows the keyword.
   */
  public PdfStreamObject parseStream(PdfDictionary dict, Decryptor decryptor) throws PdfParseException {
    ByteSource source = lexer.source;
    lexer.skipEol();
    int start = source.position - 1;
    PdfValue lengthValue = resolve(dict.get("Length"));
    // A missing or non-numeric Length falls back to 0.
    if (lengthValue == null || lengthValue.type() != 7) {
      ParserLog.warn("Bad length=" + lengthValue + " attribute in stream");
      lengthValue = new PdfNumber(0);
    }
    PdfNumber length = (PdfNumber) lengthValue;
    // A negative length, or one that runs past the end of the source, is also reset to 0.
    if (length.value < 0 || length.value > source.end - start) {
      ParserLog.warn("Bad length=" + lengthValue + " attribute in stream");
      length = new PdfNumber(0);
    }
    source.position = start + length.value;

    // After the jump to the declared end, the token window is refilled from there and checked for
    // endstream to confirm the declared length.
    lexer.unread();
    shiftToken();
    shiftToken();
    if (current != PdfKeyword.of("endstream")) {
      source.position = start;
      // let's search endstream on our own
      int chunkSize = 2048;
      int keywordLength = 9;
      int[] endstream = new int[] {'e','n','d','s','t','r','e','a','m'};
      int count = 0;
      boolean found = false;
      search : while (source.position < source.end) {
        byte[] chunk = source.readBytes(chunkSize);
        int pos = 0;
        int i = 0;
        int limit = chunk.length - keywordLength;
        while (pos < chunk.length) {
          if (chunk[pos] == endstream[i]) {
            i++;
            if (i < keywordLength) {
              pos++;
              continue;
            }
            found = true;
          }
          if (found) {
            // When the final 'm' matches, pos is 8 past the 'e'; so if endstream starts at chunk
            // offset 100, count grows by 99.
            count += pos - keywordLength;
            source.position += pos - keywordLength;
            break search;
          }
          pos -= i;
          i = 0;
          pos++;
        }
        // A chunk of 9 bytes or fewer ends the search.
        if (limit <= 0)
          break;
        count += limit;
        source.position += limit;
      }

      if (!found)
        throw new PdfParseException("missing endstream");

      // The measured count replaces the declared length, and the token window is refilled from the
      // new position.
      length = new PdfNumber(count);
      lexer.unread();
      shiftToken();
      shiftToken();
    }

    // Moves past endstream so that current is the token after it.
    shiftToken();

    ByteSource data = source.subSource(start, length.value, dict);
    if (decryptor != null) {
      data = decryptor.decrypt(data);
    }
    data = applyFilters(data, dict, length.value);
    // attach the stream dictionary to the decoded data
    data.dictionary = dict;
    return new PdfStreamObject(dict, data);
  }

  /**
   * Reads Filter or its short inline form F, and DecodeParms or DP. A single name applies one
   * filter. An array applies its filters in order, each wrapping the previous result, with the
   * matching parameter entry (a PdfNull entry counts as none). Only the first filter gets the
   * start argument, and the rest get 0. Any other Filter value leaves the source unchanged.
   */
  public ByteSource applyFilters(ByteSource source, PdfDictionaryBase dict, int start) throws PdfParseException {
    PdfValue filter = resolve(dict.getFirst("Filter", "F"));
    PdfValue parms = resolve(dict.getFirst("DecodeParms", "DP"));
    if (filter != null && filter.type() == 4) {
      return applyFilter(source, ((PdfName) filter).getName(), start, (PdfDictionaryBase) parms);
    } else if (filter != null && filter.type() == 9) {
      PdfObject filters[] = ((PdfArray) filter).toArray();
      PdfArray parmsArray = parms != null && parms.type() == 9 ? (PdfArray) parms : null;
      for (int i = 0, length = filters.length; i < length; i++) {
        PdfObject name = filters[i];
        if (name.type() != 4) {
          throw new PdfParseException("bad filter name: " + name);
        }
        PdfValue parm = null;
        if (parmsArray != null && parmsArray.size() > i) {
          parm = parmsArray.get(i);
          if (parm instanceof PdfNull)
            parm = null;
        }
        if (parm != null)
          parm = resolve((PdfObject) parm);
        source = applyFilter(source, ((PdfName) name).getName(), start, (PdfDictionaryBase) parm);
        start = 0;
      }
    }
    return source;
  }

  public ByteSource applyFilter(ByteSource source, String filterName, int start, PdfDictionaryBase parms) {
    // A Length of 0 in the source's dictionary gives an empty stream whatever the filter is.
    if (source.dictionary.getInt("Length") == 0) {
      return new EmptyStreamFilter();
    } else if ("FlateDecode".equals(filterName) || "Fl".equals(filterName)) {
      // Decode parameters put a PredictorFilter over the inflated data. If building it throws, the
      // stack trace is printed and null is returned.
      if (parms != null) {
        try {
          return new PredictorFilter(new FlateInputStream(source), parms);
        } catch (Exception e) {
          e.printStackTrace();
          return null;
        }
      }
      return new FlateInputStream(source);
    } else if ("ASCII85Decode".equals(filterName) || "A85".equals(filterName)) {
      return new Ascii85DecodeFilter(source);
    }

    return source; // unsupported filter, data returned as is
  }

}
