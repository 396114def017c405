/*
 * Lays out floated boxes beside the text flow in left and right lanes. addFloat queues floats, and
 * placeFloats places them below a given line: each float joins the lane of its parent box and
 * side, and a new, lower lane opens when its clear value or a lack of horizontal room requires it.
 * Line layout then asks for margins, lane ends, breakpoints and line limits at a vertical
 * position, and paint draws every lane. A float's vertical span is its getWidth, and its
 * horizontal size is its getHeight, measured against the shared height field.
 */
package org.wellarel.html.doc.view;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.wellarel.html.doc.LayoutContext;

public final class FloatManager {

    /**
     * Inner class representing a lane of floats (left or right).
     */
    public class FloatLane {

        /**
         * Box whose floats share this lane; belongsTo compares it by identity.
         */
        private Box owner;

        /**
         * FloatBoxes in insertion order; null until the first addFloat, which is why callers check
         * floats == null.
         */
        private List floats;

        private int minY = 0;

        /**
         * Vertical position shared by every float in the lane; a float's bottom is startY plus its
         * getWidth.
         */
        private int startY = 0;

        /**
         * Largest getWidth of any float added so far, so startY + maxWidth is the lane's deepest
         * bottom.
         */
        private int maxWidth = 0;

        /**
         * Horizontal reach. For a left lane it is the right edge of the latest float; for a right
         * lane it is the sum of all float getHeight values.
         */
        private int extent = 0;

        private boolean left;

        public FloatLane(Box owner, int y, boolean left) {
            this.owner = owner;
            this.left = left;
            startY = y;
        }

        /**
         * Walks from the newest float back, collecting each bottom startY + getWidth, and stops at
         * the first one that is not deeper than the last one collected, so the list strictly
         * increases. Example: startY 100 with widths 80 then 50 gives 150, 180; widths 50 then 80
         * give only 180.
         */
        public List getBreakpoints() {
            List l = new ArrayList();
            if (floats == null || floats.isEmpty()) {
                return l;
            }
            int add = 0;
            Object[] oa = floats.toArray();
            for (int i = oa.length - 1; i >= 0; --i) {
                FloatBox fb = (FloatBox) oa[i];
                int y = startY + fb.getWidth();
                if (y <= add) {
                    break;
                }
                add = y;
                l.add(new Integer(y));
            }
            return l;
        }

        /**
         * Finds the newest float whose bottom lies past y. A left float yields its right edge
         * (offset + getHeight); a right float yields height minus its offset. With no such float
         * it returns 0. floats must be non-null; getLeftMargin and getRightMargin only call this
         * when y falls in the lane's span, which needs a float.
         */
        public int getClearanceAt(int y) {
            Object[] oa = floats.toArray();
            for (int i = oa.length - 1; i >= 0; --i) {
                FloatBox fb = (FloatBox) oa[i];
                if (startY + fb.getWidth() > y) {
                    if (fb.left) {
                        return fb.getOffset() + fb.getHeight();
                    } else {
                        return height - fb.getOffset();
                    }
                }
            }
            return 0;
        }

        /**
         * First offers the newest float's bottom, then the lane's deepest bottom, each only if
         * strictly between y and ylimit; otherwise it returns ylimit. Example: startY 100, last
         * width 40, maxWidth 90, y 120, ylimit 300 gives 140; with y 150 it gives 190.
         */
        public int findFreeY(int y, int ylimit) {
            if (floats == null || floats.isEmpty()) {
                return ylimit;
            }
            FloatBox fbx = (FloatBox) floats.get(floats.size() - 1);
            int y1 = startY + fbx.getWidth();
            int y2 = startY + maxWidth;
            if (y1 > y && y1 < ylimit) {
                return y1;
            }
            if (y2 > y && y2 < ylimit) {
                return y2;
            }
            return ylimit;
        }

        /**
         * Every float in a lane is placed at startY. A left float takes x from the context's left
         * indent at startY, and extent becomes its right edge. A right float is aligned against
         * the right indent within height, and extent grows by its getHeight.
         */
        public void addFloat(FloatBox fb) {
            int getx;
            if (floats == null) {
                floats = new ArrayList();
            }
            if (left) {
                getx = context.getLeftIndent(startY);
                extent = getx + fb.getHeight();
            } else {
                getx = height 
                        - context.getRightIndent(startY) 
                        - fb.getHeight();
                extent += fb.getHeight();
            }
            fb.setPosition(getx, startY);
            maxWidth = Math.max(maxWidth, fb.getWidth());
            minY = Math.min(minY, getx);
            floats.add(fb);
        }

