package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.parser.HtmlTokenSource;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.PassThroughToken;
import org.wellarel.html.parser.tokens.StartTagToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * The HtmlTagBalancer takes a list of HTML tokens and balances it:
 * implied HTML, HEAD and BODY start tags are inserted, unclosed tags
 * get end tags, end tags without a fitting start tag are dropped and
 * empty anchors with a name or id become named anchors.
 */
public class HtmlTagBalancer extends HtmlTreeBase
{

	public static TokenList balanceTokens(HtmlTokenSource parser, boolean xhtml)
	{
		Stack openStartTags = new Stack();
		boolean inHead = false;
		boolean headClosed = false;
		boolean inBody = false;
		boolean missingHtml = false;

		TokenList list = parser.getTokens();

		Token lastStart = null;
		Token prev = null;
		Token next = null;
		// The size is cached, so every insert must also raise listSize. Otherwise the tokens
		// pushed past the old end are never visited.
		int listSize = list.size();

		// loop over the HTML tokens
		int i = 0;
		for (; i < listSize; i++)
		{
			// remember the most recent end tag
			if (next != null && next instanceof EndTagToken) prev = next;
			next = (Token) list.get(i);
			// Null slots are skipped here and in the later passes.
			if (next == null) continue;

			// a start tag forgets the remembered end tag
			if (next instanceof StartTagToken)
			{
				prev = null;
			}

			// replace the page number and page count placeholders by text
			if (next instanceof StartTagToken && ((StartTagToken) next).tagType == DYNAMIC){
				String val = ((StartTagToken)next).getAttribute("dynvalue");
				if (val != null && ("page".equalsIgnoreCase(val) || "total".equalsIgnoreCase(val))){
					list.set(i, new TextToken("$["+val+"]", false));
					for (int j=i+1;j<listSize;j++){
						Token nxt = (Token) list.get(i+1);
						if ((nxt instanceof EndTagToken) && ((EndTagToken)nxt).tagType == DYNAMIC){
							list.erase(j);
							break;
						}
					}
					// Stepping back one lets the loop visit index i again, so the TextToken just
					// placed there goes through the text branch like any other text.
					i--;
					continue;
				}
			}

			// outside of any open element only start tags and text are kept
			if (openStartTags.size() == 0 && !(next instanceof StartTagToken) && !(next instanceof TextToken))
			{
				list.erase(i);
				continue;
			}

			StartTagToken openTag = null;
			if (openStartTags.size() > 0)
				openTag = (StartTagToken) openStartTags.lastElement();

			if (next instanceof PassThroughToken)
			{
				// just put in the next place
			}
			else if (next instanceof StartTagToken)
			{
				StartTagToken tag = (StartTagToken) next;
				TagType tagType = tag.tagType;

				lastStart = next;

				// a self-closed TR is treated as an open one
				if (tag.closed && tagType == TR)
				{
					tag.setClosed(false);
				}
				// OL, UL and DL found before the body are moved behind the BODY start
				// (or the HEAD end, or the HTML start)
				if (( tagType==OL || tagType==UL || tagType==DL ) &&
					!inBody && 
					!missingHtml)
				{ 
					// When tokens were moved, the list and the tag's last opening are rearranged.
					// This tag now sits behind the target start or end tag, so the loop meets it
					// again there.
					int moved = relocateRange(i, tagType, openStartTags, list);
					if (moved > 0) {
						listSize += moved;
						continue;
					}
				}				

				if (missingHtml && tagType == HTML)
				{
					// an explicit HTML after an implied one: drop everything before it
					openStartTags = new Stack();
					for (int rm = 0; rm < i; rm++) list.erase(rm);
					openStartTags.push(tag);
					missingHtml = false;
					inHead = false;
					inBody = false;
					headClosed = false;
				}
				else if (missingHtml && tagType == HEAD)
				{
					// an explicit HEAD after an implied HTML: drop everything before it
					// and start again with a new implied HTML
					openStartTags = new Stack();
					for (int rm = 0; rm < i; rm++) list.erase(rm);
					StartTagToken begin = new StartTagToken(HTML, null);
					list.insert(i, begin);
					openStartTags.push(begin);
					i++;
					listSize++;

					openStartTags.push(tag);
					missingHtml = false;
					inHead = true;
					inBody = false;
					headClosed = false;
				}
				else if ((!inHead && !inBody) && openStartTags.size() == 0 && tagType == HTML) {
					openStartTags.push(tag);
				}
				else if ((!inHead && !inBody) || tagType != HTML)
				{
					if (openStartTags.size() == 0 && tagType != HTML)
					{
						// a tag outside of any element gets an implied HTML
						StartTagToken begin = new StartTagToken(HTML, null);
						list.insert(i++, begin);
						openStartTags.push(begin);
						listSize++;
						missingHtml = true;
					}
					StartTagToken stack_current = null;
					if (openStartTags.size() > 0)
						stack_current = (StartTagToken) openStartTags.lastElement();
					if (tagType == BODY)
					{
						if (inHead)
						{
							// if we're in the head, close it.
							int skip = closeElementsTo(i, HEAD, openStartTags, list);
							listSize += skip;
							i += skip;
						}
						else if (stack_current != null && stack_current.tagType != HTML)
						{
							// a BODY nested in anything but HTML is dropped
							list.erase(i);
							continue;
						}

						headClosed = true;
						inBody = true;
						inHead = false;
						openStartTags.push(tag);
					}
					else if (tagType == HEAD)
					{
						// a HEAD directly in HTML starts the head section unless it was already closed
						if (stack_current != null && stack_current.tagType != HTML || headClosed)
						{
							openStartTags.push(tag);
						}
						else
						{
							inBody = false;
							inHead = true;
							openStartTags.push(tag);
						}
					}
					else if (inHead && !tagType.isInlineContent() && 
					   ( stack_current==null || 
						 (!(stack_current.tagType == BODY_SKIP_CONTAINER) || tagType != BODY_SKIP)
					)) {
						// if we're in the head and find something which isn't allowed there, drop it.
						list.erase(i);
					}
					else
					{
						if (!inHead && !inBody && stack_current != null)
						{
							// content outside of the head opens an implied BODY.
							StartTagToken begin = new StartTagToken(BODY.toString(), null);
							list.insert(i++, begin);
							openStartTags.push(begin);
							listSize++;
							inBody = true;
							headClosed = true;
						}
						// a self-closed anchor with a name or id and no href becomes a named anchor
						if (tagType == ANCHOR && tag.closed && tag.attributes.getValue("href") == null &&
							(tag.attributes.getValue("name") != null || tag.attributes.getValue("id") != null))
						{

							String name = tag.attributes.getValue("name");
							if (name != null && name.startsWith("#"))
							{
								name = name.substring(1);
								if (name.equals("")) name = null;
							}
							String title = tag.attributes.getValue("title");

							String id = tag.attributes.getValue("id");
							if (id != null && id.startsWith("#"))
							{
								id = id.substring(1);
								if (id.equals("")) id = null;
							}
							if (name == null && id != null) name = id;
							if (name != null)
							{
								AttributeMap atts = new AttributeMap();
								atts.put("pd4ml-anchor-name", name);
								atts.put("pd4ml-anchor-title", title);
								tag = new StartTagToken(NAMED_ANCHOR, atts);
								// The slot is set to the end tag first and the start tag is
								// inserted before it, so the start precedes the end. i++ then
								// moves onto the end tag.
								list.set(i, new EndTagToken(NAMED_ANCHOR));
								list.insert(i, tag);
								listSize++;
								i++;
								continue;
							}
						}
						// The stack holds at least HTML here, because an empty stack got an
						// implied HTML above.
						stack_current = (StartTagToken) openStartTags.lastElement();
						if ((tagType == APPLET || tagType == OBJECT) && isOpenInScope(openStartTags, APPLET))
						{
							// an APPLET or OBJECT inside an open APPLET closes the open applet.
							int skip = closeElementsTo(i, APPLET,
											      openStartTags, list);
							listSize += skip;
							i += skip;
							if (openStartTags.size() > 0)
								stack_current = (StartTagToken) openStartTags.peek();
							else
								stack_current = null;
						}
						if (stack_current != null)
						{
							if (tagType == TR && (stack_current.tagType != TH && stack_current.tagType != TFOOT && stack_current.tagType != CAPTION))
							{
								if (isOpenInScope(openStartTags, tagType))
								{
									// nested TRs: close the open one and handle this tag again
									int skip = closeElementsTo(i, TR, openStartTags, list);
									listSize += skip;
									// After skip - 1 and the loop's own increment, i lands on this
									// TR again. It is handled once more with the previous TR
									// already closed.
									i += skip - 1;
									if (openStartTags.size() > 0)
										stack_current = (StartTagToken) openStartTags.peek();
									else
										stack_current = null;
									continue;
								}
								else
								{
									list.erase(i);
									continue;
								}
							}
							else if ( stack_current.tagType == TABLE && tagType == TABLE || (stack_current.tagType == TD && tagType == TD))
							{
								// do not push nested TABLE or nested TD, but throw it off the list
								list.erase(i);
								continue;
							}
							else if (stack_current.tagType == CAPTION && tagType == CAPTION)
							{
								// this prevents nested captions
								int skip = closeElementsTo(i, CAPTION, openStartTags, list);
								listSize += skip;
								i += skip;
								stack_current = (StartTagToken) openStartTags.lastElement();
							}
						}
						if (stack_current != null && stack_current.tagType != TR && tagType == TABLE)
						{
							if (stack_current.tagType == TABLE && tagType == TABLE)
							{
								list.insert(i, new EndTagToken(TABLE));
								openStartTags.pop();
								stack_current = (StartTagToken) openStartTags.peek();
								listSize++;
								i++;
							}
							else
							{
								list.erase(i);
								continue;
							}
						}
						
						if(stack_current!=null) {
							boolean canContain = canContainTag(stack_current.tagType, tagType);
							
							if (!canContain)
							{
								// For example, <option>a<option>b: OPTION cannot hold OPTION, so
								// the first OPTION gets its end tag just before the second.
								if (stack_current.tagType == tagType)
								{
									// duplicate tag. Immedately add a closing tag.
									list.insert(i, new EndTagToken(tagType));
									listSize++;
									i++;
									openStartTags.pop(); // pop stack_current, since we just ended it.
								}
								else
								{
									if (isOpenInScope(openStartTags, tagType))
									{
										// if there are unclosed tags above in the chain, then here's
										// where we close one.
										int skip = closeElementsTo(i, tagType, openStartTags, list);
										listSize += skip;
										i += skip; // move up to match the location of the new end tag.
										stack_current = (StartTagToken) openStartTags.lastElement();
									}
									else
									{
										// simply discard this tag since it has no resolution.
										// stack status stays the same.
										list.erase(i);
										continue;
									}
								}
							}
						}
						
						// Self-closed and void tags get their end tag right after them and are
						// never pushed.
						if (tag.closed || tagType.isVoid())
						{
							// immediately add an end tag directly to the list.
							list.insert(i + 1, new EndTagToken(tagType));
							listSize++;
							i++;
						}
						else if (stack_current != null && stack_current.tagType.isObject())
						{
							list.erase(i);
						}
						else
						{
							openStartTags.push(tag);
						}
					}
				}
				else
				{
					list.erase(i);
				}
			}
			else if (next instanceof EndTagToken)
			{
				TagType tagType = ((EndTagToken) next).tagType;

				if (tagType == HTML)
				{
					// cut the document at the HTML end tag
					int skip = closeElementsTo(i, HEAD, openStartTags, list);
					listSize += skip;
					i += skip;
					truncateFrom(i, list);
					openTag = (StartTagToken) openStartTags.lastElement();
				}

				// An end TR is dropped whenever the most recent start tag was a TR.
				if (lastStart != null && ((StartTagToken) lastStart).tagType == TR && tagType == TR)
				{
					list.erase(i);
				}
				else
				{
					if (openTag != null && openTag.tagType == tagType)
					{
						openStartTags.pop();
						// The backward scan stops at the first non-null token, so only an anchor
						// with nothing between its start and end tags is turned into a
						// NAMED_ANCHOR.
						if (tagType == ANCHOR)
						{
							// merge an anchor tag which has no content.
							for (int k = i - 1; k >= 0; k--)
							{
								Token candidate = (Token) list.get(k);
								if (candidate == null) continue;
								if (candidate instanceof StartTagToken)
								{
									StartTagToken cand = (StartTagToken) candidate;
									if (cand.tagType == ANCHOR && cand.attributes != null) {
										String name = cand.attributes.getValue("name");
										if (name != null && name.startsWith("#"))
										{
											name = name.substring(1);
											if (name.equals("")) name = null;
										}
										String title = cand.attributes.getValue("title");

										String id = cand.attributes.getValue("id");
										if (id != null && id.startsWith("#"))
										{
											id = id.substring(1);
											if (id.equals("")) id = null;
										}
										if (name == null && id != null) name = id;
										if (name != null)
										{
											AttributeMap atts = new AttributeMap();
											atts.put("pd4ml-anchor-name", name);
											atts.put("pd4ml-anchor-title", title);
											list.set(k, new StartTagToken(NAMED_ANCHOR, atts));
											list.set(i, new EndTagToken(NAMED_ANCHOR));
										}
									}
								}
								break;
							}
						}
					}
					else
					{
						// Repeated end tags of TR, TABLE or TD right after another end tag are
						// dropped.
						if (prev != null && prev instanceof EndTagToken)
						{
							TagType prevtag = ((EndTagToken) prev).tagType;
							if (prevtag == TR && tagType == TR)
							{
								list.erase(i);
								continue;
							}
							else if (prevtag == TABLE && tagType == TABLE || prevtag == TD && tagType == TD)
							{
								list.erase(i);
								continue;
							}
							else if (prevtag == TABLE && tagType == TABLE || prevtag == TD && tagType == TD)
							{
								list.erase(i);
								continue;
							}
						}
						// For these types, open elements are closed up to the match and the end
						// tag is dropped. If none is open (skip 0), handling goes on with the
						// current top of the stack.
						if ((tagType == TABLE || tagType == TD
								|| tagType == TR
								|| tagType == HEAD || tagType == BODY
								|| tagType == HTML || tagType == CAPTION
								|| tagType == FIELDSET || tagType == FIELDSET
								|| tagType == TEXT_CONTAINER_CHILD
								|| tagType == SELECT || tagType == B_TAG
								|| tagType == I_TAG || tagType == SUP
								|| tagType == DIV || tagType == FORM
								|| tagType == CENTER || tagType == BLOCKQUOTE
								|| tagType == PRE || tagType == ADDRESS
								|| tagType == U)
								)
						{
							// close everything up to the matching start tag
							int skip = closeElementsTo(i,
											    tagType,
											    openStartTags, list);
							listSize += skip;
							i += skip;
							// then drop this end tag
							list.erase(i);
							if (skip > 0) continue;
							else openTag = (StartTagToken) openStartTags.lastElement();
						}

						if (openTag != null && !canContainDirectly(openTag.tagType, tagType))
						{
							// the open tag can't hold this one; discard this node.
							list.erase(i);
							continue;
						}
						else if (tagType.isClosingOnly())
						{
							// close everything up to the matching start tag
							int skip = closeElementsTo(i,	tagType,	openStartTags, list);
							listSize += skip;
							i += skip;
							// then drop this end tag
							list.erase(i);
						}
						else if (tagType.isFormatting())
						{
							// for formatting tags, we pop and re-open tags above this one
							int skip = closeAndReopen(i, tagType,
												 openStartTags, list);
							listSize += skip;
							i += skip;
							// if we didn't change the stack pointer
							if (skip == 0)
							{
								// simply discard the non-wanted close tag.
								list.erase(i);
							}
							openTag = (StartTagToken) openStartTags.lastElement();
						}
						else
						{
							// reparent the tags opened inside the matching start tag.
							int skip = reparentOpenTags(i, tagType,
												   openStartTags, list);
							listSize += skip;
							i += skip;
							continue;
						}
					}

					if (tagType == HEAD)
					{
						inHead = false;
						headClosed = true;
					}
					else if (tagType == BODY)
					{
						int skip = closeElementsTo(i + 1, HTML, openStartTags, list);
						listSize += skip;
						i += skip;

						// jump out of the balancing process since we hit a </body>
						truncateFrom(i + 1, list);
						break;
					}
				}
			}
			else if (next instanceof TextToken)
			{
				// Only text with a non-whitespace character implies HTML and BODY. Whitespace
				// outside head and body is kept as it is.
				if (!inHead && !inBody)
				{
					// we might be outside the BODY.  find out.
					String s = ((TextToken) next).text;
					boolean is_whitespace  = true;
					for(int cnt=0;cnt<s.length();cnt++){
						if (!Character.isWhitespace(s.charAt(cnt))){
							is_whitespace  = false;
							break;
						}
					}

					if (!is_whitespace)
					{
						if (openStartTags.size() == 0)
						{
							StartTagToken htm = new StartTagToken(HTML, null);
							list.insert(i, htm);
							openStartTags.push(htm);
							listSize++;
							i++;
						}
						StartTagToken bod = new StartTagToken(BODY.toString(), null);
						list.insert(i, bod);
						openStartTags.push(bod);
						listSize++;
						i++;
						inBody = true;
						missingHtml = true;
						headClosed = true;
						openTag = bod;
					}
				}

				// Text is dropped inside void elements, in containers that cannot hold TEXT (such
				// as TR or SELECT), and inside non-inline elements of the head.
				if (openTag != null && openTag.tagType.isVoid())
				{
					list.erase(i);
				}
				else if (openTag != null && !canContainTag(openTag.tagType, TEXT))
				{
					list.erase(i);
				}
				else if (inHead && openTag != null && !openTag.tagType.isInlineContent())
				{
					list.erase(i);
				}
			}
		} // end loop

		// close everything that is still open.
		closeElementsTo(i, HTML, openStartTags, list);

		// turn APPLET and OBJECT elements without content into wrappers,
		// and find out whether any token is left at all
		boolean emptyBody = true;
		Token openApplet = null;
		int openContentAt = -1;
		int openSize = 0;
		// This pass makes an APPLET or OBJECT whose end tag follows with no start tags and no
		// non-whitespace text in between into a WRAPPER with the same attributes. openSize counts
		// those start tags and text tokens.
		for (int k = 0; k < list.size(); k++)
		{
			Token candidate = (Token) list.get(k);
			if (candidate == null) continue;
			emptyBody = false;

			if (candidate instanceof StartTagToken)
			{
				if (APPLET == ((StartTagToken) candidate).tagType ||
				    OBJECT == ((StartTagToken) candidate).tagType)
				{
					openApplet = candidate;
					openContentAt = k;
					openSize = 0;
					continue;
				}
				openSize++;
			}

			if (openApplet != null)
			{
				if ((candidate instanceof EndTagToken))
					if (
						(APPLET == ((StartTagToken) openApplet).tagType ||
				    		OBJECT == ((StartTagToken) openApplet).tagType) &&
						openSize == 0 &&
						((StartTagToken) openApplet).tagType ==
						((EndTagToken) candidate).tagType
					)
					{
						// an APPLET or OBJECT with an immediate end tag becomes a WRAPPER
						list.set(openContentAt, new StartTagToken(WRAPPER, ((StartTagToken) openApplet).attributes));
						candidate = new EndTagToken(WRAPPER);
						list.set(k, candidate);
						openApplet = null;
					}

				if (candidate instanceof TextToken)
				{
					String txt = ((TextToken) candidate).text;
					for (int tt = 0; tt < txt.length(); tt++)
					{
						if (!Character.isWhitespace(txt.charAt(tt)))
						{
							openSize++;
							break;
						}
					}
				}
			}
		}

		// A list with no tokens left becomes HTML, BODY, end BODY, end HTML. closeElementsTo
		// inserts the innermost end tag at 2 and the next at 3.
		if (emptyBody)
		{
			StartTagToken htm = new StartTagToken(HTML, null);
			list.insert(0, htm);
			openStartTags.push(htm);
			StartTagToken bod = new StartTagToken(BODY.toString(), null);
			list.insert(1, bod);
			openStartTags.push(bod);

			closeElementsTo(2, HTML, openStartTags, list);
		}

		return list;
	}

