package org.wellarel.html.doc.css;

import java.util.HashMap;

import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;

/**
 * This class represents a single CSS 'rule' or 'rule set': each one containing a selector
 * (or a grouped selector list of comma separated simple selectors) and a block of
 * property : value declarations.
 */

public class StyleRule extends CssConstants{

    /** The original selector list this rule was constructed from. */
    public SelectorList selectorList = null;

    /** The selector this rule applies to. */
    public Selector selector = null;
    
    /** The CSS declarations or property instructions for this rule. */
    public Declaration[] declarations = null;
  
    /** Number of declarations in this list. */  
    public int declarationCount = 0;
    
    /**
     * The initial capacity of 10 is a starting size only; declarationCount, not the array length,
     * says how many entries are filled.
     */
    public StyleRule(SelectorList selectorList) {
        this.selectorList = selectorList;
        declarations = new Declaration[10];
    }
    
    /** 
     * Constructor - parentRule is the parent for inheritable property 
     * inheritance initialization, pass null to skip it
     */
    public StyleRule(Selector selector, StyleRule parentRule, double factor) {
        this.selector = selector;
        if (parentRule != null) {
            // The array is sized to the parent's declaration count, so a child holds at most as
            // many inherited entries as the parent had filled.
            declarations = new Declaration[parentRule.declarationCount];
            inheritRules(parentRule, factor);
        } else
            declarations = new Declaration[10];
    }
    
    /** Inherit rules from parent */
    public void inheritRules(StyleRule parent, double factor) {
        // A null parent leaves this rule with no inherited declarations.
        if (parent == null) return; 
        for (int i=0; i<parent.declarationCount; i++) {
            // Null slots below declarationCount are skipped rather than passed on.
            if (parent.declarations[i] != null) {
                PropertyMapper.inheritDeclaration(parent.declarations[i], this, factor);
            }
        }
    }
    
    /** Add all declarations to map */
    public HashMap fillMap(HashMap map) {
        // With no declarations the map passed in is returned unchanged, and that may be null.
        if (declarationCount > 0) {
            if (map == null)
                map = new HashMap(declarationCount);
            for (int i=0; i<declarationCount; i++) {
                // Declarations are put in order, so a later one with the same name replaces an
                // earlier value, whatever its important flag.
                map.put(declarations[i].name, declarations[i].value);
            }
        }
        return map;
    }

    /** 
     * A declaration is an instruction to alter the style for this selector
     * in some way, by, say, overriding the font family or setting the 
     * foreground color. 
     */
    public static class Declaration {
        public String name = null;
        public Object value = null;
        public boolean important = false;
        
        public Declaration(String s, Object obj, boolean imp) {
            // Names are lowercased here, so lookups must use lowercase keys. A null name throws
            // NullPointerException.
            name = s.toLowerCase();
            value = obj;
            important = imp;
        }
        
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("\t").append(name).append(": ").append(value);
            // Debug output only; it is not meant to be parsed back as CSS.
            if (important) sb.append(" ! important");
            sb.append("\n");
            return sb.toString();
        }
    }
    
    /** Get styles as string, for debug purposes */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // The selector may be null for rules built from a selector list or an inline declaration
        // block.
        sb.append(selector).append(" {\n");
        for (int i=0; i<declarationCount; i++) {
            Declaration d = declarations[i];
            if (d != null)
                sb.append(d.toString());
        }
        sb.append("}\n");
        return sb.toString();
    }
    
}
