/*
 * Aggregates per-PLD statistics from several tuple files into one score ranking, which is printed
 * on standard error. main loads each file into a map keyed by PLD, then prunes the maps to the
 * PLDs whose naming-stats row passes a quad-count threshold and an optional filter list. It then
 * builds derived measures key by key with the static map helpers, turns each measure into a score,
 * averages the scores per PLD and sorts the resulting pairs in TreeSets ordered by value then key.
 * All helpers share one static logger, which main switches off before the final ranking, and the
 * correlation helpers feed pairs of values to the jsc statistics library.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import jsc.correlation.KendallCorrelation;
import jsc.correlation.SpearmanCorrelation;
import jsc.datastructures.PairedData;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.hobo.stats.PerPLDNamingStats;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.tld.TldManager;

public class AggregateStats {
	/**
	 * Shared by main and every helper; once main sets it to OFF, helper log lines such as
	 * correlation details and ranking headings are no longer written.
	 */
	transient static Logger _log = Logger.getLogger(AggregateStats.class.getName());
	/**
	 * A progress dot is logged once every TICKS tuples read from any input, that is every million
	 * tuples.
	 */
	final static int TICKS = 1000000;

	/**
	 * Orders lists lexicographically: the first index where the elements differ decides, and
	 * rev[i] set to true flips the result for that index. Example with rev {false, true}: [0.5,
	 * 100] against [0.5, 200] first differs at index 1, giving -1, which is flipped to 1, so the
	 * larger second value sorts first.
	 */
	static class ComparableArray<E extends Comparable<E>> implements Comparable<ComparableArray<E>>
	{
		ArrayList<E> earray = new ArrayList<E>();
		/**
		 * Null, or shorter than the list, means no flip for the indices it does not cover; the
		 * array is held by reference, so every list given the same array changes order together if
		 * it is edited.
		 */
		boolean[] rev = null;

		public ComparableArray(E... ea)
		{
			for (E e : ea)
				earray.add(e);
		}

		/**
		 * Keeps the given list itself rather than a copy.
		 */
		public ComparableArray(ArrayList<E> earray)
		{
			this.earray = earray;
		}

		public void setReverse(boolean[] rev)
		{
			this.rev = rev;
		}

		/**
		 * Only the shared prefix is compared, so [1, 2] and [1, 2, 3] compare as equal; a null
		 * element throws when it is reached.
		 */
		public int compareTo(ComparableArray<E> ca)
		{
			for (int i = 0; i < earray.size() && i < ca.earray.size(); i++)
			{
				int comp = earray.get(i).compareTo(ca.earray.get(i));
				if (comp != 0)
				{
					if (rev != null && rev.length > i && rev[i])
						comp *= -1;
					return comp;
				}
			}
			return 0;
		}

		/**
		 * Elements are joined with single spaces, with no trailing space.
		 */
		public String toString()
		{
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < earray.size(); i++)
			{
				sb.append(earray.get(i).toString());
				if (i != earray.size() - 1)
					sb.append(" ");
			}
			return sb.toString();
		}
	}

	/**
	 * Orders pairs by value first and key second, so a TreeSet built with it keeps every key even
	 * when values tie. Ascending iteration gives the smallest values first; a descending iterator
	 * gives the largest first, with tied keys in reverse key order.
	 */
	static class ObjectStringComparator<E extends Comparable<E>> implements Comparator<StringObjectPair<E>>
	{
		public int compare(StringObjectPair<E> arg0, StringObjectPair<E> arg1)
		{
			int comp = arg0.object.compareTo(arg1.object);
			if (comp == 0)
				return arg0.s.compareTo(arg1.s);
			return comp;
		}
	}

	/**
	 * Natural order is key then value, the opposite priority to ObjectStringComparator; equals
	 * needs both the key and the value to match.
	 */
	static class StringObjectPair<E extends Comparable<E>> implements Comparable<StringObjectPair<E>>
	{
		String s;
		E object;

		StringObjectPair(String s, E object)
		{
			this.s = s;
			this.object = object;
		}

		StringObjectPair(Map.Entry<String, E> entry)
		{
			this.s = entry.getKey();
			this.object = entry.getValue();
		}

		/**
		 * The identity check short-cuts comparing a pair with itself.
		 */
		public int compareTo(StringObjectPair<E> arg0)
		{
			if (arg0 == this)
				return 0;
			int comp = s.compareTo(arg0.s);
			if (comp == 0)
				return object.compareTo(arg0.object);
			else
				return comp;
		}

		public boolean equals(Object o)
		{
			if (o == this)
				return true;
			if (o instanceof StringObjectPair)
			{
				StringObjectPair sop = (StringObjectPair) o;
				if (sop.s.equals(this.s) && sop.object.equals(this.object))
					return true;
			}
			return false;
		}

		public String toString()
		{
			return s + " " + object;
		}
	}

	/**
	 * Minimum value at index QUADS_POS of a naming-stats array for a PLD to stay in the analysis;
	 * the comparison is inclusive, see threshold.
	 */
	public final static double QUAD_CUT_OFF = 1000;
	/**
	 * Index into each naming-stats array; the same column serves as the size measure for every
	 * size tie-break and as the divisor of the rcc ratio.
	 */
	public final static int QUADS_POS = 28;

	/**
	 * Column separator for the rows built by tableStat.
	 */
	public static String SEP = "\t";
	/**
	 * Allows up to 21 fraction digits and forces no integer digit, so 0.5 formats as .5; used for
	 * the correlation statistics and their probabilities.
	 */
	public final static DecimalFormat SMALL = new DecimalFormat("#####.#####################");
	/**
	 * Always shows two decimal places; the static block below adds grouping in threes, so 12345.6
	 * formats as 12,345.60 in an English locale.
	 */
	public final static DecimalFormat BIG = new DecimalFormat("######.00");

	static
	{
		BIG.setGroupingUsed(true);
		BIG.setGroupingSize(3);
	}

	static TldManager TLDM;
	/**
	 * A failure while building the TldManager is rethrown unchecked, so the class fails to
	 * initialise instead of running without it.
	 */
	static
	{
		try {
			TLDM = new TldManager();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Parses options, loads seven input files into per-PLD maps, prunes them, derives ratio
	 * measures, optionally logs a label ranking, then prints the overall score ranking. The order
	 * matters: all pruning against map4 happens before any measure is derived, because div, add
	 * and sub look up each numerator key in the other map.
	 */
	public static void main(String[] args) throws ParseException, IOException {
		// Set before any NxParser is built, so every parser below uses the changed default.
		NxParser.DEFAULT_PARSE_DTS = false;
		
		// Restricts the TldManager logger to warnings and above.
		Logger log = Logger.getLogger(TldManager.class.getName());
		log.setLevel(Level.WARNING);
		
		@SuppressWarnings("unused")
		long begin = System.currentTimeMillis();
		
		// Each input -X has a matching -Xgz flag that wraps its stream in a GZIPInputStream; every
		// path except -pf is required, so parsing fails and prints the help text if one is
		// missing.
		Options options = new Options();
		
		{
			Option inputO = new Option("i", "input file of raw plds (required)");
			inputO.setArgs(1);
			inputO.setRequired(true);
			options.addOption(inputO);			
		}

		{
			Option igzO = new Option("igz", "raw input is gzipped (default not gzipped)");
			igzO.setArgs(0);
			igzO.setRequired(false);
			options.addOption(igzO);			
		}

		{
			Option pranksO = new Option("pr", "input file of pld ranks (required)");
			pranksO.setArgs(1);
			pranksO.setRequired(true);
			options.addOption(pranksO);						
		}
		
		{
			Option pgzO = new Option("prgz", "pld ranks are gzipped (default not gzipped)");
			pgzO.setArgs(0);
			pgzO.setRequired(false);
			options.addOption(pgzO);			
		}
		
		{
			Option psourcesO = new Option("ps", "input file of pld sources (required)");
			psourcesO.setArgs(1);
			psourcesO.setRequired(true);
			options.addOption(psourcesO);						
		}
		
		{
			Option psgzO = new Option("psgz", "pld sources are gzipped (default not gzipped)");
			psgzO.setArgs(0);
			psgzO.setRequired(false);
			options.addOption(psgzO);			
		}
		
		{
			Option plinksO = new Option("pl", "input file of pld links (required)");
			plinksO.setArgs(1);
			plinksO.setRequired(true);
			options.addOption(plinksO);						
		}
		
		{
			Option plgzO = new Option("plgz", "pld links are gzipped (default not gzipped)");
			plgzO.setArgs(0);
			plgzO.setRequired(false);
			options.addOption(plgzO);			
		}

		{
			Option stO = new Option("st", "input file of stability (required)");
			stO.setArgs(1);
			stO.setRequired(true);
			options.addOption(stO);						
		}
		
		{
			Option stgzO = new Option("stgz", "stability stats are gzipped (default not gzipped)");
			stgzO.setArgs(0);
			stgzO.setRequired(false);
			options.addOption(stgzO);			
		}

		{
			Option pfO = new Option("pf", "only consider PLDs in given nx file");
			pfO.setArgs(1);
			pfO.setRequired(false);
			options.addOption(pfO);			
		}

		{
			Option pfgzO = new Option("pfgz", "input analysis of raw plds is gzipped (default not gzipped)");
			pfgzO.setArgs(0);
			pfgzO.setRequired(false);
			options.addOption(pfgzO);						
		}

		{
			Option aO = new Option("a", "input analysis of raw plds (required)");
			aO.setArgs(1);
			aO.setRequired(true);
			options.addOption(aO);			
		}

		{
			Option agzO = new Option("agz", "input analysis of raw plds is gzipped (default not gzipped)");
			agzO.setArgs(0);
			agzO.setRequired(false);
			options.addOption(agzO);			
		}

		{
			Option dranksO = new Option("dr", "input file of document ranks (required)");
			dranksO.setArgs(1);
			dranksO.setRequired(true);
			options.addOption(dranksO);						
		}

		{
			Option topO = new Option("top", "print top k values (0 for skip, -1 for all)");
			topO.setArgs(1);
			topO.setRequired(false);
			options.addOption(topO);						
		}

		{
			Option dgzO = new Option("drgz", "document ranks are gzipped (default not gzipped)");
			dgzO.setArgs(0);
			dgzO.setRequired(false);
			options.addOption(dgzO);			
		}

		// On a parse failure the error and usage are printed and main returns before any file is
		// opened.
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (org.apache.commons.cli.ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
			System.err.println("***Remember to feed me lots of memory to make me faster: e.g., java -jar -Xmx3G ...");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		
		if (cmd.hasOption("h"))
		{
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}

		// All seven required streams are opened before any is read; each one is closed right after
		// its own read loop.
		InputStream is = new FileInputStream(cmd.getOptionValue("i"));
		if (cmd.hasOption("igz"))
			is = new GZIPInputStream(is);
		
		InputStream prs = new FileInputStream(cmd.getOptionValue("pr"));
		if (cmd.hasOption("prgz"))
			prs = new GZIPInputStream(prs);
		
		InputStream pls = new FileInputStream(cmd.getOptionValue("pl"));
		if (cmd.hasOption("plgz"))
			pls = new GZIPInputStream(pls);

		InputStream pss = new FileInputStream(cmd.getOptionValue("ps"));
		if (cmd.hasOption("psgz"))
			pss = new GZIPInputStream(pss);

		InputStream sts = new FileInputStream(cmd.getOptionValue("st"));
		if (cmd.hasOption("stgz"))
			sts = new GZIPInputStream(sts);

		InputStream drs = new FileInputStream(cmd.getOptionValue("dr"));
		if (cmd.hasOption("drgz"))
			drs = new GZIPInputStream(drs);

		InputStream ars = new FileInputStream(cmd.getOptionValue("a"));
		if (cmd.hasOption("agz"))
			ars = new GZIPInputStream(ars);
		
		Option outputO = new Option("o", "output file of N-Triples (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);
		
		Option ogzO = new Option("ogz", "gzip output (default not gzipped)");
		ogzO.setArgs(0);
		ogzO.setRequired(false);
		options.addOption(ogzO);

		// Stays empty when -pf is absent, and then no filtering happens. Only the first column of
		// each filter tuple is used, lowercased.
		HashSet<String> filter = new HashSet<String>();
		if (cmd.hasOption("pf"))
		{
			InputStream pfs = new FileInputStream(cmd.getOptionValue("pf"));
			if (cmd.hasOption("pfgz"))
				pfs = new GZIPInputStream(pfs);
			
			Iterator<Node[]> it = new NxParser(pfs);
			while (it.hasNext())
			{
				filter.add(it.next()[0].toString().toLowerCase());
			}
			pfs.close();
		}
		
		// Raw counts: column 0, lowercased, is the key and column 1 is the value. A repeated key
		// is logged and its values are summed, so rows "a 3" and "A 4" give a = 7.
		Iterator<Node[]> it = new NxParser(is);
		_log.info(".");
		int i = 0;
		HashMap<String,Double> map0 = new HashMap<String, Double>();
		while (it.hasNext())
		{
			i++;
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			Double old = map0.put(next[0].toString().toLowerCase(), Double.parseDouble(next[1].toString()));
			if (old != null)
			{
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
				map0.put(next[0].toString().toLowerCase(), Double.parseDouble(next[1].toString())+old);
			}
		}
		_log.info("...loaded "+map0.size()+" PLD counts");
		_log.info("...read "+i+" tuples.");
		is.close();

		// Source counts, PLD ranks and document ranks use the same two-column layout, but their
		// keys are taken as written and a repeated key keeps its last value.
		it = new NxParser(pss);
		i = 0;
		HashMap<String,Double> map1 = new HashMap<String, Double>();
		while (it.hasNext())
		{
			i++;
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			Object old = map1.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if (old != null)
			{
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map1.size()+" PLD source counts");
		_log.info("...read "+i+" tuples.");
		pss.close();

		it = new NxParser(prs);
		i = 0;
		HashMap<String,Double> map2 = new HashMap<String, Double>();
		while (it.hasNext())
		{
			i++;
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			Object old = map2.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if (old != null)
			{
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map2.size()+" PLD ranks");
		_log.info("...read "+i+" tuples.");
		prs.close();
		
		it = new NxParser(drs);
		i = 0;
		HashMap<String,Double> map3 = new HashMap<String, Double>();
		while (it.hasNext())
		{
			i++;
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			Object old = map3.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if (old != null)
			{
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map3.size()+" PLD dranks");
		_log.info("...read "+i+" tuples.");
		drs.close();
		
		// Naming-stats vectors: column 0 is the key, and columns 1..n fill indices 0..n-1 of an
		// array sized to the header length. A value's index is therefore its column minus one, and
		// the index constants used later refer to this numbering.
		it = new NxParser(ars);
		i = 0;
		HashMap<String,Double[]> map4 = new HashMap<String, Double[]>();
		Double[] allstats = null;
		while(it.hasNext())
		{
			i++;			
			Double[] stats = new Double[PerPLDNamingStats.PerPLDStatsResults.HEADER.length];
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			for (int j = 1; j < next.length; j++)
			{
				stats[j - 1] = Double.parseDouble(next[j].toString());
			}
			// The aggregate row for all PLDs is kept apart in allstats rather than stored as a
			// PLD.
			if (next[0].equals(new Literal(PerPLDNamingStats.ALL_PLDS)))
				allstats = stats;
			else {
				Object old = map4.put(next[0].toString(), stats);
				if (old != null)
				{
					_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
				}
			}
		}
		
		_log.info("...loaded "+map4.size()+" PLD naming stats");
		_log.info("...loaded "+map4.values().iterator().next().length+" dimensions of stats.");
		_log.info("...read "+i+" tuples.");
		ars.close();
		
		// Each link tuple names two PLDs in columns 0 and 1, and each PLD is followed by three
		// numbers. A PLD takes its stats from the first tuple it appears in, in either column, and
		// later tuples for it are skipped.
		it = new NxParser(pls);
		HashMap<String,Double[]> map5 = new HashMap<String, Double[]>();
		TreeSet<Node> done = new TreeSet<Node>();
		i = 0;
		Node[] sod;
		while (it.hasNext()) {
			sod = it.next();
			i++;
			if (i % TICKS == 0) _log.info(".");
	
			for (int j = 0; j < 2; j++) {
				if (done.add(sod[j])) { // ignore PLDs already seen
	
					// j = 0 reads columns 2, 3 and 4; j = 1 reads columns 5, 6 and 7.
					int s = 2 + j * 3;
					Double[] stats = new Double[] {
							Double.parseDouble(sod[s].toString()),
							Double.parseDouble(sod[s + 1].toString()),
							Double.parseDouble(sod[s + 2].toString()) };
					// Since done already skips repeated nodes, this warning fires only when two
					// distinct nodes print as the same string.
					if (map5.put(sod[j].toString(), stats) != null) {
						_log.warning("Overwriting previous graph stats for "
								+ sod[j]);
					}
				}
			}
		}
		_log.info("...loaded "+map5.size()+" PLD graph stats");
		_log.info("...read "+i+" tuples.");
		pls.close();
		
		// Stability file: the first tuple is a header whose length minus one sizes every row
		// array, and the data rows use the naming-stats layout of key first, then values.
		it = new NxParser(sts);
		HashMap<String, Double[]> map6 = new HashMap<String, Double[]>();
		Node[] header = it.next();
		i = 0;
		while (it.hasNext()) {
			i++;
			Double[] stats = new Double[header.length - 1];
			if (i % TICKS == 0) _log.info(".");
			Node[] next = it.next();
			for (int j = 1; j < next.length; j++) {
				stats[j - 1] = Double.parseDouble(next[j].toString());
			}
			Object old = map6.put(next[0].toString(), stats);
			if (old != null) {
				_log.severe("Two values for " + next[0] + " " + old);
			}
		}

		_log.info("...loaded " + map6.size() + " URI stability stats");
		_log.info("...read " + i + " tuples.");
		sts.close();

		HashSet<String> allplds = new HashSet<String>();
		allplds.addAll(map0.keySet());
		allplds.addAll(map2.keySet());
		allplds.addAll(map3.keySet());
		allplds.addAll(map4.keySet());
		allplds.addAll(map5.keySet());
		allplds.addAll(map6.keySet());

		// keep only PLDs with at least QUAD_CUT_OFF quads
		map4 = threshold(map4, QUADS_POS, QUAD_CUT_OFF);
		// map4 now holds only rows whose QUADS_POS value is at least QUAD_CUT_OFF (999 is dropped,
		// 1000 kept); the optional filter then narrows it further.
		if (filter != null && !filter.isEmpty())
			filter(map4, filter);

		// The graph, stability, source and rank maps are cut back to map4's keys, so later per-key
		// arithmetic sees matching keys; map0 and map3 are left as loaded.
		int bef = map5.size();
		remove(map5, map4);
		_log.info("Pruned " + (bef - map5.size()) + " from graph stats");
		bef = map6.size();
		remove(map6, map4);
		_log.info("Pruned " + (bef - map6.size()) + " from stability stats");
		bef = map1.size();
		remove(map1, map4);
		_log.info("Pruned " + (bef - map1.size()) + " from PLD sources");
		bef = map1.size();
		remove(map1, map4);
		_log.info("Pruned " + (bef - map1.size()) + " from PLD sources");
		bef = map2.size();
		remove(map2, map4);
		_log.info("Pruned " + (bef - map2.size()) + " from PLD ranks");
		_log.info(map4.size() + " plds after thresholding");
		_log.info(map5.size() + " graph stats after thresholding");
		_log.info(map6.size() + " stability stats after thresholding");

		// With 0, the label report is skipped and no ranking rows are printed; a negative value
		// prints every row.
		int topk = 0;
		if (cmd.hasOption("top"))
			topk = Integer.parseInt(cmd.getOptionValue("top"));

		// Each map below holds one measure per PLD, built key by key from map4 columns; div, add
		// and sub walk their first argument's keys and need every one of them in the second
		// argument.
		Map<String, Double> sizemap = project(map4, QUADS_POS);

		// Share of index 2 in the sum of indices 1 and 2: values 30 and 10 give 10 / 40 = 0.25. A
		// row with 0/0 yields NaN, which is handled by later steps.
		Map<String, Double> bnodemap = div(project(map4, 2), add(project(map4, 1), project(map4, 2)));
		Map<String, Double> httpurimap = div(project(map4, 19), project(map4, 2));
		// One minus (c60 - c61) / (c2 - c10), with NaN or infinite ratios first set to 0 so that
		// they end as 1. Example: c60 = 50, c61 = 10, c2 = 100 and c10 = 20 give 1 - 40/80 = 0.5.
		Map<String, Double> derefurismap = oneMinus(replaceNaN(div(sub(project(map4, 60),
										project(map4, 61)), sub(project(map4, 2), project(map4, 10))), 0d));
		// (c57 + c58) / c59, with NaN or infinite results set to 0.
		Map<String, Double> dereftripsmap = replaceNaN(div(add(project(map4, 57),
																project(map4, 58)),
														project(map4, 59)), 0d);
		
		// NaN or infinite values at index 22 become positive infinity here; urilengthpos later
		// turns them into Integer.MAX_VALUE so that they rank last.
		Map<String, Double> urilengthmap = replaceNaN(project(map4, 22), Double.POSITIVE_INFINITY);
		
		// Index 7 of the stability array divided by a fixed 9.
		Map<String, Double> stablemap = div(project(map6, 7), 9d);
		Map<String, Double> eurismap = div(project(map4, 18), project(map4, 2));
		
		Map<String, Double> ordfpldmap = project(map5, 1);

		Map<String, Double> osapldmap = project(map4, 26);
		
		// One minus (c29 + c30 + c31) / c28, where c28 is the QUADS_POS column: 100 against 1000
		// gives 0.9.
		Map<String, Double> rccmap = oneMinus(div(add(add(project(map4, 29),
													project(map4, 30)), 
													project(map4, 31)),
													project(map4, QUADS_POS)));
		
		Map<String, Double> overlapmap = add(project(map4, 42),
												project(map4, 43));

		Map<String, Double> nsmap = project(map4, 39);

		// Shared denominator c1 + c59 + c60 - c61 for the label and depiction ratios.
		Map<String, Double> denom = sub(add(add(project(map4, 1), project(map4, 59)),
											project(map4, 60)),
											project(map4, 61));

		// Mean of the two ratios c32 / denom and c34 / denom.
		Map<String, Double> deplabelmap = div(div(add(
				project(map4, 32),
				project(map4, 34)),
				denom), 2);
		Map<String, Double> jlabelmap = div(project(map4, 32),denom);
		Map<String, Double> jdepictmap = div(project(map4, 34),denom);
		
		// The "ex" variants add the ratios of c35 and c37 (their mean, for the dep-label form) on
		// top of the matching base measure.
		Map<String, Double> exdeplabelmap = add(div(div(add(
				project(map4, 35),
				project(map4, 37)),
				denom), 2), deplabelmap);
		Map<String, Double> exjlabelmap = add(div(project(map4, 35),denom), jlabelmap);
		Map<String, Double> exjdepictmap = add(div(project(map4, 37),denom), jdepictmap);
		
		// c57 / c55 and c58 / c56, with NaN or infinite values set to 0.
		Map<String, Double> outlinksmap = replaceNaN(div(project(map4, 57),
				project(map4, 55)), 0d);
		Map<String, Double> inlinksmap = replaceNaN(div(project(map4, 58), project(map4,
				56)), 0d);

		// Divided by the pruned source counts, so every map4 key needs a source count here.
		Map<String, Double> docrepsmap = div(project(map4, 44), map1);
		Map<String, Double> licdocmap = div(project(map4, 45), map1);

		// Every set here orders by value then key; the *_size sets hold [measure, size] pairs, so
		// ties on a measure are broken by the quad-count column. The dep-label ranking is then
		// logged from both ends, together with the means and population standard deviations of
		// three label ratios.
		if (topk != 0) {
			TreeSet<StringObjectPair<Double>> counts = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> pranks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> dranks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());

			TreeSet<StringObjectPair<Double>> bnodes = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> httpuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> derefuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> dereftrips = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> urilength = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> stableuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> idealuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> euris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> idealeuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> ordfpld = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> osapld = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> rcc = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> overlap = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());

			TreeSet<StringObjectPair<Double>> nss = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> deplabels = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> exlabels = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> outlinks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> inlinks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());

			TreeSet<StringObjectPair<Double>> docreps = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> licdoc = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());

			TreeSet<StringObjectPair<Double>> modules = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());

			TreeSet<StringObjectPair<ComparableArray<Double>>> bnodes_size =
					new TreeSet<StringObjectPair<ComparableArray<Double>>>(
							new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> httpuris_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> deref_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> dereft_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> stable_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> eurismapc =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> osapld_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> rcc_sizer =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> nss_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> label_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> exlabel_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> outlinks_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> inlinks_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> docreps_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> licdoc_size =new TreeSet<StringObjectPair<ComparableArray<Double>>>(
					new ObjectStringComparator<ComparableArray<Double>>());

			put(map0, counts);
			// PLD ranks are stored as positions, with the largest rank value at position 1, not as
			// raw values.
			put(pos(map2, true), pranks);
			put(map3, dranks);

			put(bnodemap, bnodes);
			put(httpurimap, httpuris);
			put(derefurismap, derefuris);
			put(dereftripsmap, dereftrips);
			put(urilengthmap, urilength);
			put(stablemap, stableuris);
			put(eurismap, euris);
			put(ordfpldmap, ordfpld);
			put(osapldmap, osapld);
			put(rccmap, rcc);
			put(overlapmap, overlap);

			put(nsmap, nss);
			put(deplabelmap, deplabels);
			put(exdeplabelmap, exlabels);
			put(outlinksmap, outlinks);
			put(inlinksmap, inlinks);

			put(docrepsmap, docreps);
			put(licdocmap, licdoc);

			// new boolean[2] is all false, so both parts sort ascending.
			put(bnodes_size, new boolean[2], bnodemap, sizemap);
			put(httpuris_size, new boolean[2], httpurimap, sizemap);
			put(deref_size, new boolean[2], derefurismap, sizemap);
			put(dereft_size, new boolean[2], dereftripsmap, sizemap);
			put(stable_size, new boolean[2], stablemap, sizemap);
			put(osapld_size, new boolean[2], osapldmap, sizemap);
			// size ordering is reversed for the rcc ranking
			boolean[] zs = new boolean[2];
			// Flips only the size part: among equal rcc values, larger PLDs sort earlier.
			zs[1] = true;
			put(rcc_sizer, zs, rccmap, sizemap);
			put(nss_size, new boolean[2], nsmap, sizemap);
			put(label_size, new boolean[2], deplabelmap, sizemap);
			put(exlabel_size, new boolean[2], exdeplabelmap, sizemap);
			put(outlinks_size, new boolean[2], outlinksmap, sizemap);
			put(inlinks_size, new boolean[2], inlinksmap, sizemap);
			put(docreps_size, new boolean[2], docrepsmap, sizemap);
			put(licdoc_size, new boolean[2], licdocmap, sizemap);

			_log.info("=====Top " + topk + " Ordered by Labels=====");
			print(deplabels.descendingIterator(), topk);
			_log.info("=====Bottom " + topk + " Ordered by Labels=====");
			print(deplabels.iterator(), topk);
			// With one argument this resolves to the single-map mean, which includes NaN entries,
			// so one NaN makes the result NaN.
			_log.info("=====Average Dep-Labels: " + average(deplabelmap));
			_log.info("=====PStdDev Dep-Labels: " + pstddev(deplabelmap));
			_log.info("=====Average Labels: " + average(jlabelmap));
			_log.info("=====PStdDev Labels: " + pstddev(jlabelmap));
			_log.info("=====Average Depict: " + average(jdepictmap));
			_log.info("=====PStdDev Depict: " + pstddev(jdepictmap));
		}

		// From here on the logger is off, so headings and helper log lines are dropped; only the
		// rows that printAll writes to standard error still appear.
		_log.setLevel(Level.OFF);

		// Each measure becomes a per-PLD score. Ratios are used directly, with NaN or infinity set
		// to 0. Unbounded measures become rank scores through pos and then toPercent, where
		// position 1 scores 1 and the last of n positions scores 1/n.
		Map<String, Double> bnodepos = replaceNaN(bnodemap, 0);
		Map<String, Double> httpuripos = replaceNaN(httpurimap, 0d);

		// The dereferencing score is the mean of the URI ratio and the rank score of
		// dereftripsmap.
		Map<String, Double> derefuripos = average(replaceNaN(derefurismap, 0d), toPercent(pos(replaceNaN(dereftripsmap, 0d), true)));
		
		// Ranked ascending, so the smallest value takes position 1 and score 1; values that were
		// NaN or infinite become Integer.MAX_VALUE and score lowest.
		Map<String, Double> urilengthpos = toPercent(pos(replaceNaN(urilengthmap, Integer.MAX_VALUE), false));
		
		Map<String, Double> stablepos = replaceNaN(stablemap, 0d);
		Map<String, Double> ordfpldpos = toPercent(pos(replaceNaN(ordfpldmap, 0d), true));
		Map<String, Double> osapldpos = toPercent(pos(replaceNaN(osapldmap, 0d), true));
		
		Map<String, Double> rccpos = replaceNaN(rccmap, 0d);
		
		Map<String, Double> overlappos = toPercent(pos(replaceNaN(overlapmap, 0d), true));

		Map<String, Double> nspos = toPercent(pos(replaceNaN(nsmap, 0), true));
		Map<String, Double> labelpos = average(replaceNaN(deplabelmap, 0d), replaceNaN(exdeplabelmap, 0d));
		Map<String, Double> outlinkspos = replaceNaN(outlinksmap, 0d);
		Map<String, Double> inlinkspos = replaceNaN(inlinksmap, 0d);

		Map<String, Double> docrepspos = average(replaceNaN(docrepsmap, 0d), replaceNaN(licdocmap, 0d));

		// The overall score is the unweighted mean of the fourteen component scores; a PLD missing
		// from some component maps is averaged over the ones it has.
		Map<String, Double> avgposmap = average(bnodepos, httpuripos, derefuripos, urilengthpos, stablepos, 
				ordfpldpos, osapldpos, rccpos, overlappos,  nspos,
				labelpos, outlinkspos, inlinkspos, docrepspos);

		TreeSet<StringObjectPair<Double>> avgpos = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
		put(avgposmap, avgpos);

		_log.info("=====Top " + topk + " Ordered by Overall Position=====");
		// Rows go highest score first, then lowest score first, each followed by the component
		// scores in this argument order.
		printAll(avgpos.descendingIterator(), topk, bnodepos, httpuripos, derefuripos, urilengthpos, stablepos,
				ordfpldpos, osapldpos, rccpos, overlappos, nspos,
				labelpos, outlinkspos, inlinkspos, docrepspos);
		_log.info("=====Bottom " + topk + " Ordered by Overall Position=====");
		printAll(avgpos.iterator(), topk, bnodepos, httpuripos, derefuripos, urilengthpos, stablepos, 
				ordfpldpos, osapldpos, rccpos, overlappos, nspos,
				labelpos, outlinkspos, inlinkspos, docrepspos);
	}

	/**
	 * Prints to standard output, as "<pld> .", each filter entry that is absent from map4, then
	 * removes every map4 key that is not in the filter. Matching is exact: filter entries are
	 * lowercased when loaded but map4 keys are not, so any key containing capitals is removed.
	 */
	static void filter(HashMap<String, Double[]> map4, HashSet<String> filter) {
		// Works on a copy of the keys so that map4 can be changed inside the second loop.
		Set<String> keyset = new HashSet<String>();
		keyset.addAll(map4.keySet());

		for (String s : filter) {
			if (!keyset.contains(s)) {
				System.out.println("<" + s + "> .");
			}
		}

		// now prune the matrix of PLDs to the ones we care about
		for (String s : keyset) {
			if (!filter.contains(s)) {
				map4.remove(s);
			}
		}
	}

	/**
	 * Same as the four-argument form, using percentage formatting.
	 */
	static String tableStat(Map<String, Double> map, Map<String, Double> ranks,
			Map<String, Double> sizes) {
		return tableStat(map, ranks, sizes, null);
	}

	/**
	 * Builds one tab-separated row in this order: mean and population standard deviation, the same
	 * pair weighted by size position, the pair weighted by rank position, then Kendall's statistic
	 * and significance, then Spearman's. NaN and infinite values are dropped first. Without a
	 * unit, values are multiplied by 100 and shown with a backslash-escaped percent sign, and the
	 * spreads with "pp".
	 */
	static String tableStat(Map<String, Double> map, Map<String, Double> ranks,
			Map<String, Double> sizes, String unit) {
		Map<String, Double> no_nan = removeNaN(map);

		double[] kend = kendalls(no_nan, ranks);
		double[] spear = spearmans(no_nan, ranks);

		// Ascending positions: the smallest rank or size value gets weight 1 and the largest gets
		// the highest weight, with tied values sharing the lower number.
		Map<String, Double> pos_rank = pos(ranks, false);
		Map<String, Double> pos_size = pos(sizes, false);
		String avg = null;
		String savg = null;
		String ravg = null;

		double a = average(no_nan);
		double sd = pstddev(no_nan);

		double[] wsa = weightedAverage(no_nan, pos_size);
		double[] wra = weightedAverage(no_nan, pos_rank);

		if (unit == null) {
			avg = BIG.format(a * 100) + "\\%" + SEP + BIG.format(sd * 100)
					+ " pp";
			savg = BIG.format(wsa[0] * 100) + "\\%" + SEP
					+ BIG.format(wsa[1] * 100) + " pp";
			ravg = BIG.format(wra[0] * 100) + "\\%" + SEP
					+ BIG.format(wra[1] * 100) + " pp";
		} else {
			avg = BIG.format(a) + " " + unit + SEP + BIG.format(sd) + " "
					+ unit;
			savg = BIG.format(wsa[0]) + " " + unit + SEP
					+ BIG.format(wsa[1]) + " " + unit;
			ravg = BIG.format(wra[0]) + " " + unit + SEP
					+ BIG.format(wra[1]) + " " + unit;
		}
		return avg + SEP
			+ savg + SEP
			+ ravg + SEP
			+ SMALL.format(kend[0]) + SEP + SMALL.format(kend[1]) + SEP
			+ SMALL.format(spear[0]) + SEP + SMALL.format(spear[1]);
	}

	/**
	 * Writes up to topk rows (all rows if topk is negative) to standard error: position, key,
	 * score, then each map's value for that key, printed as null when absent, all tab-separated.
	 */
	@SafeVarargs
	static void printAll(Iterator<StringObjectPair<Double>> iter, int topk, Map<String, Double>... maps) {
		for (int j = 0; (topk < 0 || j < topk) && iter.hasNext(); j++) {
			StringObjectPair<Double> sop = iter.next();

			StringBuilder sb = new StringBuilder();
			sb.append((j + 1) + "\t" + sop.s + "\t" + sop.object);
			for (Map<String,Double> map : maps) {
				sb.append("\t"+map.get(sop.s));
			}
			System.err.println(sb.toString());
		}
	}

	/**
	 * Per-key mean over the maps that contain the key; the keys come from the union of all maps,
	 * so the count is never zero. Example: a = 0.2 in one map and 0.6 in another gives 0.4, while
	 * a key found only in the first map keeps 0.2. A NaN value makes that key's mean NaN.
	 */
	static HashMap<String,Double> average(Map<String,Double>... maps)
	{
		HashMap<String,Double> avgpos = new HashMap<String, Double>();

		TreeSet<String> keys = new TreeSet<String>();
		for (Map<String, Double> map : maps)
		{
			keys.addAll(map.keySet());
		}

		for (String k : keys)
		{
			double sum = 0;
			double count = 0;
			for (Map<String, Double> map : maps)
			{
				Double val = map.get(k);
				if (val!=null)
				{
					count++;
					sum+=val;
				}
			}
			avgpos.put(k, sum/count);
		}

		return avgpos;
	}

	/**
	 * Drops every key of from that is absent from ifNotIn, going through the key iterator so the
	 * map can change while it is walked; the values are not looked at.
	 */
	static <E,F,G> void remove(HashMap<E,F> from, HashMap<E,G> ifNotIn)
	{
		Iterator<E> keyIter = from.keySet().iterator();
		while(keyIter.hasNext())
		{
			if (!ifNotIn.containsKey(keyIter.next()))
				keyIter.remove();
		}
	}

	/**
	 * Adds one pair per entry; with a value-then-key comparator, entries that tie on value remain
	 * separate elements.
	 */
	static <E extends Comparable<E>> void put(Map<String, E> map, Collection<StringObjectPair<E>> coll)
	{
		for (Map.Entry<String, E> entry : map.entrySet()) {
			coll.add(new StringObjectPair<E>(entry));
		}
	}

	/**
	 * Uses element i of each array as the pair's value.
	 */
	static <E extends Comparable<E>> void put(Map<String, E[]> map, Collection<StringObjectPair<E>> coll, int i)
	{
		for (Map.Entry<String, E[]> entry : map.entrySet()) {
			coll.add(new StringObjectPair<E>(entry.getKey(), entry.getValue()[i]));
		}
	}

	static <E extends Comparable<E>> void put(Map<String, E[]> map, Collection<StringObjectPair<ComparableArray<E>>> coll, int[] i)
	{
		put(map, coll, i, null);
	}

	/**
	 * For each key, builds a ComparableArray of the array elements at the given indices, in that
	 * order; every array built in one call shares the same rev array.
	 */
	static <E extends Comparable<E>> void put(Map<String, E[]> map, Collection<StringObjectPair<ComparableArray<E>>> coll, int[] i, boolean[] rev)
	{
		for (Map.Entry<String, E[]> entry : map.entrySet()) {
			ArrayList<E> vals = new ArrayList<E>();
			for (int j=0;j<i.length;j++)
			{
				vals.add(entry.getValue()[i[j]]);
			}
			ComparableArray<E> ca = new ComparableArray<E>(vals);
			ca.setReverse(rev);
			coll.add(new StringObjectPair<ComparableArray<E>>(entry.getKey(), ca));
		}
	}

	@SafeVarargs
	static <E extends Comparable<E>> void put(Collection<StringObjectPair<ComparableArray<E>>> coll, Map<String, E>... maps)
	{
		put(coll, null, maps);
	}

	/**
	 * Keys come from maps[0] only. For each key, the values from every map, in argument order,
	 * form the compared array, so the first map is the primary sort key. A key missing from a
	 * later map puts null into the array. All arrays built here share rev.
	 */
	@SafeVarargs
	static <E extends Comparable<E>> void put(Collection<StringObjectPair<ComparableArray<E>>> coll, boolean[] rev, Map<String, E>... maps)
	{
		for (String s : maps[0].keySet()) {
			ArrayList<E> vals = new ArrayList<E>();
			for (Map<String,E> map : maps)
			{
				vals.add(map.get(s));
			}
			ComparableArray<E> ca = new ComparableArray<E>(vals);
			ca.setReverse(rev);
			coll.add(new StringObjectPair<ComparableArray<E>>(s, ca));
		}
	}

	/**
	 * Extracts index i of every array into a key-to-value map; every array must be longer than i.
	 */
	static <E extends Comparable<E>>
	HashMap<String, E> project(
			Map<String, E[]> map, int i) {
		HashMap<String, E> mapp = new HashMap<String, E>();

		for (Map.Entry<String, E[]> entry : map.entrySet()) {
			mapp.put(entry.getKey(), entry.getValue()[i]);
		}

		return mapp;
	}

	/**
	 * Divides num by den key by key over num's keys, and den must hold each of them. Double
	 * division yields NaN for 0/0 and infinity for x/0 instead of throwing.
	 */
	static <E extends Number> HashMap<String, Double>
	div(Map<String, E> num, Map<String, E> den) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double div = entry.getValue().doubleValue()
					/ den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}

	/**
	 * Divides every value by the same constant.
	 */
	static <E extends Number> HashMap<String, Double>
	div(Map<String, E> num, double den) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double div = entry.getValue().doubleValue() / den;
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}

	/**
	 * Turns positions 1..n into scores (n + 1 - p) / n: with n = 4, positions 1, 2, 3 and 4 become
	 * 1, 0.75, 0.5 and 0.25. The values are read as positions, so the input is expected to come
	 * from pos. An empty map gives an empty result.
	 */
	static <E extends Number> HashMap<String, Double>
	toPercent(Map<String, E> map) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		double size = map.size();
		for (Map.Entry<String, E> e : map.entrySet()) {
			double val = e.getValue().doubleValue();
			val = (size + 1 - val) / (size);
			mapp.put(e.getKey(), val);
		}
		return mapp;
	}

	/**
	 * Computes 1 minus each value; NaN stays NaN.
	 */
	static <E extends Number> HashMap<String, Double>
	oneMinus(Map<String, E> num) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double val = 1 - entry.getValue().doubleValue();
			mapp.put(entry.getKey(), val);
		}
		return mapp;
	}

	/**
	 * Replaces NaN and both infinities by rep; all other values pass through as doubles.
	 */
	static <E extends Number> HashMap<String, Double>
	replaceNaN(Map<String, E> num, double rep) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double val = entry.getValue().doubleValue();
			if (Double.isNaN(val) || Double.isInfinite(val)) {
				val = rep;
			}
			mapp.put(entry.getKey(), val);
		}
		return mapp;
	}

	/**
	 * Drops keys whose value is NaN or infinite; the keys that remain keep their values.
	 */
	static <E extends Number> HashMap<String, Double>
	removeNaN(Map<String, E> num) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double val = entry.getValue().doubleValue();
			if (!Double.isNaN(val) && !Double.isInfinite(val)) {
				mapp.put(entry.getKey(), val);
			}
		}
		return mapp;
	}

	/**
	 * Key-wise sum over num's keys; den must hold each of them.
	 */
	static <E extends Number> HashMap<String, Double>
	add(Map<String, E> num, Map<String, E> den) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double div = entry.getValue().doubleValue()
					+ den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}

	/**
	 * Key-wise difference, num minus den, over num's keys.
	 */
	static <E extends Number> HashMap<String, Double>
	sub(Map<String, E> num, Map<String, E> den) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();
		for (Map.Entry<String, E> entry : num.entrySet()) {
			double div = entry.getValue().doubleValue()
					- den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}

	/**
	 * Keeps entries whose element i compares greater than or equal to val; the kept arrays are the
	 * same objects as in the input map.
	 */
	static <E extends Comparable<E>>
	HashMap<String, E[]> threshold(Map<String, E[]> map, int i, E val) {
		HashMap<String, E[]> mapp = new HashMap<String, E[]>();
		for (Map.Entry<String, E[]> entry : map.entrySet()) {
			if (entry.getValue()[i].compareTo(val) >= 0) {
				mapp.put(entry.getKey(), entry.getValue());
			}
		}
		return mapp;
	}

	static <E extends Comparable<E>>
	void printOrdered(ArrayList<E[]> dat) {

	}

	/**
	 * Logs up to topk pairs (all pairs if topk is negative) as position, key and value.
	 */
	static <E extends Comparable<E>>
	void print(Iterator<StringObjectPair<E>> iter, int topk) {
		for (int j = 0; (topk < 0 || j < topk) && iter.hasNext(); j++) {
			_log.info((j + 1) + " " + iter.next().toString());
		}
	}

	/**
	 * Population standard deviation, dividing by n rather than n - 1: values 1 and 3 have mean 2
	 * and give sqrt((1 + 1) / 2) = 1. An empty map gives NaN.
	 */
	static <E,F extends Number> double pstddev(Map<E, F> map)
	{
		double average = average(map);
		double sdiff = 0;
		for (Map.Entry<E, F> e : map.entrySet())
		{
			sdiff += Math.pow(e.getValue().doubleValue()-average, 2);
		}
		sdiff /= map.size();
		return Math.pow(sdiff, 0.5);
	}

	/**
	 * Plain mean; an empty map gives 0/0, which is NaN.
	 */
	static <E,F extends Number> double average(Map<E, F> map)
	{
		double sum = sum(map);
		return sum/map.size();
	}

	/**
	 * Returns {weighted mean, weighted population standard deviation}, walking the keys of
	 * weights. A key with no value is logged and skipped, but its weight stays in the divisor
	 * wsum. Example: a = 0.2 and b = 0.6 with weights 1 and 3 give mean (0.2 + 1.8) / 4 = 0.5 and
	 * deviation sqrt((0.09 + 0.03) / 4) ≈ 0.173.
	 */
	static <E,F extends Number> double[] weightedAverage(Map<E, F> map, Map<E, F> weights)
	{
		double wsum = sum(weights);

		double wavg = 0;
		for (Map.Entry<E, F> weight : weights.entrySet())
		{
			F val = map.get(weight.getKey());
			if (val!=null)
			{
				double v = val.doubleValue();
				double w = weight.getValue().doubleValue();
				wavg += w*v;
			}
			else
				_log.info("Missing val for "+weight.getKey());
		}
		wavg = wavg / wsum;

		// The second pass needs the finished mean, so it cannot be merged into the first.
		double wstddev = 0;
		for (Map.Entry<E, F> weight : weights.entrySet())
		{
			F val = map.get(weight.getKey());
			if (val!=null)
			{
				double v = val.doubleValue();
				double w = weight.getValue().doubleValue();
				wstddev += Math.pow(v-wavg,2)*w;
			}
			else
				_log.info("Missing val for "+weight.getKey());
		}
		wstddev = wstddev / wsum;
		wstddev = Math.pow(wstddev, 0.5);

		return new double[] { wavg, wstddev };
	}

	static <E,F extends Number> double sum(Map<E, F> map)
	{
		double sum = 0;
		for (Map.Entry<E, F> e : map.entrySet())
		{
			sum += e.getValue().doubleValue();
		}
		return sum;
	}

	/**
	 * Gives each key its 1-based position in value order, descending when reverse is true. Equal
	 * values share the position of the first of them, and the next distinct value takes its own
	 * count: descending over a = 5, c = 5, b = 3, d = 1 gives 1, 1, 3, 4.
	 */
	static HashMap<String, Double> pos(Map<String, Double> map, boolean reverse) {
		HashMap<String, Double> mapp = new HashMap<String, Double>();

		TreeSet<StringObjectPair<Double>> ts = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
		put(map, ts);

		Iterator<StringObjectPair<Double>> iter = null;
		if (reverse)
			iter = ts.descendingIterator();
		else
			iter = ts.iterator();

		// equal values share the position of their first occurrence
		int i = 0;
		int pos = 0;
		StringObjectPair<Double> old = null;
		while (iter.hasNext()) {
			i++;
			StringObjectPair<Double> d = iter.next();
			if (old == null || !old.object.equals(d.object)) {
				pos = i;
			}
			mapp.put(d.s, pos+0d);
			old = d;
		}
		return mapp;
	}

	/**
	 * Kendall correlation over the keys present in both maps; returns {test statistic,
	 * significance probability}.
	 */
	static <E extends Number, F extends Number>
	double[] kendalls(Map<String, E> map1, Map<String, F> map2) {
		return kendalls(map1, map2, countCommonKeys(map1, map2));
	}

	static <E extends Number, F extends Number>
	double[] kendalls(Map<String, E> map1, Map<String, F> map2, int intersection) {
		int skip = 0;

		// Sized from the common key count, so each key of map1 that map2 contains fills one slot,
		// in map1's iteration order.
		double[][] pairs = new double[intersection][];

		int i = 0;
		for (Map.Entry<String, ? extends Number> e : map1.entrySet()) {
			Number f = map2.get(e.getKey());
			if (f == null) {
				skip++;
				continue;
			}
			pairs[i] = new double[] { e.getValue().doubleValue(), f.doubleValue() };
			i++;
		}
		_log.info("Skipped: " + skip + " Added: " + i + " Pairs: "
				+ pairs.length);

		PairedData pd = new PairedData(pairs);

		_log.info("Running Kendalls tau...");

		KendallCorrelation kc = new KendallCorrelation(pd);
		_log.info("=================================");
		// The other figures are only logged; the returned array holds just the statistic and the
		// significance probability.
		_log.info("Kendall's tau " + kc.getTestStatistic());
		_log.info("Pairs " + kc.getN());
		_log.info("Coefficient " + kc.getR());
		_log.info("Significance probability " + kc.getSP());
		_log.info("Theil's statistic " + kc.getT());
		_log.info("Lower tail prob "
				+ KendallCorrelation.lowerTailProb(kc.getN(), kc.getT()));
		_log.info("Upper tail prob "
				+ KendallCorrelation.upperTailProb(kc.getN(), kc.getT()));
		_log.info("=================================");
		
		return new double[] { kc.getTestStatistic(), kc.getSP() };
	}

	/**
	 * Counts the keys of map1 that map2 contains, whatever their values.
	 */
	static <E> int countCommonKeys(Map<E,?> map1, Map<E,?> map2)
	{
		int inter = 0;
		for (E e : map1.keySet()) {
			if (map2.containsKey(e))
				inter++;
		}
		return inter;
	}

	/**
	 * Pairs values the same way as kendalls and feeds them to jsc's Spearman rank correlation;
	 * returns {test statistic, significance probability}.
	 */
	static <E extends Number, F extends Number>
	double[] spearmans(Map<String, E> map1, Map<String, F> map2) {
		return spearmans(map1, map2, countCommonKeys(map1, map2));
	}

	static <E extends Number, F extends Number>
	double[] spearmans(Map<String, E> map1, Map<String, F> map2, int intersection) {
		int skip = 0;

		double[][] pairs = new double[intersection][];

		int i = 0;
		for (Map.Entry<String, ? extends Number> e : map1.entrySet()) {
			Number f = map2.get(e.getKey());
			if (f == null) {
				skip++;
				continue;
			}
			pairs[i] = new double[] { e.getValue().doubleValue(), f.doubleValue() };
			i++;
		}
		_log.info("Skipped: " + skip + " Added: " + i + " Pairs: "
				+ pairs.length);

		PairedData pd = new PairedData(pairs);

		_log.info("Running Spearmans correlation...");
		_log.info("=================================");

		SpearmanCorrelation sc = new SpearmanCorrelation(pd);
		_log.info("Spearmans correlation: " + sc.getTestStatistic());
		_log.info("Pairs " + sc.getN());
		_log.info("Coefficient " + sc.getR());
		_log.info("Sum of squares " + sc.getS());
		_log.info("Significance probability " + sc.getSP());
		_log.info("=================================");
		return new double[] { sc.getTestStatistic(), sc.getSP() };
	}

	/**
	 * Reads each character as one decimal digit, so "302" gives {3, 0, 2}; a non-digit character
	 * throws NumberFormatException.
	 */
	static int[] getMask(String arg) {
		int[] reorder = new int[arg.length()];
		for (int i = 0; i < reorder.length; i++) {
			reorder[i] = Integer.parseInt(Character.toString(arg.charAt(i)));
		}

		return reorder;
	}
}
