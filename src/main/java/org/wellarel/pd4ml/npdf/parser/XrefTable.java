/*
 * Builds and serves the object index of a PDF file: it reads cross-reference sections, either
 * classic tables or binary XRef streams, into a map from object number to location, and then loads
 * objects on demand from that map. Section offsets queue up in pendingOffsets, and readAllXrefs
 * follows each section's Prev and XRefStm links until the queue is exhausted; the table and stream
 * readers keep the first entry recorded for an object number. If that fails, load falls back to a
 * byte-by-byte scan of the file that rebuilds the map from object headers. Once a trailer is
 * chosen, load sets up a decryptor when the trailer refers to an encryption dictionary, and
 * loadObject parses, decrypts and caches objects, reading compressed ones out of their object
 * stream.
 */
package org.wellarel.pd4ml.npdf.parser;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

import org.wellarel.pd4ml.npdf.parser.obj.IndirectReference;
import org.wellarel.pd4ml.npdf.parser.obj.ObjectReference;
import org.wellarel.pd4ml.npdf.parser.obj.PdfArray;
import org.wellarel.pd4ml.npdf.parser.obj.PdfDictionary;
import org.wellarel.pd4ml.npdf.parser.obj.PdfKeyword;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNull;
import org.wellarel.pd4ml.npdf.parser.obj.PdfNumber;
import org.wellarel.pd4ml.npdf.parser.obj.PdfObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfStreamObject;
import org.wellarel.pd4ml.npdf.parser.obj.PdfString;
import org.wellarel.pd4ml.npdf.parser.obj.PdfValue;
import org.wellarel.pd4ml.npdf.parser.stream.DataStream;

public class XrefTable {
	/**
	 * Counts down: allocateObject pre-decrements it, so the first object it registers gets
	 * Integer.MAX_VALUE - 1, the next Integer.MAX_VALUE - 2, and so on.
	 */
	public int nextObjectNumber = Integer.MAX_VALUE;
	/**
	 * Object number (Integer) to XrefEntry. The table and stream readers store only in-use entries
	 * with a non-zero offsetOrStream, while the recovery scan stores every object header it finds.
	 */
	private HashMap entries;
	/**
	 * Queue of section offsets as PdfNumber values; readAllXrefs walks it by index while appending
	 * Prev and XRefStm targets, and processed offsets stay in it, so isPending also suppresses
	 * repeats of them.
	 */
	private Vector pendingOffsets;
	/**
	 * Offsets of objects the recovery scan recognised as XRef streams, in file order.
	 */
	private Vector scannedOffsets;
	/**
	 * Object number to loaded value, filled by loadObject, by object-stream unpacking and by
	 * allocateObject. The key is the number alone, so generation plays no part in a cache hit.
	 */
	private HashMap objectCache;
	/**
	 * Offsets of XRef streams already queued through XRefStm or found by the recovery scan, so
	 * that each is enqueued once.
	 */
	private HashMap seenXrefStreams;
	private DataStream inputStream;
	public PdfDictionary trailer;
	/**
	 * First trailer read by readAllXrefs across all its calls; it is what readAllXrefs returns and
	 * is never reset, so later sections only add entries.
	 */
	private PdfDictionary firstTrailer;
	/**
	 * Non-null only while an XRef stream is being read; readXrefStream clears it after all entries
	 * are decoded.
	 */
	private XrefStreamCursor streamCursor;
	/**
	 * Resume point for the classic table reader; created by readTrailer and cleared only after the
	 * trailer dictionary parses.
	 */
	private XrefParseState parseState;
	private String password;
	/**
	 * Set by load only when the trailer has an Encrypt reference and an ID array; loadObject
	 * applies it to every object unless asked to skip decryption.
	 */
	public SecurityHandler.Decryptor decryptor;
	public SecurityHandler.Decryptor secondaryDecryptor;
	public int currentOffset;

	/** Position inside a classic XRef table, so that parsing can be resumed. */
	public class XrefParseState {
		public XrefParseState(int loopIndex, int position, PdfValue generation,
				PdfValue flag) {
			this.loopIndex = loopIndex;
			this.savedPosition = position;
			this.savedGeneration = generation;
			this.savedFlag = flag;
		}

		/**
		 * Index within the current subsection of the next entry to read; savedPosition,
		 * savedGeneration and savedFlag snapshot the stream position and the parser's two
		 * lookahead values taken just before that entry.
		 */
		public int loopIndex;
		public int savedPosition;
		public PdfValue savedGeneration;
		public PdfValue savedFlag;
		/**
		 * Header and count of the subsection in progress, kept so a resumed read does not parse
		 * them again; both are cleared when a subsection finishes.
		 */
		public PdfValue pendingHeader;
		public PdfValue pendingCount;

	}

