/*
 * Loads seven whitespace-separated tuple files, each keyed by a PLD string, into per-file maps. It
 * keeps only the PLDs whose naming-stats column QUADS_POS reaches QUAD_CUT_OFF, and prunes the
 * source, rank, graph and stability maps to those keys. From the naming and stability columns it
 * derives per-PLD ratio maps, using helpers that walk the first map's keys and look up the same
 * key in the second. It then optionally logs a top/bottom-k list, runs Kendall's tau against the
 * PLD ranks, and turns several metrics into position-based scores in (0,1]. The derived maps all
 * come from the thresholded map, so their key sets match, which the element-wise helpers need.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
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

/**
 * Aggregates the stats produced in the input files.
 * 
 */
public class CopyOfAggregateStats {
	/**
	 * Orders pairs by value first and breaks ties by key, so a TreeSet built with it sorts by
	 * metric but still keeps distinct keys that share a value: ("a",2.0) < ("b",2.0) < ("a",3.0).
	 */
	static class ObjectStringComparator <E extends Comparable<E>> implements Comparator<StringObjectPair<E>>{

		@Override
		public int compare(StringObjectPair<E> arg0, StringObjectPair<E> arg1) {
			int comp = arg0.object.compareTo(arg1.object);
			if(comp==0)
				return arg0.s.compareTo(arg1.s);
			return comp;
		}
		
	}
	/**
	 * Holds a key and its value. The natural order here is key first, then value, the reverse of
	 * ObjectStringComparator; the sorted sets in main all pass that comparator explicitly.
	 */
	static class StringObjectPair<E extends Comparable<E>> implements Comparable<StringObjectPair<E>>{
		String s;
		E object;
		StringObjectPair(String s, E object){
			this.s=s;
			this.object=object;
		}
		/**
		 * Stores the entry's key and value references as they are.
		 */
		StringObjectPair(Map.Entry<String,E> entry){
			this.s=entry.getKey();
			this.object=entry.getValue();
		}
		/**
		 * Same instance short-circuits to 0; otherwise the key decides and the value only breaks
		 * ties.
		 */
		public int compareTo(StringObjectPair<E> arg0) {
			if(arg0==this)
				return 0;
			int comp = this.s.compareTo(arg0.s);
			if(comp==0)
				return this.object.compareTo(arg0.object);
			return comp;
		}
		/**
		 * Equal when both key and value are equal; the raw instanceof check accepts a pair of any
		 * value type.
		 */
		public boolean equals(Object o){
			if(o==this)
				return true;
			if(o instanceof StringObjectPair){
				StringObjectPair sop = (StringObjectPair)o;
				if(sop.s.equals(this.s) && sop.object.equals(this.object))
					return true;
			}
			return false;
		}
		public String toString(){
			return this.s+" "+this.object;
		}
	}
	/**
	 * List of comparable values compared lexicographically, with optional per-position reversal,
	 * so a set can be sorted by a metric and then by a secondary value such as size.
	 */
	static class ComparableArray <E extends Comparable<E>> implements Comparable<ComparableArray<E>>{
		ArrayList<E> earray = new ArrayList<E>();
		/**
		 * Null means no position is reversed; positions past the end of the array are compared in
		 * normal order.
		 */
		boolean[] rev=null;
		
		public ComparableArray(E... ea){
			for(E e:ea)
				earray.add(e);
		}	
		/**
		 * Keeps the given list itself, so later changes to that list show up in comparisons.
		 */
		public ComparableArray(ArrayList<E> earray){
			this.earray=earray;
		}
		public void setReverse(boolean[] rev){
			this.rev=rev;
		}
		/**
		 * Walks up to the shorter length, and the first differing position decides, negated when
		 * rev marks that position. With rev {false,true}, [0.5,2000] against [0.5,1500] ties at
		 * position 0, then gives +1 at position 1, flipped to -1, so the larger second value sorts
		 * first. If one list is a prefix of the other, the result is 0.
		 */
		public int compareTo(ComparableArray<E> ca) {
			for(int i=0; i<earray.size() & i<ca.earray.size(); i++){
				int comp = earray.get(i).compareTo(ca.earray.get(i));
				if(comp!=0){
					if(rev!=null && rev.length>i && rev[i])
						comp*=-1;
					return comp;
				}
			}
			return 0;
		}
		
		/**
		 * Space-separated values with no trailing space, used when a pair is logged.
		 */
		public String toString(){
			StringBuilder sb = new StringBuilder();
			for (int i=0; i<earray.size(); i++){
				sb.append(earray.get(i).toString());
				if(i!=earray.size()-1)
					sb.append(" ");
			}
			return sb.toString();
		}
	}
	
	/**
	 * Receives all progress dots, counts and results; nothing in main writes a file.
	 */
	static transient Logger _log = Logger.getLogger(CopyOfAggregateStats.class.getName());
	
	/**
	 * A progress dot is logged once every this many tuples read.
	 */
	final static int TICKS = 1000000;
	/**
	 * Minimum value at column QUADS_POS for a PLD to survive thresholding; a value equal to it is
	 * kept.
	 */
	public static final double QUAD_CUT_OFF = 1000;
    /**
     * Index into each naming-stats array that threshold tests and that sizemap projects.
     */
    public static final int QUADS_POS = 28;
    
