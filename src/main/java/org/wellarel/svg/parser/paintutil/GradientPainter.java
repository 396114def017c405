/*
 * Installs a gradient paint on the graphics context, sized to the box given by x, y, width and
 * height. The single static method copies the stop colours and offsets into arrays and resolves
 * each relative coordinate against the box. It then builds either a linear or a radial paint with
 * no cycling, passing the gradient's transform when one is set. When the stops or radius are
 * unusable it returns early and leaves the current paint of g2 as it was.
 */
package org.wellarel.svg.parser.paintutil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;

import org.wellarel.svg.parser.Gradient;

public class GradientPainter {

	public static void paintGradient(Gradient gradient, float x, float y, float width, float height, Graphics2D g2) {
		// Java2D gradient paints reject fewer than two colours, so this returns early rather than
		// letting the constructor throw.
		if (gradient.stopColors.size() < 2 || gradient.stopOffsets.size() < 2) {
			return;
		}
		Color[] fractionColors = new Color[gradient.stopColors.size()];
		for (int i = 0; i < fractionColors.length; i++) {
			fractionColors[i] = (Color) gradient.stopColors.get(i);
		}
		// The paint constructors need as many fractions as colours, rising from 0 to 1, so the
		// offsets must arrive in that order.
		float[] fractions = new float[gradient.stopOffsets.size()];
		for (int i = 0; i < fractions.length; i++) {
			Object o = gradient.stopOffsets.get(i);
			// A null offset leaves its fraction at the array default of 0.
			if (o != null) {
				fractions[i] = ((Float) o).floatValue();
			}
		}
		
		if (gradient.isLinear) {
			float t_x1;
			float t_y1;
			float t_x2;
			float t_y2;
			
			if (gradient.x1Relative) {
				// A relative value is a fraction of the box; with x 10, width 200 and x1 0.25 the
				// result is 10 + 50 = 60.
				t_x1 = x + gradient.x1.floatValue() * width;
			} else {
				t_x1 = gradient.x1.floatValue();
			}
			
			if (gradient.y1Relative) {
				t_y1 = y + gradient.y1.floatValue() * height;
			} else {
				t_y1 = gradient.y1.floatValue();
			}
			
			if (gradient.x2Relative) {
				t_x2 = x + gradient.x2.floatValue() * width;
			} else {
				t_x2 = gradient.x2.floatValue();
			}
			
			if (gradient.y2Relative) {
				t_y2 = y + gradient.y2.floatValue() * height;
			} else {
				t_y2 = gradient.y2.floatValue();
			}
			
			LinearGradientPaint paint = null;
			// Only the point-based constructor accepts an AffineTransform, so SRGB is passed
			// explicitly here to match the default of the short form.
			if (gradient.transform != null) {
				// needed to apply a transform to the gradient
				Point2D.Float p1 = new Point2D.Float(t_x1, t_y1);
				Point2D.Float p2 = new Point2D.Float(t_x2, t_y2);
				paint = new LinearGradientPaint(p1, p2, fractions, fractionColors, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gradient.transform);
			} else {
				paint = new LinearGradientPaint(t_x1, t_y1, t_x2, t_y2, fractions, fractionColors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
			}
			g2.setPaint(paint);
		} else {
			float t_cx;
			float t_cy;
			float t_fx;
			float t_fy;
			float t_radius;
			
			// Relative values are resolved against the box as in the linear branch; absolute
			// values are used as given.
			if (gradient.cxRelative) {
				t_cx = x + gradient.cx.floatValue() * width;
			} else {
				t_cx = gradient.cx.floatValue();
			}
			
			if (gradient.cyRelative) {
				t_cy = y + gradient.cy.floatValue() * height;
			} else {
				t_cy = gradient.cy.floatValue();
			}
			
			if (gradient.fxRelative) {
				t_fx = x + gradient.fx.floatValue() * width;
			} else {
				t_fx = gradient.fx.floatValue();
			}
			
			if (gradient.fyRelative) {
				t_fy = y + gradient.fy.floatValue() * height;
			} else {
				t_fy = gradient.fy.floatValue();
			}
			
			if (gradient.radiusRelative) {
				// A relative radius scales by width alone; radius 0.5 in a 200 by 100 box gives
				// 100.
				t_radius = gradient.radius.floatValue() * width;
			} else {
				t_radius = gradient.radius.floatValue();
			}
			
			// RadialGradientPaint rejects a radius that is not positive, so such a gradient leaves
			// the paint unchanged.
			if (t_radius <= 0) {
				return;
			}
			
			RadialGradientPaint paint = null;
			if (gradient.transform != null) {
				// needed to apply a transform to the gradient
				Point2D.Float center = new Point2D.Float(t_cx, t_cy);
				Point2D.Float focus = new Point2D.Float(t_fx, t_fy);
				paint = new RadialGradientPaint(center, t_radius, focus, fractions, fractionColors, MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, gradient.transform);
			} else {
				paint = new RadialGradientPaint(t_cx, t_cy, t_radius, t_fx, t_fy, fractions, fractionColors, MultipleGradientPaint.CycleMethod.NO_CYCLE);
			}
			g2.setPaint(paint);
		}
	}
}
