/*
 * Stand-in for SpearmanCorrelation of a statistics library that no package registry serves: only
 * the members this project calls, handing the work on to Apache Commons Math.
 */
package jsc.correlation;

import jsc.datastructures.PairedData;

import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.stat.correlation.SpearmansCorrelation;
import org.apache.commons.math3.stat.ranking.NaturalRanking;

/**
 * Spearman's rho of paired data, ties given their average rank.
 */
public class SpearmanCorrelation {
	int n;
	double rho;
	double s;

	public SpearmanCorrelation(PairedData pd) {
		n = pd.getN();
		rho = n < 2 ? Double.NaN : new SpearmansCorrelation().correlation(pd.getX(), pd.getY());
		NaturalRanking ranking = new NaturalRanking();
		double[] rx = ranking.rank(pd.getX()), ry = ranking.rank(pd.getY());
		for (int i = 0; i < n; i++)
			s += (rx[i] - ry[i]) * (rx[i] - ry[i]);
	}

	public double getTestStatistic() {
		return rho;
	}

	public double getR() {
		return rho;
	}

	public int getN() {
		return n;
	}

	/**
	 * Sum of squared rank differences.
	 */
	public double getS() {
		return s;
	}

	/**
	 * Two-sided significance probability of rho, by Student's t with n - 2 degrees of freedom.
	 */
	public double getSP() {
		if (n < 3)
			return Double.NaN;
		double t = rho * Math.sqrt((n - 2) / (1 - rho * rho));
		return 2 * (1 - new TDistribution(n - 2).cumulativeProbability(Math.abs(t)));
	}
}
