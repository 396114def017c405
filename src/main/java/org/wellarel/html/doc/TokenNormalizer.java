package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.wellarel.html.parser.HtmlParser;
import org.wellarel.html.parser.tokens.Attribute;
import org.wellarel.html.parser.tokens.AttributeList;
import org.wellarel.html.parser.tokens.CommentToken;
import org.wellarel.html.parser.tokens.EndTag;
import org.wellarel.html.parser.tokens.StartTag;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
	Ensures that parsed tokens always have proper nesting (eg: a td token must be within a tr, etc).
	<p>
	Wraps content in implicit html/body tags, closes unmatched tags and drops tags that cannot be placed.
*/
public class TokenNormalizer extends HtmlTags
{
	/**
	Perform normalization.
	*/
	public static TokenList normalize(
		HtmlParser parser,
		boolean edge)
	{
		Stack stack = new Stack();

		boolean inHead = false
			,afterHead = false
			,inBody = false
			,implicitRoot = false
			;

		TokenList tokens = parser.getTokens()
			;
		int tktMX = tokens.size();
		int tkX;
		for (tkX=0; tkX<tktMX; tkX++)
		{
			Token token = (Token)tokens.get(tkX)
				;
			if (token== null)
				continue;

			// Before any tag is open, only start tags and text are kept, and other tokens are
			// removed in place.
			if(stack.size()==0 
			&& !(token instanceof StartTag)
			&& !(token instanceof TextToken))
			{
				tokens.removeAt(tkX);
				tkX--;
				tktMX--;
				continue;
			}

			StartTag top = null;
			if(stack.size() > 0)
			{
				top = (StartTag)
					stack.lastElement();
			}
 
			if (token instanceof CommentToken)
			{
				continue;
			}

			else
			if (token instanceof StartTag)
			{
				StartTag tokenStart = (StartTag)token
					;
				TagType type = tokenStart.type
					;
 
				// Blocks found before the body are moved behind the body start
				// (or the head end / html start).
				if((type == DIV
					|| type == CENTER
					|| type == FORM)
				&& !inBody 
				&& !implicitRoot)
				{ 
					// cnt is the number of tokens moved forward in the list. The loop then looks
					// at the same index again, where a new token now sits.
					int cnt = moveBlockAfter(
						tkX, 
						type,
						stack,
						tokens);
					if(cnt > 0)
					{
						tkX--;
						continue;
					}
				}

				// An explicit <html> after implicitly generated markup: drop what came before and restart.
				if (implicitRoot
				&& type == HTML)
				{
					// The tokens before the current one are removed from the front of the list,
					// which leaves the current token at index 0.
					stack = new Stack();
					for (int delX=0; delX<tkX; delX++)
					{
						tokens.removeAt(0);
					}
					tktMX -= tkX;
					tkX = 0;

					stack.push(tokenStart);
					implicitRoot = false;
					inHead = false;
					afterHead = false;
					inBody = false;
				}

				// An explicit <head> after implicitly generated markup: restart under a new <html>.
				else
				if (implicitRoot
				&& type == HEAD)
				{
					stack = new Stack();
					for (int delX=0; delX<tkX; delX++)
					{
						tokens.removeAt(0);
					}
					tktMX -= tkX;
					tkX = 0;

					StartTag root = new StartTag(HTML, null)
						;
					tokens.insertAt(tkX, root);
					stack.push(root);
					tktMX++;
					tkX++;
					stack.push(tokenStart);
					implicitRoot = false;
					inHead = true;
					afterHead = false;
					inBody = false;
				}

				else
				if(!inHead
				&& !inBody
				&& stack.size() == 0
				&& type == HTML)
				{
					stack.push(tokenStart); 
				}

				else
				if (!inHead && !inBody
				|| type != HTML)
				{
					// Open an implicit <html> for content arriving without one.
					if (stack.size() == 0
					&& type != HTML)
					{
						StartTag root = new StartTag(HTML, null)
							;
						tokens.insertAt(tkX, root);
						stack.push(root);
						tktMX++;
						// When a token is inserted at tkX, the current token moves up by one.
						// Increasing tkX and tktMX keeps both pointing at it.
						tkX++;
						implicitRoot = true;
					}

					StartTag parent = null;
					if (stack.size() > 0)
					{
						parent = (StartTag)
							stack.lastElement();
					}
 
					if (type == BODY)
					{
						if (inHead)
						{
							// This closes the open head, along with any tags left open inside it,
							// just before the body start. The current token's index moves by the
							// number of end tags inserted.
							int cd = popUntil(tkX, HEAD, stack, tokens);
							tktMX += cd;
							tkX += cd;
						}
						else
						if (parent != null
						&& parent.type != HTML)
						{
							tokens.removeAt(tkX);
							continue;
						}

						afterHead = true;
						inBody = true;
						inHead = false;
						stack.push(tokenStart);
					}
					else
					if (type == HEAD)
					{
						if (parent != null
						&& parent.type != HTML
						|| afterHead)
						{
							stack.push(tokenStart);
						}
						else
						{
							inBody = false;
							inHead = true;
							stack.push(tokenStart);
						}
					}
					// Tags not allowed in the head are dropped.
					else
					if (inHead
					&& !type.isPreformatted()
					&& (parent == null || parent.type != OBJECT || type != PARAM))
					{ 
						tokens.removeAt(tkX);
					}

					else
					{
						// Open an implicit <body> for content outside of head and body.
						if (!inHead
						&& !inBody
						&& parent != null)
						{
							StartTag body = new StartTag(BODY.toString(), null)
								;
							tokens.insertAt(tkX, body);
							stack.push(body);
							tktMX++;
							tkX++;

							inBody = true;
							afterHead = true;
						}

						StartTag current = (StartTag)
							stack.lastElement();

						// An open paragraph is closed by a new one.
						if ((type == P
							|| type == PARAGRAPH_LIKE)
						&& isInScope(stack, P))
						{
							int cd = popUntil(tkX, P, stack, tokens);
							tktMX += cd;
							tkX += cd;
						}

						// Cell handling runs only when the current tag is not already a row.
						if (current.type != TR
						&& type == TD)
						{
							// <td>one<td>two
							if (current.type == TD
							&& type == TD)
							{
								tokens.insertAt(tkX, new EndTag(TD));
								stack.pop();
								current = (StartTag)
									stack.peek();
								tktMX++;
								tkX++;
							}
							// <td><b>one<td>two
							else
							if (stack.size() > 2 && ((StartTag)stack.get(stack.size() - 3)).type == TR)
							{
								if (isInScope(stack, type))
								{
									int cd = popUntil(tkX, type, stack, tokens);
									current = (StartTag)
										stack.peek();
									tktMX += cd;
									tkX += cd;
								}
								else
								{
									tokens.removeAt(tkX);
									continue;
								}
							}
							// A cell without a row gets an implicit <tr>.
							else
							{
								StartTag row = new StartTag(TR, null)
									;
								tokens.insertAt(tkX, row);
								stack.push(row);
								current = row;
								tktMX++;
								tkX++;
							}
						}

						// A tag that cannot nest under the current one either closes an open tag
						// of the same type right here, or closes everything up to an enclosing tag
						// of its type. If there is none in scope, the tag is dropped.
						if (!canNest(current.type, type))
						{
							if (current.type == type)
							{
								tokens.insertAt(tkX, new EndTag(type));
								tktMX++;
								tkX++;
								stack.pop();
							}
							else
							{
								if (!isInScope(stack, type))
								{
									tokens.removeAt(tkX);
									continue;
								}
								int cd = popUntil(tkX, type, stack, tokens);
								tktMX += cd;
								tkX += cd;
							}
						}

						if(!tokenStart.selfClosing
						&& !type.isEmpty())
						{
							// Content opened inside a replaced element is dropped instead of being
							// pushed.
							if (current.type.isReplaced())
								tokens.removeAt(tkX);
							else
								stack.push(tokenStart);
						}
						else
						{
							// Empty and self-closing tags get their end tag right away.
							tokens.insertAt(tkX + 1, new EndTag(type));
							tktMX++;
							tkX++;
						}
					}
				}

				// A repeated <html> inside head or body is dropped.
				else
				{
					tokens.removeAt(tkX);
				}
			}

			else
			if (token instanceof EndTag)
			{
				TagType type = ((EndTag)token).type
					;

				// </html> closes everything up to the head and drops what follows.
				if (type == HTML)
				{
					// Closing html first closes everything down to and including an open head.
					// Tokens from the current one onward are then removed.
					int cd = popUntil(tkX, HEAD, stack, tokens);
					tktMX += cd;
					tkX += cd;

					removeFrom(tkX, tokens);
				}

				if (top != null
				&& top.type == type)
				{
					stack.pop();

					if (type == A)
					{
						// Replace a named/identified anchor with an anchor target tag.
						for(int fX = tkX-1; fX >= 0; fX--)
						{ 
							Object fObj = tokens.get(fX);
							if (fObj != null)
							{
								if (fObj instanceof StartTag)
								{
									StartTag forPriorBody =
										(StartTag)fObj;
									if (forPriorBody.type == A
									&& forPriorBody.attributes != null)
									{
										String vName = forPriorBody.attributes.getAttribute("name")
											;
										if (vName != null
										&& vName.startsWith("#"))
										{
											// A leading "#" is stripped. A name that was only "#"
											// becomes null, so the id is used instead.
											vName = vName.substring(1);
											if (vName.equals(""))
												vName = null;
										}
										String vTitle = forPriorBody.attributes.getAttribute("title");
										String vId = forPriorBody.attributes.getAttribute("id");
										if (vId != null
										&& vId.startsWith("#"))
										{
											vId = vId.substring(1);
											if (vId.equals(""))
												vId = null;
										}

										if (vName == null
										&& vId != null)
											vName = vId;
										AttributeList vProps = new AttributeList()
											;
										vProps.add(new Attribute("pd4ml-anchor-name", vName));
										vProps.add(new Attribute("pd4ml-anchor-title", vTitle));

										tokens.set(fX, new StartTag(ANCHOR_TARGET, vProps));
										tokens.set(tkX, new EndTag(ANCHOR_TARGET));
									}
								}
								break;
							}
						}
					}
				}

				else
				{
					// These end tags close all tags opened within them.
					if (type == TD
					|| type == TH
					|| type == TR
					|| type == HEAD
					|| type == BODY
					|| type == HTML
					|| type == TABLE
					|| type == SELECT
					|| type == SELECT
					|| type == EXCLUSIVE_CHILD
					|| type == DL
					|| type == OL
					|| type == UL
					|| type == DIR
					|| type == H1
					|| type == H2
					|| type == H3
					|| type == H4
					|| type == H5
					|| type == H6
					|| type == MENU)
					{
						// The end tag is removed after the implied end tags are inserted in front
						// of it. If nothing was open, it is just dropped, and the code goes on to
						// the checks below.
						int cd = popUntil(tkX, type, stack, tokens);
						tktMX += cd;
						tkX += cd;

						tokens.removeAt(tkX);

						if (cd > 0)
							continue;
					}

					if (top != null
					&& !isPermitted(top.type, type))
					{
						tokens.removeAt(tkX);
						continue;
					}

					if (type.isTextual())
					{
						// A textual end tag closes its own tag and whatever is nested in it, and
						// it is removed whether or not it matched.
						int cd = popUntil(tkX, type, stack, tokens); 
						tktMX += cd;
						tkX += cd;
						tokens.removeAt(tkX);
					}

					else
					{
						if (!type.isHidden())
						{
							int cd = wrapOpenElements(tkX, type, stack, tokens);
							tktMX += cd;
							tkX += cd;

							continue;
						}

						int cd = reparentElements(tkX, type, stack, tokens);
						tktMX += cd;
						tkX += cd;

						// Unpaired tag, never opened.
						if (cd == 0)
							tokens.removeAt(tkX);
					}
				}

				if (type == HEAD)
				{
					inHead = false;
					afterHead = true;
				}
				// </body> closes the document; everything after it is dropped.
				else
				if (type == BODY)
				{ 
					// The insertion starts past the </body> token, so the implied end tags for
					// body's children and html come after it, and everything beyond them is cut by
					// removeFrom.
					int cd = popUntil(tkX + 1, HTML, stack, tokens);
					tktMX += cd;
					tkX += cd;

					removeFrom(tkX+1, tokens);
					// Normalization ends at the first </body>. tkX then no longer matches the
					// final cleanup, which only appends end tags if something is still open.
					break;
				}
			}
			else
 
			if (token instanceof TextToken)
			{
				// Non-blank text outside of head and body opens an implicit body.
				if (!inHead && !inBody)
				{
					String txt = ((TextToken)token).text
						;
					boolean blank = true;
					// Text counts as blank only if every character is whitespace. Blank text
					// outside head and body does not start an implicit body.
					for (int chX=0; chX<txt.length(); chX++)
					{
						if (!Character.isWhitespace(txt.charAt(chX)))
						{
							blank = false;
						}
					}
	
					if (!blank)
					{
						if (stack.size() == 0)
						{
							StartTag root = new StartTag(HTML, null)
								;
							tokens.insertAt(tkX, root);
							stack.push(root);
							tktMX++;
							tkX++;
						}
						StartTag body = new StartTag(BODY.toString(), null)
							;
						tokens.insertAt(tkX, body);
						stack.push(body);
						tktMX++;
						tkX++;

						inBody = true;
						// Text that arrives before any html start marks the envelope as implicit.
						// A later explicit <html> or <head> then starts over.
						implicitRoot = true;
						afterHead = true;
						top = body;
					}
				}

				// After an implicit body is opened, top points to it, so the checks below test the
				// text against the body.
				if (top != null && top.type.isEmpty())
				{
					tokens.removeAt(tkX);
				}

				else
				if (top != null
				&& !canNest(
					top.type, 
					HtmlTags.TEXT))
				{
					tokens.removeAt(tkX);
				}
				else
				if (inHead
				&& top != null
				&& !top.type.isPreformatted())
				{
					tokens.removeAt(tkX);
				}
			}
		}
 
		// Close all tags still open.
		popUntil(tkX, HTML, stack, tokens);
 
		boolean noRoot = true
			;
		Token body2 = null
			;
		int body2X = -1
			,body2C = 0
			;

		// Paragraphs without any content are replaced by empty paragraph tags.
		for (int tkXX = 0; tkXX < tokens.size(); ++tkXX)
		{
			Token token2 = (Token)tokens.get(tkXX)
				;
			if(token2==null)
				continue;
			noRoot = false;

			if(token2 instanceof StartTag)
			{
				if(P == ((StartTag)token2).type
				|| PARAGRAPH_LIKE == ((StartTag)token2).type)
				{
					body2 = token2;
					body2X = tkXX;
					body2C = 0;
					continue;
				}
				body2C++;
			}

			if(body2==null)
				continue;

			// The paragraph is swapped only when no start tag and no non-blank text came between
			// its start and its matching end. Its attributes carry over to the empty paragraph
			// tag.
			if (token2 instanceof EndTag
			&& (P == ((StartTag)body2).type
				|| PARAGRAPH_LIKE == ((StartTag)body2).type)
			&& body2C==0
			&& ((StartTag)body2).type
				== ((EndTag)token2).type)
			{
				tokens.set(body2X,
					new StartTag(EMPTY_PARAGRAPH, ((StartTag)body2).attributes));
				token2 = new EndTag(EMPTY_PARAGRAPH);
				tokens.set(tkXX, token2);
				body2 = null;
			}

			if(token2 instanceof TextToken)
			{
				String txt = ((TextToken)token2).text
					;
				for (int chX=0; chX<txt.length(); chX++)
				{
					if (!Character.isWhitespace(txt.charAt(chX)))
					{
						body2C++;
						break;
					}
				}
			}
		}

		// An empty token list still gets an html/body envelope.
		if (noRoot)
		{
			StartTag root = new StartTag(HTML, null)
				;
			tokens.insertAt(0, root);
			stack.push(root);

			StartTag body = new StartTag(BODY.toString(), null)
				;
			tokens.insertAt(1, body);
			stack.push(body);

			popUntil(2, HTML, stack, tokens);
		}

		return tokens;
	}

