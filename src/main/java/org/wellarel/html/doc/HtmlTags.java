/*
 * Defines one shared TagType instance per element name and builds a static lookup table from name
 * strings to those instances. The names cover HTML tags, an implied paragraph and PD4ML-specific
 * elements. The constants are created in declaration order when the class is initialized. The
 * static block then registers each of them under its toString() value, and twelve PD4ML elements
 * also under a second key spelled with a colon and dots. Every value in the table is one of these
 * field instances, so a tag found through tagMap can be compared against a constant with ==.
 */
package org.wellarel.html.doc;

import java.util.HashMap;
import org.wellarel.html.doc.css.StyleBase;

/**
 * Only static members are declared here, so code in subclasses can use the tag constants and
 * tagMap by their simple names.
 */
public class HtmlTags extends StyleBase {

	// each tag type is built from its name followed by six flag values
	public static final TagType HTML = new TagType("html", 1, 0, 0, 0, 0, 0);

	// head bits
	public static final TagType TITLE = new TagType("title", 1, 0, 0, 1, 0, 1);
	/**
	 * ISINDEX, META, LINK and BASE all set the third and fourth flags. SCRIPT and STYLE keep the
	 * fourth flag but not the third. TITLE above sets the fourth together with the first and
	 * sixth.
	 */
	public static final TagType ISINDEX = new TagType("isindex", 0, 0, 1, 1, 0, 0);
	public static final TagType META = new TagType("meta", 0, 0, 1, 1, 0, 0);
	public static final TagType LINK = new TagType("link", 0, 0, 1, 1, 0, 0);
	public static final TagType BASE = new TagType("base", 0, 0, 1, 1, 0, 0);
	public static final TagType SCRIPT = new TagType("script", 0, 0, 0, 1, 0, 0);
	public static final TagType STYLE = new TagType("style", 0, 0, 0, 1, 0, 0);

	/**
	 * The headings and list tags set only the first flag. HTML, BODY, HEAD, NOFRAMES, APPLET,
	 * OBJECT and the table, row, cell and table-section tags use this same pattern.
	 */
	public static final TagType H1 = new TagType("h1", 1, 0, 0, 0, 0, 0);
	public static final TagType H2 = new TagType("h2", 1, 0, 0, 0, 0, 0);
	public static final TagType H3 = new TagType("h3", 1, 0, 0, 0, 0, 0);
	public static final TagType H4 = new TagType("h4", 1, 0, 0, 0, 0, 0);
	public static final TagType H5 = new TagType("h5", 1, 0, 0, 0, 0, 0);
	public static final TagType H6 = new TagType("h6", 1, 0, 0, 0, 0, 0);
	public static final TagType UL = new TagType("ul", 1, 0, 0, 0, 0, 0);
	public static final TagType OL = new TagType("ol", 1, 0, 0, 0, 0, 0);
	public static final TagType DIR = new TagType("dir", 1, 0, 0, 0, 0, 0);
	public static final TagType MENU = new TagType("menu", 1, 0, 0, 0, 0, 0);
	public static final TagType LI = new TagType("li", 1, 0, 0, 0, 0, 0);
	public static final TagType DL = new TagType("dl", 1, 0, 0, 0, 0, 0);
	public static final TagType DT = new TagType("dt", 1, 0, 0, 0, 0, 0);
	public static final TagType DD = new TagType("dd", 1, 0, 0, 0, 0, 0);
	/**
	 * P, PRE and XMP add the fifth flag to the first. The 1,0,0,0,1,0 pattern recurs for DIV,
	 * CENTER, the sectioning tags, FIELDSET, LEGEND, BUTTON and PD4ML_LAYOUTBOX, so any change to
	 * how TagType reads the fifth flag reaches all of them at once.
	 */
	public static final TagType P = new TagType("p", 1, 0, 0, 0, 1, 0);
	public static final TagType PRE = new TagType("pre", 1, 0, 0, 0, 1, 0);
	public static final TagType XMP = new TagType("xmp", 1, 0, 0, 0, 1, 0);