	/** Position inside an XRef stream, so that parsing can be resumed. */
	public class XrefStreamCursor {
		public XrefStreamCursor(PdfArray ranges, PdfArray widths, int rangeIndex,
				int savedPosition) {
			this.ranges = ranges;
			this.widthArray = widths;
			this.rangeIndex = rangeIndex;
			this.savedOffset = savedPosition;
		}

		/**
		 * Flat (first, count) pairs from Index, or a single pair built from Size; the reader
		 * removes each pair once it is done. rangeIndex and savedOffset mark the next record to
		 * decode in the first remaining pair.
		 */
		public PdfArray ranges;
		public PdfArray widthArray;
		public int rangeIndex;
		public int savedOffset;
	}

	/**
	 * Interns ObjectReference instances per number and generation, so repeated lookups hand out
	 * the same object.
	 */
	public HashMap references = new HashMap();

	/**
	 * Key is number and generation joined by a colon, e.g. 12 and 0 give "12:0"; a new reference
	 * is created and stored only on the first request for that pair.
	 */
	public ObjectReference getReference(int number, int generation) {
		String str = new StringBuffer().append(number).append(":").append(
				generation).toString();
		ObjectReference reference = (ObjectReference) references.get(str);
		if (reference == null) {
			reference = new ObjectReference(number, generation, this);
			references.put(str, reference);
		}

		return reference;
	}

	/**
	 * One cross-reference record. A record that is neither free nor uncompressed is a compressed
	 * one: offsetOrStream then holds the object stream number and generation holds the object's
	 * index inside that stream, as loadObject reads it.
	 */
	public class XrefEntry {
		public int offsetOrStream;

		public int objectNumber;

		public int generation;

		public boolean free;

		public boolean uncompressed;

		/**
		 * Prints e.g. "5:0 uncomp, 1234" for an uncompressed entry at byte 1234.
		 */
		public String toString() {
			return new StringBuffer()
					.append(objectNumber)
					.append(":")
					.append(generation)
					.append(" ")
					.append(free ? "free, " : "")
					.append(uncompressed ? "uncomp, " : "")
					.append(offsetOrStream)
					.toString();
		}

	}

	/**
	 * Queues a section offset for the next readAllXrefs call; offsets are not deduplicated here.
	 */
	public void addXrefOffset(PdfNumber offset) {
		pendingOffsets.add(offset);
	}

	public XrefTable(DataStream inputStream, String password) {
		this.inputStream = inputStream;
		this.entries = new HashMap();
		this.seenXrefStreams = new HashMap();
		this.scannedOffsets = new Vector();
		this.pendingOffsets = new Vector();
		this.objectCache = new HashMap();
		this.password = password;
	}

	/**
	 * Tries the linked sections first and, if that throws or yields no trailer, calls itself once
	 * in recovery mode. In recovery mode an exception propagates, and a null trailer only logs a
	 * warning, leaving trailer and decryptor unset.
	 */
	public void load(int offset, boolean recoveryMode) throws Exception {
		currentOffset = offset;
		PdfDictionary dictionary = null;

		try {
			if (!recoveryMode)
				dictionary = readAllXrefs(false);
			else {
				ParserLog.info("Re-indexing all PDF objects");

				dictionary = reconstructXref();
			}
		} catch (Exception exception) {
			if (!recoveryMode) {
				ParserLog.warn("Attempt to re-parse in recovery mode");

				load(offset, true);
				return;
			}

			throw exception;
		}

		if (dictionary == null) {
			if (!recoveryMode) {
				ParserLog.warn("Attempt to re-parse PDF in recovery mode");

				load(offset, true);
				return;
			}

			ParserLog.warn("Cannot read document XREF");

			return;
		}

		dictionary.setXref(this);
		trailer = dictionary;
		Object encryptDictionary = null;
		// The Encrypt value is cast to an indirect reference and resolved through this table
		// before any decryptor exists, so the encryption dictionary itself is read undecrypted.
		IndirectReference encryptReference = (IndirectReference) trailer.get("Encrypt");

		if (encryptReference != null) {
			encryptDictionary = (PdfDictionary) resolveValue(encryptReference);
		}

		if (encryptDictionary != null) {
			PdfValue idValue = dictionary.get("ID");

			// A decryptor is built only when ID passes the type code 9 check; an empty ID array
			// passes null as the id bytes.
			if (idValue != null && idValue.getType() == 9) {
				PdfArray idArray = (PdfArray) idValue;
				byte idBytes[] = null;

				if (idArray.size() > 0) {
					PdfString firstId = (PdfString) idArray.get(0);

					idBytes = firstId.getBytes();
				}

				decryptor = new SecurityHandler.Decryptor((PdfDictionary) encryptDictionary, idBytes,
						password);
			}
		}
	}