	/**
	Moves the tokens from the given index up to the matching end tag behind the first following
	body start tag (or head end tag / html start tag). Returns the number of moved tokens.
	*/
	private static int moveBlockAfter(
		int tkX,
		TagType type,
		Stack stack, 
		TokenList tokens)
	{
		int ttStartT1X = -1
			,ttStartTFX = -1
			,ttEndT1X = -1
			,ttEndTFX = -1
			;

		int tktMX = tokens.size();
		for (int tktCX=tkX; tktCX<tktMX; tktCX++)
		{
			Token token3 = (Token)tokens.get(tktCX)
				;
			if(token3 instanceof EndTag)
			{
				TagType typeY = ((EndTag)token3).type
					;
				if (ttStartT1X < 0
				&& type == typeY)
				{
					ttStartT1X = tktCX;
					break;
				}
			}
		}

		// A block without a matching end tag is not moved, and the caller handles it in place.
		if (ttStartT1X < 0)
			return 0;

		for (int tktCX=ttStartT1X; tktCX<tktMX; tktCX++)
		{
			Token token3 = (Token)tokens.get(tktCX)
				;
			if(token3 instanceof StartTag)
			{
				TagType typeY = ((StartTag)token3).type
					;
				if (ttStartTFX < 0
				&& typeY == BODY)
					ttStartTFX = tktCX;
				if (ttEndT1X < 0
				&& typeY == HTML)
					ttEndT1X = tktCX;
			}
			else
			if(token3 instanceof EndTag)
			{
				TagType typeY = ((EndTag)token3).type
					;
				if (ttEndTFX < 0
				&& typeY == HEAD)
					ttEndTFX = tktCX;
			}
			// The scan stops as soon as a body start is found. Head-end and html-start positions
			// seen earlier count only as fallbacks.
			if (ttStartTFX > 0)
				break;
		}

		// Without a body start, fall back to the head end, then to the html start.
		if (ttStartTFX < 0 && ttEndTFX > 0)
			ttStartTFX = ttEndTFX;
		if (ttStartTFX < 0 && ttEndT1X > 0)
			ttStartTFX = ttEndT1X;

		if(ttStartTFX >= 0
		&& ttStartT1X >= 0)
		{
			// This loop goes from the block start through its first matching end tag. That range
			// has ttStartT1X-tkX+1 tokens.
			List detached = new ArrayList(ttStartT1X-tkX+1);
			for(int tktCX=tkX; tktCX<=ttStartT1X; tktCX++)
			{
				detached.add(tokens.get(tkX));
				tokens.removeAt(tkX);
			}

			// ttStartTFX was taken before the removal, so it is shifted down by the number of
			// removed tokens. With the block at 2..4 and a body start at 7, the tokens go in after
			// index 4 of the shortened list.
			tokens.addAll(ttStartTFX-detached.size()+1, detached);

			return detached.size();
		}
		return 0;
	}