	public static final TagType BLOCKQUOTE = new TagType("blockquote", 1, 0, 0, 0, 1, 0);
	/**
	 * ADDRESS sets the second flag where its neighbours set the first. Its 0,1,0,0,1,0 pattern is
	 * shared by FIGURE, FIGCAPTION, MARK, PROGRESS, METER, TIME, RUBY, COMMAND and DETAILS, not by
	 * BLOCKQUOTE or DIV.
	 */
	public static final TagType ADDRESS = new TagType("address", 0, 1, 0, 0, 1, 0);
	public static final TagType DIV = new TagType("div", 1, 0, 0, 0, 1, 0);
	public static final TagType IMPLDIV = new TagType("impldiv", 1, 0, 0, 0, 1, 0);
	public static final TagType IFRAME = new TagType("iframe", 1, 0, 0, 0, 1, 0);

	public static final TagType SECTION = new TagType("section", 1, 0, 0, 0, 1, 0);
	public static final TagType ARTICLE = new TagType("article", 1, 0, 0, 0, 1, 0);
	public static final TagType ASIDE = new TagType("aside", 1, 0, 0, 0, 1, 0);
	public static final TagType HGROUP = new TagType("hgroup", 1, 0, 0, 0, 1, 0);
	public static final TagType HEADER = new TagType("header", 1, 0, 0, 0, 1, 0);
	public static final TagType FOOTER = new TagType("footer", 1, 0, 0, 0, 1, 0);
	public static final TagType NAV = new TagType("nav", 1, 0, 0, 0, 1, 0);
	public static final TagType FIGURE = new TagType("figure", 0, 1, 0, 0, 1, 0);
	public static final TagType FIGCAPTION = new TagType("figcaption", 0, 1, 0, 0, 1, 0);
	/**
	 * Only the third flag is set here. IMG, BR, AREA, INPUT, COL, WBR, SVG, SPACER and the PD4ML
	 * page-break, TOC and dots elements use the same pattern.
	 */
	public static final TagType VIDEO = new TagType("video", 0, 0, 1, 0, 0, 0);
	public static final TagType AUDIO = new TagType("audio", 0, 0, 1, 0, 0, 0);
	public static final TagType MARK = new TagType("mark", 0, 1, 0, 0, 1, 0);
	public static final TagType PROGRESS = new TagType("progress", 0, 1, 0, 0, 1, 0);
	public static final TagType METER = new TagType("meter", 0, 1, 0, 0, 1, 0);
	public static final TagType TIME = new TagType("time", 0, 1, 0, 0, 1, 0);
	/**
	 * OUTPUT is the one entry that combines the third and fifth flags.
	 */
	public static final TagType OUTPUT = new TagType("output", 0, 0, 1, 0, 1, 0);
	public static final TagType RUBY = new TagType("ruby", 0, 1, 0, 0, 1, 0);
	public static final TagType WBR = new TagType("wbr", 0, 0, 1, 0, 0, 0);
	/**
	 * CANVAS uses the first-flag-only pattern, unlike the other media tags VIDEO and AUDIO, which
	 * set only the third.
	 */
	public static final TagType CANVAS = new TagType("canvas", 1, 0, 0, 0, 0, 0);
	public static final TagType COMMAND = new TagType("command", 0, 1, 0, 0, 1, 0);
	public static final TagType DETAILS = new TagType("details", 0, 1, 0, 0, 1, 0);

	public static final TagType CENTER = new TagType("center", 1, 0, 0, 0, 1, 0);