	/**
	 * Reads subsections up to the trailer keyword and then parses the dictionary after it.
	 * parseState is created from the parser's current position only if no earlier call left one,
	 * and is cleared only once the trailer value has been read, so a failure among the entries
	 * leaves the resume point in place.
	 */
	public PdfDictionary readTrailer(ObjectParser parser) throws PdfParseException {
		if (parseState == null)
			parseState = new XrefParseState(0, parser.lexer.stream.position,
					parser.peekedFirst, parser.peekedSecond);

		if (readXrefTable(parser) != PdfKeyword.of("trailer")) {
			throw new PdfParseException(
					"invalid XRef table: could not find trailer dictionary");
		}

		PdfValue value = (PdfValue) parser.nextObject();

		parseState = null;

		if (value.getType() != 10) {
			throw new PdfParseException(
					"invalid XRef table: could not parse trailer dictionary");
		}

		return (PdfDictionary) value;
	}

	/**
	 * Restores the stream position and the parser's lookahead from parseState, then reads
	 * subsections until the trailer keyword, which it returns. The position is saved before each
	 * entry, and a subsection's header stays in pendingHeader and pendingCount until all its
	 * entries are read, so a rerun with the same state picks up at the entry that was being read.
	 */
	public PdfValue readXrefTable(ObjectParser parser) throws PdfParseException {
		PdfValue header = null;
		PdfValue count = null;
		DataStream stream = parser.lexer.stream;
		stream.position = parseState.savedPosition;
		parser.peekedFirst = parseState.savedGeneration;
		parser.peekedSecond = parseState.savedFlag;

		do {
			if (parseState.pendingHeader != null
					&& parseState.pendingCount != null) {
				header = parseState.pendingHeader;
				count = parseState.pendingCount;
			} else {
				header = (PdfValue) parser.nextObject();

				// Reaching trailer is accepted only when object 0 is absent or free; since free
				// entries are never stored here, this fails only when object 0 was recorded as in
				// use by a section read earlier.
				if (header == PdfKeyword.of("trailer")) {
					XrefEntry firstEntry = (XrefEntry) entries.get(new Integer(0));

					if (firstEntry == null || firstEntry.free) {
						break;
					}

					throw new PdfParseException(
							"invalid XRef table: unexpected first object");
				}

				parseState.pendingHeader = header;
				parseState.pendingCount = (PdfValue) parser.nextObject();
				count = parseState.pendingCount;
			}

			if (header.getType() != 7 || count.getType() != 7) {
				throw new PdfParseException(
						"invalid XRef table: wrong types in subsection header");
			}

			int index = parseState.loopIndex;

			// Each entry is three tokens: offset, generation and an f or n keyword. For header 10
			// and count 3, the entries get object numbers 10, 11 and 12.
			while (index < ((PdfNumber) count).intValue) {
				parseState.savedPosition = stream.position;
				parseState.loopIndex = index;
				parseState.savedGeneration = parser.peekedFirst;
				parseState.savedFlag = parser.peekedSecond;

				PdfValue offsetValue = (PdfValue) parser.nextObject();
				PdfValue generationValue = (PdfValue) parser.nextObject();
				PdfValue kind = (PdfValue) parser.nextObject();
				XrefEntry entry = new XrefEntry();

				if (kind == PdfKeyword.of("f")) {
					entry.free = true;
				} else if (kind == PdfKeyword.of("n")) {
					entry.uncompressed = true;
				}

				if (offsetValue.getType() != 7 || generationValue.getType() != 7
						|| !entry.free && !entry.uncompressed) {
					throw new PdfParseException(new StringBuffer().append(
							"invalid entry in XRef subsection: ").append(header)
							.append(", ").append(count).toString());
				}

				entry.offsetOrStream = ((PdfNumber) offsetValue).intValue;
				entry.generation = ((PdfNumber) generationValue).intValue;
				entry.objectNumber = index + ((PdfNumber) header).intValue;

				// Free entries and zero offsets are dropped, and a number already present is not
				// replaced, so the section read first wins.
				if (!entry.free && entry.offsetOrStream != 0
						&& !entries.containsKey(new Integer(entry.objectNumber))) {
					entries
							.put(new Integer(entry.objectNumber),
									entry);
				}

				index++;
			}

			// Subsection finished: move the resume point to just after it and forget its header.
			parseState.loopIndex = 0;
			parseState.savedPosition = stream.position;
			parseState.savedGeneration = parser.peekedFirst;
			parseState.savedFlag = parser.peekedSecond;
			parseState.pendingHeader = null;
			parseState.pendingCount = null;
		} while (true);

		return header;
	}

	/**
	 * On the first call builds the cursor from W and Index; without Index the single range starts
	 * at 0 and runs for Size entries. The cursor is dropped once all entries are read, so the next
	 * stream starts fresh.
	 */
	public PdfDictionary readXrefStream(DataStream stream) throws PdfParseException {
		if (streamCursor == null) {
			PdfDictionary dictionary = stream.dictionary;
			PdfArray widths = (PdfArray) dictionary.get("W");
			PdfArray ranges = (PdfArray) dictionary.get("Index");

			if (ranges == null) {
				ranges = new PdfArray(this);
				ranges.add(new PdfNumber(0));
				ranges
						.add((PdfNumber) dictionary
								.get("Size"));
			}

			streamCursor = new XrefStreamCursor(ranges, widths, 0,
					stream.position);
		}

		readXrefStreamEntries(stream);
		streamCursor = null;
		return stream.dictionary;
	}