	/**
	Whether a tag of the given type is open on the stack within the current scope.
	*/
	private static boolean isInScope(Stack stack, TagType type)
	{
		// The search runs from the innermost open tag outward. Table structure stops it unless a
		// table or row is the one looked for, and a button stops a paragraph search. DT and DD
		// count as matching each other.
		for(
			int x = stack.size()-1;
			x >= 0;
			x-- )
		{
			StartTag ti = (StartTag)stack.get(x)
				;
			if(ti.type == type
			|| (ti.type == DT
				&& type == DD)
			|| (ti.type == DD
				&& type == DT))
			{
				return true;
			}
			else
			if((
					type != TR
				&&	type != TABLE
				)
			&&	(
					ti.type == TD
				|| ti.type == TR
				|| ti.type == TABLE
				)

			|| (type == P
				&& ti.type == BUTTON)
			)
			{
				break;
			}
		}
		return false;
	}

	/**
	Closes the open tag of the given type before each tag opened within it and reopens a copy after it.
	Stops at table cells, in which case the current token is dropped.
	*/
	public static int wrapOpenElements(
		int tkX, 
		TagType type,
		Stack stack, 
		TokenList tokens)
	{
		int x = stack.size()-1;
		for(
			; 
			x >= 0; 
			x-- )
		{
			StartTag ti = (StartTag)stack.get(x)
				;
			if(ti.type == type)
			{
				break;
			}

			if(ti.type == TD
			|| ti.type == TH)
			{
				x = -1;
				break;
			}
		}
		if(x<0)
		{ 
			tokens.removeAt(tkX);
			return 0;
		}

		int tktCX = x;
		StartTag copy = new StartTag((StartTag)stack.get(x))
			;
		EndTag end = new EndTag(type)
			;
		int insX = 0;

		for(
			x++; 
			x < stack.size(); 
			x++
		)
		{  
			// Only stack entries found in the list get a close/reopen pair; a result of 0 is taken
			// as not found, since index 0 holds the root html start tag. Each pair shifts the
			// later indexes by two.
			int ix = tokens.indexOf(
				(StartTag)stack.get(x));
			if(ix >= 1)
			{
				tokens.insertAt(ix, end);
				// ix+2 lands the reopened copy just after the nested start tag, which has moved up
				// one place because the end tag went in before it.
				tokens.insertAt(ix+2, copy);
				insX += 2;
			}
		}
		// The outer tag is taken out of the middle of the stack. The nested tags stay open and are
		// now children of the reopened copy.
		stack.remove(tktCX);

		return insX;
	}

