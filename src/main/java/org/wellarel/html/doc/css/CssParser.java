package org.wellarel.html.doc.css;

import com.steadystate.css.parser.SACParser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.SelectorList;

/**
 * This class handles parsing CSS stylesheet resources into a presentation that can be 
 * handled programmatically and applied to a document's rendering. To do this, it uses the  
 * <a href="http://www.w3.org/Style/CSS/SAC/"> SAC CSS parser</a>. Parsed stylesheets are
 * returned as a list of {@link StyleRule} 
 * objects. Each <code>StyleRule</code> is essentially a list of CSS declarations  
 * (such as property width, height etc.) applied to a single rule and a single selector 
 * or selector grouping from the document.
 */
public class CssParser {
    
    private Parser parser = null;
    
    /** Scale of points passed on to property mapping */
    private double pointScale = -1;
    
    /** Flag that print media is enabled */
    private boolean printEnabled = false;
    
    /** Flag that screen media is enabled */
    private boolean screenEnabled = true;

    /**
     * Basic constructor.
     * Scale parameter is passed on when mapping property values.
     */
    public CssParser(double pointsScale) {
        pointScale = pointsScale;
        try {
            // If the SAC parser cannot be created, the error is only printed and parser stays
            // null.
            parser = new SACParser();
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }
    }

    /** 
     * Parse CSS rules from the document reference.
     * @param input input source
     * @return list of StyleRule objects (and ImportRule objects for imports)
     * @exception IOException if there is an I/O error of some sort and the 
     * document could not be parsed
     */  
    public List parseRules(InputSource input) throws IOException {
        StyleSheetHandler sheetHandler = new StyleSheetHandler();
        // Each call installs a new handler, so rules from an earlier parse never leak into this
        // result. Calls on one instance therefore must not overlap.
        parser.setDocumentHandler(sheetHandler);
        parser.parseStyleSheet(input);
        return sheetHandler.getRules();
    }

    
    /** Parse a block of style declarations into a single rule. */
    public StyleRule parseDeclarations(InputSource input) throws IOException {
        // An inline block has no selector, so the rule gets a null selector list and collects
        // every property the parser reports.
        StyleRule rule = new StyleRule(null);
        StyleSheetHandler sheetHandler = new StyleSheetHandler(rule);
        parser.setDocumentHandler(sheetHandler);
        parser.parseStyleDeclaration(input);
        return rule;
    }
    
    /** Parse single value */
    public LexicalUnit parseValue(String value) throws IOException {
        InputSource input = new InputSource(new StringReader(value));
        // The value is parsed alone, with no property name and no media filtering.
        return parser.parsePropertyValue(input);
    }

    /** Set media types supported */
    public void setMediaTypes(boolean screen, boolean print) {
        // "all" and "pdf" media blocks are always accepted, whatever these flags say.
        screenEnabled = screen;
        printEnabled = print;
    }
    
    /** An @import rule found in a stylesheet. */
    public static class ImportRule {
        public String uri = null;
        
        public ImportRule(String uri) {
            this.uri = uri;
        }
    }
    
    
    /** 
     * Collects CSS rules from the parser events and maps the 
     * declared properties into the current rule.
     */
    class StyleSheetHandler implements DocumentHandler 
    {
        private boolean active = true;
        
        /** The current CSS rule being produced as the source is parsed. */
        private StyleRule currentRule = null;
        
        /** Parsed rules. */
        private List rules = null;

        /** Construct new handler */
        public StyleSheetHandler(StyleRule rule) {
            // We are parsing an inline CSS.
            rules = new ArrayList();
            // The given rule receives the properties directly, because no startSelector event
            // arrives for a declaration block.
            currentRule = rule;
        }

        /** Default constructor */
        public StyleSheetHandler() {
            rules = new ArrayList();
        }

        /** Get parsed final rules */
        public List getRules() {
            return rules;
        }
        
        
        public void startDocument(InputSource input) throws CSSException {}

         /* add the rule from last selector/s */
        public void endDocument(InputSource input) throws CSSException {
            // This adds a rule that was never closed by endSelector, such as the inline rule. In
            // stylesheet parsing currentRule is already null after each endSelector.
            if (currentRule != null) {
                rules.add(currentRule);
            }
        }

        public void comment(String s) throws CSSException {
        }

        public void ignorableAtRule(String atRule) throws CSSException {
        }

        public void namespaceDeclaration(String prefix, String uri) throws CSSException {
        }

        
        /* Record an imported stylesheet */
        public void importStyle(String uri, SACMediaList media, String defaultNS) throws CSSException {
            // The import is recorded in document order with the style rules. Its media list is
            // ignored, so it is imported for any media.
            rules.add(new ImportRule(uri));
        }

        /** Start of the media CSS media list. */
        public void startMedia(SACMediaList mediaList) throws CSSException {
            // The block is inactive unless one listed medium matches. An empty media list leaves
            // it inactive.
            active = false;
            for (int i=0; i<mediaList.getLength(); i++) {
                String media = mediaList.item(i);
               if ((screenEnabled && media.equalsIgnoreCase("screen")) || 
                   (printEnabled && media.equalsIgnoreCase("print")) ||
                   media.equalsIgnoreCase("all") ||
                   media.equalsIgnoreCase("pdf")) {
                    active = true;
                    break;
                }
            }
        }

        /** End of media rules */
        public void endMedia(SACMediaList media) throws CSSException {
            // Media blocks are treated as not nested, so leaving one always reactivates parsing.
            active = true;
        }

        /** Start page rule */
        public void startPage(String name, String pseudo_page) throws CSSException {
        }

        /** End page rule */
        public void endPage(String name, String pseudo_page) throws CSSException {
        }

        public void startFontFace() throws CSSException {
        }
        
        public void endFontFace() throws CSSException {
        }

        public void startSelector(SelectorList selectors) throws CSSException {
            // Skipping here also leaves currentRule null, so property events inside an inactive
            // block are ignored too.
            if (!active) return;
            currentRule = new StyleRule(selectors);
        }

        public void endSelector(SelectorList selectors) throws CSSException {
            if (!active) return;
            // The rule is added at its end, so the list follows source order of closing selectors.
            rules.add(currentRule);
            currentRule = null;
        }
        
        /* Add declaration to current rule set. */
        public void property(String name, LexicalUnit value, boolean important) throws CSSException {
            if (!active) return;
            if (currentRule != null) {
                // The name is lowercased before mapping, to match lowercase constants and keys.
                PropertyMapper.mapProperty(name.toLowerCase(), value, important, currentRule, pointScale);
            }
        }

    }

}
