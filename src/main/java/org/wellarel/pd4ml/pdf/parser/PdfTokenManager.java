/*
 * Turns characters read from a CharStream into Token objects, one per getNextToken call, using the
 * seven lexical states named in lexStateNames. Each state has an entry method that either matches
 * fixed literals with nested switches or runs a switch-coded NFA that keeps its live states in two
 * halves of stateStack and records the longest match in matchedKind and matchedPos. getNextToken
 * backs the stream up to the end of that match, then returns a token, skips it and starts over, or
 * extends the same image through moreAction, depending on the kind's bit in regularTokenMask and
 * skipTokenMask. newLexState switches the state after a match, while parenDepth, currentBuffer and
 * imageLength carry decoded string text across several matches, so calls must follow stream order
 * on one instance.
 */
package org.wellarel.pd4ml.pdf.parser;

import java.io.IOException;
import java.io.PrintStream;

/** Token Manager. */
public class PdfTokenManager implements ParserConstants
{

	// keeps track of the nesting of parentheses when parsing strings
	private int parenDepth;

	public PrintStream debugStream = System.out;

	/** Masks over the high byte of characters above 0xFF. */
	static final long[] highCharMasks =
	{ 0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL };

	/** Masks over the low byte of characters in 0x80..0xFF. */
	static final long[] charSetMasks =
	{ 0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL };

	/**
	 * Flattened lists of NFA state numbers; addStateRange and addStateChain push the entries from
	 * a start index to an end index inclusive, e.g. addStateChain(0, 4) pushes states 31, 33, 9,
	 * 34 and 35 in one step.
	 */
	static final int[] stateSequences =
	{ 0x0000001f, 0x00000021, 0x00000009, 0x00000022, 0x00000023, 0x0000001f, 0x00000009, 0x00000020,
		0x00000015, 0x00000016, 0x00000018, 0x00000019, 0x0000001a, 0x0000001d, 0x00000015, 0x00000016,
		0x00000018, 0x00000019, 0x0000001a, 0x0000001d, 0x00000021, 0x00000009, 0x00000022, 0x00000023,
		0x0000002d, 0x00000038, 0x00000002, 0x00000004, 0x0000000e, 0x00000010, 0x00000027, 0x00000029,
		0x0000002f, 0x00000031, 0x00000002, 0x00000004, 0x00000005, 0x0000000a, 0x0000000b, 0x0000000d,
		0x00000001, 0x00000003, 0x00000002, 0x00000008, };
	/**
	 * Token literal values.
	 */
	public static final String[] tokenImage =
	{ "", null, null, null, null, null, null, null, null, null, null, null, "null", "true", "false",
		null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
		")", null, null, null, null, null, null, null, "[", "]", null, ">>", "R", "obj", "endobj",
		null, null, null, null, null, null, null, null, null, };

	/**
	 * Lexer state names.
	 */
	public static final String[] lexStateNames =
	{ "STARTXREF_BODY", "XREF_BODY", "STREAM_BODY", "NAME_BODY", "HSTRING_BODY", "LSTRING_BODY",
		"DEFAULT", };

	/**
	 * Lex State array.
	 */
	public static final int[] newLexState =
	{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, -1, -1, -1, -1, -1, -1,
		-1, -1, -1, -1, -1, -1, -1, -1, 4, -1, 6, 3, 6, -1, -1, -1, -1, -1, -1, -1, -1, -1, 2, 6, -1,
		1, 6, -1, 0, 6, -1, };
	/**
	 * Indexed by kind >> 6 with bit kind & 63; one long covers every kind here because tokenImage
	 * has 55 entries. A set bit in regularTokenMask makes getNextToken return the match, in
	 * skipTokenMask makes it drop the match and start a new token; other kinds go to moreAction.
	 */
	static final long[] regularTokenMask =
	{ 30046992055008257L, };
	static final long[] skipTokenMask =
	{ 5699906933490176L, };
	static final long[] specialTokenMask =
	{ 281898030465024L, };
	/**
	 * Every read goes through this stream (BeginToken, readChar, backup, getImage, getSuffix); an
	 * IOException from a read is treated as end of input.
	 */
	protected CharStream charStream;
	/**
	 * Per-state stamp of the roundCounter value at which the state was last pushed, so addState
	 * pushes a state at most once per character.
	 */
	private final int[] stateRounds = new int[57];
	/**
	 * Two halves of 57 slots: a scan reads the current states from one half while pushing the next
	 * character's states into the other, then swaps via startsAt. Smaller scans use only low
	 * slots, e.g. scanAngleNfa alternates between slots 0..1 and 2..3.
	 */
	private final int[] stateStack = new int[114];
	/**
	 * Reused by every token; getNextToken clears it at each token start and points currentBuffer
	 * back at it.
	 */
	private final StringBuffer defaultBuffer = new StringBuffer();
	private StringBuffer currentBuffer = defaultBuffer;
	/**
	 * Count of matched input characters not yet copied into currentBuffer; moreAction grows it and
	 * resets it to 0 after copying getSuffix(imageLength), and finishToken copies it together with
	 * the final match.
	 */
	private int imageLength;
	/**
	 * Length of the latest match, matchedPos + 1, telling trimMatched and replaceMatch how many
	 * buffer characters to remove.
	 */
	private int matchLength;
	protected char currentChar;
	/**
	 * Index into lexStateNames that selects the entry method in getNextToken; starts at 6,
	 * DEFAULT.
	 */
	int lexicalState = 6;
	int defaultLexState = 6;
	/**
	 * Write index into stateStack for the next character's states; each scan sets it to the start
	 * of its second half.
	 */
	int newStateCount;
	/**
	 * Incremented once per scanned character by every scan, so stamps left in stateRounds by
	 * earlier characters never equal the current value.
	 */
	int roundCounter;
	/**
	 * Zero-based offset of the last character of the best match; curPos - matchedPos - 1 is how
	 * far getNextToken backs up.
	 */
	int matchedPos;
	/**
	 * Kind of the best match so far; 0x7fffffff means none, and when several kinds end at the same
	 * offset the smaller kind wins.
	 */
	int matchedKind;