	/**
	 * From EM down to FONT, and also A, LABEL, FORM, COLGROUP, SPAN, ABBR, ACRONYM, NOSCRIPT and
	 * PD4ML_FOOTNOTE_REF, only the second flag is set.
	 */
	public static final TagType EM = new TagType("em", 0, 1, 0, 0, 0, 0);
	public static final TagType STRONG = new TagType("strong", 0, 1, 0, 0, 0, 0);
	public static final TagType DFN = new TagType("dfn", 0, 1, 0, 0, 0, 0);
	public static final TagType CODE = new TagType("code", 0, 1, 0, 0, 0, 0);
	public static final TagType SAMP = new TagType("samp", 0, 1, 0, 0, 0, 0);
	public static final TagType KBD = new TagType("kbd", 0, 1, 0, 0, 0, 0);
	public static final TagType VAR = new TagType("var", 0, 1, 0, 0, 0, 0);
	public static final TagType CITE = new TagType("cite", 0, 1, 0, 0, 0, 0);
	public static final TagType TT = new TagType("tt", 0, 1, 0, 0, 0, 0);
	public static final TagType I = new TagType("i", 0, 1, 0, 0, 0, 0);
	public static final TagType B = new TagType("b", 0, 1, 0, 0, 0, 0);
	public static final TagType U = new TagType("u", 0, 1, 0, 0, 0, 0);
	public static final TagType INS = new TagType("ins", 0, 1, 0, 0, 0, 0);
	public static final TagType STRIKE = new TagType("strike", 0, 1, 0, 0, 0, 0);
	public static final TagType S = new TagType("s", 0, 1, 0, 0, 0, 0);
	public static final TagType DEL = new TagType("del", 0, 1, 0, 0, 0, 0);

	// font change elements
	public static final TagType BIG = new TagType("big", 0, 1, 0, 0, 0, 0);
	public static final TagType SMALL = new TagType("small", 0, 1, 0, 0, 0, 0);
	public static final TagType SUB = new TagType("sub", 0, 1, 0, 0, 0, 0);
	public static final TagType SUP = new TagType("sup", 0, 1, 0, 0, 0, 0);
	public static final TagType NOBR = new TagType("nobr", 0, 1, 0, 0, 0, 0);
	public static final TagType FONT = new TagType("font", 0, 1, 0, 0, 0, 0);

	// special, gui bits
	public static final TagType A = new TagType("a", 0, 1, 0, 0, 0, 0);
	public static final TagType LABEL = new TagType("label", 0, 1, 0, 0, 0, 0);
	/**
	 * BASEFONT is the only entry that sets both the second and third flags. PARAM and HR are the
	 * only ones that set both the first and third.
	 */
	public static final TagType BASEFONT = new TagType("basefont", 0, 1, 1, 0, 0, 0);
	public static final TagType IMG = new TagType("img", 0, 0, 1, 0, 0, 0);
	public static final TagType APPLET = new TagType("applet", 1, 0, 0, 0, 0, 0);
	public static final TagType PARAM = new TagType("param", 1, 0, 1, 0, 0, 0);
	public static final TagType OBJECT = new TagType("object", 1, 0, 0, 0, 0, 0);
	public static final TagType EMBED = new TagType("embed", 1, 0, 0, 0, 0, 0);
	public static final TagType SVG = new TagType("svg", 0, 0, 1, 0, 0, 0);

	// horiz/vertical
	public static final TagType HR = new TagType("hr", 1, 0, 1, 0, 0, 0);

	public static final TagType BR = new TagType("br", 0, 0, 1, 0, 0, 0);
	public static final TagType MAP = new TagType("map", 1, 0, 0, 0, 0, 0); // image maps
	public static final TagType AREA = new TagType("area", 0, 0, 1, 0, 0, 0);

	// form elements
	public static final TagType FORM = new TagType("form", 0, 1, 0, 0, 0, 0);
	public static final TagType FIELDSET = new TagType("fieldset", 1, 0, 0, 0, 1, 0);
	public static final TagType LEGEND = new TagType("legend", 1, 0, 0, 0, 1, 0);
	public static final TagType INPUT = new TagType("input", 0, 0, 1, 0, 0, 0);
	public static final TagType SELECT = new TagType("select", 1, 0, 0, 0, 0, 0);
	/**
	 * OPTION and TEXTAREA set the sixth flag along with the first. Apart from these two, the sixth
	 * flag appears only on TITLE and PD4ML_TITLE, which also set the fourth.
	 */
	public static final TagType OPTION = new TagType("option", 1, 0, 0, 0, 0, 1);
	public static final TagType TEXTAREA = new TagType("textarea", 1, 0, 0, 0, 0, 1);
	public static final TagType BUTTON = new TagType("button", 1, 0, 0, 0, 1, 0);