        public void paint(int x, int y, Rectangle clip, Graphics g) {
            if (floats == null) {
                return;
            }
            Iterator it = floats.iterator();
            while (it.hasNext()) {
                FloatBox fb = (FloatBox) it.next();
                fb.paint(x, y, clip, g);
            }
        }

        /**
         * Right edge of the lane's first float, or 0 for an empty lane; getTotalHeight uses this
         * for right lanes.
         */
        public int getFirstEnd() {
            if (floats == null || floats.isEmpty()) {
                return 0;
            }
            FloatBox b = (FloatBox) floats.get(0);
            return b.getOffset() + b.getHeight();
        }

        public int getMaxWidth() {
            return maxWidth;
        }

        public int getExtent() {
            return extent;
        }

        public int getStartY() {
            return startY;
        }

        public boolean belongsTo(Box box) {
            return box == owner;
        }
    }

    // context and collected properties
    private LayoutContext context;

    /**
     * Horizontal size that floats are fitted against. It starts at the client size and addFloat
     * widens it to the largest float getHeight.
     */
    public int height;

    /**
     * Floats queued by addFloat; each placeFloats call empties it.
     */
    private List pendingFloats;

    /**
     * Left lanes in creation order; null until the first left lane is created, as rightLanes is
     * for the right side.
     */
    private List leftLanes;

    private List rightLanes;
    
    public FloatManager(LayoutContext context, int clientHeight) {
        this.height = clientHeight;
        this.context = context;
        pendingFloats = new ArrayList();
    }

    public boolean isEmpty() {
        return (leftLanes == null || leftLanes.isEmpty()) && (rightLanes == null || rightLanes.isEmpty());
    }
    
    // places the pending floats into the left and right lanes below the given line
    public void placeFloats(LineBox line) {
        // ll and lr are the next free positions for left and right floats, starting at the line's
        // top plus its getWidth. Every update keeps them at or below their previous value, so
        // later floats in the same call never start above earlier ones.
        int ll = line.getTop() + line.getWidth();
        int lr = ll;
        List pf = pendingFloats;
        for (Iterator iter = pf.iterator(); iter.hasNext();) {
            FloatBox fb = (FloatBox) iter.next();
            Box scope = fb.parent;
            // findLane returns this parent's newest lane on the float's side; if there is none,
            // one starts at the current position and is registered. That lane can be replaced
            // below and then stays empty, which is why other methods skip lanes with null floats.
            FloatLane fl = findLane(scope, fb.left);
            if (fl == null) {
                fl = new FloatLane(scope, fb.left ? ll : lr, fb.left);
                if (fb.left) {
                    if (leftLanes == null) {
                        leftLanes = new ArrayList();
                    }
                    leftLanes.add(fl);
                } else {
                    if (rightLanes == null) {
                        rightLanes = new ArrayList();
                    }
                    rightLanes.add(fl);
                }
            }

            // seek is true when clear names this float's side or both; such a float always opens a
            // new lane below the existing lanes on its side.
            String clear = fb.getClear();
            boolean seek;
            if (fb.left) {
                seek = "left".equalsIgnoreCase(clear);
                if (!seek && "both".equalsIgnoreCase(clear)) {
                    seek = true;
                }
            } else {
                seek = "right".equalsIgnoreCase(clear);
                if (!seek && "both".equalsIgnoreCase(clear)) {
                    seek = true;
                }
            }

            int ys = 0;
            if (!seek) {
                // Without clearance, the free horizontal room at the current position decides: if
                // it is smaller than the float's getHeight, a lower position is searched.
                ys = getAvailableY(fb.left ? ll : lr);
            }
            if (seek || ys < fb.getHeight()) {
                // A float at least as large as height cannot share a row, so both positions move
                // below every lane and the new lane starts at the lower of the two. Example: left
                // end 300 and right end 250 give a lane at 300.
                if (fb.getHeight() >= height) {
                    ll = getLeftEnd(ll);
                    lr = getRightEnd(lr);
                    fl = new FloatLane(scope, Math.max(ll, lr),
                            fb.left);
                } else {
                    if (seek) {
                        if (fb.left) {
                            ll = getLeftEnd(ll);
                        } else {
                            lr = getRightEnd(lr);
                        }
                    } else {
                        if (fb.left) {
                            // Searches between the current position and this side's deepest lane
                            // bottom for the first breakpoint with enough room.
                            ll = findFloatPosition(ll,
                                    getLeftEnd(ll), fb);
                        } else {
                            lr = findFloatPosition(lr,
                                    getRightEnd(lr), fb);
                        }
                    }
                    fl = new FloatLane(scope,
                            fb.left ? ll : lr, fb.left);
                }
                if (fb.left) {
                    leftLanes.add(fl);
                } else {
                    rightLanes.add(fl);
                }
            }

            fl.addFloat(fb);
        }
        // Emptying the queue makes hasPendingFloats false until the next addFloat;
        // hasPendingFloats ignores its line argument.
        pendingFloats.clear();
    }

