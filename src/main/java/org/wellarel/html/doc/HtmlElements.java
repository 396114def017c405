/*
 * Defines the fixed set of tag definitions used to identify elements being parsed, plus a name
 * index over them. Each tag is a shared TagDefinition constant built from a name string and six
 * integer arguments. The static block runs once, when the class is initialised and after every
 * constant above it exists. It fills TAGS_BY_NAME with each definition keyed by its toString()
 * value, and most PD4ML_ tags also under a second colon-and-dot spelling. Because the map values
 * are the constants themselves, a tag found by name can be compared with == against a field such
 * as HtmlElements.DIV.
 */
package org.wellarel.html.doc;

import java.util.HashMap;

import org.wellarel.html.doc.css.StyleBase;

/**
 * HtmlElements register is used for identification of elements being parsed by their tag names.
 */
public class HtmlElements extends StyleBase {

	/**
	 * The six integers after the name are passed straight to TagDefinition. HTML shares the row
	 * 1,0,0,0,0,0 with the headings, the lists, the table parts, BODY, HEAD and others, so
	 * matching a new tag's row against these shows which existing tags it lines up with.
	 */
	public static final TagDefinition HTML = new TagDefinition("html", 1, 0, 0, 0, 0, 0);
	/**
	 * TITLE and PD4ML_TITLE are the only rows with 1 in both the fourth and sixth positions.
	 * Outside those two, the sixth position is 1 only for OPTION and TEXTAREA.
	 */
	public static final TagDefinition TITLE = new TagDefinition("title", 1, 0, 0, 1, 0, 1);
	/**
	 * ISINDEX, META, LINK and BASE share 0,0,1,1,0,0, and no other row sets the third and fourth
	 * positions together.
	 */
	public static final TagDefinition ISINDEX = new TagDefinition("isindex", 0, 0, 1, 1, 0, 0);
	public static final TagDefinition META = new TagDefinition("meta", 0, 0, 1, 1, 0, 0);
	public static final TagDefinition LINK = new TagDefinition("link", 0, 0, 1, 1, 0, 0);
	public static final TagDefinition BASE = new TagDefinition("base", 0, 0, 1, 1, 0, 0);
	/**
	 * SCRIPT and STYLE differ from the META group only in the third argument, which is 0 here
	 * while the fourth stays 1.
	 */
	public static final TagDefinition SCRIPT = new TagDefinition("script", 0, 0, 0, 1, 0, 0);
	public static final TagDefinition STYLE = new TagDefinition("style", 0, 0, 0, 1, 0, 0);


