package org.wellarel.html.util;

/**
 * Holds a rectangle as left, top, right and bottom coordinates,
 * stored as shorts.
 */
public final class Rectangle2 {
	/**
	 * Stored as shorts: every setter and the constructor cast from int, so values outside -32768
	 * to 32767 wrap, for example 40000 becomes -25536.
	 */
	private short bottom = 0;

	private short top = 0;

	private short left = 0;

	private short right = 0;

	/**
	 * Instantiate a new rectangle initialized to the given coordinates.
	 *
	 * @param l the left coordinate
	 * @param t the top coordinate
	 * @param r the right coordinate
	 * @param b the bottom coordinate
	 * 
	 */
	public Rectangle2(int l, int t, int r, int b) {
		left = (short) l;
		top = (short) t;
		right = (short) r;
		bottom = (short) b;
	}

	/**
	 * Returns a String representation of the object. The format of the string
	 *         will be as follows: <code>[left,top,right,bottom]</code>.
	 *
	 * @return a String representation of <code>this</code>.
	 **/
	public String toString() {
		// For left 1, top 2, right 3, bottom 4 this gives "[1,2,3,4]".
		return "[".concat(left + "").concat(",").concat(top + "").concat(",")
				.concat(right + "").concat(",").concat(bottom + "").concat("]");
	}

	/**
	 * Getter for the Rectangle's right coordinate
	 * @return rectangle's right position
	 */
	public int getRight() {
		// Returns the right field.
		return right;
	}

	/**
	 * Setter for the Rectangle's right coordinate
	 * @param right right x position
	 */
	public void setRight(int right) {
		this.right = (short) right;
	}

	/**
	 * Getter for the Rectangle's bottom coordinate
	 * @return rectangle's bottom position
	 */
	public int getBottom() {
		// Returns the bottom field.
		return bottom;
	}

	/**
	 * Setter for the Rectangle's bottom coordinate
	 * @param bottom bottom y position
	 */
	public void setBottom(int bottom) {
		this.bottom = (short) bottom;
	}

	/**
	 * Getter for the Rectangle's top coordinate
	 * @return rectangle's top position
	 */
	public int getTop() {
		return top;
	}

	/**
	 * Setter for the Rectangle's top coordinate
	 * @param top top y position
	 */
	public void setTop(int top) {
		this.top = (short) top;
	}

	/**
	 * Getter for the Rectangle's left coordinate
	 * @return rectangle's left position
	 */
	public int getLeft() {
		return left;
	}

	/**
	 * Setter for the Rectangle's left coordinate
	 * @param left left x position
	 */
	public void setLeft(int left) {
		this.left = (short) left;
	}
}
