/*
 * Repairs a flat list of HTML tokens in place so that start and end tags nest properly, and
 * returns that same list. buildTokens walks the list once with an index and a running length. It
 * keeps a stack of open start tags, and for each token it either removes it, inserts implied start
 * or end tags around it, or pushes it. The helper methods edit the same list and stack and return
 * how many tokens they added, so the caller can shift its index and length by that count. Flags
 * track whether the head or body is open; a second pass turns empty p or pre pairs into
 * empty-block pairs, and an all-null list gets an html and body pair.
 */
package org.wellarel.html.doc;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;
import org.wellarel.css.util.AttributeMap;
import org.wellarel.html.parser.TokenSource;
import org.wellarel.html.parser.tokens.EndTagToken;
import org.wellarel.html.parser.tokens.TagName;
import org.wellarel.html.parser.tokens.TagToken;
import org.wellarel.html.parser.tokens.TextToken;
import org.wellarel.html.parser.tokens.Token;
import org.wellarel.html.parser.tokens.TokenList;

/**
 * Holds only static methods; the unqualified tag type constants used throughout resolve through
 * the HtmlTags supertype.
 */
public class HtmlTreeFixer extends HtmlTags {

    /**
     * For all tokens, fix the tree structure and removes invalid tokens
     */
    public static TokenList buildTokens(TokenSource src, boolean html) {
        // Open start tags, innermost on top. Elements pushed here are closed either when a
        // matching end tag pops them or when a helper inserts end tags for them; the popElementsTo
        // call after the loop closes whatever is still open.
        Stack stack = new Stack();
        // inhead is true between a head start tag and its end, or until a body start closes it
        // implicitly; while it is set, start tags that do not belong in the head and misplaced
        // text are dropped.
        boolean inhead = false;
        // inbody records that a body start has been seen or implied, or that the head has ended; a
        // later head start tag is then pushed as an ordinary nested element.
        boolean inbody = false;
        // inheader is set together with inbody whenever a body starts, and cleared only when a
        // head section starts; while neither it nor inhead is set, the first content tag or
        // non-blank text causes an implied body.
        boolean inheader = false;
        // bodyimplied is set when html (or, for text, body) was synthesized because content came
        // first; a real html or head start tag seen afterwards discards the earlier tokens and
        // restarts the tree.
        boolean bodyimplied = false;

        // The source's list is edited in place and returned. Slots may hold null and are skipped;
        // the code never lowers len after removeAt, while its own insertions raise len by one and
        // helper counts are added to it.
        TokenList tokens = src.getTokens();
        int len = tokens.size();
        Token prevtoken, token = null;
        // The most recent start tag handled in the loop; if it was a tr, a following </tr> is
        // dropped instead of closing anything.
        Token lastTagToken = null;
        // Declared outside the loop so that, after the loop ends or breaks on </body>, closing
        // tags for still-open elements are inserted at the position reached.
        int i;
        for (i = 0; i < len; i++) {
            prevtoken = token;
            if ((prevtoken != null) && (prevtoken instanceof EndTagToken)) {
            }
            token = (Token) tokens.get(i);
            if (token != null) {
                // An include tag whose dynvalue is page or total, in any letter case, becomes a
                // text token holding that value in $[...] brackets with the attribute's own case
                // kept: dynvalue="Total" gives $[Total].
                if ((token instanceof TagToken) && (((TagToken) token).type == PD4ML_INCLUDE)) {
                    String dynContent = ((TagToken) token).getAttribute("dynvalue");
                    if (dynContent != null && ("page".equalsIgnoreCase(dynContent) || "total".equalsIgnoreCase(dynContent))) {
                        // replace the include with a placeholder text token and drop its end tag
                        tokens.set(i, new TextToken("$[" + dynContent + "]", false));
                        for (int k = i + 1; k < len; k++) {
                            Token nextToken = (Token) tokens.get(i + 1);
                            if (nextToken instanceof EndTagToken && ((EndTagToken) nextToken).type == PD4ML_INCLUDE) {
                                // remove end include tag.
                                tokens.removeAt(k);
                                break;
                            }
                        }
                        // Stepping back one lets the next iteration handle slot i again, now the
                        // new text token, through the ordinary text path, so it can imply a body
                        // or be dropped.
                        i--;
                        continue;
                    }
                }
                // With nothing open, only start tags and text are kept; an end tag or any other
                // kind of token seen before the first start tag is removed.
                if (stack.size() == 0 && !(token instanceof TagToken) && !(token instanceof TextToken)) {
                    // nothing is open yet: drop end tags and other tokens
                    tokens.removeAt(i);
                } else {
                    // top is the innermost open element as it stood before this token; the text
                    // branch reads it and replaces it with any body it implies.
                    TagToken top = stack.size() > 0 ? (TagToken) stack.lastElement() : null;
                    // TagName tokens stay in place and are never pushed.
                    if (token instanceof TagName) {
                        // ignore
                    } else if (token instanceof TagToken) {
                        TagToken tt = (TagToken) token;
                        TagType type = tt.type;
                        lastTagToken = token;

                        // A self-closing tr would get an end tag at once in the empty-element step
                        // below, leaving its cells no row to nest in, so the flag is cleared
                        // first.
                        if (tt.selfClosing && type == TR) {
                            tt.setSelfClosing(false); //fix for <tr ...


                        }

                        // Outside the head and before any implied body, these placeholder elements
                        // are moved whole by relocateRange behind the body start, or else the head
                        // end or html start; when anything moved, len takes the returned count and
                        // this slot is not pushed.
                        if ((type == TBODY_OR_HEAD_PLACEHOLDER_1 || type == TBODY_OR_HEAD_PLACEHOLDER_2 || type == SPACER_PLACEHOLDER) &&
                                !inheader && !bodyimplied) {
                            int delta = relocateRange(i, type, stack, tokens);
                            if (delta > 0) {
                                len += delta;
                                continue;
                            }
                        }

                        // An html start after an implied html means the earlier tokens were
                        // content before the real document start: the loop below discards the
                        // preceding slots, the stack restarts with this html tag, and all section
                        // flags reset.
                        if (bodyimplied && type == HTML) {
                            // discard all previous tokens to this point and make just this one on stack.
                            stack = new Stack();
                            for (int k = 0; k < i; k++) {
                                tokens.removeAt(k);
                            }
                            stack.push(tt);
                            bodyimplied = false;
                            inhead = false;
                            inbody = false;
                            inheader = false;
                        } else if (bodyimplied && type == HEAD) {
                            // discard all previous tokens to this point and make just this one on stack.
                            stack = new Stack();
                            for (int k = 0; k < i; k++) {
                                tokens.removeAt(k);
                            }
                            // A head start after an implied html gets the same restart, but a
                            // fresh html tag is inserted before it and pushed first; i moves past
                            // the insertion so it still points at this head tag, which is then
                            // pushed with inhead set.
                            TagToken htmlToken = new TagToken(HTML, null);
                            tokens.insertAt(i, htmlToken);
                            stack.push(htmlToken);
                            len++;
                            i++;
                            stack.push(tt);
                            bodyimplied = false;
                            inhead = true;
                            inbody = false;
                            inheader = false;
                        }

                        else if (!inhead && !inheader && stack.size() == 0 && type == HTML) {
                            stack.push(tt);
                        } else if ((inhead || inheader) && type == HTML) {
                            // An html start tag inside the head section is dropped.
                            tokens.removeAt(i);
                        } else {
                            // Any other start tag with nothing open gets an implied html root
                            // inserted before it; i moves past the insertion so it keeps pointing
                            // at the same tag, and bodyimplied marks that the real root may still
                            // follow.
                            if (stack.size() == 0 && type != HTML) {
                                TagToken htmlToken = new TagToken(HTML, null);
                                tokens.insertAt(i, htmlToken);
                                stack.push(htmlToken);
                                len++;
                                i++;
                                bodyimplied = true;
                            }
                            // prev is the innermost open element, including an html tag that was
                            // just implied.
                            TagToken prev = stack.size() > 0 ? (TagToken) stack.lastElement() : null;
                            // A body start while the head is open first closes everything down to
                            // and including the head. popElementsTo inserts those end tags at i,
                            // so the body tag shifts right by the returned count, and i and len
                            // follow. With stack [html, head, title] it inserts </title></head>,
                            // returns 2, and the body is found at i + 2. A body start outside the
                            // head is dropped when an element other than html is open.
                            if (type == BODY) {
                                if (inhead) {
                                    // we've missed the end of the HEAD element
                                    // pop tokens until the last head is popped
                                    int pos = i;
                                    int newlen = popElementsTo(pos, HEAD, stack, tokens);
                                    len += newlen;
                                    i += newlen;
                                } else if (prev != null && prev.type != HTML) {
                                    tokens.removeAt(i);
                                    continue;
                                }
                                // From here on, text and content tags no longer imply a body,
                                // because inheader is set.
                                inbody = true;
                                inheader = true;
                                inhead = false;
                                stack.push(tt);
                            } else if (type == HEAD) {
                                // A head start inside another element, or after the body, is
                                // pushed as a plain element without touching the flags; otherwise
                                // it opens the head section.
                                if ((prev != null && prev.type != HTML) || inbody) {
                                    stack.push(tt);

                                } else if (true) {
                                    inheader = false;
                                    inhead = true;
                                    stack.push(tt);
                                }
                            } else if (inhead && !(type.inHead() || (prev != null && prev.type == TITLE && type == TAG_AFTER_TITLE))) {
                                // drop tokens that do not belong in the head
                                tokens.removeAt(i);
                            } else {

                                // content before any body: add the implied body tag
                                if (!inhead && !inheader && prev != null) {
                                    // A content tag with html open but no head or body section yet
                                    // gets an implied body inserted and pushed before it; this
                                    // path does not set bodyimplied, so a later html or head start
                                    // does not restart the tree.
                                    TagToken bodyTagToken = new TagToken(BODY.toString(), null);
                                    tokens.insertAt(i, bodyTagToken);
                                    stack.push(bodyTagToken);
                                    len++;
                                    i++;
                                    inheader = true;
                                    inbody = true;
                                }

                                // A self-closing a without href but with a name or id becomes a
                                // spacer start and end pair carrying the anchor name and title. A
                                // leading # is stripped from name and id, a bare # counts as
                                // absent, and the id is used when no name remains: name="#top"
                                // gives the anchor name top.
                                if (type == A && tt.selfClosing && tt.attributes.getValue("href") == null &&
                                        (tt.attributes.getValue("name") != null || tt.attributes.getValue("id") != null)) {
                                    // fix for self closing anchors. Convert to a spacer carrying the anchor name
                                    String strName = tt.attributes.getValue("name");
                                    if (strName != null && strName.startsWith("#")) {
                                        strName = strName.substring(1);
                                        if (strName.equals("")) {
                                            strName = null;
                                        }
                                    }
                                    String strTitle = tt.attributes.getValue("title");
                                    String strId = tt.attributes.getValue("id");
                                    if (strId != null && strId.startsWith("#")) {
                                        strId = strId.substring(1);
                                        if (strId.equals("")) {
                                            strId = null;
                                        }
                                    }

                                    if (strName == null && strId != null) {
                                        strName = strId;
                                    }

                                    if (strName != null) {
                                        AttributeMap am = new AttributeMap();
                                        am.setValue("pd4ml-anchor-name", strName);
                                        am.setValue("pd4ml-anchor-title", strTitle);
                                        TagToken spacerAnchorToken = new TagToken(SPACER, am);
                                        // The original slot becomes the spacer end tag and the
                                        // spacer start is inserted in front of it; i++ plus the
                                        // loop's own step moves past both, so neither is pushed.
                                        tokens.set(i, new EndTagToken(SPACER));
                                        tokens.insertAt(i, spacerAnchorToken);
                                        i++;
                                        len++;
                                        continue;
                                    }
                                }

                                // head is the innermost open element; the checks below compare the
                                // new tag against it and replace it whenever they insert or pop
                                // elements.
                                TagToken head = (TagToken) stack.lastElement();
                                if (head != null) {
                                    // An open attachment element is closed before any start tag.
                                    // Its end tag goes in at i, pushing the current tag to i + 1,
                                    // and the continue makes the next iteration handle that same
                                    // tag again against the new top. Several later branches use
                                    // this insert-and-reprocess pattern.
                                    if (head.type == PD4ML_ATTACHMENT) {
                                        tokens.insertAt(i, new EndTagToken(head.type));
                                        stack.pop();
                                        head = (TagToken) stack.peek();
                                        len++;
                                        continue;
                                    } else if (type == P || type == PRE) {

                                        // A p or pre directly inside table structure, outside any
                                        // cell, is dropped.
                                        if (head.type == TBODY || head.type == TFOOT ||
                                                head.type == THEAD || head.type == TABLE ||
                                                head.type == TR) {

                                            tokens.removeAt(i);
                                            continue;
                                        }

                                        // An open p or pre within the current scope is closed
                                        // first, so paragraphs never nest: in <p>a<p>b, a </p> is
                                        // inserted before the second <p>. isOpen stops at cells
                                        // and tables, so a p inside a cell leaves an outer p open.
                                        if (isOpen(stack, type)) {
                                            int newlen = popElementsTo(i, type, stack, tokens);
                                            len += newlen;
                                            i += newlen;
                                            head = stack.size() > 0 ? (TagToken) stack.peek() : null;
                                        }
                                    }
                                }
                                if (head != null) {
                                    // colgroup start tags are always removed at this point.
                                    if (type == COLGROUP) {
                                        tokens.removeAt(i);
                                        continue;
                                    } else if ((type == OL || type == UL) && isOpen(stack, LI)) {
                                        // need to close li before opening a list.
                                        int newlen = popElementsTo(i, LI, stack, tokens);
                                        len += newlen;
                                        i += newlen - 1;
                                        head = stack.size() > 0 ? (TagToken) stack.peek() : null;
                                        continue;
                                    } else {
                                        // Directly inside tbody, thead or tfoot, tr and col go on,
                                        // td and th get an implied tr inserted and pushed in front
                                        // of them, and anything else is dropped.
                                        if (head.type == TBODY || head.type == TFOOT || head.type == THEAD) {
                                            if (type != TD && type != TH) {
                                                if (type == TR || type == COL) {
                                                    // get back to TABLE level
                                                } else if (true) {
                                                    tokens.removeAt(i);
                                                    continue;
                                                }
                                            } else {
                                                head = new TagToken(TR, null);
                                                tokens.insertAt(i, head);
                                                stack.push(head);
                                                len++;
                                                i++;
                                            }
                                        }
                                        // Directly inside a table, td and th get an implied tr,
                                        // structural children go on, and any other start tag is
                                        // dropped.
                                        if (head.type == TABLE) {
                                            if (type == TD || type == TH) {
                                                head = new TagToken(TR, null);
                                                tokens.insertAt(i, head);
                                                stack.push(head);
                                                len++;
                                                i++;
                                            } else if (type == TR || type == COL || type == TBODY || type == TFOOT || type == THEAD || type == CAPTION || type == TABLE_CONTENT_TAG || type == TABLE) {
                                                // get back to TABLE level
                                            } else if (true) {
                                                tokens.removeAt(i);
                                                continue;
                                            }
                                        }
                                        // A tr that is not directly inside a table or table
                                        // section closes back down to an open tr in scope and is
                                        // then reprocessed; with no open tr it is dropped.
                                        if (type == TR && head.type != TBODY && head.type != TFOOT && head.type != THEAD && head.type != TABLE) {
                                            if (isOpen(stack, type)) {
                                                int newlen = popElementsTo(i, TR, stack, tokens);
                                                len += newlen;
                                                i += newlen - 1;
                                                head = stack.size() > 0 ? (TagToken) stack.peek() : null;
                                                continue;
                                            } else {
                                                // ignore this tag
                                                tokens.removeAt(i);
                                                continue;
                                            }
                                        } else if (head.type == TR && (type != TD && type != TH)) {
                                            // Directly inside a tr, only td and th are kept.
                                            tokens.removeAt(i);
                                            continue;
                                        } else if ((head.type == TD && (type == TD || type == TH)) || (head.type == TH && (type == TH || type == TD))) {
                                            // A cell start while a cell is open closes that cell
                                            // first, then the new cell is handled again.
                                            tokens.insertAt(i, new EndTagToken(head.type));
                                            stack.pop();
                                            head = (TagToken) stack.peek();
                                            len++;
                                            continue;
                                        } else if (head.type == TABLE && (type == TD || type == TH)) {
                                            // implied table row
                                            head = new TagToken(TR, null);
                                            tokens.insertAt(i, head);
                                            stack.push(head);
                                            len++;
                                            i++;
                                        }
                                        // A table opened directly inside a table closes the outer
                                        // one, so the new table follows it as a sibling instead of
                                        // nesting.
                                        if (head.type == TABLE && type == TABLE) {
                                            // on nested table--remove end tokens until the same level as the first table is found
                                            int newlen = popElementsTo(i, TABLE, stack, tokens);
                                            len += newlen;
                                            i += newlen;
                                            head = (TagToken) stack.lastElement();
                                        }
                                        // A td whose parent is still not a tr either closes an
                                        // open td, taking over that cell's parent as head, or,
                                        // with no cell to close, is dropped.
                                        if (head.type != TR && type == TD) {
                                            if (head.type == TD && type == TD) {
                                                // close the open cell: <table><tr><td>cell1<td>cell2</tr></table>
                                                tokens.insertAt(i, new EndTagToken(TD));
                                                stack.pop();
                                                head = (TagToken) stack.peek();
                                                len++;
                                                i++;
                                            } else
                                            // somebody forget the <tr> tag
                                            if (true) {
                                                tokens.removeAt(i);
                                                continue;
                                            }
                                        }
                                        // When canNestIn rejects the tag under head: a same-type
                                        // head is closed so the new tag becomes its sibling; a
                                        // same-type element open further down is closed together
                                        // with everything above it; otherwise the tag is dropped.
                                        if (!canNestIn(head.type, type)) {
                                            // the same element is open: close it before opening the new one
                                            if (head.type == type) {
                                                tokens.insertAt(i, new EndTagToken(type));
                                                len++;
                                                i++;
                                                stack.pop();
                                                head = (TagToken) stack.lastElement();
                                            } else if (isOpen(stack, type)) {
                                                int newlen = popElementsTo(i, type, stack, tokens);
                                                len += newlen;
                                                i += newlen;
                                                head = (TagToken) stack.lastElement();
                                            } else if (true) {
                                                tokens.removeAt(i);
                                                continue;
                                            }
                                        }
                                        // A self-closing or empty element gets its end tag right
                                        // after it, and i steps over that end tag, so the element
                                        // is never pushed.
                                        if (tt.selfClosing || type.isEmptyElement()) {
                                            // empty element: close it right away
                                            tokens.insertAt(i + 1, new EndTagToken(type));
                                            len++;
                                            i++;
                                            head = (TagToken) stack.peek();
                                            continue;
                                        } else if (head.type.ignoresNestedTags()) {
                                            // the open element takes no nested tags
                                            tokens.removeAt(i);
                                            continue;
                                        }
                                    }
                                }
                                // The tag passed every check and becomes the new innermost open
                                // element.
                                stack.push(tt);
                            }
                        }
                    } else if (token instanceof EndTagToken) {
                        TagType type = ((EndTagToken) token).type;
                        // colgroup end tags are always removed, matching the removal of colgroup
                        // start tags.
                        if (type == COLGROUP) {
                            tokens.removeAt(i);
                        } else {
                            // The checks on head filter out end tags that cannot close the
                            // innermost element. Inside a table section only its own end or
                            // </table> pass. Inside a tr only row, section and table ends pass. An
                            // open attachment is closed first and the end tag reprocessed, and an
                            // inline end tag never closes an open block.
                            TagToken head = stack.isEmpty() ? null : (TagToken) stack.lastElement();
                            if (head != null) {
                                // remove unnessary endtoken eg: <body><div>foo</body></head></div>
                                if ((head.type == TBODY && type != TBODY && type != TABLE) ||
                                        (head.type == THEAD && type != THEAD && type != TABLE) ||
                                        (head.type == TFOOT && type != TFOOT && type != TABLE)) {
                                    tokens.removeAt(i);
                                    continue;
                                } else if (head.type == TR && type != TR && type != TBODY && type != TFOOT && type != THEAD && type != TABLE) {
                                    tokens.removeAt(i);
                                    continue;
                                } else if (head.type == PD4ML_ATTACHMENT && type != PD4ML_ATTACHMENT) {
                                    tokens.insertAt(i, new EndTagToken(head.type));
                                    stack.pop();
                                    head = (TagToken) stack.peek();
                                    len++;
                                    continue;
                                } else if (type != head.type && !type.isBlock() && head.type.isBlock()) {
                                    // an inline end tag cannot close an open block
                                    tokens.removeAt(i);
                                    continue;
                                }
                            }
                            // </html> closes everything down to and including an open head, then
                            // removes every slot from the </html> onward; the popElementsTo call
                            // after the loop closes what is still open.
                            if (type == HTML) {
                                int newlen = popElementsTo(i, HEAD, stack, tokens);
                                len += newlen;
                                i += newlen;
                                closeTokensFrom(i, tokens);
                            } else if (lastTagToken != null && ((TagToken) lastTagToken).type == TR && type == TR) {
                                tokens.removeAt(i);
                            } else if (head != null) {
                                // A matching end tag simply pops its element; caption and a get
                                // extra handling below.
                                if (head.type == type) {
                                    stack.pop();

                                    // Closing a caption that sits directly in a table moves the
                                    // caption and its content in front of the table start tag
                                    // through collectOpenTags, which also copies the table width
                                    // onto the caption.
                                    if (type == CAPTION) {
                                        if (((TagToken) stack.lastElement()).type == TABLE) {
                                            int newlen = collectOpenTags(i, type, stack, tokens);
                                            len += newlen;
                                            i += newlen;
                                            continue;
                                        }
                                    }

                                    // Only the nearest non-null slot before the </a> is inspected.
                                    // When it is an a start tag with a name or id, both tags
                                    // become a spacer pair carrying the anchor name and title. So
                                    // <a name="x"></a> is converted, while <a name="x">text</a>
                                    // stays an anchor because its nearest slot is the text.
                                    if (type == A) {
                                        // a named anchor that was just closed becomes a spacer carrying the anchor name
                                        for (int j = i - 1; j >= 0; j--) {
                                            Object tok = tokens.get(j);
                                            if (tok == null) {
                                                continue;
                                            }
                                            if (tok instanceof TagToken) {
                                                TagToken tt = (TagToken) tok;
                                                if (tt.type == A && tt.attributes != null) {
                                                    String strName = tt.attributes.getValue("name");
                                                    if (strName != null && strName.startsWith("#")) {
                                                        strName = strName.substring(1);
                                                        if (strName.equals("")) {
                                                            strName = null;
                                                        }
                                                    }
                                                    String strTitle = tt.attributes.getValue("title");
                                                    String strId = tt.attributes.getValue("id");
                                                    if (strId != null && strId.startsWith("#")) {
                                                        strId = strId.substring(1);
                                                        if (strId.equals("")) {
                                                            strId = null;
                                                        }
                                                    }

                                                    if (strName == null && strId != null) {
                                                        strName = strId;
                                                    }

                                                    if (strName != null) {
                                                        AttributeMap am = new AttributeMap();
                                                        am.setValue("pd4ml-anchor-name", strName);
                                                        am.setValue("pd4ml-anchor-title", strTitle);
                                                        TagToken spacerAnchorToken = new TagToken(SPACER, am);
                                                        // replace existing <a>
                                                        tokens.set(j, spacerAnchorToken);
                                                        // replace the matching </a>
                                                        tokens.set(i, new EndTagToken(SPACER));
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                } else if (type.isBlock() && !head.type.isBlock()) {
                                    // special handling for block tag, that should be closed inside open inline tag
                                    tokens.insertAt(i, new EndTagToken(head.type));
                                    // With the inline element closed, the block end tag is handled
                                    // again against the new top.
                                    stack.pop();
                                    head = (TagToken) stack.peek();
                                    len++;
                                    continue;
                                } else if ((head.type == TD || head.type == TH) && (type == TR || type == TBODY || type == THEAD || type == TFOOT)) {
                                    // case: <tr><td>Foo</b></tr>
                                    tokens.insertAt(i, new EndTagToken(head.type));
                                    stack.pop();
                                    head = (TagToken) stack.peek();
                                    len++;
                                    continue;
                                } else if ((head.type == TD || head.type == TH) && type == TABLE) {
                                    // case: <td>Foo</b></table>
                                    tokens.insertAt(i, new EndTagToken(head.type));
                                    stack.pop();
                                    head = (TagToken) stack.peek();
                                    len++;
                                    continue;
                                } else {
                                    // Inside an open td, an end tag that matches none of the cases
                                    // above is dropped.
                                    if (head.type == TD) {
                                        tokens.removeAt(i);
                                        continue;
                                    }
                                    int rem = 0;
                                    // A block end tag closes every element above the matching
                                    // block and the block itself. The inserted tags take over from
                                    // the original end tag, which now sits at i and is removed.
                                    // With no matching block open, popElementsTo returns 0 and the
                                    // stray end tag is simply removed.
                                    if (type.isBlock()) {
                                        // block end tag: close everything up to the block
                                        int headDelta = popElementsTo(i, type, stack, tokens);
                                        len += headDelta;
                                        i += headDelta;
                                        tokens.removeAt(i); // remove the block closing elements
                                        if (headDelta > 0) {
                                            head = stack.isEmpty() ? null : (TagToken) stack.lastElement();
                                        }
                                        continue;
                                    } else if (isAllowedChild(head.type, type)) {
                                        if (type.isBlock()) {
                                            int headDelta = popElementsTo(i, type, stack, tokens);
                                            len += headDelta;
                                            i += headDelta;
                                            tokens.removeAt(i); // remove the inline closing elements
                                            head = (TagToken) stack.lastElement();
                                        } else if (!type.isReopenable()) {
                                            // need to pop and reopen on opening tag
                                            int headDelta = wrapOpenElements(i, type, stack, tokens);
                                            len += headDelta;
                                            i += headDelta;
                                            head = (TagToken) stack.lastElement();
                                            continue;
                                        } else if (type.isReopenable()) {
                                            // A reopenable inline element is closed together with
                                            // what was opened inside it, and those inner elements
                                            // are reopened after the end tag. With stack [b, i]
                                            // and </b> at slot i, </i> is inserted before it and
                                            // <i> after it, giving </i></b><i>; the count is 2 and
                                            // i lands on the reopened <i>.
                                            int headDelta = reopenElements(i, type, stack, tokens);
                                            len += headDelta;
                                            i += headDelta;
                                            if (headDelta == 0) {
                                                // no matching open element
                                                tokens.removeAt(i);
                                            }
                                            head = (TagToken) stack.lastElement();
                                        }
                                    } else {
                                        // An end tag for an element that may not sit under head is
                                        // dropped.
                                        tokens.removeAt(i);
                                        continue;
                                    }
                                }
                            }

                            // </head> ends the head section, so following content is no longer
                            // held to the head rules.
                            if (type == HEAD) {
                                inhead = false;
                                inbody = true;
                            } else if (type == BODY) {
                                // </body> closes the document; drop whatever follows
                                int newlen = popElementsTo(i + 1, HTML, stack, tokens);
                                len += newlen;
                                i += newlen;
                                closeTokensFrom(i + 1, tokens);
                                break;
                            }
                        }
                    } else if (token instanceof TextToken) {
                        // Text outside the head and before any body: whitespace-only text is left
                        // as it is. Text with any non-whitespace character gets an implied html
                        // (when nothing is open) and an implied body inserted in front of it, with
                        // i moved past each insertion.
                        if (!inhead && !inheader) {

                            String str = ((TextToken) token).text;
                            boolean thereisText = false;
                            for (int k = 0; k < str.length(); k++) {
                                if (!Character.isWhitespace(str.charAt(k))) {
                                    thereisText = true;
                                }
                            }
                            if (!thereisText) {
                                // whitespace only: no implied body yet
                            } else {
                                if (stack.size() == 0) {
                                    TagToken htmlToken = new TagToken(HTML, null);
                                    tokens.insertAt(i, htmlToken);
                                    stack.push(htmlToken);
                                    len++;
                                    i++;
                                }
                                TagToken bodyTagToken = new TagToken(BODY.toString(), null);
                                tokens.insertAt(i, bodyTagToken);
                                stack.push(bodyTagToken);
                                len++;
                                i++;
                                inheader = true;
                                bodyimplied = true;
                                inbody = true;
                                top = bodyTagToken;
                            }
                        }
                        // Text is dropped when the innermost element is empty, or when it does not
                        // accept body text as canNestIn decides, so text directly in a table, tr
                        // or dl is removed. It is also dropped inside the head under an element
                        // that does not belong there.
                        if (top != null && top.type.isEmptyElement()) {
                            tokens.removeAt(i);
                        } else if (top != null && !canNestIn(top.type, BODY_TEXT_PLACEHOLDER)) {
                            tokens.removeAt(i);
                        } else {
                            if (inhead && !(top == null || top.type.inHead())) {
                                tokens.removeAt(i);
                            }
                        }
                    }
                }
            }
        }

        // Closes whatever is still open at the position reached; end tags that fall past the end
        // of the list are appended.
        popElementsTo(i, HTML, stack, tokens);

        // Second pass: a p or pre start tag followed by its matching end tag, with no other start
        // tag and no non-blank text between them, becomes an empty-block start and end pair that
        // keeps the original attributes. <p> </p> is converted; <p><b></b></p> is not, because the
        // b start tag raises the counter.
        boolean allempty = true; // all tokens null
        Token lastptoken = null;
        int lastptokenpos = -1;
        int directtexttokencount = 0;
        for (int j = 0; j < tokens.size(); j++) {
            Token tt = (Token) tokens.get(j);
            if (tt != null) {
                allempty = false;
                if (tt instanceof TagToken) {
                    if (P == ((TagToken) tt).type || PRE == ((TagToken) tt).type) {
                        // this may be the last tag in a group
                        lastptoken = tt;
                        lastptokenpos = j;
                        directtexttokencount = 0;

                    } else {

                        directtexttokencount++;
                    }
                }
                if (lastptoken != null) {
                    if (tt instanceof EndTagToken && (P == ((TagToken) lastptoken).type ||
                            PRE == ((TagToken) lastptoken).type) && directtexttokencount == 0 &&
                            ((TagToken) lastptoken).type == ((EndTagToken) tt).type) {
                        // this is the immediate closing tag of a <p></p> with nothing between.
                        tokens.set(lastptokenpos, new TagToken(EMPTYBLOCK, ((TagToken) lastptoken).attributes));
                        tt = new EndTagToken(EMPTYBLOCK);
                        tokens.set(j, tt);
                        lastptoken = null;
                    }
                    if (tt instanceof TextToken) {
                        String str = ((TextToken) tt).text;
                        for (int k = 0; k < str.length(); k++) {
                            if (!Character.isWhitespace(str.charAt(k))) {
                                directtexttokencount++;
                                break;
                            }
                        }
                    }
                }
            }
        }
        // When every slot is null, or the list is empty, an html and body pair is inserted at the
        // front and popElementsTo appends </body></html> after them, so the result is never empty.
        if (allempty) {
            int pos = 0;
            TagToken htmlToken = new TagToken(HTML, null);
            tokens.insertAt(pos, htmlToken);
            stack.push(htmlToken);
            pos++;
            TagToken bodyTagToken = new TagToken(BODY.toString(), null);
            tokens.insertAt(pos, bodyTagToken);
            stack.push(bodyTagToken);
            pos++;
            popElementsTo(pos, HTML, stack, tokens);
        }
        return tokens;
    }

    /**
     * Moves the captions of the enclosing table (and the tokens that follow the first one) to the table's position,
     * passing on the table width.
     */
    private static int collectOpenTags(int pos, TagType type, Stack stack, TokenList tokens) {
        // Scans backward from pos, the </caption> slot, collecting each token into moved in
        // original order and removing it, until the caption start tag is reached. The caption tag
        // itself is added once, by its own branch, because collecting is switched off before the
        // general step. The scan then goes on to the table start tag, whose width and slot are
        // recorded.
        Vector moved = new Vector();
        boolean collecting = true;
        int tablePos = -1;
        String width = null;
        for (int k = pos; k >= 0; k--) {
            Token token = (Token) tokens.get(k);
            if (token != null) {
                if (token instanceof TagToken) {
                    TagToken tt = (TagToken) token;
                    TagType tagType = tt.type;
                    if (tagType == CAPTION) {
                        moved.add(0, token);
                        tokens.removeAt(k);
                        collecting = false;
                    }
                    if (tagType == TABLE) {
                        if (tt.attributes != null) {
                            width = tt.attributes.getValue("width");
                        }
                        tablePos = k;
                        break;
                    }
                }
                if (collecting) {
                    moved.add(0, token);
                    tokens.removeAt(k);
                }
            }
        }
        // The collected tokens are inserted from the table's slot onward, so they end up in front
        // of the table start tag, and each caption tag gets the table's width. For <table
        // width="50%"><tr>…</tr><caption>Hi</caption>, moved holds <caption>, Hi and </caption>,
        // which are placed before <table> with caption width 50%, and 3 is returned.
        for (int k = 0; k < moved.size(); k++) {
            Token token = (Token) moved.get(k);
            if (width != null && token instanceof TagToken
                    && ((TagToken) token).type == CAPTION) {
                ((TagToken) token).attributes.setValue("width", width);
            }
            tokens.insertAt(tablePos + k, token);
        }
        // The count of tokens moved is what the caller adds to i and len.
        return moved.size();
    }

    /**
     * Moves the element starting at start (up to its end tag) behind the next body start tag,
     * or else behind the head end tag or the html start tag.
     */
    private static int relocateRange(int start, TagType type, Stack stack, TokenList tokens) {
        // endPos is the first end tag of the same type at or after start; without one nothing
        // moves and 0 is returned.
        int endPos = -1;
        int targetPos = -1;
        int htmlPos = -1;
        int headEndPos = -1;
        for (int k = start; k < tokens.size(); k++) {
            Token token = (Token) tokens.get(k);
            if (token instanceof EndTagToken) {
                TagType endType = ((EndTagToken) token).type;
                if (endPos < 0 && type == endType) {
                    endPos = k;
                    break;
                }
            }
        }
        if (endPos < 0) {
            return 0;
        }
        // From the end tag onward, the first body start is the preferred target; the first </head>
        // and the first html start seen before it are fallbacks, tried in that order. Only slots
        // from the range's end onward are searched.
        for (int k = endPos; k < tokens.size(); k++) {
            Token token = (Token) tokens.get(k);
            if (token instanceof TagToken) {
                TagType tagType = ((TagToken) token).type;
                if (targetPos < 0 && tagType == BODY) {
                    targetPos = k;
                }
                if (htmlPos < 0 && tagType == HTML) {
                    htmlPos = k;
                }
            } else if (token instanceof EndTagToken) {
                TagType tagType = ((EndTagToken) token).type;
                if (headEndPos < 0 && tagType == HEAD) {
                    headEndPos = k;
                }
            }
            if (targetPos > 0) {
                break;
            }
        }
        if (targetPos < 0 && headEndPos > 0) {
            targetPos = headEndPos;
        }
        if (targetPos < 0 && htmlPos > 0) {
            targetPos = htmlPos;
        }
        // The range from start to endPos is taken out and inserted after the target slot, and its
        // size is returned: a placeholder start tag, one token and its end tag, found ahead of a
        // later body start, move behind that body start and give 3.
        if (targetPos >= 0 && endPos >= 0) {
            List range = new ArrayList(endPos - start + 1);
            for (int k = start; k <= endPos; k++) {
                range.add(tokens.get(k));
                tokens.removeAt(k);
            }
            tokens.addAll(targetPos + 1, range);
            return range.size();
        }
        return 0;
    }

    /**
     * Tells whether an element of the given type is open on the stack within the current scope.
     */
    private static boolean isOpen(Stack stack, TagType type) {
        // Searches from the innermost open element outward, and dt and dd count as each other. For
        // any type but tr and table the search stops at a td, tr or table, and for p also at
        // P_SCOPE_BOUNDARY, so elements outside the current cell or row are not seen: with stack
        // [body, p, table, tr, td], isOpen(P) is false. The match is tested before the boundary,
        // so a boundary element of the requested type is still found.
        for (int k = stack.size() - 1; k >= 0; k--) {
            TagToken tt = (TagToken) stack.get(k);
            if (tt.type == type || tt.type == DT && type == DD
                    || tt.type == DD && type == DT) {
                return true;
            }
            if (type != TR && type != TABLE
                    && (tt.type == TD || tt.type == TR || tt.type == TABLE)
                    || type == P && tt.type == P_SCOPE_BOUNDARY) {
                break;
            }
        }
        return false;
    }

    /**
     * Closes the open element of the given type around the elements opened after it,
     * reopening it inside each of them.
     */
    public static int wrapOpenElements(int pos, TagType type, Stack stack, TokenList tokens) {
        // Finds the nearest open element of the type. Reaching a tr, td or th first, or the bottom
        // of the stack, means it is not open in the current row or cell, so the end tag at pos is
        // removed and 0 is returned.
        int k;
        for (k = stack.size() - 1; k >= 0; k--) {
            TagToken tt = (TagToken) stack.get(k);
            if (tt.type == type) {
                break;
            }
            if (tt.type == TR || tt.type == TD || tt.type == TH) {
                k = -1;
                break;
            }
        }
        if (k < 0) {
            tokens.removeAt(pos);
            return 0;
        }
        int openPos = k;
        // One copy of the start tag and one end tag are built, and these same two objects are
        // inserted around every element opened after it.
        TagToken reopened = new TagToken((TagToken) stack.get(k));
        EndTagToken closing = new EndTagToken(type);
        int added = 0;
        k++;
        // For each later element, its start tag is located by indexOf; the end tag goes in before
        // it and the copy right after it, skipping any element found at slot 0 or not found. With
        // stack [a, b] and type a, <a>1<b>2</a> becomes <a>1</a><b><a>2</a>, the original end tag
        // now closing the copy.
        for (; k < stack.size(); k++) {
            int index = tokens.indexOf((TagToken) stack.get(k));
            if (index >= 1) {
                tokens.insertAt(index, closing);
                tokens.insertAt(index + 2, reopened);
                added += 2;
            }
        }
        // The element leaves the stack while its copies are not pushed. Two is counted per wrapped
        // element, because those tokens were inserted before pos.
        stack.remove(openPos);
        return added;
    }

    /**
     * Pops the stack down to the element of the given type, inserting an end tag for every popped element.
     */
    public static int popElementsTo(int pos, TagType type, Stack stack, TokenList tokens) {
        // count is how many elements sit from the top down to and including the nearest one of the
        // type; with no such element the result is 0 and the stack is left alone. Unlike isOpen,
        // no scope boundary stops this search.
        int count = 0;
        int k;
        for (k = stack.size() - 1; k >= 0; k--) {
            TagToken tt = (TagToken) stack.get(k);
            count++;
            if (tt.type == type) {
                break;
            }
        }
        if (k < 0) {
            return 0;
        }
        // End tags go in innermost first at pos, pos + 1 and so on, and are appended when past the
        // end. The token that was at pos moves right by count, which is why callers add the result
        // to i and len: with stack [html, body, div, b] and type div, </b></div> are inserted and
        // 2 is returned.
        for (int n = 0; n < count; n++) {
            TagToken tt = (TagToken) stack.pop();
            EndTagToken end = new EndTagToken(tt.type);
            if (pos + n >= tokens.size()) {
                tokens.add(end);
            } else {
                tokens.insertAt(pos + n, end);
            }
        }
        return count;
    }

    /**
     * Closes the element of the given type together with the elements opened after it,
     * then reopens those elements.
     */
    public static int reopenElements(int pos, TagType type, Stack stack, TokenList tokens) {
        // Counts elements from the top down to the nearest one of the type; a td or th reached
        // first, or the bottom of the stack, returns 0 with nothing changed.
        int count = 0;
        int k;
        for (k = stack.size() - 1; k >= 0; k--) {
            TagToken tt = (TagToken) stack.get(k);
            count++;
            if (tt.type == type) {
                break;
            }
            if (tt.type == TD || tt.type == TH) {
                return 0;
            }
        }
        if (k < 0) {
            return 0;
        }
        List reopened = new ArrayList();
        // Each element above the target is popped, copied and closed at pos, pos + 1 and so on.
        // The target itself is popped without an inserted end tag, since the end tag already at
        // pos + count - 1 closes it.
        for (int n = 0; n < count - 1; n++) {
            TagToken tt = (TagToken) stack.pop();
            reopened.add(new TagToken(tt));
            EndTagToken end = new EndTagToken(tt.type);
            if (pos + n >= tokens.size()) {
                tokens.add(end);
            } else {
                tokens.insertAt(pos + n, end);
            }
        }
        stack.pop();
        // The copies are inserted right after that original end tag and pushed back onto the
        // stack. Two tokens are added per reopened element, hence (count - 1) * 2.
        for (int n = reopened.size() - 1; n >= 0; n--) {
            TagToken tt = (TagToken) reopened.get(n);
            if (pos + count >= tokens.size()) {
                tokens.add(tt);
            } else {
                tokens.insertAt(pos + count, tt);
            }
            stack.push(tt);
        }
        return (count - 1) * 2;
    }

    /**
     * Removes every token from pos to the end of the list.
     */
    private static void closeTokensFrom(int pos, TokenList tokens) {
        // Walks from the end down to pos, so each removal leaves the lower indices untouched.
        for (int k = tokens.size() - 1; k >= pos; k--) {
            tokens.removeAt(k);
        }
    }

    /**
     * Decides whether child may sit directly under parent; buildTokens passes
     * BODY_TEXT_PLACEHOLDER as the child for text. Rule pairs are checked in order, the first that
     * applies decides, and anything no rule mentions may nest. canNestIn(TR, TD) is true,
     * canNestIn(TBODY, TD) is false because a cell needs a tr, and canNestIn(P, P) falls through
     * to true.
     */
    private static final boolean canNestIn(TagType parent, TagType child) {
        if (parent == STRICT_PARENT) {
            return child == STRICT_CHILD;
        }
        if (child == STRICT_CHILD) {
            return parent == STRICT_PARENT;
        }
        if (parent == TABLE) {
            return child == TR || child == CAPTION || child == TFOOT || child == THEAD || child == TBODY
                    || child == COL || child == TABLE_CONTENT_TAG;
        }
        if (child == TR || child == CAPTION) {
            return parent == TABLE || parent == TFOOT || parent == THEAD || parent == TBODY;
        }
        if (child == LI) {
            return parent == UL || parent == OL || parent == LIST_CONTAINER || parent == LIST_CONTAINER_ALT;
        }
        if (parent == UL || parent == OL || parent == LIST_CONTAINER || parent == LIST_CONTAINER_ALT) {
            return child == LI || child == BODY_TEXT_PLACEHOLDER || child == UL || child == OL;
        }
        if (parent == DL) {
            return child == DT || child == DD;
        }
        if (child == DT || child == DD) {
            return parent == DL;
        }
        if (parent == TR) {
            return child == TD || child == TH;
        }
        if (child == TD || child == TH) {
            return parent == TR;
        }
        if (parent == EXCLUSIVE_PARENT) {
            return child == EXCLUSIVE_CHILD;
        }
        if (child == EXCLUSIVE_CHILD) {
            return parent == EXCLUSIVE_PARENT;
        }
        return true;
    }

    /**
     * Used for non-block end tags. A table is allowed under a tr, and a table accepts only tr,
     * tbody, tfoot, thead and caption, refusing col and the other table content tag that canNestIn
     * accepts. Every other pair falls back to canNestIn: isAllowedChild(TR, TABLE) is true
     * although canNestIn(TR, TABLE) is false.
     */
    private static final boolean isAllowedChild(TagType parent, TagType child) {
        if (child == TABLE && parent == TR) {
            return true;
        }
        if (parent == TABLE && (child == TH || child == TD)) {
            return false;
        }
        if (parent == TABLE && child != TR && child != TBODY && child != TFOOT && child != THEAD
                && child != CAPTION) {
            return false;
        }
        return canNestIn(parent, child);
    }
}