	/**
	 * All six headings carry the same row, so nothing in these definitions distinguishes one
	 * heading level from another; any level handling must come from the definition's name.
	 */
	public static final TagDefinition H1 = new TagDefinition("h1", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition H2 = new TagDefinition("h2", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition H3 = new TagDefinition("h3", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition H4 = new TagDefinition("h4", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition H5 = new TagDefinition("h5", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition H6 = new TagDefinition("h6", 1, 0, 0, 0, 0, 0);


	/**
	 * The list containers and LI share one row with DL, DT and DD below, so the list containers
	 * and their items are not told apart by these arguments.
	 */
	public static final TagDefinition UL = new TagDefinition("ul", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition OL = new TagDefinition("ol", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition DIR = new TagDefinition("dir", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition MENU = new TagDefinition("menu", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition LI = new TagDefinition("li", 1, 0, 0, 0, 0, 0);

	public static final TagDefinition DL = new TagDefinition("dl", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition DT = new TagDefinition("dt", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition DD = new TagDefinition("dd", 1, 0, 0, 0, 0, 0);

	/**
	 * From P onward the fifth argument is 1, which the headings and lists above leave at 0. PRE,
	 * XMP, BLOCKQUOTE, DIV, CENTER and the HTML5 sectioning tags repeat P's full row.
	 */
	public static final TagDefinition P = new TagDefinition("p", 1, 0, 0, 0, 1, 0);
	public static final TagDefinition PRE = new TagDefinition("pre", 1, 0, 0, 0, 1, 0);

	public static final TagDefinition XMP = new TagDefinition("xmp", 1, 0, 0, 0, 1, 0);
	public static final TagDefinition BLOCKQUOTE = new TagDefinition("blockquote", 1, 0, 0, 0, 1, 0);

	/**
	 * ADDRESS takes 0,1 in the first two positions where P and DIV take 1,0, while keeping the
	 * fifth at 1. FIGURE, FIGCAPTION, MARK, PROGRESS, METER, TIME, RUBY, COMMAND and DETAILS use
	 * the same row.
	 */
	public static final TagDefinition ADDRESS = new TagDefinition("address", 0, 1, 0, 0, 1, 0);

	public static final TagDefinition DIV = new TagDefinition("div", 1, 0, 0, 0, 1, 0);
	/**
	 * The static block below does not register IMPLDIV, so looking up its name in TAGS_BY_NAME
	 * does not reach it. Code that needs this definition has to refer to the constant directly.
	 */
	public static final TagDefinition IMPLDIV = new TagDefinition("impldiv", 1, 0, 0, 0, 1, 0);
	/**
	 * IFRAME is declared among the block tags but registered at the very end of the static block,
	 * after SVG and EMBED.
	 */
	public static final TagDefinition IFRAME = new TagDefinition("iframe", 1, 0, 0, 0, 1, 0);
        
        //HTML5
        public static final TagDefinition SECTION = new TagDefinition("section", 1, 0, 0, 0, 1, 0);
        /**
         * ARTICLE through NAV repeat DIV's row exactly, so each behaves like DIV wherever these
         * arguments decide behaviour.
         */
        public static final TagDefinition ARTICLE = new TagDefinition("article", 1, 0, 0, 0, 1, 0);
        public static final TagDefinition ASIDE = new TagDefinition("aside", 1, 0, 0, 0, 1, 0);
        public static final TagDefinition HGROUP = new TagDefinition("hgroup", 1, 0, 0, 0, 1, 0);
        public static final TagDefinition HEADER = new TagDefinition("header", 1, 0, 0, 0, 1, 0);
        public static final TagDefinition FOOTER = new TagDefinition("footer", 1, 0, 0, 0, 1, 0);
        public static final TagDefinition NAV = new TagDefinition("nav", 1, 0, 0, 0, 1, 0);
        /**
         * FIGURE and FIGCAPTION switch to ADDRESS's 0,1 start, unlike the sectioning tags just
         * above them.
         */
        public static final TagDefinition FIGURE = new TagDefinition("figure", 0, 1, 0, 0, 1, 0);
        public static final TagDefinition FIGCAPTION = new TagDefinition("figcaption", 0, 1, 0, 0, 1, 0);

        /**
         * VIDEO and AUDIO take the row 0,0,1,0,0,0. IMG, BR, INPUT, AREA, COL, WBR, SVG, SPACER,
         * PD4ML_PAGE_BREAK, PD4ML_TOC and PD4ML_DOTS share it.
         */
        public static final TagDefinition VIDEO = new TagDefinition("video",0,0,1,0,0,0);
        public static final TagDefinition AUDIO = new TagDefinition("audio",0,0,1,0,0,0);

        public static final TagDefinition MARK = new TagDefinition("mark",0,1,0,0,1,0);
        public static final TagDefinition PROGRESS = new TagDefinition("progress",0,1,0,0,1,0);
        public static final TagDefinition METER = new TagDefinition("meter",0,1,0,0,1,0);
        public static final TagDefinition TIME = new TagDefinition("time",0,1,0,0,1,0);
        /**
         * OUTPUT is the only row that sets both the third and the fifth positions.
         */
        public static final TagDefinition OUTPUT = new TagDefinition("output",0,0,1,0,1,0);
        public static final TagDefinition RUBY = new TagDefinition("ruby",0,1,0,0,1,0);
        public static final TagDefinition WBR = new TagDefinition("wbr",0,0,1,0,0,0);
        /**
         * CANVAS uses the 1,0,0,0,0,0 row of TABLE and the headings, not the rows of its HTML5
         * neighbours.
         */
        public static final TagDefinition CANVAS = new TagDefinition("canvas",1,0,0,0,0,0);
        public static final TagDefinition COMMAND = new TagDefinition("command",0,1,0,0,1,0);
        public static final TagDefinition  DETAILS = new TagDefinition("details",0,1,0,0,1,0);
         //HTML5 end
        
	public static final TagDefinition CENTER = new TagDefinition("center", 1, 0, 0, 0, 1, 0);

	/**
	 * EM through CITE take 0,1,0,0,0,0. The same row is used by the font-style tags below, A,
	 * SPAN, FORM, COLGROUP, ABBR and NOSCRIPT.
	 */
	public static final TagDefinition EM = new TagDefinition("em", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition STRONG = new TagDefinition("strong", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition DFN = new TagDefinition("dfn", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition CODE = new TagDefinition("code", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition SAMP = new TagDefinition("samp", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition KBD = new TagDefinition("kbd", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition VAR = new TagDefinition("var", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition CITE = new TagDefinition("cite", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition TT = new TagDefinition("tt", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition I = new TagDefinition("i", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition B = new TagDefinition("b", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition U = new TagDefinition("u", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition INS = new TagDefinition("ins", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition STRIKE = new TagDefinition("strike", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition S = new TagDefinition("s", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition DEL = new TagDefinition("del", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition BIG = new TagDefinition("big", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition SMALL = new TagDefinition("small", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition SUB = new TagDefinition("sub", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition SUP = new TagDefinition("sup", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition NOBR = new TagDefinition("nobr", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition FONT = new TagDefinition("font", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition A = new TagDefinition("a", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition LABEL = new TagDefinition("label", 0, 1, 0, 0, 0, 0);
	/**
	 * BASEFONT is the only row that sets both the second and third positions.
	 */
	public static final TagDefinition BASEFONT = new TagDefinition("basefont", 0, 1, 1, 0, 0, 0);
	public static final TagDefinition IMG = new TagDefinition("img", 0, 0, 1, 0, 0, 0);

	/**
	 * APPLET, OBJECT and EMBED carry the same row as TABLE, not the 0,0,1 row of IMG.
	 */
	public static final TagDefinition APPLET = new TagDefinition("applet", 1, 0, 0, 0, 0, 0);

	/**
	 * PARAM and HR are the only rows starting 1,0,1.
	 */
	public static final TagDefinition PARAM = new TagDefinition("param", 1, 0, 1, 0, 0, 0);

	public static final TagDefinition OBJECT = new TagDefinition("object", 1, 0, 0, 0, 0, 0);
        
        /**
         * SVG takes IMG's row, while EMBED on the next line takes OBJECT's.
         */
        public static final TagDefinition SVG = new TagDefinition("svg",0, 0,1,0,0,0);
        public static final TagDefinition EMBED = new TagDefinition("embed",1,0,0,0,0, 0);

	public static final TagDefinition HR = new TagDefinition("hr", 1, 0, 1, 0, 0, 0);
	public static final TagDefinition BR = new TagDefinition("br", 0, 0, 1, 0, 0, 0);

	public static final TagDefinition MAP = new TagDefinition("map", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition AREA = new TagDefinition("area", 0, 0, 1, 0, 0, 0);

	/**
	 * FORM's row matches SPAN and EM, whereas FIELDSET and LEGEND just below take DIV's row.
	 */
	public static final TagDefinition FORM = new TagDefinition("form", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition FIELDSET = new TagDefinition("fieldset", 1, 0, 0, 0, 1, 0);
	public static final TagDefinition LEGEND = new TagDefinition("legend", 1, 0, 0, 0, 1, 0);

	public static final TagDefinition INPUT = new TagDefinition("input", 0, 0, 1, 0, 0, 0);
	public static final TagDefinition SELECT = new TagDefinition("select", 1, 0, 0, 0, 0, 0);
	/**
	 * OPTION and TEXTAREA share the sixth position with TITLE but lack TITLE's fourth.
	 */
	public static final TagDefinition OPTION = new TagDefinition("option", 1, 0, 0, 0, 0, 1);
	public static final TagDefinition TEXTAREA = new TagDefinition("textarea", 1, 0, 0, 0, 0, 1);
	public static final TagDefinition BUTTON = new TagDefinition("button", 1, 0, 0, 0, 1, 0);

	public static final TagDefinition TABLE = new TagDefinition("table", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition CAPTION = new TagDefinition("caption", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition TR = new TagDefinition("tr", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition TH = new TagDefinition("th", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition TD = new TagDefinition("td", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition COL = new TagDefinition("col", 0, 0, 1, 0, 0, 0);
	public static final TagDefinition COLGROUP = new TagDefinition("colgroup", 0, 1, 0, 0, 0, 0);

	/**
	 * P_IMPLIED and PD4CONTENT are the only rows with all six arguments 0. P_IMPLIED is still
	 * registered, so its name resolves through TAGS_BY_NAME like any other tag.
	 */
	public static final TagDefinition P_IMPLIED = new TagDefinition("p-implied", 0, 0, 0, 0, 0, 0);
	public static final TagDefinition SPAN = new TagDefinition("span", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition BODY = new TagDefinition("body", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition HEAD = new TagDefinition("head", 1, 0, 0, 0, 0, 0);

	public static final TagDefinition TBODY = new TagDefinition("tbody", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition THEAD = new TagDefinition("thead", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition TFOOT = new TagDefinition("tfoot", 1, 0, 0, 0, 0, 0);

	public static final TagDefinition ABBR = new TagDefinition("abbr", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition ACRONYM = new TagDefinition("acronym", 0, 1, 0, 0, 0, 0);

	public static final TagDefinition NOSCRIPT = new TagDefinition("noscript", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition NOFRAMES = new TagDefinition("noframes", 1, 0, 0, 0, 0, 0);

	public static final TagDefinition SPACER = new TagDefinition("spacer", 0, 0, 1, 0, 0, 0);

	public static final TagDefinition PD4CONTENT = new TagDefinition("pd4content", 0, 0, 0, 0, 0, 0);

	/**
	 * Each PD4ML_ constant except PD4ML_DOTS is registered under two keys below: its toString()
	 * value and a literal colon-and-dot spelling. For example, "pd4ml:page.break" leads to this
	 * definition as well.
	 */
	public static final TagDefinition PD4ML_PAGE_BREAK = new TagDefinition("pd4ml-page-break", 0, 0, 1, 0, 0, 0);
	public static final TagDefinition PD4ML_TOC = new TagDefinition("pd4ml-toc", 0, 0, 1, 0, 0, 0);
	public static final TagDefinition PD4ML_ATTACHMENT = new TagDefinition("pd4ml-attachment", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition PD4ML_DOTS = new TagDefinition("pd4ml-dots", 0, 0, 1, 0, 0, 0);
	public static final TagDefinition PD4ML_PAGE_HEADER = new TagDefinition("pd4ml-page-header", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition PD4ML_PAGE_FOOTER = new TagDefinition("pd4ml-page-footer", 1, 0, 0, 0, 0, 0);
	/**
	 * PD4ML_TITLE repeats TITLE's full row, including the fourth and sixth positions.
	 */
	public static final TagDefinition PD4ML_TITLE = new TagDefinition("pd4ml-title", 1, 0, 0, 1, 0, 1);
	public static final TagDefinition PD4ML_FOOTNOTE = new TagDefinition("pd4ml-footnote", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition PD4ML_FOOTNOTE_REF = new TagDefinition("pd4ml-footnote-ref", 0, 1, 0, 0, 0, 0);
	public static final TagDefinition PD4ML_FOOTNOTE_CAPTION = new TagDefinition("pd4ml-footnote-caption", 1, 0, 0, 0, 0, 0);
	public static final TagDefinition PD4ML_LAYOUTBOX = new TagDefinition("pd4ml-layoutbox", 1, 0, 0, 0, 1, 0);
	public static final TagDefinition PD4ML_BOOKMARK = new TagDefinition("pd4ml-bookmark", 1, 0, 0, 0, 0, 0);
	/**
	 * PD4ML_INCLUDE is the only row with the fifth position alone set.
	 */
	public static final TagDefinition PD4ML_INCLUDE = new TagDefinition("pd4ml-include", 0, 0, 0, 0, 1, 0);

	/**
	 * EMPTYBLOCK is not added to TAGS_BY_NAME, so a name lookup does not find it; callers have to
	 * use the constant.
	 */
	public static final TagDefinition EMPTYBLOCK = new TagDefinition("emptyblock", 1, 0, 0, 0, 1, 0);

	/**
	 * A raw, public, non-final HashMap with String keys. Lookups use String.equals, so matching is
	 * exact and case-sensitive, and get returns null for any name not registered. Because the map
	 * is mutable and unsynchronised, a put from elsewhere changes the index for every user of this
	 * class.
	 */
	public static HashMap TAGS_BY_NAME = new HashMap();
	static {
		// The block sits after every constant declaration because static fields initialise in
		// textual order. A constant declared below it would still be null here, and calling
		// toString() on it would throw NullPointerException and fail class initialisation.
		TAGS_BY_NAME.put(HTML.toString(), HTML);
		TAGS_BY_NAME.put(TITLE.toString(), TITLE);
		TAGS_BY_NAME.put(ISINDEX.toString(), ISINDEX);
		TAGS_BY_NAME.put(META.toString(), META);
		TAGS_BY_NAME.put(LINK.toString(), LINK);
		TAGS_BY_NAME.put(BASE.toString(), BASE);
		TAGS_BY_NAME.put(SCRIPT.toString(), SCRIPT);
		TAGS_BY_NAME.put(STYLE.toString(), STYLE);

		TAGS_BY_NAME.put(H1.toString(), H1);
		TAGS_BY_NAME.put(H2.toString(), H2);
		TAGS_BY_NAME.put(H3.toString(), H3);
		TAGS_BY_NAME.put(H4.toString(), H4);
		TAGS_BY_NAME.put(H5.toString(), H5);
		TAGS_BY_NAME.put(H6.toString(), H6);

		TAGS_BY_NAME.put(UL.toString(), UL);
		TAGS_BY_NAME.put(OL.toString(), OL);
		TAGS_BY_NAME.put(DIR.toString(), DIR);
		TAGS_BY_NAME.put(MENU.toString(), MENU);
		TAGS_BY_NAME.put(LI.toString(), LI);
		TAGS_BY_NAME.put(DL.toString(), DL);
		TAGS_BY_NAME.put(DT.toString(), DT);
		TAGS_BY_NAME.put(DD.toString(), DD);
		TAGS_BY_NAME.put(P.toString(), P);
		TAGS_BY_NAME.put(PRE.toString(), PRE);
		TAGS_BY_NAME.put(BLOCKQUOTE.toString(), BLOCKQUOTE);
		TAGS_BY_NAME.put(ADDRESS.toString(), ADDRESS);
		TAGS_BY_NAME.put(DIV.toString(), DIV);
		TAGS_BY_NAME.put(CENTER.toString(), CENTER);

		TAGS_BY_NAME.put(EM.toString(), EM);
		TAGS_BY_NAME.put(STRONG.toString(), STRONG);
		TAGS_BY_NAME.put(DFN.toString(), DFN);
		TAGS_BY_NAME.put(CODE.toString(), CODE);
		TAGS_BY_NAME.put(SAMP.toString(), SAMP);
		TAGS_BY_NAME.put(KBD.toString(), KBD);
		TAGS_BY_NAME.put(VAR.toString(), VAR);
		TAGS_BY_NAME.put(CITE.toString(), CITE);
		TAGS_BY_NAME.put(XMP.toString(), XMP);

		TAGS_BY_NAME.put(TT.toString(), TT);
		TAGS_BY_NAME.put(I.toString(), I);
		TAGS_BY_NAME.put(B.toString(), B);
		TAGS_BY_NAME.put(U.toString(), U);
		TAGS_BY_NAME.put(INS.toString(), INS);
		TAGS_BY_NAME.put(STRIKE.toString(), STRIKE);
		TAGS_BY_NAME.put(S.toString(), S);
		TAGS_BY_NAME.put(DEL.toString(), DEL);
		TAGS_BY_NAME.put(BIG.toString(), BIG);
		TAGS_BY_NAME.put(SMALL.toString(), SMALL);
		TAGS_BY_NAME.put(SUB.toString(), SUB);
		TAGS_BY_NAME.put(SUP.toString(), SUP);
		TAGS_BY_NAME.put(FONT.toString(), FONT);

		TAGS_BY_NAME.put(A.toString(), A);
		TAGS_BY_NAME.put(BASEFONT.toString(), BASEFONT);
		TAGS_BY_NAME.put(IMG.toString(), IMG);
		TAGS_BY_NAME.put(APPLET.toString(), APPLET);
		TAGS_BY_NAME.put(PARAM.toString(), PARAM);
		TAGS_BY_NAME.put(OBJECT.toString(), OBJECT);
		TAGS_BY_NAME.put(HR.toString(), HR);
		TAGS_BY_NAME.put(BR.toString(), BR);
		TAGS_BY_NAME.put(MAP.toString(), MAP);
		TAGS_BY_NAME.put(AREA.toString(), AREA);
		TAGS_BY_NAME.put(FORM.toString(), FORM);
		TAGS_BY_NAME.put(FIELDSET.toString(), FIELDSET);
		TAGS_BY_NAME.put(LEGEND.toString(), LEGEND);
		TAGS_BY_NAME.put(INPUT.toString(), INPUT);
		TAGS_BY_NAME.put(SELECT.toString(), SELECT);
		TAGS_BY_NAME.put(OPTION.toString(), OPTION);
		TAGS_BY_NAME.put(TEXTAREA.toString(), TEXTAREA);
		TAGS_BY_NAME.put(BUTTON.toString(), BUTTON);

		TAGS_BY_NAME.put(TABLE.toString(), TABLE);
		TAGS_BY_NAME.put(CAPTION.toString(), CAPTION);
		TAGS_BY_NAME.put(TR.toString(), TR);
		TAGS_BY_NAME.put(TH.toString(), TH);
		TAGS_BY_NAME.put(TD.toString(), TD);
		TAGS_BY_NAME.put(COL.toString(), COL);
		TAGS_BY_NAME.put(COLGROUP.toString(), COLGROUP);
		TAGS_BY_NAME.put(P_IMPLIED.toString(), P_IMPLIED);

		TAGS_BY_NAME.put(SPAN.toString(), SPAN);
		TAGS_BY_NAME.put(BODY.toString(), BODY);
		TAGS_BY_NAME.put(HEAD.toString(), HEAD);
		TAGS_BY_NAME.put(TBODY.toString(), TBODY);
		TAGS_BY_NAME.put(THEAD.toString(), THEAD);
		TAGS_BY_NAME.put(TFOOT.toString(), TFOOT);
		TAGS_BY_NAME.put(NOSCRIPT.toString(), NOSCRIPT);
		TAGS_BY_NAME.put(NOFRAMES.toString(), NOFRAMES);

		TAGS_BY_NAME.put(SPACER.toString(), SPACER);

		TAGS_BY_NAME.put(PD4CONTENT.toString(), PD4CONTENT);
		TAGS_BY_NAME.put(PD4ML_PAGE_BREAK.toString(), PD4ML_PAGE_BREAK);
		// The alias key maps to the same object as the toString() key. So get("pd4ml:page.break")
		// and get(PD4ML_PAGE_BREAK.toString()) return one instance, and == with PD4ML_PAGE_BREAK
		// holds for both.
		TAGS_BY_NAME.put("pd4ml:page.break", PD4ML_PAGE_BREAK);
		TAGS_BY_NAME.put(PD4ML_PAGE_HEADER.toString(), PD4ML_PAGE_HEADER);
		TAGS_BY_NAME.put("pd4ml:page.header", PD4ML_PAGE_HEADER);
		TAGS_BY_NAME.put(PD4ML_PAGE_FOOTER.toString(), PD4ML_PAGE_FOOTER);
		TAGS_BY_NAME.put("pd4ml:page.footer", PD4ML_PAGE_FOOTER);
		TAGS_BY_NAME.put(PD4ML_ATTACHMENT.toString(), PD4ML_ATTACHMENT);
		TAGS_BY_NAME.put("pd4ml:attachment", PD4ML_ATTACHMENT);
		TAGS_BY_NAME.put(PD4ML_FOOTNOTE.toString(), PD4ML_FOOTNOTE);
		TAGS_BY_NAME.put("pd4ml:footnote", PD4ML_FOOTNOTE);
		TAGS_BY_NAME.put(PD4ML_FOOTNOTE_REF.toString(), PD4ML_FOOTNOTE_REF);
		TAGS_BY_NAME.put("pd4ml:footnote.ref", PD4ML_FOOTNOTE_REF);
		TAGS_BY_NAME.put(PD4ML_FOOTNOTE_CAPTION.toString(), PD4ML_FOOTNOTE_CAPTION);
		TAGS_BY_NAME.put("pd4ml:footnote.caption", PD4ML_FOOTNOTE_CAPTION);
		TAGS_BY_NAME.put(PD4ML_INCLUDE.toString(), PD4ML_INCLUDE);
		TAGS_BY_NAME.put("pd4ml:include", PD4ML_INCLUDE);
		TAGS_BY_NAME.put(PD4ML_LAYOUTBOX.toString(), PD4ML_LAYOUTBOX);
		TAGS_BY_NAME.put("pd4ml:layoutbox", PD4ML_LAYOUTBOX);
		TAGS_BY_NAME.put(PD4ML_BOOKMARK.toString(), PD4ML_BOOKMARK);
		TAGS_BY_NAME.put("pd4ml:bookmark", PD4ML_BOOKMARK);

		// If a new definition's toString() equals a key already present, put silently replaces the
		// earlier entry and the later put wins. New tags therefore need names distinct from every
		// key above, aliases included.
		TAGS_BY_NAME.put(NOBR.toString(), NOBR);
		TAGS_BY_NAME.put(LABEL.toString(), LABEL);
		TAGS_BY_NAME.put(ABBR.toString(), ABBR);
		TAGS_BY_NAME.put(ACRONYM.toString(), ACRONYM);

		TAGS_BY_NAME.put(PD4ML_TOC.toString(), PD4ML_TOC);
		TAGS_BY_NAME.put("pd4ml:toc", PD4ML_TOC);
		TAGS_BY_NAME.put(PD4ML_TITLE.toString(), PD4ML_TITLE);
		TAGS_BY_NAME.put("pd4ml:title", PD4ML_TITLE);
		// PD4ML_DOTS gets no colon-and-dot alias, so "pd4ml:dots" returns null from the map.
		TAGS_BY_NAME.put(PD4ML_DOTS.toString(), PD4ML_DOTS);
                
                //HTML5 
                TAGS_BY_NAME.put(SECTION.toString(), SECTION);
                // The HTML5 tags are keyed by toString() only, with no alternative spellings.
                TAGS_BY_NAME.put(ARTICLE.toString(), ARTICLE);
                TAGS_BY_NAME.put(ASIDE.toString(), ASIDE);
                TAGS_BY_NAME.put(HGROUP.toString(), HGROUP);
                TAGS_BY_NAME.put(HEADER.toString(), HEADER);
                TAGS_BY_NAME.put(FOOTER.toString(), FOOTER);
                TAGS_BY_NAME.put(NAV.toString(), NAV);
                TAGS_BY_NAME.put(FIGURE.toString(), FIGURE);
                TAGS_BY_NAME.put(FIGCAPTION.toString(), FIGCAPTION);
                
                TAGS_BY_NAME.put(VIDEO.toString(), VIDEO);
                TAGS_BY_NAME.put(AUDIO.toString(), AUDIO);
                
                TAGS_BY_NAME.put(MARK.toString(), MARK);
                TAGS_BY_NAME.put(PROGRESS.toString(), PROGRESS);
                TAGS_BY_NAME.put(METER.toString(), METER);
                TAGS_BY_NAME.put(TIME.toString(), TIME);
                
                
                TAGS_BY_NAME.put(OUTPUT.toString(), OUTPUT);
                TAGS_BY_NAME.put(RUBY.toString(), RUBY);
                
                
                
                TAGS_BY_NAME.put(WBR.toString(), WBR);
                TAGS_BY_NAME.put(CANVAS.toString(), CANVAS);
                
                
                // COMMAND and DETAILS complete the HTML5 group; both use ADDRESS's row.
                TAGS_BY_NAME.put(COMMAND.toString(), COMMAND); 
                TAGS_BY_NAME.put(DETAILS.toString(), DETAILS); 
         //HTML5 end
                TAGS_BY_NAME.put(SVG.toString(), SVG);
                // Where a put appears in this block does not affect HashMap lookup. Registering
                // SVG, EMBED and IFRAME after the HTML5 group changes nothing for get, only for
                // reading.
                TAGS_BY_NAME.put(EMBED.toString(), EMBED);
                TAGS_BY_NAME.put(IFRAME.toString(), IFRAME);
                
	}

}
