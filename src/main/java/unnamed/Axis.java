package unnamed;

public class Axis {
	/**
	 * Candidate tick steps, symmetric around zero.
	 */
	public double[] tickValues = { -1000000,
			-500000,
			-100000,
			-50000,
			-10000,
			-5000,
			-1000,
			-500,
			-250,
			-100,
			-50,
			-35,
			-5,
			-1,
			-.5,
			-.1,
			0,
			.1,
			.5,
			1,
			5,
			10,
			25,
			50,
			100,
			250,
			500,
			1000,
			5000,
			10000,
			50000,
			100000,
			500000,
			1000000
	}; // auto ticks
	public double minValue = -99999;
	public double maxValue = 99999;
	// rendering information
	public int pixelMin;
	public int pixelMax;
	public int pixelExtent;
	public boolean fixedBounds = false;
	public boolean hasData = false;
	public boolean inverted = false;

	/**
	 * Linear map: maxValue lands on pixelMin and minValue on pixelMax. With min 0, max 100 and
	 * pixels 10..210, the value 25 gives offset 150 and pixel 160. minValue must differ from
	 * maxValue.
	 */
	public int valueToPixel(double value) {
		double localMaxValue = minValue - maxValue;
		if ((maxValue < 0) && (minValue < 0))
			localMaxValue = (maxValue - minValue) * -1;
		int pixelRange = pixelMax - pixelMin;
		int offset = (int) ((value - maxValue) * pixelRange / localMaxValue);
		if (!inverted)
			return offset + pixelMin;
		else
			return (pixelExtent - pixelMin) - offset + pixelMin;
	}

	/**
	 * Inverse of valueToPixel. The inverted branch measures from pixelExtent, matching the
	 * inverted form there.
	 */
	public double pixelToValue(int pixel) {
		int offset = 0;
		if (!inverted)
			offset = pixel - pixelMin;
		else
			offset = (pixelExtent / 1) - pixel;

		double localMaxValue = minValue - maxValue;

		if ((maxValue < 0) && (minValue < 0))
			localMaxValue = (maxValue - minValue) * -1;

		// take the difference between max & min value
		// and attempt to map it across the available pixels
		// if negative, means that the value is less than the
		// min value, and should be added instead of subtracted
		// to the max value
		return ((offset * localMaxValue) / (pixelMax - pixelMin)) + maxValue;

	}

}
