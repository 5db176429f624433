/*
 * Stand-in for PairedData of a statistics library that no package registry serves: only the
 * members this project calls.
 */
package jsc.datastructures;

/**
 * Rows of {x, y}.
 */
public class PairedData {
	double[] x, y;

	public PairedData(double[][] pairs) {
		x = new double[pairs.length];
		y = new double[pairs.length];
		for (int i = 0; i < pairs.length; i++) {
			x[i] = pairs[i][0];
			y[i] = pairs[i][1];
		}
	}

	public double[] getX() {
		return x;
	}

	public double[] getY() {
		return y;
	}

	public int getN() {
		return x.length;
	}
}