	// table elements
	public static final TagType TABLE = new TagType("table", 1, 0, 0, 0, 0, 0);
	public static final TagType CAPTION = new TagType("caption", 1, 0, 0, 0, 0, 0);
	public static final TagType TR = new TagType("tr", 1, 0, 0, 0, 0, 0);
	public static final TagType TH = new TagType("th", 1, 0, 0, 0, 0, 0);
	public static final TagType TD = new TagType("td", 1, 0, 0, 0, 0, 0);
	public static final TagType COL = new TagType("col", 0, 0, 1, 0, 0, 0);
	public static final TagType COLGROUP = new TagType("colgroup", 0, 1, 0, 0, 0, 0);

	/**
	 * P_IMPLIED and PD4CONTENT are the only entries with all six flags zero.
	 */
	public static final TagType P_IMPLIED = new TagType("p-implied", 0, 0, 0, 0, 0, 0);
	public static final TagType SPAN = new TagType("span", 0, 1, 0, 0, 0, 0);
	public static final TagType BODY = new TagType("body", 1, 0, 0, 0, 0, 0);
	public static final TagType HEAD = new TagType("head", 1, 0, 0, 0, 0, 0);
	public static final TagType TBODY = new TagType("tbody", 1, 0, 0, 0, 0, 0);
	public static final TagType THEAD = new TagType("thead", 1, 0, 0, 0, 0, 0);
	public static final TagType TFOOT = new TagType("tfoot", 1, 0, 0, 0, 0, 0);
	public static final TagType ABBR = new TagType("abbr", 0, 1, 0, 0, 0, 0);
	public static final TagType ACRONYM = new TagType("acronym", 0, 1, 0, 0, 0, 0);
	public static final TagType NOSCRIPT = new TagType("noscript", 0, 1, 0, 0, 0, 0);
	public static final TagType NOFRAMES = new TagType("noframes", 1, 0, 0, 0, 0, 0);
	public static final TagType SPACER = new TagType("spacer", 0, 0, 1, 0, 0, 0);

	// PD4ML elements
	public static final TagType PD4CONTENT = new TagType("pd4content", 0, 0, 0, 0, 0, 0);
	/**
	 * The PD4ML constants are built from hyphenated names. Their alternate colon-and-dot spellings
	 * exist only as extra keys in the static block, not as separate TagType objects.
	 */
	public static final TagType PD4ML_PAGE_BREAK = new TagType("pd4ml-page-break", 0, 0, 1, 0, 0, 0);
	public static final TagType PD4ML_TOC = new TagType("pd4ml-toc", 0, 0, 1, 0, 0, 0);
	public static final TagType PD4ML_ATTACHMENT = new TagType("pd4ml-attachment", 1, 0, 0, 0, 0, 0);
	public static final TagType PD4ML_DOTS = new TagType("pd4ml-dots", 0, 0, 1, 0, 0, 0);
	public static final TagType PD4ML_PAGE_HEADER = new TagType("pd4ml-page-header", 1, 0, 0, 0, 0, 0);
	public static final TagType PD4ML_PAGE_FOOTER = new TagType("pd4ml-page-footer", 1, 0, 0, 0, 0, 0);

