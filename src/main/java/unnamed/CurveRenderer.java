package unnamed;

import java.awt.Graphics;
import java.awt.Polygon;

/**
 * The {@code CurveRenderer} class draws the points of a {@link PlotSeries} as a
 * curve. By extending {@link SeriesPlot}, this class adds the ability to render
 * cubic splines, B-splines and a straight line fitted by least squares, depending
 * on the curve type selected. The strategy applied is dictated by the {@code curveType}
 * property of the associated {@link PlotSeries}. Each drawing method computes the necessary
 * points for the chosen curve type and renders them using the line style of the series.
 * <p>
 * Methods:
 * <ul>
 *   <li>{@link #paintLines(Graphics, int[][], PlotSeries)} - Renders the series as a curve.</li>
 *   <li>{@link #drawCubicSpline(Graphics, int[][], PlotSeries)} - Renders the series as a cubic spline.</li>
 *   <li>{@link #drawBSpline(Graphics, int[][], PlotSeries)} - Renders the series as a B-spline.</li>
 *   <li>{@link #drawPolynomialFit(Graphics, int[][], PlotSeries)} - Renders the series as a linear polynomial fit.</li>
 * </ul>
 *
 * @see SeriesPlot
 * @see PlotSeries
 */
public class CurveRenderer extends SeriesPlot { 
	/** Axis mode required by this strategy */
	public static int requiredMode = 1;
	/**
	 * Number of straight pieces each spline segment is drawn with; the point arrays in both spline
	 * methods scale with it.
	 */
	public int stepsPerSegment = 24;
	/**
	 * Calculates the value of the basis function of a B-spline.
	 * @param j Position of the control point relative to the current segment
	 * @param u Offset within the segment (0..1)
	 * @return Weight of the control point for this position on the curve
	 */
	private float basisWeight(int j, float u) {
		    // Uniform cubic B-spline basis. For any u the four weights sum to 1. At u=0 they are
		    // 1/6, 4/6, 1/6, 0, and at u=1 they are 0, 1/6, 4/6, 1/6.
		    switch (j) {
		    case -2 : return ((((-u+3)*u-3)*u+1)/6);
		    case -1 : return (((3*u-6)*u*u+4)/6);
		    case 0 : return (((-3*u + 3) * u + 3)*u + 1)/6;
		    case 1 : return (u*u*u/6);
		    }
		    // Any j outside -2..1 gets no weight.
		    return 0;	     
		}
	/**
	 * Reads columns k-2..k+1 of p, so k must lie in 2..p[0].length-2. The sum is rounded to whole
	 * pixels.
	 */
	private int[] interpolatePoint(int k, float u, int[][] p) {
	    float x = 0.0f;
	    float y = 0.0f;
	    for (int j = -2; j <= 1; j++) {
	    	x += basisWeight(j, u)* p[0][k+j];
	    	y += basisWeight(j, u)* p[1][k+j];
	    }	      
	    int point[] = new int[2];
	    point[0] = Math.round(x);
	    point[1] = Math.round(y);      
	    return  point;
	}
	/**
	 * Least squares through the normal equations (XᵀX)⁻¹Xᵀy. Column j of X holds x^j, so with
	 * degree 1 the columns are 1 and x. Fewer than two distinct x values leave no unique solution.
	 */
	private void drawPolynomialFit(Graphics g, int p[][], PlotSeries series) {
		int n = p[0].length;
		int degree = 1;
		Matrix x = new Matrix(n,degree+1);
		Matrix y = new Matrix (n,1);
	      
		for (int i =0; i < n; i++) {
			for (int j= 0; j <= degree; j++)
		    x.set (i,j, Math.pow(p[0][i], j));
			y.set (i,0, p[1][i]);
			}
			Matrix xt = x.transpose();
			Matrix a = xt.multiply(x).invert().multiply(xt).multiply(y);
			// a holds the intercept in row 0 and the slope in row 1.
			double k = a.get(0,0);
			double b = a.get(1,0);
			
			// The line runs only between the x of the first and last point, not between the
			// smallest and largest x.
			int y1 = (int)Math.round(k + p[0][0] * b);
			int y2 = (int)Math.round(k + p[0][n-1] * b);
			series.lineStyle.drawColoredLine(g, p[0][0], y1, p[0][n-1], y2);
	    }
	private void drawBSpline(Graphics g, int p[][], PlotSeries series) {
		  // The first and last points are doubled. With u=0 at k=2 the curve starts at 5/6·p0 +
		  // 1/6·p1, so it is pulled close to the end points but does not pass through them.
		  int np = p[0].length+2; //add virtual points
	      int [][]p2 = new int[2][np];	    
	      for (int i =0; i < p[0].length; i++) {
	    	  p2[0][i+1] = p[0][i];
	    	  p2[1][i+1] = p[1][i];
	    	  }
	      p2[0][0] = p2[0][1];
		  p2[1][0] = p2[1][1];
		  p2[0][p2[0].length-1] = p[0][p[0].length-1];
		  p2[1][p2[0].length-1] = p[1][p[0].length-1];
	      	          
	      // Holds steps*(segments)+1 curve points plus two closing vertices for the fill. For
	      // example, 4 points give 3 segments and 24*3+1+2 = 75 slots.
	      int s2[]= new int[stepsPerSegment*(p2[0].length-3)+1+2];	      
	      int t2[]= new int[stepsPerSegment*(p2[0].length-3)+1+2];
	      
	      Polygon poly = new Polygon();	      
	      int k;	      
	      
	      int point[] = interpolatePoint(2, 0.0f, p2);
		  s2[0] = point[0];
		  t2[0] = point[1];	  	      
	      int count = 1;	      
	      for (k = 2; k < p2[0].length-1; k++) {
		      for (int i = 1; i<=stepsPerSegment; i++) {
		      float u = (float)i/(float)stepsPerSegment;
		      point = interpolatePoint(k, u, p2);
		      s2[count] = point[0];
			  t2[count] = point[1];
			  count++;		      
		      }
		  }
	      // The two spare slots close the curve down to endpoints[1]. The last curve x gets
	      // endpoints[1][1] and the first curve x gets endpoints[1][0]. The polyline below uses
	      // only count points, so these extra vertices never appear in the line.
	      if (series.fillArea != null) {
	    	  s2[count+1] = s2[0];
	    	  t2[count+1] = endpoints[1][0];
	    	  s2[count] = s2[count-1];
	    	  t2[count] = endpoints[1][1];
	    	  series.fillArea.paintPolygon(g, s2, t2, count+2);
	      }
	      series.lineStyle.drawPolyline(g,s2,t2,count);
	 }
	/**
	 * x and y are two separate natural splines over the point index, not y as a function of x, so
	 * the curve may turn back in x.
	 */
	private void drawCubicSpline(Graphics g, int[][] points, PlotSeries series) 
	{		 	
		  float [][]spline;

	      /* Convert the x coordinates into spline coefficients. */
		  spline = splineCoefficients(points[0].length-1, points[0]);          

	      /* Write out the x coordinates. */
		  int s2[] = new int[stepsPerSegment*spline[0].length+1+2];
		  int t2[] = new int[stepsPerSegment*spline[0].length+1+2];
	      s2[0] = Math.round(evaluateCubic(spline[0][0], spline[1][0], spline[2][0], spline[3][0], 0.0f));
	      int n = 0; 

		  /* Make the y control points and write the coordinates. */
		  float [][]ySpline = splineCoefficients(points[1].length-1, points[1]);
		  t2[0] = Math.round(evaluateCubic(ySpline[0][0], ySpline[1][0], ySpline[2][0], ySpline[3][0], 0.0f));
		  for (int i = 0; i < spline[0].length; i++) {
		      for (int j = 1; j <= stepsPerSegment; j++) {
		          float u = (float)j/(float)stepsPerSegment;
		          s2[n] = Math.round(evaluateCubic(spline[0][i], spline[1][i], spline[2][i], spline[3][i], u));
		          t2[n] = Math.round(evaluateCubic(ySpline[0][i], ySpline[1][i], ySpline[2][i], ySpline[3][i], u));		        
		          n++;
		      }	        
		  }
		  // Unlike the B-spline, both closing vertices take x and y from endpoints.
		  if (series.fillArea != null) {	    	  
	    	  s2[n+1] = endpoints[0][0];
	    	  t2[n+1] = endpoints[1][0];
	    	  s2[n] = endpoints[0][1];
	    	  t2[n] = endpoints[1][1];
	    	  series.fillArea.paintPolygon(g, s2, t2, n+2);
		  }
		  series.lineStyle.drawPolyline(g,s2,t2,n);	
	}
	@Override
	public void paintLines(Graphics g, int points[][], PlotSeries series) {
		  // requiredMode is static and not final, so changing it affects every renderer.
		  if (requiredMode != ChartCanvas.getAxisCount()) return; //aktuální strategie neodpovídá režimu osy
		// Every curve type reads x from points[0] and y from points[1]. A curveType other than 1,
		// 2 or 3 draws nothing.
		if (points.length > 1 && points[0].length > 1) {
			  // 1: cubic spline, 2: B-spline, 3: linear fit
			  if (series.curveType == 1) {
				  drawCubicSpline (g, points, series);
			  }
			  if (series.curveType == 2) {
				  drawBSpline(g, points, series);			  
			  }
			  if (series.curveType == 3) {
				  drawPolynomialFit(g, points, series);			  
			  }
		  }
	}
	/**
	 * Calculates coefficients of the natural cubic spline.
	 * @param n Number of segments (number of control points minus one)
	 * @param values Coordinates of the control points
	 * @return Coefficients of the cubic of each segment, indexed [power][segment]
	 */
	private float[][] splineCoefficients(int n, int[] values)
	  {
	      // Requires n >= 1: gamma[n-1] and p[1] are read below.
	      float p[] = new float[n+1];
		  for (int i = 0; i <=n; i++) p[i] = values[i];
	      float gamma[] = new float[n+1];
	      float delta[] = new float[n+1];
	      float d[]     = new float[n+1];

		  /* We solve the equation [2 1 ] [D[0]] = [3(p[1] - p[0]) ]
		                          |1 4 1 | |D[1]|   |3(p[2] - p[0]) |
		                          |  1 4 1| | .  | = |      .        |
		                          |    ..  | | .  |   |      .        |
		                          |     1 4 1| | .  |   |3(p[n] - p[n-2])|
		                          [       1 2] [D[n]]   [3(p[n] - p[n-1])]
		      by using row operations to convert the matrix to upper
		      triangular and then back sustitution.  The D[i] are the
		      derivatives at the control points. */

		  // this builds the coefficients of the left matrix
		  gamma[0] = 1.0f / 2.0f;
		  // Forward elimination of the tridiagonal system. gamma[i] is the reciprocal of the pivot
		  // left in row i.
		  for (int i = 1; i < n; i++) gamma[i] = 1 / (4 - gamma[ i -1]);
		  gamma[n] = 1 / (2 - gamma[n-1]);

		  // delta is the right-hand side after the same elimination, already divided by the pivot.
		  delta[0] = 3 * (p[1] - p[0]) * gamma[0];
		  for (int i = 1; i < n; i++)
		  {
		     delta[i] = (3 * (p[i+1] - p[i-1]) - delta[i-1]) * gamma[i];
		  }
		  delta[n] = (3 * (p[n] - p[n-1]) - delta[n-1]) * gamma[n];

		  // Back substitution from the last row gives the derivatives d.
		  d[n] = delta[n];
		  for (int i = n-1; i >= 0; i--)
		  {
		     d[i] = delta[i] - gamma[i] * d[i+1];
		  }

		  /* now compute the coefficients of the cubics */
		  float [][] coeffs;
		  coeffs = new float[4][n];
		  for (int i = 0; i < n; i++)
		  {
		    // Hermite form: the value is p[i] at u=0 and p[i+1] at u=1, with slopes d[i] and
		    // d[i+1]. For p = {0, 3}: d = {3, 3} and coeffs = {0, 3, 0, 0}, which gives the
		    // straight line 3u.
		    coeffs[0][i] = p[i];
		    coeffs[1][i] = d[i];
		    coeffs[2][i] = 3 * (p[i+1] - p[i]) - 2 * d[i] - d[i+1];
		    coeffs[3][ i] = 2 * (p[i] - p[i+1]) + d[i] + d[i+1];
		  }
		  return coeffs;
	  }

	  /* evaluates cubic coefficients at u */
	  private float evaluateCubic(float a0, float a1, float a2, float a3, float u)
	  {
	    // Horner form of a0 + a1·u + a2·u² + a3·u³.
	    return ((a3 * u + a2) * u + a1) * u + a0;
	  }

}