	/**
	Close the tag of a given type, and all unmatched tags currently in the stack
	*/
	public static int popUntil(
		int tkX, 
		TagType type,
		Stack stack, 
		TokenList tokens)
	{
		// insX counts the matched tag plus every tag above it. Example: with stack [html, body, b,
		// i] and type body, insX is 3 and </i></b></body> are inserted in order at tkX.
		int x = stack.size()-1,
			insX = 1;
		for(
			; 
			x >= 0; 
			x-- )
		{
			StartTag ti = (StartTag)stack.get(x)
				;
			if(ti.type == type)
			{
				break;
			}
			insX++;
		}
		// A type not on the stack inserts nothing and returns 0, so callers can add the result
		// straight to their indexes.
		if(x<0)
		{
			return 0;
		}

		for(int y=0; y < insX; y++)
		{  
			StartTag ti = (StartTag)stack.pop();
			EndTag end = new EndTag(ti.type)
				;
			// Past the end of the list, end tags are appended rather than inserted.
			if(tkX+y >= tokens.size())
				tokens.add(end);
			else
				tokens.insertAt(tkX+y, end);
		}

		return insX;
	}

	/**
	Close the tag of a given type, closing the tags opened within it first and reopening copies of them after it
	*/
	public static int reparentElements(
		int tkX, 
		TagType type,
		Stack stack, 
		TokenList tokens)
	{
		int x = stack.size()-1,
			insX = 1;
		for(
			; 
			x >= 0; 
			x-- )
		{
			StartTag ti = (StartTag)stack.get(x)
				;
			if(ti.type == type)
			{
				break;
			}
			else
			if(ti.type == TD
			|| ti.type == TH)
			{
				return 0;
			}
			insX++;
		}
		if(x<0)
		{
			return 0;
		}

		List tokenCopy = new ArrayList();
		// The tags above the matched one are closed innermost first and saved. Then the matched
		// tag is popped, and its own end tag is not inserted here.
		for(int y=0; y < insX-1; y++)
		{  
			StartTag ti = (StartTag)stack.pop();
			tokenCopy.add(new StartTag(ti));
			EndTag end = new EndTag(ti.type)
				;
			if(tkX+y >= tokens.size())
				tokens.add(end);
			else
				tokens.insertAt(tkX+y, end);
		}
		stack.pop();
		// Copies are reopened in their original order, outermost first, so the stack rebuilds the
		// same nesting without the closed tag.
		for(int y=tokenCopy.size()-1; y >= 0; y--)
		{ 
			StartTag ti = (StartTag)tokenCopy.get(y);
			int insAt = tkX+insX+tokenCopy.size()-1-y;
			if(insAt >= tokens.size())
				tokens.add(ti);
			else
				tokens.insertAt(insAt, ti); 
			stack.push(ti);
		}
		// end + start for each trailing pair.
		return (insX-1) * 2;
	}

