/*
 * Stand-in for KendallCorrelation of a statistics library that no package registry serves: only
 * the members this project calls, handing the work on to Apache Commons Math.
 */
package jsc.correlation;

import jsc.datastructures.PairedData;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.stat.correlation.KendallsCorrelation;

/**
 * Kendall's tau of paired data, with tail probabilities of Kendall's score by the normal
 * approximation.
 */
public class KendallCorrelation {
	int n;
	double tau;
	double score;

	public KendallCorrelation(PairedData pd) {
		double[] x = pd.getX(), y = pd.getY();
		n = pd.getN();
		tau = n < 2 ? Double.NaN : new KendallsCorrelation().correlation(x, y);
		for (int i = 0; i < n; i++)
			for (int j = i + 1; j < n; j++)
				score += Math.signum(x[i] - x[j]) * Math.signum(y[i] - y[j]);
	}

	public double getTestStatistic() {
		return tau;
	}

	public double getR() {
		return tau;
	}

	public int getN() {
		return n;
	}

	/**
	 * Kendall's score: concordant less discordant pairs.
	 */
	public double getT() {
		return score;
	}

	/**
	 * Two-sided significance probability of tau.
	 */
	public double getSP() {
		return Math.min(1, 2 * upperTailProb(n, Math.abs(score)));
	}

	/**
	 * Probability of a score at most t among n independent pairs.
	 */
	public static double lowerTailProb(int n, double t) {
		return scoreDistribution(n).cumulativeProbability(t + 1);
	}

	/**
	 * Probability of a score at least t among n independent pairs.
	 */
	public static double upperTailProb(int n, double t) {
		return 1 - scoreDistribution(n).cumulativeProbability(t - 1);
	}

	static NormalDistribution scoreDistribution(int n) {
		return new NormalDistribution(0, Math.sqrt(n * (n - 1d) * (2d * n + 5) / 18));
	}
}