	/**
	 * Decodes fixed-width binary records range by range. Fields are big-endian: with W [1 2 1] the
	 * bytes 01 00 1A 00 give type 1, offset 26 and generation 0. Before each record the cursor
	 * saves the index and stream position.
	 */
	public void readXrefStreamEntries(DataStream stream) throws PdfParseException {
		XrefStreamCursor cursor = streamCursor;
		stream.position = cursor.savedOffset;
		PdfArray widths = cursor.widthArray;
		PdfNumber typeWidth = (PdfNumber) widths.get(0);
		PdfNumber offsetWidth = (PdfNumber) widths.get(1);
		PdfNumber generationWidth = (PdfNumber) widths.get(2);
		PdfArray ranges = cursor.ranges;

		do {
			// Ends once fewer than two range values remain; each finished pair is removed below,
			// so this is also the normal exit.
			if (ranges.size() <= 1) {
				break;
			}

			PdfNumber firstNumber = (PdfNumber) ranges.get(0);
			PdfNumber count = (PdfNumber) ranges.get(1);

			if (firstNumber.getType() != 7 || count.getType() != 7) {
				throw new PdfParseException(new StringBuffer().append(
						"invalid XRef range fields: ").append(firstNumber).append(", ")
						.append(count).toString());
			}

			// All three widths must pass the type code 7 check and be zero or more before any
			// bytes are read.
			if (typeWidth.getType() != 7 || offsetWidth.getType() != 7
					|| generationWidth.getType() != 7
					|| typeWidth.intValue < 0 || offsetWidth.intValue < 0
					|| generationWidth.intValue < 0) {
				throw new PdfParseException(
						new StringBuffer().append(
								"invalid XRef entry fields length: ").append(firstNumber)
								.append(", ").append(count).toString());
			}

			int index = cursor.rangeIndex;

			// entries without any stored bytes describe no objects
			if (typeWidth.intValue + offsetWidth.intValue + generationWidth.intValue == 0) {
				index = count.intValue;
			}

			while (index < count.intValue) {
				cursor.rangeIndex = index;
				cursor.savedOffset = stream.position;
				int type = 0;
				int offset = 0;
				int generation = 0;

				for (int k = 0; k < typeWidth.intValue; k++) {
					type = type << 8 | stream.readByte();
				}

				// a missing type field means an uncompressed entry
				if (typeWidth.intValue == 0) {
					type = 1;
				}

				for (int k = 0; k < offsetWidth.intValue; k++) {
					offset = offset << 8 | stream.readByte();
				}

				for (int k = 0; k < generationWidth.intValue; k++) {
					generation = generation << 8 | stream.readByte();
				}

				XrefEntry entry = new XrefEntry();
				entry.offsetOrStream = offset;
				entry.generation = generation;

				// Type 0 marks a free entry, 1 an uncompressed one with a byte offset, and 2 a
				// compressed one; any other type aborts the whole stream.
				switch (type) {
				case 0:
					entry.free = true;
					break;

				case 1:
					entry.uncompressed = true;
					break;

				case 2:
					break;

				default:
					throw new PdfParseException(
							new StringBuffer().append(
									"invalid XRef entry type: ").append(type)
									.toString());
				}

				// Same storage rule as the classic table: free and zero-offset entries are dropped
				// and the first entry for a number is kept.
				entry.objectNumber = index + firstNumber.intValue;

				if (!entry.free && entry.offsetOrStream != 0
						&& !entries.containsKey(new Integer(entry.objectNumber))) {
					entries
							.put(new Integer(entry.objectNumber),
									entry);
				}

				index++;
			}

			// Pair done: drop it from ranges and reset the index so the next pair starts at its
			// first record.
			cursor.rangeIndex = 0;
			cursor.savedOffset = stream.position;
			ranges.remove(0);
			ranges.remove(0);
		} while (true);
	}

	/**
	 * Collects bytes from start until a CR, LF or '%' byte, or until the data ends; the recovery
	 * scan matches the result against keywords and splits it into tokens.
	 */
	private String readLine(byte data[], int start) {
		String s = "";
		byte current;

		for (current = data[start]; current != '\r' && current != '\n'
				&& current != '%'; current = data[start]) {
			if (++start >= data.length) {
				break;
			}

			s = new StringBuffer().append(s).append((char) current).toString();
		}

		return s;
	}

