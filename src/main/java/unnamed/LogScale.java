package unnamed;

public class LogScale extends Axis {
	// renders data using a new scale
	public double logBase = 2;

	/**
	 * Values below 1 count as exponent 0. minValue must be positive, or its logarithm is not
	 * finite.
	 */
	public int valueToPixel(double val) {

		double pminValue = Math.log(minValue) / Math.log(logBase);
		// always use the greater of 0 or maxValue
		double pmaxValue = 0;
		if (maxValue >= 1)
			pmaxValue = Math.log(maxValue) / Math.log(logBase);

		double psubj = 0;
		if (val >= 1)
			psubj = Math.log(val) / Math.log(logBase);

		double gaussp = psubj - pmaxValue;
		if (gaussp <= 0)
			gaussp = 0;

		int offset = (int) (gaussp * (pixelMax - pixelMin) / (pminValue - pmaxValue));
		if (!inverted)
			return offset + pixelMin;
		else
			return (pixelExtent - pixelMin) - offset + pixelMin;
	}

	/**
	 * Interpolates the exponent linearly between maxValue and minValue, then raises logBase to it.
	 * With base 2, min 1024, max 1 and half the pixel span, the result is 2^5 = 32.
	 */
	public double pixelToValue(int pixel) {
		int offset = 0;
		if (!inverted)
			offset = pixel - pixelMin;
		else
			offset = pixelExtent - pixel;
		double pminValue = Math.log(minValue) / Math.log(logBase);

		// always use the greater of 0 or maxValue
		double pmaxValue = 0;
		if (maxValue >= 1)
			pmaxValue = Math.log(maxValue) / Math.log(logBase);

		// log specifies power
		double power = ((offset * (pminValue - pmaxValue)) / (pixelMax - pixelMin))
				+ pmaxValue;
		// use power to get value
		return Math.pow(logBase, power);
	}

}