	/**
	 * Moves the tokens from index up to the end tag of the given type behind
	 * the BODY start tag (or the HEAD end tag, or the HTML start tag).
	 * Returns the number of moved tokens.
	 */
	private static int relocateRange(int index, TagType tagType, Stack openStartTags, TokenList tokenList){

		int endIndex = -1;
		int bodyEnd = -1;
		int htmlEnd = -1;
		int headEnd = -1;

	 	for(int i = index;i<tokenList.size();i++){
			Token token = (Token)tokenList.get(i);
			if (token instanceof EndTagToken){
				TagType type = ((EndTagToken)token).tagType;
				if (endIndex<0 && tagType == type){
					endIndex = i;
					break;
				}
			}
		}
		if (endIndex<0) return 0;

		for(int i = endIndex;i<tokenList.size();i++){
			Token token = (Token)tokenList.get(i);
			if (token instanceof StartTagToken){
				TagType type = ((StartTagToken)token).tagType;
				if (bodyEnd<0 && type==BODY){
					bodyEnd = i;
				}
				if (htmlEnd<0 && type==HTML){
					htmlEnd = i;
				}
			}else if (token instanceof EndTagToken){
				TagType type = ((EndTagToken)token).tagType;
				if (headEnd<0 && type==HEAD){
					headEnd = i;
				}
			}
			if (bodyEnd>0) break;
		}

		if (bodyEnd<0 && headEnd>0)
			bodyEnd = headEnd;

		if (bodyEnd<0 && htmlEnd>0)
			bodyEnd = htmlEnd;

		if (bodyEnd<0 || endIndex<0) return 0;


		List list = new ArrayList(endIndex-index+1);
		for(int i=index;i<=endIndex;i++){
			Object object = tokenList.get(i);
			list.add(object);
			tokenList.erase(i);

		}
		tokenList.addAll(bodyEnd+1, list);

		return list.size();
	}