	/** Resets the parentheses counter. */
	public void resetParenDepth() {
		// Also set to 1 by beginStringToken when '(' opens a string, and back to 0 when the
		// closing ')' token is finished.
		parenDepth = 0;
	}

	/**
	 * Returns the last count characters of currentBuffer; count must not exceed the buffer length
	 * or substring throws.
	 */
	private String trailingText(int count) {
		return currentBuffer.substring(currentBuffer.length() - count);
	}

	private String matchedText() {
		return trailingText(matchLength);
	}

	private void appendChar(char c) {
		currentBuffer.append(c);
	}

	private void trimBuffer(int count) {
		currentBuffer.setLength(currentBuffer.length() - count);
	}

	private void trimMatched() {
		trimBuffer(matchLength);
	}

	/**
	 * Walks back past trailing '\r' and '\n' characters and cuts the buffer after the last other
	 * character, so "ab\r\n" becomes "ab".
	 */
	private void stripTrailingNewlines() {
		int length = currentBuffer.length();
		while (length > 0) {
			switch (currentBuffer.charAt(length - 1)) {
			case '\r':
			case '\n':
				--length;
				break;
			default:
				currentBuffer.setLength(length);
				return;
			}
		}
	}

	/**
	 * Replaces the escape sequence just appended with its decoded character, so a two-character
	 * escape shrinks to one character.
	 */
	private void replaceMatch(char c) {
		trimMatched();
		appendChar(c);
	}

	/**
	 * Maps a failed literal match to an NFA start state: only at offset 0 with bit 32 of the mask
	 * set does it give state 11; otherwise -1, which no NFA case handles.
	 */
	private final int stopLiteralMatch(int pos, long mask)
	{
		switch (pos) {
		case 0:
			if ((mask & 0x100000000L) != 0L) {
				return 11;
			}
			return -1;
		default:
			return -1;
		}
	}

	/**
	 * Continues in scanTokenNfa one character further on; with start state -1 that scan pushes
	 * nothing and returns pos + 2, keeping the characters read in curPos and any match recorded
	 * earlier.
	 */
	private final int startLiteralMatch(int pos, long mask)
	{
		return scanTokenNfa(stopLiteralMatch(pos, mask), pos + 1);
	}

	/**
	 * Records a fixed-length match ending at offset and returns offset + 1, the number of
	 * characters consumed, which getNextToken uses as curPos.
	 */
	private int recordMatch(int kind, int offset)
	{
		matchedKind = kind;
		matchedPos = offset;
		return offset + 1;
	}

	/**
	 * Entry for DEFAULT: single-character delimiters are recorded directly, first characters of
	 * the tokenImage keywords go down the lexKeyword chain with a mask in which bit n stands for
	 * kind n, and anything else runs the NFA.
	 */
	private int lexDelimiter()
	{
		switch (currentChar) {
		case '(':
			return recordMatch(17, 0);
		case ')':
			return recordMatch(31, 0);
		case '/':
			return recordMatch(35, 0);
		case '<':
			// '<' alone is kind 32, but the scan continues from state 11, which upgrades the match
			// to kind 41 when the next character is 0x3c, the same character as this case.
			return recordMatchThenScan(32, 0, 11);
		case '>':
			return lexKeywordMatch(0x40000000000L);
		case 'n':
			return lexKeywordMatch(0x1000L);
		case 't':
			return lexKeywordMatch(0x2000L);
		case 'f':
			return lexKeywordMatch(0x4000L);
		case 'o':
			return lexKeywordMatch(0x100000000000L);
		case 'e':
			return lexKeywordMatch(0x200000000000L);
		case 'R':
			return recordMatch(43, 0);
		case '[':
			return recordMatch(39, 0);
		case ']':
			return recordMatch(40, 0);
		default:
			return scanTokenNfa(8, 0);
		}
	}

	/**
	 * Reads the second character of a keyword and narrows the mask. Trace for "null": 'n' gives
	 * mask 0x1000; this method reads 'u' and calls lexKeywordRest, which reads 'l' and narrows
	 * 0x5000 to 0x1000 in lexKeywordTail; that method reads the last 'l' and calls recordMatch(12,
	 * 3), returning 4.
	 */
	private int lexKeywordMatch(long mask) {
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			// Input ended after one character: returns 1 with nothing recorded, so getNextToken
			// falls back to kind 54 for that character.
			stopLiteralMatch(0, mask);
			return 1;
		}