	/**
	 * Returns how many bytes lie between start and the first full match of pattern; with no match
	 * it returns data.length - start, which carries the caller to the end of the data. E.g.
	 * pattern "ab" in "xxab" from 0 gives 2.
	 */
	private int scanForBytes(byte data[], int start, byte pattern[]) {
		int patternLength = pattern.length;
		int dataLength = data.length;
		int distance = 0;

		for (; start < dataLength; start++) {
			int matched;

			for (matched = 0; matched < patternLength && start + matched < dataLength && data[start + matched] == pattern[matched]; matched++) {
				;
			}

			if (matched >= patternLength) {
				break;
			}

			distance++;
		}

		return distance;
	}

	/**
	 * Rebuilds the index by scanning the whole file. Each line holding an object header becomes an
	 * uncompressed entry at that position, later headers replacing earlier ones for the same
	 * number. Objects that look like XRef streams are then read through readAllXrefs to add
	 * compressed entries, and a trailer is chosen last.
	 */
	private PdfDictionary reconstructXref() throws Exception {
		byte trailerBytes[] = {116, 114, 97, 105, 108, 101, 114};
		byte startxrefBytes[] = {115, 116, 97, 114, 116, 120, 114, 101, 102};
		byte endobjBytes[] = {101, 110, 100, 111, 98, 106};
		byte xrefTypeBytes[] = {47, 88, 82, 101, 102};
		inputStream.position = 0;
		byte data[] = inputStream.getBytes();
		int pos = inputStream.startOffset;
		int length = data.length;
		Vector trailerOffsets = new Vector();

		do {
			if (pos >= length) {
				break;
			}

			byte current = data[pos];

			if (current == 32 || current == 9 || current == 13 || current == 10) {
				pos++;
				continue;
			}

			// skip a comment up to the end of its line
			if (current == 37) {
				while (++pos < length) {
					byte next = data[pos];

					if (next == 13 || next == 10) {
						break;
					}
				}

				continue;
			}

			String s = readLine(data, pos);

			// Record the position of the next trailerBytes match, then jump ahead to the next
			// startxrefBytes match, so the table body is not scanned line by line.
			if ("xref".equals(s)) {
				int skipped = scanForBytes(data, pos, trailerBytes);
				pos += skipped;
				trailerOffsets.add(new Integer(pos));
				pos += scanForBytes(data, pos, startxrefBytes);
				continue;
			}

			StringTokenizer stringtokenizer = new StringTokenizer(s, " ");

			// Three space-separated tokens with numeric first and second tokens and obj last form
			// an object header; e.g. "7 0 obj" at position 500 records object 7, generation 0,
			// offset 500. When the first token parses but the last is not obj, the bytes up to the
			// next endobj match are skipped all the same.
			if (stringtokenizer.countTokens() == 3) {
				String s1 = stringtokenizer.nextToken();
				String s2 = stringtokenizer.nextToken();
				String s3 = stringtokenizer.nextToken();

				try {
					int objectNumber = Integer.parseInt(s1);

					if ("obj".equals(s3)) {
						XrefEntry entry = new XrefEntry();
						entry.offsetOrStream = pos;
						entry.objectNumber = objectNumber;
						entry.generation = Integer.parseInt(s2);
						entry.uncompressed = true;
						entries.put(new Integer(objectNumber), entry);
					}

					// Object extent: distance to the endobjBytes match plus that pattern's length
					// plus one, clamped to the end of the data. E.g. a match 40 bytes ahead gives
					// 40 + 6 + 1 = 47 bytes.
					int objectLength = scanForBytes(data, pos, endobjBytes) + endobjBytes.length + 1;
					if (objectLength > length - pos) {
						objectLength = length - pos;
					}
					byte objectBytes[] = new byte[objectLength];
					System.arraycopy(data, pos, objectBytes, 0, objectLength);
					int typeIndex = scanForBytes(objectBytes, 0, xrefTypeBytes);

					// a /XRef name not followed by a letter marks an XRef stream object
					if (typeIndex + 5 < objectLength && objectBytes[typeIndex + 5] < 64) {
						// Such an object is queued for the XRef-stream pass below and marked as
						// seen.
						scannedOffsets.add(new PdfNumber(pos));
						seenXrefStreams.put(new PdfNumber(pos),
								Boolean.TRUE);
					}

					pos += objectLength;
				} catch (NumberFormatException numberformatexception) {
					pos += s.length() + 1;
				}

				continue;
			}

			pos += s.length() + 1;
		} while (true);

		int scannedCount = scannedOffsets.size();
		PdfDictionary streamDictionary = null;

		// newest streams first, so that their entries are kept
		for (int k = scannedCount - 1; k >= 0; k--) {
			// Each stream is read on its own: the queue holds only its offset, both resume states
			// are cleared, and readAllXrefs runs leniently so a broken stream yields null instead
			// of aborting the scan.
			pendingOffsets.clear();
			pendingOffsets.add(scannedOffsets.get(k));
			streamCursor = null;
			parseState = null;
			PdfDictionary streamTrailer = readAllXrefs(true);

			// readAllXrefs returns firstTrailer, so this keeps the trailer of the first stream
			// that read successfully.
			if (streamDictionary == null) {
				streamDictionary = streamTrailer;
			}
		}

		PdfDictionary dictionary = null;
		int trailerCount = trailerOffsets.size();

		// Trailers are tried in file order; the first valid dictionary carrying ID is returned at
		// once, otherwise the last valid one, then the stream trailer, and with none of these the
		// scan fails.
		for (int k = 0; k < trailerCount; k++) {
			inputStream.position = ((Integer) trailerOffsets.get(k)).intValue();

			ObjectParser parser = new ObjectParser(new Lexer(inputStream), true, this);
			PdfValue keyword = (PdfValue) parser.nextObject();

			if (keyword != PdfKeyword.of("trailer")) {
				continue;
			}

			PdfValue value = (PdfValue) parser.nextObject();

			if (value.getType() != 10) {
				continue;
			}

			dictionary = (PdfDictionary) value;

			if (!dictionary.containsKey("ID")) {
				continue;
			}
			return dictionary;
		}

		if (dictionary != null) {
			return dictionary;
		}

		if (streamDictionary != null) {
			return streamDictionary;
		}

		throw new PdfParseException("invalid PDF structure");
	}