	/**
	 * Returns true if the given tag type is declared to be open within the
	 * scope of the current parsing.
	 */
	private static boolean isOpenInScope(Stack openStartTags, TagType type)
	{
		for (int i = openStartTags.size() - 1; i >= 0; i--)
		{
			StartTagToken tag = (StartTagToken) openStartTags.get(i);
			if (tag.tagType == type)
				return true;
			if (tag.tagType == OPTGROUP && type == OPTION ||
				tag.tagType == OPTION && type == OPTGROUP)
				return true;
			// stop searching at table structure boundaries
			if (!(type == TR || type == CAPTION) &&
				(tag.tagType == TABLE || tag.tagType == TR || tag.tagType == CAPTION) ||
				 type == APPLET && tag.tagType == BUTTON)
				break;
		}
		return false;
	}

	/** Handle bad nested tags by reparenting open nested tags
	 * under the first open tag with the same type to be closed. */
	public static int reparentOpenTags(int tid, TagType type,Stack openStartTags, TokenList tokenList)
	{
		// find one of the open tags with the same type
		int firstOpenTagPosition = -1;
		for (int i = openStartTags.size() - 1; i >= 0; i--)
		{
			StartTagToken tag = (StartTagToken) openStartTags.get(i);
			if (tag.tagType == type)
			{
				firstOpenTagPosition = i;
				break;
			}
			if (tag.tagType == TABLE || tag.tagType == TD)
			{
				firstOpenTagPosition = -1;
				break;
			}
		}
		if (firstOpenTagPosition < 0)
		{
			// no such open tag; kill this close tag and move on
			tokenList.erase(tid);
			return 0;
		}

		int outPosition = firstOpenTagPosition;
		StartTagToken tag = new StartTagToken((StartTagToken)openStartTags.get(outPosition));
		EndTagToken endTag = new EndTagToken(type);
		int skipped = 0;
		// close the matching tag before each tag opened inside it and reopen it after that tag
		for (int i = outPosition + 1; i < openStartTags.size(); i++)
		{
			int closerAt = tokenList.indexOf((StartTagToken) openStartTags.get(i));
			// Tags not found in the list, or found at index 0, are left without a close and
			// reopen.
			if (closerAt < 1) continue;
			tokenList.insert(closerAt, endTag);
			tokenList.insert(closerAt + 2, tag);
			skipped += 2;
		}
		openStartTags.remove(firstOpenTagPosition);
		return skipped;
	}