		switch (currentChar) {
		case '>':
			if ((mask & 0x40000000000L) != 0L) {
				return recordMatch(42, 1);
			}
			break;
		case 'n':
			return lexKeywordRest(mask, 0x200000000000L);
		case 'u':
			return lexKeywordRest(mask, 0x1000L);
		case 'r':
			return lexKeywordRest(mask, 0x2000L);
		case 'a':
			return lexKeywordRest(mask, 0x4000L);
		case 'b':
			return lexKeywordRest(mask, 0x100000000000L);
		default:
			break;
		}
		// No keyword continues with this character, so the NFA takes over through
		// startLiteralMatch.
		return startLiteralMatch(0, mask);
	}

	/**
	 * Reads the third character; an empty intersection of the two masks means no keyword fits and
	 * the NFA takes over at offset 0.
	 */
	private int lexKeywordRest(long oldMask, long newMask) {
		final long newMask2 = newMask & oldMask;
		if (newMask2 == 0L) {
			return startLiteralMatch(0, oldMask);
		}
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			stopLiteralMatch(1, newMask2);
			return 2;
		}

		switch (currentChar) {
		case 'l':
			// 0x5000 keeps bits 12 and 14, because a third character 'l' fits both "null" and
			// "false".
			return lexKeywordTail(newMask2, 0x5000L);
		case 'u':
			return lexKeywordTail(newMask2, 0x2000L);
		case 'j':
			if ((newMask2 & 0x100000000000L) != 0L) {
				return recordMatch(44, 2);
			}
			break;
		case 'd':
			return lexKeywordTail(newMask2, 0x200000000000L);
		default:
			break;
		}
		return startLiteralMatch(1, newMask2);
	}

	/**
	 * Reads the fourth character: "true" and "null" end here as kinds 13 and 12, while "false" and
	 * "endobj" continue.
	 */
	private int lexKeywordTail(long oldMask, long newMask) {
		final long newMask2 = newMask & oldMask;
		if (newMask2 == 0L) {
			return startLiteralMatch(1, oldMask);
		}
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			stopLiteralMatch(2, newMask2);
			return 3;
		}

		switch (currentChar) {
		case 'e':
			if ((newMask2 & 0x2000L) != 0L) {
				return recordMatch(13, 3);
			}
			break;
		case 'l':
			if ((newMask2 & 0x1000L) != 0L) {
				return recordMatch(12, 3);
			}
			break;
		case 's':
			return lexKeywordEnd(newMask2, 0x4000L);
		case 'o':
			return lexKeywordEnd(newMask2, 0x200000000000L);
		default:
			break;
		}
		return startLiteralMatch(2, newMask2);
	}

	/**
	 * Reads the fifth character: 'e' completes "false" as kind 14 at offset 4, 'b' continues
	 * "endobj".
	 */
	private int lexKeywordEnd(long oldMask, long newMask) {
		final long newMask2 = newMask & oldMask;
		if (newMask2 == 0L) {
			return startLiteralMatch(2, oldMask);
		}
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			stopLiteralMatch(3, newMask2);
			return 4;
		}

		switch (currentChar) {
		case 'e':
			if ((newMask2 & 0x4000L) != 0L) {
				return recordMatch(14, 4);
			}
			break;
		case 'b':
			return lexKeywordFinal(newMask2, 0x200000000000L);
		default:
			break;
		}
		return startLiteralMatch(3, newMask2);
	}

	/**
	 * Reads the sixth character: 'j' completes "endobj" as kind 45 at offset 5.
	 */
	private int lexKeywordFinal(long oldMask, long newMask) {
		final long newMask2 = newMask & oldMask;
		if (newMask2 == 0L) {
			return startLiteralMatch(3, oldMask);
		}
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			stopLiteralMatch(4, newMask2);
			return 5;
		}

		switch (currentChar) {
		case 'j':
			if ((newMask2 & 0x200000000000L) != 0L) {
				return recordMatch(45, 5);
			}
			break;
		default:
			break;
		}
		return startLiteralMatch(4, newMask2);
	}

	/**
	 * Records kind at offset like recordMatch, then reads one more character so the NFA can extend
	 * the match from state; at end of input the recorded match stands and offset + 1 is returned.
	 */
	private int recordMatchThenScan(int kind, int offset, int state)
	{
		matchedKind = kind;
		matchedPos = offset;
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			return offset + 1;
		}
		return scanTokenNfa(state, offset + 1);
	}

	/**
	 * Simulates the DEFAULT NFA one character per round: pops the current states, pushes
	 * successors for the next round, and keeps the lowest kind accepted at this offset. Returns
	 * the number of characters read once no state survives or input ends.
	 */
	private int scanTokenNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 57;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			// Before the counter wraps, resetRounds restarts it and clears every stamp so addState
			// cannot mistake an old stamp for the current round.
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			// Characters below 64 test bit c of a 64-bit mask, characters 64 to 127 test bit c &
			// 63 of a second set of masks, and characters from 128 go through charInSet.
			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 8:
						if ((0x3ff000000000000L & l) != 0L) {
							// kind only decreases within a round, so among states accepting at
							// this offset the lowest-numbered kind wins.
							if (kind > 15) {
								kind = 15;
							}
							addStateChain(0, 4);
						} else if ((0x100003601L & l) != 0L) {
							if (kind > 9) {
								kind = 9;
							}
							addState(0);
						} else if ((0x280000000000L & l) != 0L) {
							addStateChain(5, 7);
						} else if (currentChar == 0x25) {
							addStateChain(8, 13);
						} else if (currentChar == 0x3c) {
							stateStack[newStateCount++] = 11;
						} else if (currentChar == 0x2e) {
							addState(10);
						}
						// Separate from the chain above, so one character can push state 7 in
						// addition to the states from stateSequences entries 8 to 13.
						if (currentChar == 0x25) {
							stateStack[newStateCount++] = 7;
						}
						break;
					case 20:
						if (currentChar == 0x25) {
							addStateChain(8, 13);
						}
						break;
					case 36:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						addStateChain(0, 4);
						break;
					case 4:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 3;
						}
						break;
					case 16:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 15;
						}
						break;
					case 2:
						if ((0x2400L & l) != 0L && kind > 10) {
							kind = 10;
						}
						break;
					case 14:
						if ((0x2400L & l) != 0L && kind > 49) {
							kind = 49;
						}
						break;
					case 26:
						if ((0x2400L & l) != 0L) {
							addStatePair(27, 12);
						}
						break;
					case 12:
						if (currentChar == 0x3c) {
							stateStack[newStateCount++] = 11;
						}
						break;
					case 7:
						if (currentChar == 0x25) {
							stateStack[newStateCount++] = 6;
						}
						break;
					case 48:
						if (currentChar == 0x0a && kind > 52) {
							kind = 52;
						}
						break;
					case 3:
						if (currentChar == 0x0a && kind > 10) {
							kind = 10;
						}
						break;
					case 15:
						if (currentChar == 0x0a && kind > 49) {
							kind = 49;
						}
						break;
					case 39:
						if (currentChar == 0x0a && kind > 46) {
							kind = 46;
						}
						break;
					case 28:
						if (currentChar == 0x0a) {
							addStatePair(27, 12);
						}
						break;
					case 30:
						if ((0x280000000000L & l) != 0L) {
							addStateChain(5, 7);
						}
						break;
					case 31:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 15) {
							kind = 15;
						}
						addState(31);
						break;
					case 9:
						if (currentChar == 0x2e) {
							addState(10);
						}
						break;
					case 49:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 48;
						}
						break;
					case 41:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 40;
						}
						break;
					case 40:
						if (currentChar == 0x0a && kind > 46) {
							kind = 46;
						}
						break;
					case 29:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 28;
						}
						break;
					case 24:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 23;
						}
						break;
					case 23:
						if (currentChar == 0x0a && kind > 11) {
							kind = 11;
						}
						break;
					case 47:
						if ((0x2400L & l) != 0L && kind > 52) {
							kind = 52;
						}
						break;
					case 22:
						if ((0x2400L & l) != 0L && kind > 11) {
							kind = 11;
						}
						break;
					case 11:
						if (currentChar == 0x3c && kind > 41) {
							kind = 41;
						}
						break;
					case 27:
						if (currentChar == 0x25) {
							addStateChain(17, 19);
						}
						break;
					case 21:
						if ((~0x2400L & l) != 0L) {
							addStateChain(14, 16);
						}
						break;
					case 25:
						if ((~0x2400L & l) != 0L) {
							addStateChain(17, 19);
						}
						break;
					case 33:
						if ((0x3ff000000000000L & l) != 0L) {
							addStatePair(33, 9);
						}
						break;
					case 35:
						if (currentChar == 0x2e && kind > 16) {
							kind = 16;
						}
						break;
					case 10:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 16) {
							kind = 16;
						}
						addState(10);
						break;
					case 34:
						if ((0x3ff000000000000L & l) != 0L) {
							addStatePair(34, 35);
						}
						break;
					case 32:
						if ((0x3ff000000000000L & l) != 0L) {
							addStateChain(20, 23);
						}
						break;
					case 0:
						if ((0x100003601L & l) == 0L) {
							break;
						}
						if (kind > 9) {
							kind = 9;
						}
						addState(0);
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 18:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 17;
						}
						break;
					case 1:
						if (currentChar == 0x46) {
							if (kind > 10) {
								kind = 10;
							}
							addStateRange(26, 27);
						}
						break;
					case 21:
						addStateRange(14, 16);
						break;
					case 5:
						if (currentChar == 0x4f) {
							stateStack[newStateCount++] = 1;
						}
						break;
					case 25:
						addStateRange(17, 19);
						break;
					case 8:
						if (currentChar == 0x73) {
							addStateRange(24, 25);
						} else if (currentChar == 0x78) {
							stateStack[newStateCount++] = 18;
						}
						break;
					case 38:
						if (currentChar == 0x6d) {
							if (kind > 46) {
								kind = 46;
							}
							addStateRange(30, 31);
						}
						break;
					case 45:
						if (currentChar == 0x74) {
							stateStack[newStateCount++] = 44;
						}
						break;
					case 43:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 42;
						}
						break;
					case 13:
						if (currentChar == 0x66) {
							addStateRange(28, 29);
						}
						break;
					case 56:
						if (currentChar == 0x74) {
							stateStack[newStateCount++] = 55;
						}
						break;
					case 50:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 46;
						}
						break;
					case 6:
						if (currentChar == 0x45) {
							stateStack[newStateCount++] = 5;
						}
						break;
					case 54:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 53;
						}
						break;
					case 46:
						if (currentChar == 0x66) {
							addStateRange(32, 33);
						}
						break;
					case 42:
						if (currentChar == 0x61) {
							stateStack[newStateCount++] = 38;
						}
						break;
					case 19:
						if (currentChar == 0x78) {
							stateStack[newStateCount++] = 18;
						}
						break;
					case 37:
						if (currentChar == 0x73) {
							addStateRange(24, 25);
						}
						break;
					case 53:
						if (currentChar == 0x74) {
							stateStack[newStateCount++] = 52;
						}
						break;
					case 52:
						if (currentChar == 0x78) {
							stateStack[newStateCount++] = 51;
						}
						break;
					case 17:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 13;
						}
						break;
					case 51:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 50;
						}
						break;
					case 44:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 43;
						}
						break;
					case 55:
						if (currentChar == 0x61) {
							stateStack[newStateCount++] = 54;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				// For characters from 128, the high byte selects a word and bit in highCharMasks
				// and the low byte one in charSetMasks; charInSet decides which pair applies.
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 25:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							addStateRange(17, 19);
						}
						break;
					case 21:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							addStateRange(14, 16);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			}
			// An accepting state at this offset overwrites the earlier record, so a later, longer
			// match replaces a shorter one.
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			// Swaps halves: startsAt flips between 0 and 57, and if nothing was pushed into the
			// new half, i equals its start and the scan ends. Example: a first round with no
			// successors leaves i at 57 and startsAt becomes 57, so offset is returned.
			if (i == (startsAt = 57 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Only at offset 0 with some escape bit still set does the string NFA restart from state 2,
	 * the state that handles the character after a backslash; otherwise -1 gives no state.
	 */
	private final int nextDigitState(int pos, long mask)
	{
		switch (pos) {
		case 0:
			if ((mask & 0x7f80000L) != 0L) {
				return 2;
			}
			return -1;
		default:
			return -1;
		}
	}

	/**
	 * Runs the string NFA from one character further on, at the character after the backslash.
	 */
	private final int startDigitState(int pos, long mask)
	{
		return scanStringNfa(nextDigitState(pos, mask), pos + 1);
	}

	/**
	 * Entry for LSTRING_BODY: nested '(' and ')' are kinds 28 and 29, a backslash starts an
	 * escape, and anything else runs the string NFA from state 1.
	 */
	private int lexStringDelimiter()
	{
		switch (currentChar) {
		case '(':
			return recordMatch(28, 0);
		case ')':
			return recordMatch(29, 0);
		case '\\':
			return lexStringEscape(0x7f80000L);
		default:
			return scanStringNfa(1, 0);
		}
	}

	/**
	 * Mask bits 19 to 26 stand for kinds 19 to 26, the one-letter escapes; a matching second
	 * character records a two-character match at offset 1.
	 */
	private int lexStringEscape(long mask) {
		try {
			currentChar = charStream.readChar();
		} catch (IOException abort) {
			nextDigitState(0, mask);
			return 1;
		}

		switch (currentChar) {
		case 'n':
			if ((mask & 0x80000L) != 0L) {
				return recordMatch(19, 1);
			}
			break;
		case 'r':
			if ((mask & 0x100000L) != 0L) {
				return recordMatch(20, 1);
			}
			break;
		case 't':
			if ((mask & 0x200000L) != 0L) {
				return recordMatch(21, 1);
			}
			break;
		case 'b':
			if ((mask & 0x400000L) != 0L) {
				return recordMatch(22, 1);
			}
			break;
		case 'f':
			if ((mask & 0x800000L) != 0L) {
				return recordMatch(23, 1);
			}
			break;
		case '(':
			if ((mask & 0x1000000L) != 0L) {
				return recordMatch(24, 1);
			}
			break;
		case ')':
			if ((mask & 0x2000000L) != 0L) {
				return recordMatch(25, 1);
			}
			break;
		case '\\':
			if ((mask & 0x4000000L) != 0L) {
				return recordMatch(26, 1);
			}
			break;
		default:
			break;
		}
		// Any other character after the backslash, such as the digits of an octal escape, kind 27,
		// goes to NFA state 2.
		return startDigitState(0, mask);
	}

	/**
	 * Same round-by-round simulation as scanTokenNfa over eight states, using stateStack slots
	 * 0..7 and 8..15 as its halves.
	 */
	private int scanStringNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 8;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 1:
					case 0:
						// States 0 and 1 loop on ordinary string characters as kind 30, so a run
						// of plain text forms one match.
						if ((~0x30000000000L & l) == 0L) {
							break;
						}
						if (kind > 30) {
							kind = 30;
						}
						addState(0);
						break;
					case 3:
						if (currentChar == 0x0a && kind > 18) {
							kind = 18;
						}
						break;
					case 7:
						// States 2, 6 and 7 chain up to three characters of this mask, each a
						// possible end of kind 27, which moreAction parses as an octal number.
						if ((0xff000000000000L & l) != 0L && kind > 27) {
							kind = 27;
						}
						break;
					case 4:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 3;
						}
						break;
					case 2:
						if ((0xff000000000000L & l) != 0L) {
							if (kind > 27) {
								kind = 27;
							}
							stateStack[newStateCount++] = 6;
						} else if ((0x2400L & l) != 0L && kind > 18) {
							kind = 18;
						}
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 3;
						}
						break;
					case 6:
						if ((0xff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 27) {
							kind = 27;
						}
						stateStack[newStateCount++] = 7;
						break;
					case 5:
						if ((0xff000000000000L & l) == 0L) {
							break;
						}
						if (kind > 27) {
							kind = 27;
						}
						stateStack[newStateCount++] = 6;
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 1:
						if ((~0x10000000L & l) != 0) {
							if (kind > 30) {
								kind = 30;
							}
							addState(0);
						} else if (currentChar == 0x5c) {
							addStateRange(34, 36);
						}
						break;
					case 0:
						if ((~0x10000000L & l) == 0) {
							break;
						}
						kind = 30;
						addState(0);
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 1:
					case 0:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							if (kind > 30) {
								kind = 30;
							}
							addState(0);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 8 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Entry for XREF_BODY; always starts the NFA in state 9.
	 */
	private int lexSpecialTokens() {
		return scanSpecialNfa(9, 0);
	}

	/**
	 * NFA for XREF_BODY with halves of 14 slots; states 9 and 10 push stateSequences entries 37 to
	 * 39, and kinds 50 and 51 are set only by states 1, 2, 11 and 12.
	 */
	private int scanSpecialNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 14;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 13:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 12;
						}
						break;
					case 2:
						if (currentChar == 0x0a && kind > 50) {
							kind = 50;
						}
						break;
					case 12:
						if (currentChar == 0x0a && kind > 51) {
							kind = 51;
						}
						break;
					case 11:
						if ((0x2400L & l) != 0L && kind > 51) {
							kind = 51;
						}
						break;
					case 10:
					case 9:
						if ((~0x2400L & l) != 0) {
							addStateChain(37, 39);
						}
						break;
					case 3:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 2;
						}
						break;
					case 1:
						if ((0x2400L & l) != 0L && kind > 50) {
							kind = 50;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 9:
						addStateChain(37, 39);
						if (currentChar == 0x74) {
							stateStack[newStateCount++] = 8;
						}
						break;
					case 5:
						if (currentChar == 0x6c) {
							stateStack[newStateCount++] = 4;
						}
						break;
					case 10:
						addStateChain(37, 39);
						break;
					case 8:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 7;
						}
						break;
					case 4:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 0;
						}
						break;
					case 0:
						if (currentChar == 0x72) {
							addStateRange(40, 41);
						}
						break;
					case 7:
						if (currentChar == 0x61) {
							stateStack[newStateCount++] = 6;
						}
						break;
					case 6:
						if (currentChar == 0x69) {
							stateStack[newStateCount++] = 5;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 9:
					case 10:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							addStateChain(37, 39);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 14 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Entry for HSTRING_BODY: '>' ends the hex string as kind 34; anything else runs the NFA from
	 * state 0.
	 */
	private int lexAngle()
	{
		switch (currentChar) {
		case '>':
			return recordMatch(34, 0);
		default:
			return scanAngleNfa(0, 0);
		}
	}

	/**
	 * State 0 accepts one character of its masks and pushes state 1, which accepts a second and
	 * yields kind 33, so each match is a pair that moreAction decodes with radix 16; a lone
	 * character yields no kind.
	 */
	private int scanAngleNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 2;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 1:
						if ((0x3ff000000000000L & l) != 0L && kind > 33) {
							kind = 33;
						}
						break;
					case 0:
						if ((0x3ff000000000000L & l) != 0L) {
							stateStack[newStateCount++] = 1;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 1:
						if ((0x7e0000007eL & l) != 0L && kind > 33) {
							kind = 33;
						}
						break;
					case 0:
						if ((0x7e0000007eL & l) != 0L) {
							stateStack[newStateCount++] = 1;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 2 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Entry for STARTXREF_BODY.
	 */
	private int lexNumber() {
		return scanIntegerNfa(0, 0);
	}

	/**
	 * One state loops on characters of its mask and sets kind 53 at each, so the whole run is one
	 * match; the halves are slots 0 and 1.
	 */
	private int scanIntegerNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 1;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 0:
						if ((0x3ff000000000000L & l) == 0L) {
							break;
						}
						kind = 53;
						stateStack[newStateCount++] = 0;
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 1 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Entry for NAME_BODY.
	 */
	private int lexNameStart() {
		return scanNameNfa(0, 0);
	}

	/**
	 * State 0 sorts the first character: one class ends the name at once as kind 36, another
	 * starts a run through state 4 of kind 38, and 0x23 leads through states 2 and 3 to kind 37, a
	 * three-character escape.
	 */
	private int scanNameNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 5;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 0:
						if ((0x5000832100003601L & l) != 0L) {
							if (kind > 36) {
								kind = 36;
							}
						} else if ((0xafff7cd6ffffc9feL & l) != 0L) {
							if (kind > 38) {
								kind = 38;
							}
							addState(4);
						} else if (currentChar == 0x23) {
							stateStack[newStateCount++] = 2;
						}
						break;
					case 4:
						if ((0xafff7cd6ffffc9feL & l) == 0L) {
							break;
						}
						if (kind > 38) {
							kind = 38;
						}
						addState(4);
						break;
					case 3:
						if ((0x3ff000000000000L & l) != 0 && kind > 37) {
							kind = 37;
						}
						break;
					case 2:
						if ((0x3ff000000000000L & l) != 0L) {
							stateStack[newStateCount++] = 3;
						}
						break;
					case 1:
						if (currentChar == 0x23) {
							stateStack[newStateCount++] = 2;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 4:
						if ((0xd7ffffffd7ffffffL & l) == 0L) {
							break;
						}
						if (kind > 38) {
							kind = 38;
						}
						addState(4);
						break;
					case 0:
						if ((0xd7ffffffd7ffffffL & l) != 0) {
							if (kind > 38) {
								kind = 38;
							}
							addState(4);
						} else if ((0x2800000028000000L & l) != 0L && kind > 36) {
							kind = 36;
						}
						break;
					case 3:
						if ((0x7e0000007eL & l) != 0L && kind > 37) {
							kind = 37;
						}
						break;
					case 2:
						if ((0x7e0000007eL & l) != 0L) {
							stateStack[newStateCount++] = 3;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 4:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							if (kind > 38) {
								kind = 38;
							}
							addState(4);
						}
						break;
					case 0:
						if (charInSet(hiByte, i1, i2, l1, l2)) {
							if (kind > 38) {
								kind = 38;
							}
							addState(4);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 5 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Entry for STREAM_BODY.
	 */
	private int lexKeywordsStart() {
		return scanKeywordsNfa(0, 0);
	}

	/**
	 * Follows a single path of states, each accepting one character code and pushing the next,
	 * with state 3 setting kind 47 at its end. A character off the path leaves no states, so
	 * getNextToken turns a lone unmatched character into kind 48.
	 */
	private int scanKeywordsNfa(int startState, int offset)
	{
		int startsAt = 0;
		newStateCount = 19;
		int i = 1;
		stateStack[0] = startState;
		int kind = 0x7fffffff;
		for (;;) {
			if (++roundCounter == 0x7fffffff) {
				resetRounds();
			}

			if (currentChar < 64) {
				final long l = 1L << currentChar;
				do {
					switch (stateStack[--i]) {
					case 2:
						if ((0x100003601L & l) != 0L) {
							addStateRange(42, 43);
						}
						break;
					case 18:
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 17;
						}
						break;
					case 0:
						if ((0x2400L & l) != 0L) {
							addState(16);
						}
						if (currentChar == 0x0d) {
							stateStack[newStateCount++] = 17;
						}
						break;
					case 17:
						if (currentChar == 0x0a) {
							addState(16);
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else if (currentChar < 128) {
				final long l = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					case 0:
					case 16:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 15;
						}
						break;
					case 1:
						if (currentChar == 0x6d) {
							stateStack[newStateCount++] = 2;
						}
						break;
					case 15:
						if (currentChar == 0x6e) {
							stateStack[newStateCount++] = 14;
						}
						break;
					case 8:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 7;
						}
						break;
					case 14:
						if (currentChar == 0x64) {
							stateStack[newStateCount++] = 13;
						}
						break;
					case 13:
						if (currentChar == 0x73) {
							stateStack[newStateCount++] = 12;
						}
						break;
					case 12:
						if (currentChar == 0x74) {
							stateStack[newStateCount++] = 11;
						}
						break;
					case 7:
						if (currentChar == 0x6e) {
							stateStack[newStateCount++] = 6;
						}
						break;
					case 11:
						if (currentChar == 0x72) {
							stateStack[newStateCount++] = 10;
						}
						break;
					case 3:
						// Plain assignment, since kind 47 is the only kind this NFA sets.
						if (currentChar == 0x6a) {
							kind = 47;
						}
						break;
					case 9:
						if (currentChar == 0x61) {
							stateStack[newStateCount++] = 1;
						}
						break;
					case 6:
						if (currentChar == 0x64) {
							stateStack[newStateCount++] = 5;
						}
						break;
					case 5:
						if (currentChar == 0x6f) {
							stateStack[newStateCount++] = 4;
						}
						break;
					case 10:
						if (currentChar == 0x65) {
							stateStack[newStateCount++] = 9;
						}
						break;
					case 4:
						if (currentChar == 0x62) {
							stateStack[newStateCount++] = 3;
						}
						break;
					default:
						break;
					}
				} while (i != startsAt);
			} else {
				final int hiByte = currentChar >> 8;
				final int i1 = hiByte >> 6;
				final long l1 = 1L << (hiByte & 63);
				final int i2 = (currentChar & 0xff) >> 6;
				final long l2 = 1L << (currentChar & 63);
				do {
					switch (stateStack[--i]) {
					default:
						break;
					}
				} while (i != startsAt);
			}
			if (kind != 0x7fffffff) {
				matchedKind = kind;
				matchedPos = offset;
				kind = 0x7fffffff;
			}
			++offset;
			i = newStateCount;
			newStateCount = startsAt;
			if (i == (startsAt = 19 - startsAt)) {
				return offset;
			}
			try {
				currentChar = charStream.readChar();
			} catch (IOException abort) {
				return offset;
			}
		}
	}

	/**
	 * Membership test for characters from 128: high byte 0 uses charSetMasks by the low byte's top
	 * two bits, any other high byte uses highCharMasks. With these masks every such character
	 * passes, e.g. 0xE9 gives i2 3, an all-ones word, and the one clear bit belongs to high byte
	 * 0, which takes the other branch.
	 */
	private static final boolean charInSet(int hiByte, int i1, int i2, long l1, long l2)
	{
		switch (hiByte) {
		case 0:
			return (charSetMasks[i2] & l2) != 0L ? true : false;
		default:
			if ((highCharMasks[i1] & l1) != 0L) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Lexing starts in state 6 with an empty buffer at the stream's current position.
	 */
	public PdfTokenManager(CharStream stream)
	{
		charStream = stream;
	}

	/**
	 * Restarts roundCounter just above Integer.MIN_VALUE and stamps all 57 states with MIN_VALUE,
	 * so no state looks already pushed.
	 */
	private void resetRounds() {
		roundCounter = 0x80000001;
		int i = 57;
		while (i-- > 0) {
			stateRounds[i] = 0x80000000;
		}
	}

	/**
	 * Valid states are 0 to 6, the indices of lexStateNames; anything else throws TokenMgrError
	 * with code 2 and leaves lexicalState unchanged.
	 */
	public void setLexicalState(int state)
	{
		if (state >= 7 || state < 0) {
			throw new TokenMgrError("Error: Ignoring invalid lexical state : " + state + ". State unchanged.",
					2);
		} else {
			lexicalState = state;
		}
	}

	/**
	 * Kinds with fixed text take it from tokenImage, the others the stream's current image;
	 * finishToken may then replace the image.
	 */
	protected Token createToken()
	{

		final String im = tokenImage[matchedKind];
		final String currentImage = im == null ? charStream.getImage() : im;
		return Token.newToken(matchedKind, currentImage);
	}

	/**
	 * Loops until it can return a token: each outer pass begins a token, the inner loop runs the
	 * current state's lexer and then returns, skips or extends the match by kind. Throws
	 * TokenMgrError when no kind matches.
	 */
	public Token getNextToken()
	{
		int curPos = 0;

		finish: while (true) {
			try {
				// End of input before a token begins yields kind 0, whose tokenImage entry is the
				// empty string.
				currentChar = charStream.BeginToken();
			} catch (IOException abort) {
				matchedKind = 0;
				return createToken();
			}
			// Clears text left by the previous token, including anything a skipped match appended.
			currentBuffer = defaultBuffer;
			currentBuffer.setLength(0);
			imageLength = 0;

			while (true) {
				// Each case clears the match record first so a kind from the previous pass cannot
				// be mistaken for a new match.
				switch (lexicalState) {
				case 0:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexNumber();
					break;
				case 1:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexSpecialTokens();
					break;
				case 2:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexKeywordsStart();
					// No NFA match at the first character: the single character still forms a
					// match, as kind 48.
					if (matchedPos == 0 && matchedKind > 48) {
						matchedKind = 48;
					}
					break;
				case 3:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexNameStart();
					break;
				case 4:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexAngle();
					break;
				case 5:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexStringDelimiter();
					break;
				case 6:
					matchedKind = 0x7fffffff;
					matchedPos = 0;
					curPos = lexDelimiter();
					// Same fallback for DEFAULT: a single unmatched character becomes kind 54.
					if (matchedPos == 0 && matchedKind > 54) {
						matchedKind = 54;
					}
					break;
				default:
					break;
				}
				if (matchedKind != 0x7fffffff) {
					// Returns characters read past the match. Example: curPos 5 and matchedPos 2
					// back up 2, leaving the stream after the third character.
					if (matchedPos + 1 < curPos) {
						charStream.backup(curPos - matchedPos - 1);
					}
					if ((regularTokenMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
						final Token matchedToken = createToken();
						finishToken(matchedToken);
						if (newLexState[matchedKind] != -1) {
							lexicalState = newLexState[matchedKind];
						}
						return matchedToken;
					}

					// Skipped kinds may set up string state in beginStringToken, switch state, and
					// restart at a new token; kind 17, the '(' from lexDelimiter, takes this path
					// into state 5, LSTRING_BODY.
					if ((skipTokenMask[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L) {
						beginStringToken(null);
						if (newLexState[matchedKind] != -1) {
							lexicalState = newLexState[matchedKind];
						}
						continue finish;
					}

					// Other kinds extend the current token: moreAction folds the match into
					// currentBuffer and the inner loop carries on with the next character without
					// calling BeginToken.
					moreAction();
					if (newLexState[matchedKind] != -1) {
						lexicalState = newLexState[matchedKind];
					}
					curPos = 0;
					matchedKind = 0x7fffffff;
					try {
						currentChar = charStream.readChar();
						continue;
					} catch (IOException abort) {
						// end of input: reported as a lexical error below
					}
				}

				// The error position comes from the stream's begin and end columns; one character
				// of lookahead then tells whether input ended.
				int error_line = charStream.getBeginColumn();
				int error_column = charStream.getEndColumn();
				String error_after = null;
				boolean eofSeen = false;
				try {
					charStream.readChar();
					charStream.backup(1);
				} catch (IOException abort) {
					eofSeen = true;
					// At end of input the position moves past the last character, to the start of
					// the next line after a '\n' or '\r'.
					error_after = curPos <= 1 ? "" : charStream.getImage();
					if (currentChar == '\n' || currentChar == '\r') {
						++error_line;
						error_column = 0;
					} else {
						++error_column;
					}
				}
				// With input left, backs up one further character before taking the error image.
				if (!eofSeen) {
					charStream.backup(1);
					error_after = curPos <= 1 ? "" : charStream.getImage();
				}

				throw new TokenMgrError(eofSeen, lexicalState, error_line, error_column, error_after,
						currentChar, 0);
			}
		}
	}

	/**
	 * Acts only for kind 17: copies the matched text into currentBuffer and opens one nesting
	 * level, which stays set when the lexer moves to LSTRING_BODY.
	 */
	void beginStringToken(Token token)
	{
		switch (matchedKind) {
		case 17:
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			parenDepth = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * Folds a continued match into the image: kinds needing no decoding only grow imageLength,
	 * while decoding kinds first flush the pending characters into currentBuffer with getSuffix,
	 * reset imageLength, then rewrite the tail.
	 */
	void moreAction()
	{
		// matchLength is this match's length; imageLength totals every match since the last flush.
		imageLength += matchLength = matchedPos + 1;
		switch (matchedKind) {
		case 19:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// Example: a plain run "ab" leaves imageLength 2; a following backslash-n escape adds
			// 2, getSuffix(4) appends all four characters, and replaceMatch drops the last two and
			// appends char 10.
			replaceMatch((char) 10);
			break;
		case 20:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) 13);
			break;
		case 21:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) 9);
			break;
		case 22:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) 8);
			break;
		case 23:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) 12);
			break;
		case 24:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) '(');
			break;
		case 25:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			replaceMatch((char) ')');
			break;
		case 26:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// A doubled backslash keeps one: trimming one character leaves the second.
			trimBuffer(1);
			break;
		case 27:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// Parses the text after the backslash with radix 8; a backslash then 101 gives
			// matchLength 4, parses "101" to 65 and stores 'A'.
			replaceMatch((char) Integer.parseInt(trailingText(matchLength - 1), 8));
			break;
		case 28:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// A nested '(' stays in the text and adds one nesting level.
			parenDepth++;
			break;
		case 29:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;

			// An inner ')' stays in the text; the outermost one is pushed back, removed from the
			// buffer, and the state set to DEFAULT, where the next character read is that ')'
			// again, lexed as kind 31.
			if (parenDepth > 1) {
				parenDepth--;
			} else {
				charStream.backup(1);
				trimMatched();
				setLexicalState(6);
			}
			break;
		case 33:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// Both characters of the pair parse with radix 16 into one char, e.g. 4A gives 74.
			replaceMatch((char) Integer.parseInt(matchedText(), 16));
			break;
		case 37:
			currentBuffer.append(charStream.getSuffix(imageLength));
			imageLength = 0;
			// The two characters after the first parse with radix 16, e.g. #20 gives 32, a space.
			replaceMatch((char) Integer.parseInt(trailingText(matchLength - 1), 16));
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the final image for regular kinds that need editing; getNextToken calls it right after
	 * createToken, while imageLength still counts text from earlier more-actions.
	 */
	void finishToken(Token token)
	{
		switch (matchedKind) {
		case 11:
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			stripTrailingNewlines();
			token.image = currentBuffer.substring(1); // strip leading '%'
			break;
		// Same copy as kind 11 followed by dropping trailing '\r' and '\n', but the first
		// character is kept.
		case 51:
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			stripTrailingNewlines();
			token.image = currentBuffer.toString();
			break;
		case 31:
			// ')' closing a literal string: appending then trimming leaves the buffer as the
			// decoded body, and parenDepth must be at least 1, set by the opening '('; otherwise
			// TokenMgrError is thrown.
			currentBuffer.append(tokenImage[31]);
			matchLength = tokenImage[31].length();
			if (1 <= parenDepth) {
				parenDepth = 0;
			} else {
				throw new TokenMgrError(false, 6, charStream.getBeginColumn(), charStream.getEndColumn(), null, currentChar, 0);
			}
			trimMatched();
			token.image = currentBuffer.toString();
			break;
		case 34:
			// '>' ending a hex string is copied then trimmed, so the image holds only the decoded
			// characters.
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			trimMatched();
			token.image = currentBuffer.toString();
			break;
		case 47:
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			// The last six matched characters go back to the stream and out of the image, so
			// DEFAULT, newLexState[47], reads them again.
			charStream.backup(6);
			trimMatched();
			token.image = currentBuffer.toString();
			break;
		case 36:
			matchLength = matchedPos + 1;
			currentBuffer.append(charStream.getSuffix(imageLength + (matchLength)));
			// The character that ended the name goes back to the stream and out of the image;
			// newLexState[36] returns to DEFAULT, which reads it next.
			charStream.backup(1);
			trimMatched();
			token.image = currentBuffer.toString();
			break;
		default:
			break;
		}
	}

	/**
	 * Pushes state i at most once per round, using stateRounds as the per-round stamp.
	 */
	private void addState(int i) {
		if (stateRounds[i] != roundCounter) {
			stateStack[newStateCount++] = i;
			stateRounds[i] = roundCounter;
		}
	}

	/**
	 * Pushes stateSequences entries i through endAt inclusive; unlike addStateChain it does not
	 * consult stateRounds.
	 */
	private void addStateRange(int i, int endAt) {
		int t;
		do {
			t = stateSequences[i];
			stateStack[newStateCount++] = t;

		} while (i++ != endAt);
	}

	/**
	 * Stamped push of two states, s first.
	 */
	private void addStatePair(int s, int i) {
		addState(s);
		addState(i);
	}

	/**
	 * Stamped pushes of stateSequences entries i through endAt inclusive, e.g. (20, 23) pushes
	 * states 33, 9, 34 and 35.
	 */
	private void addStateChain(int i, int endAt) {
		do {
			addState(stateSequences[i]);
		} while (i++ != endAt);
	}
}