    public void addFloat(FloatBox fb) {
        pendingFloats.add(fb);
        // Raising height here keeps getAvailableY and right-lane placement measured against at
        // least the widest float.
        int h = fb.getHeight();
        height = Math.max(height, h);
    }

    public boolean hasPendingFloats(LineBox line) {
        return !pendingFloats.isEmpty();
    }

    /**
     * Collects candidate y values: breakpoints of same-side lanes from the newest back until one
     * starts above fmin, plus those of the newest opposite-side lane, kept sorted. It returns fmax
     * when there are none. Otherwise it returns the first breakpoint greater than fmin with room
     * for the float's getHeight, or else the larger of the last breakpoint and fmin.
     */
    private int findFloatPosition(int fmin, int fmax, FloatBox fb) {
        List laneFloats;
        List laneDeceit;
        if (fb.left) {
            laneFloats = leftLanes;
            laneDeceit = rightLanes;
        } else {
            laneFloats = rightLanes;
            laneDeceit = leftLanes;
        }
        List l = null;
        if (laneFloats != null && !laneFloats.isEmpty()) {
            Object[] oa = laneFloats.toArray();
            for (int i = oa.length - 1; i >= 0; --i) {
                FloatLane fl = (FloatLane) oa[i];
                if (fl.floats == null) {
                    continue;
                }
                if (fl.startY < fmin) {
                    break;
                }
                if (l == null) {
                    l = fl.getBreakpoints();
                } else {
                    l.addAll(fl.getBreakpoints());
                    Collections.sort(l);
                }
            }
        }
        if (laneDeceit != null && !laneDeceit.isEmpty()) {
            FloatLane fl = (FloatLane) laneDeceit.get(laneDeceit.size() - 1);
            if (l == null) {
                l = fl.getBreakpoints();
            } else {
                l.addAll(fl.getBreakpoints());
                Collections.sort(l);
            }
        }
        if (l == null) {
            return fmax;
        }
        Iterator it = l.iterator();
        int tmp = 0;
        while (it.hasNext()) {
            Integer i = (Integer) it.next();
            tmp = i.intValue();
            if (tmp <= fmin) {
                continue;
            }
            int space = getAvailableY(tmp);
            if (space >= fb.getHeight()) {
                return tmp;
            }
        }
        return Math.max(tmp, fmin);
    }

    /**
     * Works like findFloatPosition, but uses breakpoints from every lane on both sides and
     * requires tr_clear_position of free room. With no breakpoints it returns fmax; if none
     * qualifies, it returns the largest breakpoint, even when that is not greater than fmin.
     */
    public int findClearance(int fmin, int fmax,
            int tr_clear_position) {
        List l = new ArrayList();
        if (leftLanes != null && !leftLanes.isEmpty()) {
            Iterator iter = leftLanes.iterator();
            while (iter.hasNext()) {
                FloatLane fl = (FloatLane) iter.next();
                if (fl.floats == null) {
                    continue;
                }
                l.addAll(fl.getBreakpoints());
            }
        }
        if (rightLanes != null && !rightLanes.isEmpty()) {
            Iterator iter = rightLanes.iterator();
            while (iter.hasNext()) {
                FloatLane fl = (FloatLane) iter.next();
                if (fl.floats == null) {
                    continue;
                }
                l.addAll(fl.getBreakpoints());
            }
        }
        if (l.isEmpty()) {
            return fmax;
        }
        Collections.sort(l);
        Iterator it = l.iterator();
        int tmp = 0;
        while (it.hasNext()) {
            Integer i = (Integer) it.next();
            tmp = i.intValue();
            if (tmp > fmin) {
                int space = getAvailableY(tmp);
                if (space >= tr_clear_position) {
                    return tmp;
                }
            }
        }
        return tmp;
    }

    /**
     * Free horizontal room at y is height minus the context's left and right indents. Example: 600
     * - 40 - 100 = 460.
     */
    private int getAvailableY(int y) {
        int x = context.getLeftIndent(y);
        int xend = context.getRightIndent(y);
        return height - xend - x;
    }

    /**
     * Only lanes whose span from startY to startY + maxWidth contains topy count. The result is
     * the largest clearance among them, or 0 when none matches.
     */
    public int getLeftMargin(int topy) {
        if (leftLanes == null) {
            return 0;
        }
        int res = 0;
        Iterator it = leftLanes.iterator();
        while (it.hasNext()) {
            FloatLane fl = (FloatLane) it.next();
            if (topy >= fl.getStartY()
                    && topy < fl.getStartY() + fl.getMaxWidth()) {
                int m = fl.getClearanceAt(topy);
                res = Math.max(res, m);
            }
        }
        return res;
    }

