/*
 * Wraps an AWT Color for the chart code. It can be built from red, green and blue values, from a
 * Color, or from a colour name or numeric string. Name lookup upper-cases the text and tests it
 * against inherited name constants in order; a match gives either a standard Color or a packed RGB
 * value unpacked by a(int). Text matching no constant is decoded as a number, falling back to
 * black. if_ and a return new instances rather than changing this one.
 */
package com.peltanor.rchart.e.b;

import java.awt.Color;

import com.peltanor.rchart.e.h;

public class i extends h {
	/**
	 * Holds the colour that every getter reads. It is set only during construction, since both a
	 * methods are private and called only from the constructor.
	 */
	private Color ak;

	/**
	 * A String goes through name lookup. Any other argument is cast to Color, so a different type
	 * throws ClassCastException.
	 */
	public i(Object color) {

		if (color instanceof String)
			a((String) color);
		else
			this.ak = (Color) color;
	}

	/**
	 * Each component must be 0 to 255, or the Color constructor throws IllegalArgumentException.
	 */
	public i(int red, int green, int blue) {
		ak = new Color(red, green, blue);
	}

	@Override
	public int try_() {
		// Returns the red component, from 0 to 255. do_ and new_ return blue and green the same
		// way.
		return ak.getRed();
	}

	@Override
	public int do_() {
		return ak.getBlue();
	}

	@Override
	public int new_() {
		return ak.getGreen();
	}

	// Sets the colour from a packed 0xRRGGBB value.
	private void a(int colorValue) {
		// Example: 0x123456 gives red 0x12 (18), green 0x34 (52) and blue 0x56 (86). The masks
		// also discard any bits above the low 24.
		final int red = (colorValue >> 16) & 0xFF;
		final int green = (colorValue >> 8) & 0xFF;
		final int blue = colorValue & 0xFF;
		ak = new Color(red, green, blue);
	}