	/**
	 * Processes pendingOffsets in order while the loop appends to it. At each offset the xref
	 * keyword starts a classic table, while an object header must be followed by a stream, which
	 * is read as an XRef stream. Any exception is logged, then yields null when lenient or a
	 * generic Exception otherwise.
	 */
	public PdfDictionary readAllXrefs(boolean lenient) throws Exception {
		try {
			int index = 0;

			while (index < pendingOffsets.size()) {
				PdfNumber offset = (PdfNumber) pendingOffsets
						.get(index);
				inputStream.position = offset.intValue;

				ObjectParser parser = new ObjectParser(new Lexer(inputStream), true, this);

				PdfDictionary dictionary = null;
				PdfValue first = (PdfValue) parser.nextObject();

				if (first == PdfKeyword.of("xref")) {
					dictionary = readTrailer(parser);

					if (firstTrailer == null) {
						firstTrailer = dictionary;
					}

					// A classic trailer's XRefStm points to an extra XRef stream; it is queued
					// once, tracked through seenXrefStreams.
					PdfValue xrefStm = dictionary.get("XRefStm");

					if (xrefStm != null && xrefStm.getType() == 7) {
						PdfNumber streamOffset = (PdfNumber) xrefStm;

						if (!seenXrefStreams.containsKey(streamOffset)) {
							seenXrefStreams.put(streamOffset,
									Boolean.TRUE);
							pendingOffsets.add(streamOffset);
						}
					}
				} else if (first.getType() == 7) {
					// Stream form: a second number and the obj keyword must follow before the
					// stream value itself.
					PdfValue value = (PdfValue) parser.nextObject();

					if (value.getType() != 7
							|| parser.nextObject() != PdfKeyword
									.of("obj")) {
						throw new PdfParseException("corrupted XRef stream");
					}

					value = (PdfValue) parser.nextObject();

					if (value.getType() != 11) {
						throw new PdfParseException("corrupted XRef stream");
					}

					PdfStreamObject streamObject = (PdfStreamObject) value;
					dictionary = readXrefStream(streamObject.data);

					if (firstTrailer == null) {
						firstTrailer = dictionary;
					}

					if (dictionary == null) {
						throw new PdfParseException("failed to read XRef stream");
					}
				}

				// An offset whose first token is neither xref nor type code 7 leaves dictionary
				// null and queues nothing.
				if (dictionary != null) {
					PdfValue prev = dictionary.get("Prev");

					if (prev != null && prev.getType() == 7) {
						if (!isPending(((PdfNumber) prev).intValue)) {
							pendingOffsets.add(prev);
						}
					} else if (prev != null && prev.getType() == 2) {
						// For a Prev given as a reference, the referenced object's number is
						// queued as the offset.
						int prevOffset = ((IndirectReference) prev).reference.number;
						if (!isPending(prevOffset)) {
							pendingOffsets
									.add(new PdfNumber(prevOffset));
						}
					}
				}

				index++;
			}

			return firstTrailer;
		} catch (Exception ex) {
			ParserLog.warn(new StringBuffer().append(
					"(error while reading XRef): ").append(ex).toString());

			if (lenient == true) {
				return null;
			} else {
				throw new Exception("xref parsing failed");
			}
		}
	}

