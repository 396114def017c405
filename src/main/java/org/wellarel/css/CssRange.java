/*
 * Pairs two expressions that print as left~right. When either side is null, resolve() returns a
 * CssNullResult and weight() returns 0. Otherwise both sides are resolved or weighed and the
 * results are combined.
 */
package org.wellarel.css;

import java.io.PrintWriter;

public class CssRange extends CssExpr {
    private CssExpr left;
    private CssExpr right;

    CssRange(CssExpr left, CssExpr right) {
        this.left = left;
        this.right = right;
    }

    public CssResult resolve() {
        if (left == null || right == null)
            return new CssNullResult(null);
        else
            return new CssCombinedResult(this, left.resolve(), right.resolve());
    }

    public int weight() {
        if (left == null || right == null)
            return 0;
        else
            return weight(left.weight(), right.weight());
    }

    public void print(PrintWriter os) {
        if (left != null)
            left.print(os);
        else
            os.print("NULL");

        // The tilde is printed even when a side is null, which gives output such as NULL~x.
        os.print("~");

        if (right != null)
            right.print(os);
        else
            os.print("NULL");
    }

}