    public int getRightMargin(int topy) {
        if (rightLanes == null) {
            return 0;
        }
        int res = 0;
        Iterator it = rightLanes.iterator();
        while (it.hasNext()) {
            FloatLane fl = (FloatLane) it.next();
            if (topy >= fl.getStartY()
                    && topy < fl.getStartY() + fl.getMaxWidth()) {
                int m = fl.getClearanceAt(topy);
                res = Math.max(res, m);
            }
        }
        return res;
    }

    /**
     * Returns the start of the first left lane whose span contains wl, so a position inside a lane
     * moves back to where that lane begins. Outside all lanes, wl comes back unchanged.
     */
    public int snapToLeftLane(int wl) {
        if (leftLanes == null) {
            return wl;
        }
        Iterator it = leftLanes.iterator();
        while (it.hasNext()) {
            FloatLane fl = (FloatLane) it.next();
            if (wl < fl.getStartY() || wl >= fl.getMaxWidth() 
                    + fl.getStartY()) {
                continue;
            }
            return fl.getStartY();
        }
        return wl;
    }

    public int snapToRightLane(int wr) {
        if (rightLanes == null) {
            return wr;
        }
        Iterator it = rightLanes.iterator();
        while (it.hasNext()) {
            FloatLane fl = (FloatLane) it.next();
            if (wr < fl.getStartY() || wr >= fl.getMaxWidth()
                    + fl.getStartY()) {
                continue;
            }
            return fl.getStartY();
        }
        return wr;
    }

    /**
     * When several lanes on the side share the scope, the last one in the list wins.
     */
    private FloatLane findLane(Box scope, boolean left) {
        List lanes;
        if (left) {
            lanes = leftLanes;
        } else {
            lanes = rightLanes;
        }
        FloatLane res = null;
        if (lanes != null) {
            Iterator it = lanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                if (fl.belongsTo(scope)) {
                    res = fl;
                }
            }
        }
        return res;
    }

    /**
     * Deepest bottom among all left lanes, never less than top.
     */
    public int getLeftEnd(int top) {
        int res = 0;
        if (leftLanes != null) {
            Iterator it = leftLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getStartY() + fl.getMaxWidth());
            }
        }
        return Math.max(top, res);
    }

    public int getRightEnd(int top) {
        int res = 0;
        if (rightLanes != null) {
            Iterator it = rightLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getStartY() + fl.getMaxWidth());
            }
        }
        return Math.max(top, res);
    }

    /**
     * Latest startY among the left lanes, never less than top.
     */
    public int getLeftStart(int top) {
        int res = 0;
        if (leftLanes != null) {
            Iterator it = leftLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getStartY());
            }
        }
        return Math.max(top, res);
    }

    public int getRightStart(int top) {
        int res = 0;
        if (rightLanes != null) {
            Iterator it = rightLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getStartY());
            }
        }
        return Math.max(top, res);
    }

    public int getMaxEnd(int top) {
        return Math.max(top, Math.max(getLeftEnd(top), getRightEnd(top)));
    }

    /**
     * Takes the largest of the left lanes' extent and the right lanes' first-float right edge.
     */
    public int getTotalHeight() {
        int res = 0;
        if (leftLanes != null) {
            Iterator it = leftLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getExtent());
            }
        }
        if (rightLanes != null) {
            Iterator it = rightLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                res = Math.max(res, fl.getFirstEnd());
            }
        }
        return res;
    }

    /**
     * Only the newest left lane is consulted, but every right lane is; the smallest limit offered
     * wins.
     */
    public int getLineLimit(int startY, int endY) {
        int res = endY;
        if (leftLanes != null && !leftLanes.isEmpty()) {
            FloatLane fl = (FloatLane) leftLanes.get(leftLanes
                    .size() - 1);
            res = fl.findFreeY(startY, endY);
        }
        if (rightLanes != null) {
            Iterator it = rightLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                int freeY = fl.findFreeY(startY, endY);
                res = Math.min(res, freeY);
            }
        }
        return res;
    }

    /**
     * All left lanes paint before any right lane, and each float gets the same x, y, clip and
     * graphics.
     */
    public void paint(int x, int y, Rectangle clip, Graphics g) {
        if (leftLanes != null) {
            Iterator it = leftLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                fl.paint(x, y, clip, g);
            }
        }
        if (rightLanes != null) {
            Iterator it = rightLanes.iterator();
            while (it.hasNext()) {
                FloatLane fl = (FloatLane) it.next();
                fl.paint(x, y, clip, g);
            }
        }
    }
}