	static TldManager TLDM;
	static{
		try {
			TLDM = new TldManager();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void main(String[] args) throws ParseException, IOException{
		// Set before any parser is created, so it applies to every NxParser built in main.
		NxParser.DEFAULT_PARSE_DTS=false;
		// Only warnings and above from TldManager's logger get through, which keeps its info
		// messages out of the progress output.
		Logger log = Logger.getLogger(TldManager.class.getName());
		log.setLevel(Level.WARNING);
		
		/** Input options */
		long time = System.currentTimeMillis();
		// Each input has a required path option taking one argument and a zero-argument flag that
		// marks it gzipped.
		Options options = new Options();
		Option inputO = new Option("i","input file of raw plds (required)");
		inputO.setArgs(1);
		inputO.setRequired(true);
		options.addOption(inputO);
		Option igzO = new Option("igz","raw input is gzipped (default not gzipped)");
		igzO.setArgs(0);
		igzO.setRequired(false);
		options.addOption(igzO);
		
		Option pranksO = new Option("pr","input file of pld ranks (required)");
		pranksO.setArgs(1);
		pranksO.setRequired(true);
		options.addOption(pranksO);
		Option pgzO = new Option("prgz","pld ranks are gzipped (default not gzipped)");
		pgzO.setArgs(0);
		pgzO.setRequired(false);
		options.addOption(pgzO);
		
		Option psourcesO = new Option("ps","input file of pld sources (required)");
		psourcesO.setArgs(1);
		psourcesO.setRequired(true);
		options.addOption(psourcesO);
		Option psgzO = new Option("psgz","pld sources are gzipped (default not gzipped)");
		psgzO.setArgs(0);
		psgzO.setRequired(false);
		options.addOption(psgzO);
		
		Option plinksO = new Option("pl","input file of pld links (required)");
		plinksO.setArgs(1);
		plinksO.setRequired(true);
		options.addOption(plinksO);
		Option plgzO = new Option("plgz","pld links are gzipped (default not gzipped)");
		plgzO.setArgs(0);
		plgzO.setRequired(false);
		options.addOption(plgzO);
		
		Option stO = new Option("st","input file of stability (required)");
		stO.setArgs(1);
		stO.setRequired(true);
		options.addOption(stO);
		Option stgzO = new Option("stgz","stability stats are gzipped (default not gzipped)");
		stgzO.setArgs(0);
		stgzO.setRequired(false);
		options.addOption(stgzO);
		
		Option aO = new Option("a","input analysis of raw plds (required)");
		aO.setArgs(1);
		aO.setRequired(true);
		options.addOption(aO);
		Option agzO = new Option("agz","input analysis of raw plds is gzipped (default not gzipped)");
		agzO.setArgs(0);
		agzO.setRequired(false);
		options.addOption(agzO);
		
		Option dranksO = new Option("dr","input file of document ranks (required)");
		dranksO.setArgs(1);
		dranksO.setRequired(true);
		options.addOption(dranksO);
		// 0 (the default) skips the whole top-k block; a negative value makes print list every
		// entry.
		Option topO = new Option("top","print top k values (0 for skip, -1 for all)");
		topO.setArgs(1);
		topO.setRequired(false);
		options.addOption(topO);
		
		Option dgzO = new Option("drgz","document ranks are gzipped (default not gzipped)");
		dgzO.setArgs(0);
		dgzO.setRequired(false);
		options.addOption(dgzO);
		
		CommandLineParser parser = new BasicParser();
	    CommandLine cmd = null;
	    try {
	    	// A missing required option or an unknown one ends up in the catch below, which prints
	    	// usage and returns without reading anything.
	    	cmd = parser.parse( options, args);
	    } catch (org.apache.commons.cli.ParseException e) {
			System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage() );
			System.err.println("***Remember to feed me lots of memory to make me faster: e.g., java -jar -Xmx3G ...");
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
	    }
	    
	    if ( cmd.hasOption("h") ) {
	    	HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
	    }
	    
		// All seven streams are opened before any is read, so a bad path fails before loading
		// starts; each is wrapped in a GZIPInputStream only when its flag is set.
		InputStream is = new FileInputStream(cmd.getOptionValue("i"));
		if(cmd.hasOption("igz"))
			is = new GZIPInputStream(is);
		
		InputStream prs = new FileInputStream(cmd.getOptionValue("pr"));
		if(cmd.hasOption("prgz"))
			prs = new GZIPInputStream(prs);
		
		InputStream pls = new FileInputStream(cmd.getOptionValue("pl"));
		if(cmd.hasOption("plgz"))
			pls = new GZIPInputStream(pls);
		
		InputStream pss = new FileInputStream(cmd.getOptionValue("ps"));
		if(cmd.hasOption("psgz"))
			pss = new GZIPInputStream(pss);
		
		InputStream sts = new FileInputStream(cmd.getOptionValue("st"));
		if(cmd.hasOption("stgz"))
			sts = new GZIPInputStream(sts);

		InputStream drs = new FileInputStream(cmd.getOptionValue("dr"));
		if(cmd.hasOption("drgz"))
			drs = new GZIPInputStream(drs);
		
		InputStream ars = new FileInputStream(cmd.getOptionValue("a"));
		if(cmd.hasOption("agz"))
			ars = new GZIPInputStream(ars);

		/** Output */
		Option outputO = new Option("o","output file of N-Triples (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);
		
		Option ogzO = new Option("ogz","gzip output (default not gzipped)");
		ogzO.setArgs(0);
		ogzO.setRequired(false);
		options.addOption(ogzO);
		
		int i;
		NxParser nxp;
		
		// Each tuple is a PLD in column 0 and a count in column 1.
		nxp = new NxParser(is);
		_log.info(".");
		Node[] next;
		i=0;
		HashMap<String,Double> map0 = new HashMap<String,Double>();
		while(nxp.hasNext()){
			i++;
			if(i%TICKS==0){
				_log.info(".");
			}
			next = nxp.next();
			// Keys are lower-cased here but not in the other maps, so lookups across maps only
			// match when the other keys are already lower case.
			Double old = map0.put(next[0].toString().toLowerCase(), Double.parseDouble(next[1].toString()));
			if(old!=null){
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
				// A duplicate key is logged and then overwritten with the sum of both values:
				// "Foo.org 3" followed by "foo.org 4" leaves 7.
				map0.put(next[0].toString().toLowerCase(), Double.parseDouble(next[1].toString())+old);//merge counts for duplicate PLDs
			}
		}
		_log.info("...loaded "+map0.size()+" PLD counts");
		_log.info("...read "+i+" tuples.");
		is.close();
		
		nxp = new NxParser(pss);
		i=0;
		HashMap<String,Double> map1 = new HashMap<String,Double>();
		while(nxp.hasNext()){
			i++;
			if(i%TICKS==0)
				_log.info(".");
			next = nxp.next();
			// Unlike the counts, a duplicate here keeps only the later value; the earlier one
			// appears only in the log.
			Double old = map1.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if(old!=null){
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map1.size()+" PLD source counts");
		_log.info("...read "+i+" tuples.");
		pss.close();
		
		nxp = new NxParser(prs);
		i=0;
		HashMap<String,Double> map2 = new HashMap<String,Double>();
		while(nxp.hasNext()){
			i++;
			if(i%TICKS==0)
				_log.info(".");
			next = nxp.next();
			Double old = map2.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if(old!=null){
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map2.size()+" PLD ranks");
		_log.info("...read "+i+" tuples.");
		prs.close();
		
		nxp = new NxParser(drs);
		i=0;
		HashMap<String,Double> map3 = new HashMap<String,Double>();
		while(nxp.hasNext()){
			i++;
			if(i%TICKS==0)
				_log.info(".");
			next = nxp.next();
			Double old = map3.put(next[0].toString(), Double.parseDouble(next[1].toString()));
			if(old!=null){
				_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
			}
		}
		_log.info("...loaded "+map3.size()+" PLD dranks");
		_log.info("...read "+i+" tuples.");
		drs.close();

		// Each tuple is a key followed by stat values; value j goes to index j-1, and slots beyond
		// the row's values stay null.
		nxp = new NxParser(ars);
		i=0;
		HashMap<String,Double[]> map4 = new HashMap<String,Double[]>();
		Double[] stats,allstats=null;
		while(nxp.hasNext()){
			i++;
			// Sized to the header length, so a row with more values than that throws
			// ArrayIndexOutOfBoundsException.
			stats = new Double[PerPLDNamingStats.PerPLDStatsResults.HEADER.length];
			if(i%TICKS==0)
				_log.info(".");
			next = nxp.next();
			for(int j=1; j<next.length; j++){
				stats[j-1] = Double.parseDouble(next[j].toString());
			}
			// The aggregate row is kept apart in allstats and never enters map4, so thresholding
			// and ratios see only real PLDs.
			if(next[0].equals(new Literal(PerPLDNamingStats.ALL_PLDS))){
				allstats=stats;
			}else{
				Double[] old = map4.put(next[0].toString(), stats);
				if(old!=null){
					_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
				}
			}
		}
		_log.info("...loaded "+map4.size()+" PLD naming stats");
		// Needs at least one PLD row; an empty map4 makes next() throw NoSuchElementException.
		_log.info("...loaded "+map4.values().iterator().next().length+" dimensions of stats.");
		_log.info("...read "+i+" tuples.");
		ars.close();
		
		// Each tuple holds two PLDs followed by three graph stats for each of them.
		nxp = new NxParser(pls);
		HashMap<String,Double[]> map5 = new HashMap<String,Double[]>();
		TreeSet<Node> done = new TreeSet<Node>();
		i=0;
		while(nxp.hasNext()){
			next = nxp.next();
			i++;
			if(i%TICKS==0)
				_log.info(".");
			for(int j=0; j<2; j++){
				// done holds nodes already seen, so only the first tuple mentioning a PLD supplies
				// its stats and later tuples are ignored for it.
				if(done.add(next[j])){
					//each line holds two PLDs followed by three graph stats per PLD
					int s = j*3+2;
					stats = new Double[]{Double.parseDouble(next[s].toString()),Double.parseDouble(next[s+1].toString()),Double.parseDouble(next[s+2].toString())};
					// Because done already filters repeats, this warning only fires when two
					// different nodes share the same string form.
					if(map5.put(next[j].toString(), stats)!=null)
						_log.warning("Overwriting previous graph stats for "+next[j]);
				}
			}
		}
		_log.info("...loaded "+map5.size()+" PLD graph stats");
		_log.info("...read "+i+" tuples.");
		pls.close();
		
		nxp = new NxParser(sts);
		HashMap<String,Double[]> map6 = new HashMap<String,Double[]>();
		// The first tuple is a header; it is consumed before the loop and only its length is used,
		// fixing each row's array at header.length-1 values.
		Node[] header = nxp.next();
		i=0;
		while(nxp.hasNext()){
			i++;
			stats = new Double[header.length-1];
			if(i%TICKS==0)
				_log.info(".");
			next = nxp.next();
			for(int j=1; j<next.length; j++){
				stats[j-1] = Double.parseDouble(next[j].toString());
			}
			Double[] old = map6.put(next[0].toString(), stats);
			if(old!=null){
				_log.severe("Two values for "+next[0]+" "+old);
			}
		}
		_log.info("...loaded "+map6.size()+" URI stability stats");
		_log.info("...read "+i+" tuples.");
		sts.close();
		
		HashSet<String> allplds = new HashSet<String>();
		allplds.addAll(map0.keySet());
		allplds.addAll(map2.keySet());
		allplds.addAll(map3.keySet());
		allplds.addAll(map4.keySet());
		allplds.addAll(map5.keySet());
		allplds.addAll(map6.keySet());
		
		// Keeps rows whose QUADS_POS value is >= QUAD_CUT_OFF; a row with null there would throw
		// NullPointerException in compareTo.
		map4=threshold(map4,QUADS_POS,QUAD_CUT_OFF);
		
		int bef=map5.size();
		// Pruning to map4's keys keeps the other maps aligned with the PLDs that passed the
		// threshold; map0 and map3 are not pruned.
		remove(map5, map4);
		_log.info("Pruned "+(bef-map5.size())+" from graph stats");
		bef=map6.size();
		remove(map6, map4);
		_log.info("Pruned "+(bef-map6.size())+" from stability stats");
		
		bef=map1.size();
		remove(map1, map4);
		_log.info("Pruned "+(bef-map1.size())+" from PLD sources");
		
		bef=map1.size();
		remove(map1, map4);
		_log.info("Pruned "+(bef-map1.size())+" from PLD sources");
		
		bef=map2.size();
		remove(map2, map4);
		_log.info("Pruned "+(bef-map2.size())+" from PLD ranks");
		
		_log.info(map4.size()+" plds after thresholding");
		_log.info(map5.size()+" graph stats after thresholding");
		_log.info(map6.size()+" stability stats after thresholding");
		
		/** Top-k **/		
		int topk = 0; 
		if(cmd.hasOption("top")){
			topk = Integer.parseInt(cmd.getOptionValue("top"));
		}

		// Per-PLD size, used as the secondary sort key in the *_size sets.
		Map<String, Double> sizemap = project(map4, QUADS_POS);
		// col2/(col1+col2); for example col1=30 and col2=70 give 0.7. A zero denominator gives
		// NaN, which is kept here.
		Map<String, Double> bnodemap = div(project(map4, 2), add(project(map4, 1), project(map4, 2)));
		Map<String, Double> httpurimap = div(project(map4, 19), project(map4, 2));
		// 1 - (c60-c61)/(c2-c10), with NaN or infinity set to 0 before subtracting: c60=50,
		// c61=10, c2=100, c10=20 give 1-40/80 = 0.5, while 0/0 becomes 0 and then 1.0.
		Map<String, Double> derefurismap = oneMinus(replaceNaN(div(sub(project(map4, 60), project(map4, 61)), sub(project(map4, 2), project(map4, 10))), 0.0));
		// (c57+c58)/c59, with a NaN or infinite quotient replaced by 0.
		Map<String, Double> dereftripsmap = replaceNaN(div(add(project(map4, 57), project(map4, 58)), project(map4, 59)), 0.0);
		// NaN or infinite lengths become Double.MAX_VALUE, so they take the last positions in the
		// ascending ranking below.
		Map<String, Double> urilengthmap = replaceNaN(project(map4, 22), Double.MAX_VALUE);
		// Only PLDs present in the pruned stability map get a value; column 7 is scaled by 1/9.
		Map<String, Double> stablemap = div(project(map6, 7), 9.0);
		Map<String, Double> niurismap = replaceNaN(div(sub(project(map4, 4), project(map4, 11)), sub(project(map4, 2), project(map4, 10))), 0.0);
		Map<String, Double> eurismap = div(project(map4,18), project(map4, 2));
		
		Map<String, Double> opldmap = project(map4, 24);
		
		Map<String, Double> ordfpldmap = project(map5, 1);
		
		Map<String, Double> osapldmap = project(map4, 26);
		// (c29+c30+c31) divided by the size column.
		Map<String, Double> rccmap = div(add(add(project(map4, 29), project(map4, 30)),project(map4, 31)), project(map4, QUADS_POS));
		Map<String, Double> overlapmap = add(project(map4, 42), project(map4, 43));
		Map<String, Double> nsmap = project(map4, 39);
		
		// ((c32+c34)/(c1+c2-c13))/2; for example c32=40, c34=20 and a denominator of 100 give
		// 0.6/2 = 0.3.
		Map<String, Double> labelmap = div(div(add(project(map4, 32), project(map4, 34)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13))),2.0);
		Map<String, Double> jlabelmap = div((project(map4, 32)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13)));
		Map<String, Double> jdepictmap = div((project(map4, 34)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13)));
		// Adds the same construction over columns 35 and 37 to labelmap, so each value here is at
		// least the matching labelmap value whenever the added part is non-negative.
		Map<String, Double> exlabelmap = add(div(div(add(project(map4, 35), project(map4, 37)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13))),2.0), labelmap);
		Map<String, Double> exjlabelmap = add(div((project(map4, 35)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13))),jlabelmap);
		Map<String, Double> exjdepictmap = add(div((project(map4, 37)),sub(add(project(map4, 1), project(map4, 2)), project(map4, 13))),jdepictmap);
		