	/**
	 * Close the list of elements back until something of a certain type
	 * is found.
	 */
	public static int closeElementsTo(int tid, TagType type,
										 Stack openStartTags, TokenList tokenList)
	{
		int gotToLevel = 0;
		int found = -1;

		for (int i = openStartTags.size() - 1; i >= 0; i--)
		{
			StartTagToken tag = (StartTagToken) openStartTags
							    .get(i);
			gotToLevel++;
			if (tag.tagType == type)
			{
				found = i;
				break;
			}

		}

		if (found < 0)
			return 0;

		for (int i = 0; i < gotToLevel; i++)
		{
			StartTagToken tag = (StartTagToken) openStartTags
							    .pop();
			EndTagToken endTag = new EndTagToken(tag.tagType);

			// Positions past the end are appended instead.
			if (tid + i >= tokenList.size())
				tokenList.add(endTag);
			else
				tokenList.insert(tid + i, endTag);
		}

		return gotToLevel;
	}

	/**
	 * Find the deepest tag of a certain type in the stack, and close it off.
	 */
	public static int closeAndReopen(int tid, TagType type,Stack openStartTags,
			TokenList tokenList)
	{
		int gotToLevel = 0;
		int foundAt = -1;

		// look for a tag of this type in the list
		// if we find a TABLE or TD first, return 0
		for (int i = openStartTags.size() - 1; i >= 0; i--)
		{
			StartTagToken tag = (StartTagToken) openStartTags.get(i);
			gotToLevel++;

			if (tag.tagType == type)
			{
				foundAt = i;
				break;
			}
			if (tag.tagType == TABLE || tag.tagType == TD)
				return 0;
		}

		if (foundAt < 0)
			return 0;

		// pop items off the stack, and move the end tags
		// with them.
		ArrayList reopens = new ArrayList();
		for (int i = 0; i < gotToLevel - 1; i++)
		{
			StartTagToken tag = (StartTagToken) openStartTags.pop();
			// create re-opening tokens to allow for malformed HTML,
			// such as <b>ods<u>asd</b> </u>  (not all end tags are explicit)
			reopens.add(new StartTagToken(tag));

			// create a corresponding end tags
			EndTagToken endTag = new EndTagToken(tag.tagType);

			if (tid + i >= tokenList.size())
				tokenList.add(endTag);
			else
				tokenList.insert(tid + i, endTag);
		}

		// pop the start tag
		openStartTags.pop();

		// reinsert the reopening tags
		for (int k = reopens.size() - 1; k >= 0; k--)
		{
			StartTagToken tag = (StartTagToken) reopens.get(k);
			if (tid + gotToLevel >= tokenList.size())
				tokenList.add(tag);
			else
				tokenList.insert(tid + gotToLevel, tag);
			openStartTags.push(tag);
		}

		return (gotToLevel - 1) * 2;
	}