	/**
	 * Checks every offset queued so far, processed ones included, so a Prev chain that loops back
	 * ends instead of repeating.
	 */
	private boolean isPending(int offset) {
		for (int k = 0; k < pendingOffsets.size(); k++) {
			if (((PdfNumber) pendingOffsets.get(k)).intValue == offset) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns null for absent entries, free ones and zero offsets, so loadObject treats them all
	 * as missing.
	 */
	private XrefEntry getXrefEntry(int number) {
		XrefEntry entry = (XrefEntry) entries.get(new Integer(number));

		if (entry != null && !entry.free
				&& entry.offsetOrStream != 0) {
			return entry;
		} else {
			return null;
		}
	}

	/**
	 * Values other than type code 2 pass through unchanged, null included; type code 2 values are
	 * loaded through resolveIndirect.
	 */
	public PdfValue resolveValue(PdfValue value) throws PdfParseException {
		if (value == null) {
			return null;
		}

		if (value.getType() != 2) {
			return value;
		} else {
			return resolveIndirect((IndirectReference) value);
		}
	}

	/**
	 * Loads through the table that owns the reference, which may be another XrefTable.
	 */
	public PdfValue resolveReference(ObjectReference reference, boolean skipDecryption) throws PdfParseException {
		if (reference.xref != this) {
			return reference.xref.loadObject(
					reference.number, reference.generation, skipDecryption);
		} else {
			return loadObject(
					reference.number, reference.generation, skipDecryption);
		}
	}

	/**
	 * Passes false for skipDecryption, so the object is decrypted whenever a decryptor is set.
	 */
	public PdfValue resolveIndirect(IndirectReference indirect) throws PdfParseException {
		return loadObject(indirect.target.number,
				indirect.target.generation, false);
	}

	/**
	 * Looks in objectCache first, then in the entry: uncompressed objects are parsed at their byte
	 * offset after their header is checked, and compressed ones are unpacked from their object
	 * stream. Returns null when the number has no usable entry.
	 */
	public PdfValue loadObject(int number, int generation, boolean skipDecryption)
			throws PdfParseException {
		Integer key = new Integer(number);
		Object obj = (PdfValue) objectCache.get(key);

		// A cached PdfObject gets its reference re-pointed at the number and generation asked for,
		// since the cache ignores generation.
		if (obj instanceof PdfObject) {
			obj = (PdfObject) obj;

			if (obj != null) {
				if (obj instanceof PdfObject) {
					((PdfObject) obj).reference = getReference(number,
							generation);
				}

				return ((PdfValue) (obj));
			}
		} else if (obj instanceof PdfValue) {
			// A cached value that is not a PdfObject is printed and answered with a fresh PdfNull.
			System.out.println(new StringBuffer().append("Object: ").append(obj)
					.toString());
			return new PdfNull(this);
		}

		XrefEntry entry = getXrefEntry(number);

		if (entry == null) {
			objectCache.remove(key);
			return null;
		}

		if (entry.uncompressed) {
			// The requested generation must equal the table's; a mismatch throws rather than
			// returning null.
			if (entry.generation != generation) {
				throw new PdfParseException(
						new StringBuffer()
								.append(
										"inconsistent generation in XRef (")
								.append(number).append(" ").append(
										entry.generation).append(")")
								.toString());
			}

			// Parses from the entry's offset; the header there must repeat the number and
			// generation asked for.
			DataStream objectData = inputStream.subStream(
					entry.offsetOrStream, -1, null);

			ObjectParser parser = new ObjectParser(new Lexer(objectData), true, this);

			PdfValue numberValue = (PdfValue) parser.nextObject();

			PdfValue generationValue = (PdfValue) parser.nextObject();

			PdfValue keyword = (PdfValue) parser.nextObject();

			if (numberValue.getType() != 7 || number != ((PdfNumber) numberValue).intValue
					|| generationValue.getType() != 7
					|| ((PdfNumber) generationValue).intValue != generation
					|| keyword.getType() != 13) {
				throw new PdfParseException(new StringBuffer().append(
						"corrupted XRef entry (").append(number).append(" ").append(
						entry.generation).append(")").toString());
			}

			if (keyword != PdfKeyword.of("obj")) {
				PdfKeyword word = (PdfKeyword) keyword;

				// "obj" glued to a number is read as that number
				if (word.text.indexOf("obj") == 0) {
					try {
						return new PdfNumber(
								Integer.parseInt(word.text
										.substring(3), 10));
					} catch (NumberFormatException numberformatexception) {
					}
				}

				throw new PdfParseException(new StringBuffer().append(
						"bad XRef entry (").append(number).append(" ").append(
						entry.generation).append(")").toString());
			}

			obj = null;

			// If decryption throws, the trace is printed and the object is loaded again with
			// decryption skipped, so the call returns the undecrypted value.
			if (decryptor != null && !skipDecryption)
				try {
					obj = parser.nextEncryptedObject(decryptor
							.forObject(number, generation));
				} catch (Exception exception) {
					exception.printStackTrace();
					obj = loadObject(number, generation, true);
				}
			else
				obj = (PdfValue) parser.nextObject();

			if (obj instanceof PdfObject) {
				((PdfObject) obj).reference = getReference(number, generation);
				((PdfObject) obj).xref = this;
			}

			// Keyed by number alone, so the next load of this number returns this value whatever
			// generation is requested.
			objectCache.put(key, obj);
			return ((PdfValue) (obj));
		}

		// compressed entry: the object lives in an object stream
		int streamNumber = entry.offsetOrStream;

		// The object stream is looked up with generation 0 and loaded through the normal path, so
		// it is cached and decrypted like any other object.
		IndirectReference streamReference = new IndirectReference(
				getReference(streamNumber, 0), this);

		PdfStreamObject objectStream = (PdfStreamObject) resolveIndirect(streamReference);

		if (objectStream.getType() != 11) {
			throw new PdfParseException(
					"bad ObjStm stream");
		}

		// First and N are only checked here; the parser reads the header pairs and then the
		// objects in sequence from the start of the stream data.
		PdfObject first = objectStream.get("First");
		PdfObject count = objectStream.get("N");

		if (first == null || count == null || first.getType() != 7
				|| count.getType() != 7 || ((PdfNumber) count).intValue < 0) {
			throw new PdfParseException(
					"invalid first and n parameters for ObjStm stream");
		}

		int objectCount = ((PdfNumber) count).intValue;
		ObjectParser streamParser = new ObjectParser(new Lexer(
				objectStream.data),
				false, this);
		streamParser.inObjectStream = true;
		Vector objects = new Vector();
		Vector objectNumbers = new Vector();

		// Header: N pairs of object number and offset; the numbers are kept to match objects to
		// entries, while the offsets are only type-checked.
		for (int k = 0; k < objectCount; k++) {
			PdfValue value = (PdfValue) streamParser.nextObject();

			if (value == null || value.getType() != 7) {
				throw new PdfParseException(
						new StringBuffer()
								.append(
										"invalid object number in the ObjStm stream: ")
								.append(value).toString());
			}

			objectNumbers.add((PdfNumber) value);
			value = (PdfValue) streamParser.nextObject();

			if (value == null || value.getType() != 7) {
				throw new PdfParseException(
						new StringBuffer()
								.append(
										"invalid object offset in the ObjStm stream: ")
								.append(value).toString());
			}
		}

		// Each unpacked object is cached only if the table places it in this stream at index k;
		// objects the table places elsewhere are not cached from here.
		for (int k = 0; k < objectCount; k++) {
			objects.add(streamParser.nextObject());
			PdfNumber containedNumber = (PdfNumber) objectNumbers.get(k);
			XrefEntry containedEntry = (XrefEntry) entries.get(new Integer(containedNumber.intValue));

			if (containedEntry != null && containedEntry.offsetOrStream == streamNumber
					&& containedEntry.generation == k) {
				objectCache
						.put(new Integer(containedNumber.intValue), objects
								.get(k));
			}
		}

		// entry.generation is the index into the unpacked objects; e.g. index 3 needs N of at
		// least 4.
		if (entry.generation < 0 || entry.generation >= objects.size()) {
			throw new PdfParseException(
					"bad XRef entry for compressed object");
		}

		PdfObject result = (PdfObject) objects.get(entry.generation);

		if (result != null) {
			if (result instanceof PdfObject) {
				((PdfObject) result).reference = getReference(number,
						generation);
				((PdfObject) result).xref = this;
			}

			return result;
		}

		throw new PdfParseException(
				"bad XRef entry for compressed object");
	}

	/**
	 * Registers an object under the next number counting down from nextObjectNumber, marks its
	 * reference allocated and caches it, so loadObject returns it without any table entry. Returns
	 * that number, or -1 for null.
	 */
	public int allocateObject(PdfObject object) {
		if (object == null) {
			return -1;
		} else {
			object.reference = getReference(--nextObjectNumber, 0);
			object.reference.allocated = true;
			objectCache.put(new Integer(nextObjectNumber), object);
			return object.reference.number;
		}
	}

	/**
	 * Lists entries sorted by object number, one per line as number, generation, offsetOrStream
	 * and n or c, plus f for free ones; e.g. "4 0 1200 n".
	 */
	public String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("xref\n");

		TreeMap treemap = new TreeMap(entries);
		Map.Entry entry;

		for (Iterator iterator = treemap.entrySet().iterator(); iterator
				.hasNext(); stringbuffer
				.append(((XrefEntry) entry.getValue()).objectNumber)
				.append(' ').append(((XrefEntry) entry.getValue()).generation).append(
						' ')
				.append(((XrefEntry) entry.getValue()).offsetOrStream).append(
						((XrefEntry) entry.getValue()).uncompressed ? " n"
								: " c").append(
						((XrefEntry) entry.getValue()).free ? " f" : "").append(
						'\n')) {
			entry = (Map.Entry) iterator.next();
		}

		stringbuffer.append("\n");
		return stringbuffer.toString();
	}

}