	/**
	 * PD4ML_TITLE repeats TITLE's flag pattern exactly, 1,0,0,1,0,1, but remains a distinct
	 * instance, so == against TITLE is false.
	 */
	public static final TagType PD4ML_TITLE = new TagType("pd4ml-title", 1, 0, 0, 1, 0, 1);
	public static final TagType PD4ML_FOOTNOTE = new TagType("pd4ml-footnote", 1, 0, 0, 0, 0, 0);
	public static final TagType PD4ML_FOOTNOTE_REF = new TagType("pd4ml-footnote-ref", 0, 1, 0, 0, 0, 0);
	public static final TagType PD4ML_FOOTNOTE_CAPTION = new TagType("pd4ml-footnote-caption", 1, 0, 0, 0, 0, 0);
	public static final TagType PD4ML_LAYOUTBOX = new TagType("pd4ml-layoutbox", 1, 0, 0, 0, 1, 0);

	public static final TagType PD4ML_BOOKMARK = new TagType("pd4ml-bookmark", 1, 0, 0, 0, 0, 0);
	/**
	 * PD4ML_INCLUDE is the only entry whose sole flag is the fifth.
	 */
	public static final TagType PD4ML_INCLUDE = new TagType("pd4ml-include", 0, 0, 0, 0, 1, 0);
	public static final TagType EMPTYBLOCK = new TagType("emptyblock", 1, 0, 0, 0, 1, 0);