	/**
	 * Cut the end of the list.
	 */
	private static void truncateFrom(int ptr, TokenList tokenList)
	{
		// This erases from the end back to ptr, inclusive.
		for (int k = tokenList.size() - 1; k >= ptr; k--)
			tokenList.erase(k);
	}

	/**
	 * Determines a list of the containership rules which govern HTML
	 * and consquently which tags are allowed to be added within other
	 * tags.
	 */
	private final static boolean canContainTag(TagType container, TagType child)
	{
		if (container == TEXT_CONTAINER)
		{
			if (child == TEXT_CONTAINER_CHILD)
				return true;
			return false;
		}

		if (child == TEXT_CONTAINER_CHILD)
		{
			if (container == TEXT_CONTAINER)
				return true;
			return false;
		}

		if (container == CAPTION)
		{
			if (child == TR || child == TBODY || child == TFOOT
				|| child == TH || child == COLGROUP || child == THEAD)
				return true;
			return false;
		}

		if (child != TR && child != TBODY)
		{
			if (child == DD_CONTAINER)
			{
				if (container == I_TAG || container == B_TAG
								|| container == SUP || container == U)
					return true;
				return false;
			}

			if (container == I_TAG || container == B_TAG
							|| container == SUP || container == U)
			{
				if (child == DD_CONTAINER || child == TEXT || child == I_TAG
								|| child == B_TAG)
					return true;
				return false;
			}

			if (container == SELECT)
			{
				if (child == OPTGROUP || child == OPTION)
					return true;
				return false;
			}
			else if (child == OPTGROUP || child == OPTION)
			{
				if (container == SELECT)
					return true;
				return false;
			}

			if (container == TR)
			{
				if (child == TABLE || child == TD)
					return true;
				return false;
			}

			if (child == TABLE || child == TD)
			{
				if (container == TR)
					return true;
				return false;
			}

			if (container == FIELDSET)
			{
				if (child == LEGEND)
					return true;
				return false;
			}

			if (child == LEGEND)
			{
				if (container == FIELDSET)
					return true;
				return false;
			}

			return true;
		}
		else
		{
			if (container == CAPTION || container == TFOOT
							|| container == TH)
				return true;
			return false;
		}
	}

	/**
	 * Returns true if the inner tag can be contained directly by the outer tag.
	 */
	private final static boolean canContainDirectly(TagType outer,
													TagType inner)
	{
		// A CAPTION may sit directly in a TR, even where canContainTag says otherwise.
		if (inner == CAPTION)
		{
			if (outer == TR)
				return true;
		}
		else
		{
			if ((outer == CAPTION) && (inner == TD || inner
							== TABLE))
				return false;
		}

		return canContainTag(outer, inner);
	}

}