	/**
	Drops all tokens from the given index to the end.
	*/
	private static void removeFrom(
		int tkX, 
		TokenList tokens)
	{
		for(int x = tokens.size()-1; 
			x >= tkX;
			x--)
		{
			tokens.removeAt(x);
		}
	}

	/**
	Checks whether or not the inner type can be put within the outer type.
	*/
	private final static boolean canNest(TagType outer, TagType inner)
	{
		// The exclusive parent and exclusive child types are only allowed with each other.
		if (outer == EXCLUSIVE_PARENT)
		{
			if (inner == EXCLUSIVE_CHILD)
				return true;
			else
				return false;
		}

		if (inner == EXCLUSIVE_CHILD)
		{ 
			if (outer == EXCLUSIVE_PARENT)
				return true;
			else
				return false;
		}

		// Table children.
		if (outer == TABLE)
		{
			if (inner == TR
			|| inner == ROW_LEVEL
			|| inner == TBODY
			|| inner == THEAD
			|| inner == CAPTION
			|| inner == COLGROUP)
			{ 
				return true;
			}
			else
				return false;
		}

		// Rows only inside tables and row groups.
		if (inner == TR
		|| inner == ROW_LEVEL)
		{
			if(outer==TABLE
			|| outer==TBODY
			|| outer==THEAD)
				return true;
			else
				return false;
		}
 
		// List items only inside lists.
		if(inner==LI)
		{ 
			if(outer==UL
			|| outer==OL
			|| outer==DIR
			|| outer==MENU)
				return true;
			else
				return false;
		}
  
		if (outer==UL
		|| outer==OL
		|| outer==DIR
		|| outer==MENU)
		{
			if(inner==LI
			|| inner==TEXT
			|| inner==UL
			|| inner==OL)
				return true;
			else
				return false;
		}

		if(outer==DL)
		{
			if (inner == DT
			|| inner == DD)
				return true;
			else
				return false;
		}

		if (inner == DT
		|| inner == DD)
		{
			if(outer==DL)
				return true;
			else
				return false;
		}

		if(outer == TR)
		{
			if (inner == TD
			|| inner == TH)
				return true;
			else
				return false;
		}
 
		if (inner == TD
		|| inner == TH)
		{
			if(outer==TR)
				return true;
			else
				return false;
		}

		if(outer == SELECT)
		{
			if(inner == OPTION)
				return true;
			else
				return false;
		}

		if (inner == OPTION)
		{
			if(outer==SELECT)
				return true;
			else
				return false;
		}
		// Any pair not listed above may nest.
		return true;
	}

	/**
	Whether an end tag of the given type may close through an open tag of the outer type.
	*/
	private final static boolean isPermitted(TagType outer, TagType name)
	{
		// A table end may close through an open row. A cell end may not close through a table.
		if (name == TABLE
		&& outer == TR)
		{
			return true;
		}
		else
		if (outer == TABLE
		&& (name == TH
			|| name == TD))
		{
			return false;
		}
		return canNest(outer, name);
	}
 
}