	/**
	 * A raw HashMap keyed by String, holding TagType values. It is public, static and not final,
	 * so all callers share one table. Lookups use String.equals, so a key matches only with the
	 * same case and spelling as stored, and get returns null for any name not registered.
	 */
	public static HashMap tagMap = new HashMap();
	static {
		// Runs once during class initialization, after every constant above has been assigned,
		// because static initializers run in textual order. The block has to stay below the field
		// declarations: Java rejects reading a static field by its simple name before that field
		// is declared.
		tagMap.put(HTML.toString(), HTML);

		// head bits
		tagMap.put(TITLE.toString(), TITLE);
		tagMap.put(ISINDEX.toString(), ISINDEX);
		tagMap.put(META.toString(), META);
		tagMap.put(LINK.toString(), LINK);
		tagMap.put(BASE.toString(), BASE);
		tagMap.put(SCRIPT.toString(), SCRIPT);
		tagMap.put(STYLE.toString(), STYLE);

		// HashMap keeps no insertion order, so the grouping in this block is only for reading. The
		// order of puts matters only when two calls use the same key, and then the later value
		// replaces the earlier one.
		tagMap.put(H1.toString(), H1);
		tagMap.put(H2.toString(), H2);
		tagMap.put(H3.toString(), H3);
		tagMap.put(H4.toString(), H4);
		tagMap.put(H5.toString(), H5);
		tagMap.put(H6.toString(), H6);
		tagMap.put(UL.toString(), UL);
		tagMap.put(OL.toString(), OL);
		tagMap.put(DIR.toString(), DIR);
		tagMap.put(MENU.toString(), MENU);
		tagMap.put(LI.toString(), LI);
		tagMap.put(DL.toString(), DL);
		tagMap.put(DT.toString(), DT);
		tagMap.put(DD.toString(), DD);
		tagMap.put(P.toString(), P);
		tagMap.put(PRE.toString(), PRE);

		tagMap.put(BLOCKQUOTE.toString(), BLOCKQUOTE);
		tagMap.put(ADDRESS.toString(), ADDRESS);
		tagMap.put(DIV.toString(), DIV);

		tagMap.put(CENTER.toString(), CENTER);

		tagMap.put(EM.toString(), EM);
		tagMap.put(STRONG.toString(), STRONG);
		tagMap.put(DFN.toString(), DFN);
		tagMap.put(CODE.toString(), CODE);
		tagMap.put(SAMP.toString(), SAMP);
		tagMap.put(KBD.toString(), KBD);
		tagMap.put(VAR.toString(), VAR);
		tagMap.put(CITE.toString(), CITE);
		// XMP is registered among the phrase tags although it is declared next to PRE. Its
		// position here has no effect on lookups.
		tagMap.put(XMP.toString(), XMP);
		tagMap.put(TT.toString(), TT);
		tagMap.put(I.toString(), I);
		tagMap.put(B.toString(), B);
		tagMap.put(U.toString(), U);
		tagMap.put(INS.toString(), INS);
		tagMap.put(STRIKE.toString(), STRIKE);
		tagMap.put(S.toString(), S);
		tagMap.put(DEL.toString(), DEL);
		tagMap.put(BIG.toString(), BIG);
		tagMap.put(SMALL.toString(), SMALL);
		tagMap.put(SUB.toString(), SUB);
		tagMap.put(SUP.toString(), SUP);

		// special, gui bits
		tagMap.put(FONT.toString(), FONT);
		tagMap.put(A.toString(), A);
		tagMap.put(BASEFONT.toString(), BASEFONT);
		tagMap.put(IMG.toString(), IMG);
		tagMap.put(APPLET.toString(), APPLET);
		tagMap.put(PARAM.toString(), PARAM);
		tagMap.put(OBJECT.toString(), OBJECT);

		// horiz/vertical
		tagMap.put(HR.toString(), HR);
		tagMap.put(BR.toString(), BR);
		tagMap.put(MAP.toString(), MAP); // image maps
		tagMap.put(AREA.toString(), AREA);

		// form elements
		tagMap.put(FORM.toString(), FORM);
		tagMap.put(FIELDSET.toString(), FIELDSET);
		tagMap.put(LEGEND.toString(), LEGEND);
		tagMap.put(INPUT.toString(), INPUT);
		tagMap.put(SELECT.toString(), SELECT);
		tagMap.put(OPTION.toString(), OPTION);
		tagMap.put(TEXTAREA.toString(), TEXTAREA);
		tagMap.put(BUTTON.toString(), BUTTON);

		// table elements
		tagMap.put(TABLE.toString(), TABLE);
		tagMap.put(CAPTION.toString(), CAPTION);
		tagMap.put(TR.toString(), TR);
		tagMap.put(TH.toString(), TH);
		tagMap.put(TD.toString(), TD);
		tagMap.put(COL.toString(), COL);
		tagMap.put(COLGROUP.toString(), COLGROUP);

		tagMap.put(P_IMPLIED.toString(), P_IMPLIED);
		tagMap.put(SPAN.toString(), SPAN);
		tagMap.put(BODY.toString(), BODY);
		tagMap.put(HEAD.toString(), HEAD);
		tagMap.put(TBODY.toString(), TBODY);
		tagMap.put(THEAD.toString(), THEAD);
		tagMap.put(TFOOT.toString(), TFOOT);
		tagMap.put(NOSCRIPT.toString(), NOSCRIPT);
		tagMap.put(NOFRAMES.toString(), NOFRAMES);
		tagMap.put(SPACER.toString(), SPACER);

		// PD4ML elements, most also under their "pd4ml:" names
		tagMap.put(PD4CONTENT.toString(), PD4CONTENT);
		tagMap.put(PD4ML_PAGE_BREAK.toString(), PD4ML_PAGE_BREAK);
		// The alias key points at the very same PD4ML_PAGE_BREAK object as the key above. A name
		// read in either spelling therefore yields one instance, and == tests against the constant
		// succeed for both.
		tagMap.put("pd4ml:page.break", PD4ML_PAGE_BREAK);

		tagMap.put(PD4ML_PAGE_HEADER.toString(), PD4ML_PAGE_HEADER);
		tagMap.put("pd4ml:page.header", PD4ML_PAGE_HEADER);

		tagMap.put(PD4ML_PAGE_FOOTER.toString(), PD4ML_PAGE_FOOTER);
		tagMap.put("pd4ml:page.footer", PD4ML_PAGE_FOOTER);

		tagMap.put(PD4ML_ATTACHMENT.toString(), PD4ML_ATTACHMENT);
		tagMap.put("pd4ml:attachment", PD4ML_ATTACHMENT);

		tagMap.put(PD4ML_FOOTNOTE.toString(), PD4ML_FOOTNOTE);
		tagMap.put("pd4ml:footnote", PD4ML_FOOTNOTE);

		tagMap.put(PD4ML_FOOTNOTE_REF.toString(), PD4ML_FOOTNOTE_REF);
		// Each alias swaps the prefix's hyphen for a colon and uses dots between the remaining
		// words, for example "pd4ml:footnote.ref" for the footnote reference element.
		tagMap.put("pd4ml:footnote.ref", PD4ML_FOOTNOTE_REF);

		tagMap.put(PD4ML_FOOTNOTE_CAPTION.toString(), PD4ML_FOOTNOTE_CAPTION);
		tagMap.put("pd4ml:footnote.caption", PD4ML_FOOTNOTE_CAPTION);

		tagMap.put(PD4ML_INCLUDE.toString(), PD4ML_INCLUDE);
		tagMap.put("pd4ml:include", PD4ML_INCLUDE);

		tagMap.put(PD4ML_LAYOUTBOX.toString(), PD4ML_LAYOUTBOX);
		tagMap.put("pd4ml:layoutbox", PD4ML_LAYOUTBOX);

		tagMap.put(PD4ML_BOOKMARK.toString(), PD4ML_BOOKMARK);
		tagMap.put("pd4ml:bookmark", PD4ML_BOOKMARK);

		// NOBR, LABEL, ABBR and ACRONYM are registered here, apart from their related tags, which
		// does not change their lookup.
		tagMap.put(NOBR.toString(), NOBR);
		tagMap.put(LABEL.toString(), LABEL);
		tagMap.put(ABBR.toString(), ABBR);
		tagMap.put(ACRONYM.toString(), ACRONYM);
		tagMap.put(PD4ML_TOC.toString(), PD4ML_TOC);
		// Like the other aliases, "pd4ml:toc" maps to the shared PD4ML_TOC instance and does not
		// create a new one.
		tagMap.put("pd4ml:toc", PD4ML_TOC);

		tagMap.put(PD4ML_TITLE.toString(), PD4ML_TITLE);
		tagMap.put("pd4ml:title", PD4ML_TITLE);

		// PD4ML_DOTS, like PD4CONTENT, is registered only under its toString key, so a lookup with
		// a colon spelling of it returns null.
		tagMap.put(PD4ML_DOTS.toString(), PD4ML_DOTS);
		// The sectioning and media tags from here to SVG are added after the PD4ML block. Since
		// none of their keys repeat an earlier put in this block, nothing is overwritten.
		tagMap.put(SECTION.toString(), SECTION);
		tagMap.put(ARTICLE.toString(), ARTICLE);
		tagMap.put(ASIDE.toString(), ASIDE);
		tagMap.put(HGROUP.toString(), HGROUP);
		tagMap.put(HEADER.toString(), HEADER);
		tagMap.put(FOOTER.toString(), FOOTER);
		tagMap.put(NAV.toString(), NAV);
		tagMap.put(FIGURE.toString(), FIGURE);
		tagMap.put(FIGCAPTION.toString(), FIGCAPTION);
		tagMap.put(VIDEO.toString(), VIDEO);
		tagMap.put(AUDIO.toString(), AUDIO);
		tagMap.put(MARK.toString(), MARK);
		tagMap.put(PROGRESS.toString(), PROGRESS);
		tagMap.put(METER.toString(), METER);
		tagMap.put(TIME.toString(), TIME);
		tagMap.put(RUBY.toString(), RUBY);
		tagMap.put(WBR.toString(), WBR);
		tagMap.put(CANVAS.toString(), CANVAS);
		tagMap.put(COMMAND.toString(), COMMAND);
		tagMap.put(DETAILS.toString(), DETAILS);
		tagMap.put(OUTPUT.toString(), OUTPUT);
		tagMap.put(SVG.toString(), SVG);
		// IFRAME is the last registration, so every name put in this block is available as soon as
		// the class has finished initializing.
		tagMap.put(IFRAME.toString(), IFRAME);
	}
}
