package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A leaf node representing a keyword (reserved word).  The token
 * identifier of the keyword is stored in this node.
 */
public class Keyword extends ASTree {
    private static final long serialVersionUID = 1L;

    protected int tokenId;

    /**
     * token is stored as given and returned unchanged by get().
     */
    public Keyword(int token, int lineNum) {
        super(lineNum);
        tokenId = token;
    }

    /**
     * Returns the token identifier representing this keyword.
     */
    public int get() {
        return tokenId;
    }

    /**
     * Prints only the numeric token id, not the keyword's spelling, e.g. "id:" followed by the
     * number.
     */
    public String toString() {
        return "id:" + tokenId;
    }

    public void accept(Visitor v) throws CompileError { v.atKeyword(this); }
}
