/*
 * Leaf syntax tree node holding a string literal's text and its source line; toString wraps the
 * text in double quotes, and accept hands the node to the visitor's atStringL.
 */
package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * String literal.
 */
public class StringL extends ASTree {
    private static final long serialVersionUID = 1L;

    protected String text;

    public StringL(String t, int lineNum) {
        super(lineNum);
        text = t;
    }

    /**
     * Returns the text enclosed by double quotations.
     */
    public String get() { return text; }

    public String toString() { return "\"" + text + "\""; }

    public void accept(Visitor v) throws CompileError { v.atStringL(this); }
}