	private void a(final String colorName) {

		// Upper-casing means the caller's case does not matter for the constant comparisons. The
		// chain stops at the first constant that compares equal, and that branch decides the
		// colour.
		final String aColorName = colorName.toUpperCase();

		if (aColorName.compareTo(ab) == 0)
			ak = Color.red;

		else if (aColorName.compareTo(i) == 0)
			ak = Color.black;

		else if (aColorName.compareTo(else_) == 0)
			ak = Color.blue;

		else if (aColorName.compareTo(aj) == 0)
			ak = Color.cyan;

		else if (aColorName.compareTo(do_) == 0)
			ak = Color.darkGray;

		else if (aColorName.compareTo(j) == 0)
			ak = Color.gray;

		else if (aColorName.compareTo(ah) == 0)
			ak = Color.green;

		else if (aColorName.compareTo(T) == 0)
			ak = Color.lightGray;

		else if (aColorName.compareTo(s) == 0)
			ak = Color.magenta;

		else if (aColorName.compareTo(d) == 0)
			ak = Color.orange;

		else if (aColorName.compareTo(W) == 0)
			ak = Color.pink;

		else if (aColorName.compareTo(c) == 0)
			ak = Color.white;

		else if (aColorName.compareTo(goto_) == 0)
			ak = Color.yellow;

		else if (aColorName.compareTo(Z) == 0)
			a(0x00FF00);

		else if (aColorName.compareTo(v) == 0)
			a(0x808000);

		else if (aColorName.compareTo(char_) == 0)
			a(0x800000);

		else if (aColorName.compareTo(D) == 0)
			a(0x000080);

		else if (aColorName.compareTo(p) == 0)
			a(0x800080);

		else if (aColorName.compareTo(m) == 0)
			a(0x008080);

		else if (aColorName.compareTo(void_) == 0)
			a(0xFF00FF);

		else if (aColorName.compareTo(if_) == 0)
			a(0x00FFFF);

		else if (aColorName.compareTo(y) == 0)
			a(0xF0F8FF);

		else if (aColorName.compareTo(C) == 0)
			a(0xFAEBD7);

		else if (aColorName.compareTo(for_) == 0)
			a(0x7FFFD4);

		else if (aColorName.compareTo(Y) == 0)
			a(0xF0FFFF);

		else if (aColorName.compareTo(long_) == 0)
			a(0xF5F5DC);

		else if (aColorName.compareTo(I) == 0)
			a(0x8A2BE2);

		else if (aColorName.compareTo(Q) == 0)
			a(0xA52A2A);

		else if (aColorName.compareTo(ac) == 0)
			a(0xDEB887);

		else if (aColorName.compareTo(ae) == 0)
			a(0xFF7F50);

		else if (aColorName.compareTo(aj) == 0)
			a(0x00FFFF);

		else if (aColorName.compareTo(U) == 0)
			a(0xB8860B);

		else if (aColorName.compareTo(k) == 0)
			a(0x006400);

		else if (aColorName.compareTo(ai) == 0)
			a(0x556B2F);

		else if (aColorName.compareTo(E) == 0)
			a(0xFF8C00);

		else if (aColorName.compareTo(x) == 0)
			a(0x9932CC);

		else if (aColorName.compareTo(r) == 0)
			a(0xE9967A);

		else if (aColorName.compareTo(N) == 0)
			a(0x00CED1);

		else if (aColorName.compareTo(int_) == 0)
			a(0x9400D3);

		else if (aColorName.compareTo(ad) == 0)
			a(0xFF1493);

		else if (aColorName.compareTo(q) == 0)
			a(0x00BFFF);

		else if (aColorName.compareTo(n) == 0)
			a(0x228B22);

		else if (aColorName.compareTo(P) == 0)
			a(0xFFD700);

		else if (aColorName.compareTo(z) == 0)
			a(0xDAA520);

		else if (aColorName.compareTo(f) == 0)
			a(0xADFF2F);

		else if (aColorName.compareTo(t) == 0)
			a(0xFF69B4);

		else if (aColorName.compareTo(G) == 0)
			a(0xCD5C5C);

		else if (aColorName.compareTo(h_2) == 0)
			a(0xFFFFF0);

		else if (aColorName.compareTo(ag) == 0)
			a(0xF0E68C);

		else if (aColorName.compareTo(F) == 0)
			a(0xE6E6FA);

		else if (aColorName.compareTo(K) == 0)
			a(0x7CFC00);

		else if (aColorName.compareTo(J) == 0)
			a(0xADD8E6);

		else if (aColorName.compareTo(O) == 0)
			a(0xF08080);

		else if (aColorName.compareTo(u) == 0)
			a(0xE0FFFF);

		else if (aColorName.compareTo(T) == 0)
			a(0xD3D3D3);

		else if (aColorName.compareTo(b_3) == 0)
			a(0xFFB6C1);

		else if (aColorName.compareTo(B) == 0)
			a(0xFFA07A);

		else if (aColorName.compareTo(aa) == 0)
			a(0x87CEFA);

		else if (aColorName.compareTo(R) == 0)
			a(0xFFFFE0);

		else if (aColorName.compareTo(L) == 0)
			a(0x32CD32);

		else if (aColorName.compareTo(s) == 0)
			a(0xFF00FF);

		else if (aColorName.compareTo(S) == 0)
			a(0x0000CD);

		else if (aColorName.compareTo(case_) == 0)
			a(0x9370DB);

		else if (aColorName.compareTo(V) == 0)
			a(0x191970);

		else if (aColorName.compareTo(d) == 0)
			a(0xFFA500);

		else if (aColorName.compareTo(g) == 0)
			a(0xFF4500);

		else if (aColorName.compareTo(byte_) == 0)
			a(0xDA70D6);

		else if (aColorName.compareTo(new_) == 0)
			a(0x98FB98);

		else if (aColorName.compareTo(try_) == 0)
			a(0xAFEEEE);

		else if (aColorName.compareTo(o) == 0)
			a(0xDB7093);

		else if (aColorName.compareTo(W) == 0)
			a(0xFFC0CB);

		else if (aColorName.compareTo(w) == 0)
			a(0xDDA0DD);

		else if (aColorName.compareTo(p) == 0)
			a(0xA020F0);

		else if (aColorName.compareTo(a) == 0)
			a(0xFA8072);

		else if (aColorName.compareTo(H) == 0)
			a(0x2E8B57);

		else if (aColorName.compareTo(A) == 0)
			a(0xA0522D);

		else if (aColorName.compareTo(l) == 0)
			a(0x87CEEB);

		else if (aColorName.compareTo(X) == 0)
			a(0x00FF7F);

		else if (aColorName.compareTo(af) == 0)
			a(0x40E0D0);

		else if (aColorName.compareTo(M) == 0)
			a(0xEE82EE);

		else if (aColorName.compareTo(e) == 0)
			a(0x9ACD32);
		else
			try {
				// Reached only when no constant matches. Empty text gives black directly.
				// Otherwise Color.decode reads the text as an integer, so "#0000FF" and "0xFF"
				// both give a colour with blue 255.
				if (aColorName.length() == 0) {
					ak = Color.black;
				} else {
					ak = Color.decode(aColorName.toLowerCase());
				}
			} catch (Exception err) {
				// Text that is not a number, such as an unknown name, makes decode throw. The
				// trace is printed and black is used, so the object still ends up holding a
				// colour.
				err.printStackTrace();

				ak = Color.black;
			}

	}

	/**
	 * Returns the stored Color object itself, not a copy.
	 */
	public Color byte_() {
		return ak;
	}

	@Override
	public h if_() {
		// Color.darker scales each component by 0.7 and truncates, so (200, 100, 50) becomes (140,
		// 70, 35). The result is wrapped through the Object constructor's Color branch.
		return new i(ak.darker());
	}

	@Override
	public h a() {
		// Color.brighter divides each component by 0.7, capped at 255, so (200, 100, 50) becomes
		// (255, 142, 71). Pure black becomes (3, 3, 3) instead of staying black.
		return new i(ak.brighter());
	}

}