		// A zero denominator yields NaN or infinity, which is replaced by 0.
		Map<String, Double> outlinksmap = replaceNaN(div(project(map4, 57), project(map4, 55)),0.0);
		Map<String, Double> inlinksmap = replaceNaN(div(project(map4, 58), project(map4, 56)),0.0);
		
		// The denominator comes from map1, so every PLD left in map4 must have a source count
		// there, or den.get returns null and the division throws NullPointerException.
		Map<String, Double> docrepsmap = div(project(map4, 44),map1);
		Map<String, Double> licdocmap = div(project(map4, 45),map1);
		
		if(topk!=0){
			// Every set is ordered by value and then key, so iterator() runs from smallest to
			// largest and descendingIterator() from largest to smallest.
			TreeSet<StringObjectPair<Double>> counts = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());		
			TreeSet<StringObjectPair<Double>> pranks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());	
			TreeSet<StringObjectPair<Double>> dranks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());	

			TreeSet<StringObjectPair<Double>> bnodes = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> httpuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> derefuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> dereftrips = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> urilength = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> stableuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> niuris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> euris = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> opld = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> ordfpld = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> osapld = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> rcc = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> overlap = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> nss = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> labels = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> exlabels = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> outlinks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> inlinks = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<Double>> docreps = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			TreeSet<StringObjectPair<Double>> licdoc = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
			
			TreeSet<StringObjectPair<ComparableArray<Double>>> graph = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			
			//by size
			TreeSet<StringObjectPair<ComparableArray<Double>>> bnodes_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> httpuris_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> deref_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> dereft_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> stable_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> niuri_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			
			TreeSet<StringObjectPair<ComparableArray<Double>>> osapld_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());		
			TreeSet<StringObjectPair<ComparableArray<Double>>> rcc_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());	
		
			TreeSet<StringObjectPair<ComparableArray<Double>>> nss_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());	

			TreeSet<StringObjectPair<ComparableArray<Double>>> label_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());		
			TreeSet<StringObjectPair<ComparableArray<Double>>> exlabel_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());	
			
			TreeSet<StringObjectPair<ComparableArray<Double>>> outlinks_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());	
			TreeSet<StringObjectPair<ComparableArray<Double>>> inlinks_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> docreps_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			TreeSet<StringObjectPair<ComparableArray<Double>>> licdoc_size = new TreeSet<StringObjectPair<ComparableArray<Double>>>(new ObjectStringComparator<ComparableArray<Double>>());
			
			put(map0, counts);
			// PLD ranks are turned into positions first; with reverse=true the highest rank value
			// gets position 1.
			put(pos(map2, true), pranks);
			put(map3, dranks);
			
			put(bnodemap, bnodes);
			put(httpurimap, httpuris);
			put(derefurismap, derefuris);
			put(dereftripsmap, dereftrips);
			put(urilengthmap, urilength);
			put(stablemap, stableuris);
			put(niurismap, niuris);
			put(eurismap, euris);
			
			put(opldmap, opld);
			
			put(ordfpldmap, ordfpld);
			
			put(osapldmap, osapld);
			put(rccmap, rcc);
			put(overlapmap, overlap);
			
			put(nsmap, nss);
			
			put(labelmap, labels);
			put(exlabelmap, exlabels);
			
			put(outlinksmap, outlinks);
			put(inlinksmap, inlinks);
			
			put(docrepsmap, docreps);
			put(licdocmap, licdoc);
			
			//sizes
			put(bnodes_size, new boolean[]{false,false}, bnodemap, sizemap);
			put(httpuris_size, new boolean[]{false,false}, httpurimap, sizemap);
			put(deref_size, new boolean[]{false,false}, derefurismap, sizemap);
			put(dereft_size, new boolean[]{false,false}, dereftripsmap, sizemap);
			put(stable_size, new boolean[]{false,false}, stablemap, sizemap);
			put(niuri_size, new boolean[]{false,false}, niurismap, sizemap);
			
			put(osapld_size, new boolean[]{false,false}, osapldmap, sizemap);
			// The second flag reverses size, so PLDs with equal rcc values sort with the larger
			// size first.
			put(rcc_size, new boolean[]{false,true}, rccmap, sizemap);
		
			put(nss_size, new boolean[]{false,false}, nsmap, sizemap);
			
			put(label_size, new boolean[]{false,false}, labelmap, sizemap);
			put(exlabel_size, new boolean[]{false,false}, exlabelmap, sizemap);
			
			put(outlinks_size, new boolean[]{false,false}, outlinksmap, sizemap);
			put(inlinks_size, new boolean[]{false,false}, inlinksmap, sizemap);
			put(docreps_size, new boolean[]{false,false}, docrepsmap, sizemap);
			put(licdoc_size, new boolean[]{false,false}, licdocmap, sizemap);
			
			_log.info("=====Top "+topk+" Ordered by Deref triples=====");
			// Descending order lists the highest deref-triples values first, and size breaks ties.
			print(dereft_size.descendingIterator(), topk);
			_log.info("=====Bottom "+topk+" Ordered by Deref triples=====");
			print(dereft_size.iterator(), topk);
			// Mean and population standard deviation over all thresholded PLDs, including those
			// whose NaN was set to 0.
			_log.info("=====Average Deref triples Internal URI: "+average(dereftripsmap));
			_log.info("=====PStdDev Deref triples Internal URI: "+pstddev(dereftripsmap));
		}
		
		_log.info("=====%Deferenceable-uris vs. Rank=====");
		// Pairs come from PLDs present in both maps; map2 is already pruned to the thresholded
		// PLDs.
		kendalls(map2, derefurismap);

		_log.info("=====%Deferenceable-triples vs. Rank=====");
		kendalls(map2, dereftripsmap);
		
		// pos followed by toPercent maps the best position to 1.0 and the worst to 1/n.
		Map<String,Double> stablepos=toPercent(pos(stablemap, true));
		Map<String,Double> bnodepos=bnodemap;
		Map<String,Double> httpuripos=httpurimap;
		Map<String,Double> derefuripos=derefurismap;
		// Ascending order gives the shortest length position 1, so the shortest scores 1.0.
		Map<String,Double> urilengthpos=toPercent(pos(urilengthmap, false));
		
		Map<String,Double> ordfpldpos=toPercent(pos(ordfpldmap, true));
		
		Map<String,Double> osapldpos=toPercent(pos(osapldmap, true));
		// Lower rcc gives a higher score here.
		Map<String,Double> rccpos=oneMinus(rccmap);
		Map<String,Double> overlappos=toPercent(pos(overlapmap, true));
		
		Map<String,Double> nspos=toPercent(pos(nsmap, true));
		
		// Per-PLD mean of the two label ratios, counting only the maps that hold the key.
		Map<String,Double> labelpos=average(labelmap, exlabelmap);
		
		Map<String,Double> outlinkspos=outlinksmap;
		Map<String,Double> inlinkspos=inlinksmap;
		
		Map<String,Double> docrepspos=average(docrepsmap, licdocmap);
		
		// Per-PLD mean over all fourteen score maps, each taken only where that map has the key.
		average(bnodepos, httpuripos, derefuripos, urilengthpos, stablepos, ordfpldpos, osapldpos, rccpos, overlappos, nspos, labelpos, outlinkspos, inlinkspos, docrepspos);
	}
	
	/**
	 * Writes rank, key and value to stderr, then each extra map's value for that key, printed as
	 * "null" when absent; a negative topk prints everything.
	 */
	static void printAll(Iterator<StringObjectPair<Double>> iter, int topk, Map<String,Double>... maps){
		for(int j=0; (topk<0||j<topk) && iter.hasNext(); j++){
			StringObjectPair<Double> sop = iter.next();
			StringBuilder sb = new StringBuilder();
			sb.append((j+1)+"\t"+sop.s+"\t"+sop.object);
			for(Map<String,Double> map:maps){
				sb.append("\t"+map.get(sop.s));
			}
			System.err.println(sb.toString());
		}
	}
	
	/**
	 * Gathers the union of keys and divides each key's sum by the number of maps holding a
	 * non-null value for it: values 0.2, 0.4 and 0.9 give 0.5.
	 */
	static HashMap<String,Double> average(Map<String, Double>... maps){
		HashMap<String,Double> avgpos = new HashMap<String,Double>();
		TreeSet<String> keys = new TreeSet<String>();
		for(Map<String,Double> map:maps)
			keys.addAll(map.keySet());
		double sum,count;
		Double val;
		for(String k:keys){
			sum=0;
			count=0;
			for(Map<String,Double> map:maps){
				val = map.get(k);
				if(val!=null){
					count++;
					sum+=val;
				}
			}
			avgpos.put(k, sum/count);
		}
		return avgpos;
	}
	
	/**
	 * Removing through the key-set iterator deletes entries from the map during the walk without a
	 * ConcurrentModificationException.
	 */
	static <E,F,G> void remove(HashMap<E,F> from, HashMap<E,G> ifNotIn){
		for(Iterator<E> keyIter = from.keySet().iterator(); keyIter.hasNext();){
			if(!ifNotIn.containsKey(keyIter.next())){
				keyIter.remove();
			}
		}
	}
	
	/**
	 * Adds one pair per entry; with a comparator-ordered TreeSet a duplicate key and value pair is
	 * added only once.
	 */
	static <E extends Comparable<E>> void put(Map<String,E> map, Collection<StringObjectPair<E>> coll){
		for(Map.Entry<String,E> entry:map.entrySet())
			coll.add(new StringObjectPair<E>(entry));
	}
	
	/**
	 * Like the map form, but pairs each key with only column i of its array.
	 */
	static <E extends Comparable<E>> void put(Map<String,E[]> map, Collection<StringObjectPair<E>> coll, int i){
		for(Map.Entry<String,E[]> entry:map.entrySet())
			coll.add(new StringObjectPair<E>(entry.getKey(),entry.getValue()[i]));
	}
	
	static <E extends Comparable<E>> void put(Map<String,E[]> map, Collection<StringObjectPair<ComparableArray<E>>> coll, int[] i){
		put(map, coll, i, null);
	}
	
	/**
	 * Builds a ComparableArray from the listed columns of each row; every array shares the same
	 * rev reference.
	 */
	static <E extends Comparable<E>> void put(Map<String,E[]> map, Collection<StringObjectPair<ComparableArray<E>>> coll, int[] i, boolean[] rev){
		for(Map.Entry<String,E[]> entry:map.entrySet()){
			ArrayList<E> vals = new ArrayList<E>();
			for(int j=0; j<i.length; j++){
				vals.add(entry.getValue()[i[j]]);
			}
			ComparableArray<E> ca = new ComparableArray<E>(vals);
			ca.setReverse(rev);
			coll.add(new StringObjectPair<ComparableArray<E>>(entry.getKey(),ca));
		}
	}
	
	// rev[i] reverses the ordering on the values of the i-th map
	static <E extends Comparable<E>> void put(Collection<StringObjectPair<ComparableArray<E>>> coll, Map<String,E>... maps){
		put(coll,null, maps);
	}
	
	/**
	 * Iterates the first map's keys and takes the value at each position from the matching map; a
	 * key missing from a later map adds null, which throws once it is compared.
	 */
	static <E extends Comparable<E>> void put(Collection<StringObjectPair<ComparableArray<E>>> coll, boolean[] rev, Map<String,E>... maps){
		ArrayList<E> vals;
		for(String s:maps[0].keySet()){
			vals = new ArrayList<E>();
			for(Map<String,E> map:maps){
				vals.add(map.get(s));
			}
			ComparableArray<E> ca = new ComparableArray<E>(vals);
			ca.setReverse(rev);
			coll.add(new StringObjectPair<ComparableArray<E>>(s,ca));
		}
	}
	
	/**
	 * Returns a new map with column i of each row; a short row throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static <E extends Comparable<E>> HashMap<String,E> project(Map<String,E[]> map, int i){
		HashMap<String,E> mapp = new HashMap<String,E>();
		for(Map.Entry<String,E[]> entry:map.entrySet()){
			mapp.put(entry.getKey(), entry.getValue()[i]);
		}
		return mapp;
	}
		
	/**
	 * Iterates num's keys and needs den to contain each one. Division by zero follows
	 * floating-point rules and does not throw: 3/0 gives Infinity and 0/0 gives NaN.
	 */
	static <E extends Number> HashMap<String,Double> div(Map<String,E> num, Map<String,E> den){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double div;
		for(Map.Entry<String,E> entry:num.entrySet()){
			div = entry.getValue().doubleValue()/den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}
	
	/**
	 * Divides every value by the same constant, keeping all keys.
	 */
	static <E extends Number> HashMap<String,Double> div(Map<String,E> num, double den){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double div;
		for(Map.Entry<String,E> entry:num.entrySet()){
			div = entry.getValue().doubleValue()/den;
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}
	
	/**
	 * Expects positions 1..n as produced by pos, and computes (n+1-pos)/n: with n=4, position 1
	 * gives 1.0 and position 4 gives 0.25.
	 */
	static <E extends Number> HashMap<String,Double> toPercent(Map<String,E> map){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double val;
		double size = map.size();
		for(Map.Entry<String,E> e:map.entrySet()){
			val = e.getValue().doubleValue();
			val = (size+1d-val)/size;//top position maps to 1, bottom to 1/size
			mapp.put(e.getKey(), val);
		}
		return mapp;
	}
	
	/**
	 * Maps each value v to 1-v, so NaN stays NaN.
	 */
	static <E extends Number> HashMap<String,Double> oneMinus(Map<String,E> num){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double val;
		for(Map.Entry<String,E> entry:num.entrySet()){
			val = 1d - entry.getValue().doubleValue();
			mapp.put(entry.getKey(), val);
		}
		return mapp;
	}
	
	/**
	 * Both NaN and infinite values are replaced with rep; all keys are kept.
	 */
	static <E extends Number> HashMap<String,Double> replaceNaN(Map<String,E> num, double rep){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double val;
		for(Map.Entry<String,E> entry:num.entrySet()){
			val = entry.getValue().doubleValue();
			if(Double.isNaN(val) || Double.isInfinite(val))
				val = rep;
			mapp.put(entry.getKey(), val);
		}
		return mapp;
	}
	
	/**
	 * Drops only NaN entries; infinite values stay.
	 */
	static <E extends Number> HashMap<String,Double> removeNaN(Map<String,E> num){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double val;
		for(Map.Entry<String,E> entry:num.entrySet()){
			val = entry.getValue().doubleValue();
			if(!Double.isNaN(val))
				mapp.put(entry.getKey(), val);
		}
		return mapp;
	}
		
	/**
	 * Keys come from the first map; the second must hold each one, or the lookup throws
	 * NullPointerException.
	 */
	static <E extends Number> HashMap<String,Double> add(Map<String,E> num, Map<String,E> den){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double div;
		for(Map.Entry<String,E> entry:num.entrySet()){
			div = entry.getValue().doubleValue()+den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}
	
	/**
	 * First minus second per key of the first map, with the same lookup requirement as add.
	 */
	static <E extends Number> HashMap<String,Double> sub(Map<String,E> num, Map<String,E> den){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		double div;
		for(Map.Entry<String,E> entry:num.entrySet()){
			div = entry.getValue().doubleValue()-den.get(entry.getKey()).doubleValue();
			mapp.put(entry.getKey(), div);
		}
		return mapp;
	}
	
	/**
	 * Returns a new map that refers to the same arrays as the input rather than copies.
	 */
	static <E extends Comparable<E>> HashMap<String,E[]> threshold(Map<String,E[]> map, int i, E val){
		HashMap<String,E[]> mapp = new HashMap<String,E[]>();
		for(Map.Entry<String,E[]> entry:map.entrySet()){
			if(entry.getValue()[i].compareTo(val)>=0){
				mapp.put(entry.getKey(), entry.getValue());
			}
		}
		return mapp;
	}
	
	static <E extends Comparable<E>> void printOrdered(ArrayList<E[]> dat){
		
	}
	
	/**
	 * Logs a 1-based rank with each pair until topk entries or the iterator runs out; a negative
	 * topk logs everything.
	 */
	static <E extends Comparable<E>> void print(Iterator<StringObjectPair<E>> iter, int topk){
		for(int j=0; (topk<0||j<topk) && iter.hasNext(); j++){
			_log.info((j+1)+" "+iter.next().toString());
		}
	}
	
	/**
	 * Counts map1's keys that map2 also has; the kendalls and spearmans overloads use it to size
	 * the pair array exactly.
	 */
	static <E> int countCommonKeys(Map<E,?> map1, Map<E,?> map2){
		int inter=0;
		for(E e:map1.keySet()){
			if(map2.containsKey(e)){
				inter++;
			}
		}
		return inter;
	}
	
	/**
	 * Population form: squared deviations are divided by n, not n-1. An empty map gives NaN.
	 */
	static <E,F extends Number> double pstddev(Map<E,F> map){
		double average = average(map);
		double sdiff = 0;
		for(Map.Entry<E,F> e:map.entrySet()){
			sdiff += Math.pow((e.getValue().doubleValue()-average),2);
		}
		sdiff/=map.size();
		return Math.pow(sdiff, 0.5);
	}
	
	/**
	 * Sum divided by size, so an empty map gives 0/0 = NaN.
	 */
	static <E,F extends Number> double average(Map<E,F> map){
		double sum = sum(map);
		return sum/map.size();
	}
	
	static <E,F extends Number> double sum(Map<E,F> map){
		double sum = 0;
		for(Map.Entry<E,F> e:map.entrySet()){
			sum += e.getValue().doubleValue();
		}
		return sum;
	}
	
	/**
	 * Competition ranking: tied values share the position of the first in the tie, and the next
	 * distinct value takes its own index. With reverse=true, values 9, 7, 7, 5 get positions 1, 2,
	 * 2, 4.
	 */
	static HashMap<String,Double> pos(Map<String,Double> map, boolean reverse){
		HashMap<String,Double> mapp = new HashMap<String,Double>();
		TreeSet<StringObjectPair<Double>> ts = new TreeSet<StringObjectPair<Double>>(new ObjectStringComparator<Double>());
		put(map, ts);
		// reverse=true walks from the largest value down, so the largest value gets position 1.
		Iterator<StringObjectPair<Double>> iter = null;if(reverse)iter = ts.descendingIterator();else iter=ts.iterator();
		int i=0;
		int pos=0;
		StringObjectPair<Double> old = null, d;
		while(iter.hasNext()){
			i++;
			d = iter.next();
			// A new position starts only when the value changes, which works because equal values
			// sit next to each other in value order.
			if(old==null || !old.object.equals(d.object)){
				pos = i;
			}
			mapp.put(d.s, (double)pos);
			old=d;
		}
		return mapp;
	}
	
	static <E extends Number,F extends Number> void kendalls(Map<String,E> map1, Map<String,F> map2){
		kendalls(map1, map2, countCommonKeys(map1, map2));
	}
	
	/**
	 * Fills pairs in map1's iteration order and skips keys that map2 lacks; the array length must
	 * equal the number of shared keys, or slots stay null or the index overruns.
	 */
	static <E extends Number,F extends Number> void kendalls(Map<String,E> map1, Map<String,F> map2, int intersection){
		int skip=0;
		double[][] pairs = new double[intersection][];
		int i=0;
		Number f;
		for(Map.Entry<String,? extends Number> e:map1.entrySet()){
			f = map2.get(e.getKey());
			if(f==null){
				skip++;
				continue;
			}
			pairs[i] = new double[]{e.getValue().doubleValue(), f.doubleValue()};
			i++;
		}
		
		// When intersection came from countCommonKeys, Added matches Pairs.
		_log.info("Skipped: "+skip+" Added: "+i+" Pairs: "+pairs.length);
		PairedData pd = new PairedData(pairs);
		_log.info("Running Kendalls tau...");
		KendallCorrelation kc = new KendallCorrelation(pd);
		_log.info("=================================");
		_log.info("Kendall's tau "+ kc.getTestStatistic());
		_log.info("Pairs "+ kc.getN());
		_log.info("Coefficient "+ kc.getR());
		
		_log.info("Significance probability "+ kc.getSP());
		_log.info("Theil's statistic "+ kc.getT());
		// Tail probabilities are computed from the pair count and Theil's statistic that kc
		// reports.
		_log.info("Lower tail prob "+ KendallCorrelation.lowerTailProb(kc.getN(), kc.getT()));
		_log.info("Upper tail prob "+ KendallCorrelation.upperTailProb(kc.getN(), kc.getT()));
		_log.info("=================================");
	}
	
	static <E extends Number,F extends Number> void spearmans(Map<String,E> map1, Map<String,F> map2){
		spearmans(map1, map2, countCommonKeys(map1, map2));
	}
	
	/**
	 * Builds the same pairs as kendalls and logs the results of jsc's SpearmanCorrelation.
	 */
	static <E extends Number,F extends Number> void spearmans(Map<String,E> map1, Map<String,F> map2, int intersection){
		int i=0;
		int skip=0;
		double[][] pairs = new double[intersection][];
		Number f;
		for(Map.Entry<String,? extends Number> e:map1.entrySet()){
			f = map2.get(e.getKey());
			if(f==null){
				skip++;
				continue;
			}
			pairs[i]=new double[]{e.getValue().doubleValue(), f.doubleValue()};
			i++;
		}
		
		_log.info("Skipped: "+skip+" Added: "+i+" Pairs: "+pairs.length);
		PairedData pd = new PairedData(pairs);
		_log.info("Running Spearmans correlation...");
		_log.info("=================================");
		SpearmanCorrelation sc = new SpearmanCorrelation(pd);
		_log.info("Spearmans correlation: "+ sc.getTestStatistic());
		_log.info("Pairs "+ sc.getN());
		_log.info("Coefficient "+ sc.getR());
		_log.info("Sum of squares "+ sc.getS());
		
		_log.info("Significance probability "+ sc.getSP());
		_log.info("=================================");
	}
	
	/**
	 * Each character must be a single digit: "201" gives [2,0,1]; any other character throws
	 * NumberFormatException.
	 */
	static int[] getMask(String arg){
		int reorder[] = new int[arg.length()];
		for(int i=0; i<reorder.length; i++){
			reorder[i]=Integer.parseInt(Character.toString(arg.charAt(i)));
		}
		return reorder;
	}
}
