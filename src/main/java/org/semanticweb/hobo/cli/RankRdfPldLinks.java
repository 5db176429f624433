/*
 * Ranks PLDs with PageRank over links whose target appears in a PLD count file, and writes each
 * ranked PLD with its in- and out-degree. The count file is loaded first into a map from PLD
 * string to integer. The link file is then filtered against that map; kept links are counted for
 * degrees and may be copied to an optional graph output. The kept links are wrapped in a
 * resettable iterator for PageRank, and its scores are sorted into a table and written row by row.
 * An optional verbose output gives, for each kept link, the degrees and ranks of both ends.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.deri.idrank.pagerank.PageRank;
import org.semanticweb.hobo.rank.utils.CallbackPageRank;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.stats.Count;
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.CallbackNxOutputStream;
import org.semanticweb.yars.util.ResetableIterator;

/**
 * Command line interface to rank PLDs with PageRank over the links between
 * RDF PLDs, writing ranks with in- and out-degrees.
 */
public class RankRdfPldLinks {

	/**
	 * Lets the in-memory link list be read more than once: reset starts a new iterator over the
	 * same collection.
	 */
	public static class ResetableCollectionNodeArrayIterator implements ResetableIterator<Node[]>{

		Collection<Node[]> _coll;
		Iterator<Node[]> _iter;
		
		public ResetableCollectionNodeArrayIterator(Collection<Node[]> coll) {
			_coll = coll;
			_iter = coll.iterator();
		}

		public void reset() {
			_iter=_coll.iterator();
		}

		public boolean hasNext() {
			return _iter.hasNext();
		}

		public Node[] next() {
			return _iter.next();
		}

		/**
		 * Removes through the current iterator, and so from the wrapped collection when that
		 * collection supports removal.
		 */
		public void remove() {
			_iter.remove();
		}
	}
	
	/**
	 * Orders by the string first and breaks ties with the object's own ordering.
	 */
	static class StringObjectPair<E extends Comparable<E>> implements Comparable<StringObjectPair<E>>{
		String s;
		E object;
		StringObjectPair(String s, E object){
			this.s = s;
			this.object = object;
		}
		public int compareTo(StringObjectPair<E> other) {
			if (other==this){
				return 0;
			} else {
				int comp = s.compareTo(other.s);
				if (comp==0){
					return object.compareTo(other.object);
				} else{
					return comp;
				}
			}
		}
		public boolean equals(Object o){
			if (o==this){
				return true;
			}
			if (o instanceof StringObjectPair<?>){
				StringObjectPair<?> sop = (StringObjectPair<?>) o;
				if (sop.s.equals(s)&& sop.object.equals(object)){
					return true;
				}
			}
			return false;
		}
	}
	
	
	transient static Logger _log = Logger.getLogger(RankRdfPldLinks.class.getName());
	static final int TICKS = 1000000;
	static TldManager TLDM;
	
	static{
		try {
			TLDM = new TldManager();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void main(String[] args) throws ParseException, IOException {

		NxParser.DEFAULT_PARSE_DTS = false;
    	
    	// Raises the TldManager logger threshold so that only warnings and worse are printed.
    	Logger log = Logger.getLogger(TldManager.class.getName());
    	log.setLevel(Level.WARNING);
    	
		Options options = new Options();
		
		Option inputO = new Option("i", "input file of raw plds (required)");
		inputO.setArgs(1);
		inputO.setRequired(true);
		options.addOption(inputO);

		Option igzO = new Option("igz", "raw input is gzipped (default not gzipped)");
		igzO.setArgs(0);
		igzO.setRequired(false);
		options.addOption(igzO);

		Option pranksO = new Option("pr", "input file of pld links (required)");
		pranksO.setArgs(1);
		pranksO.setRequired(true);
		options.addOption(pranksO);

		Option pgzO = new Option("prgz", "pld links are gzipped (default not gzipped)");
		pgzO.setArgs(0);
		pgzO.setRequired(false);
		options.addOption(pgzO);

		Option outputO = new Option("o", "output file of N-Triples (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);
		
		Option ogzO = new Option("ogz", "gzip output (default not gzipped)");
		ogzO.setArgs(0);
		ogzO.setRequired(false);
		options.addOption(ogzO);
		
		// Despite its description, -go is optional; the graph copy is written only when it is
		// given, and -vo works the same way.
		Option goutputO = new Option("go", "graph output file of N-Triples (required)");
		goutputO.setArgs(1);
		goutputO.setRequired(false);
		options.addOption(goutputO);
		
		Option gogzO = new Option("gogz", "graph gzip output (default not gzipped)");
		gogzO.setArgs(0);
		gogzO.setRequired(false);
		options.addOption(gogzO);
		
		Option verboseO = new Option("vo", "verbose graph output file of N-Triples (required)");
		verboseO.setArgs(1);
		verboseO.setRequired(false);
		options.addOption(verboseO);
		
		Option vogzO = new Option("vogz", "graph gzip output (default not gzipped)");
		vogzO.setArgs(0);
		vogzO.setRequired(false);
		options.addOption(vogzO);
		
		CommandLineParser parser = new BasicParser();
		CommandLine cmd = null;
		try {
			cmd = parser.parse(options, args);
		} catch (org.apache.commons.cli.ParseException e) {  
			System.err.println( "***ERROR: " + e.getClass() + ": " + e.getMessage() );
			System.err.println( "***Remember to feed me lots of memory to make me faster: e.g., java -jar -Xmx3G ..." );
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "parameters:", options );
			return;
		}

		if(cmd.hasOption("h")){
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp( "parameters:", options );
			return;
		}
		
		// Both inputs are opened, and decompressed if flagged, before either is read.
		InputStream is = new FileInputStream(cmd.getOptionValue("i"));
		if(cmd.hasOption("igz")){
			is = new GZIPInputStream(is);
		}
		
		InputStream prs = new FileInputStream(cmd.getOptionValue("pr"));
		if(cmd.hasOption("prgz")){
			prs = new GZIPInputStream(prs);
		}

    	Iterator<Node[]> it = new NxParser(is);
    	_log.info(".");
    	int i=0;
    	HashMap<String, Integer> map = new HashMap<String, Integer>();
    	while(it.hasNext()){
    		i++;
    		// Logs a progress dot every TICKS (one million) tuples.
    		if(i%TICKS==0){
    			_log.info(".");
    		}
    		Node[] next = it.next();
    		// Keys are the node's string form; a count that is not an integer throws and ends the
    		// run. On a repeated PLD the later count replaces the earlier one, and the clash is
    		// logged.
    		Object old = map.put(next[0].toString(), Integer.parseInt(next[1].toString()));
    		if (old!=null){
    			_log.severe("Two values for "+next[0]+" "+old+" "+next[1]);
    		}
    	}
    	_log.info("...loaded "+map.size()+" PLD counts");
    	_log.info("...read "+i+" tuples.");
    	
		is.close();
		
		OutputStream os = new FileOutputStream(cmd.getOptionValue("o"));
		if(cmd.hasOption("ogz")){
			os = new GZIPOutputStream(os);
		}
		
		Callback cb = new CallbackNxOutputStream(os);
		
		Callback cbg = null;
		OutputStream gos = null;
		if (cmd.hasOption("go")){
			gos = new FileOutputStream(cmd.getOptionValue("go"));
			if(cmd.hasOption("gogz")){
				gos = new GZIPOutputStream(gos);
			}
			cbg = new CallbackNxOutputStream(gos);
		}
		
		Callback cbv = null;
		OutputStream vos = null;
		if (cmd.hasOption("vo")){
			vos = new FileOutputStream(cmd.getOptionValue("vo"));
			if(cmd.hasOption("vogz")){
				vos = new GZIPOutputStream(vos);
			}
			cbv = new CallbackNxOutputStream(vos);
		}
		
		it = new NxParser(prs);
		i = 0;
		ArrayList<Node[]> rdflinks = new ArrayList<Node[]>();
		Count<Node> indegree = new Count<Node>();
		Count<Node> outdegree = new Count<Node>();
		while(it.hasNext()){ 
			i++;
			Node[] next = it.next();
			// Only the target is checked against the count map: a link A to B is kept whenever B
			// was listed, whether or not A was.
			if(map.containsKey(next[1].toString())){
				rdflinks.add(next);
				outdegree.add(next[0]);
				indegree.add(next[1]);
				if (cbg!=null){
					// The graph copy holds only source and target, without any further nodes of
					// the tuple.
					cbg.processStatement(new Node[]{next[0],next[1]});
				}
			}
		}
		_log.info("...loaded "+rdflinks.size()+" RDF PLD links");
		_log.info("...read "+i+" tuples.");
		
		prs.close();
		
		// Collects every PLD occurring in a kept link, for the logs below.
		TreeSet<Node> all = new TreeSet<Node>();
		for (Node[] link: rdflinks){
			all.add(link[0]);
			all.add(link[1]);
			}
		_log.info("Link info for : "+all.size());

		for (Node[] link: rdflinks){
			// Removes every source that links to this fixed resource, leaving in all only the PLDs
			// without such a link; the whole set is then logged.
			if (link[1].equals(new Resource("http://w3.org/"))){
				all.remove(link[0]);
			}
		}
		_log.info("PLDS which don't link to w3.org : "+all);
		
		PageRank pr = new PageRank(new 	ResetableCollectionNodeArrayIterator(rdflinks), 
											10,
											0.15f);
		CallbackPageRank cpr = new CallbackPageRank();
		pr.process(cpr);

		// Compares position 1 (the rank) first, numerically and in descending order, then position
		// 0 (the PLD) in ascending order, so the highest rank comes first.
		NodeComparator.NodeComparatorArgs nca = new NodeComparator.NodeComparatorArgs();
		nca.setNumeric(new boolean[]{false, true});
		nca.setReverse(new boolean[]{false, true});
		nca.setOrder(new int[]{1,0});
		NodeComparator nc = new NodeComparator(nca);
		TreeSet<Node[]> table = new TreeSet<Node[]>(nc);

		// Rank keys are strings, so each is turned back into a Resource to match the nodes used as
		// keys in the degree counts.
		for (Map.Entry<String,Float> rank: cpr.getMap().entrySet()){
			table.add(new Node[]{new Resource(rank.getKey()),new Literal(Float.toString(rank.getValue()))});
		}
		
		Iterator<Node[]> rliter = rdflinks.iterator();
		
		while(rliter.hasNext()){
			Node[] next = rliter.next();
			// A PLD that never appears as a source or a target yields null from the counts, and
			// this is written as 0.
			Integer In0 = indegree.get(next[0]);
			Integer Out0 = outdegree.get(next[0]);
			Integer In1 = indegree.get(next[1]);
			Integer Out1 = outdegree.get(next[1]);
			// Ranks are looked up by the node's string form because cpr's map is keyed by string.
			Float R0 = cpr.getMap().get(next[0].toString());
			Float R1 = cpr.getMap().get(next[1].toString());
			int in0=0, out0=0, in1=0, out1=0;
			float r0=0,r1=0; 
			if (In0!=null){
				in0=In0;
			}
			if (Out0!=null){
				out0=Out0;
			}
			if (In1!=null){
				in1=In1;
			}
			if (Out1!=null){
				out1=Out1;
			}
			if (R0!=null){
				r0=R0;
			} else {
				_log.info("No rank for "+next[0]);
			}
			if (R1!=null){
				r1=R1;
			} else {
				_log.info("No rank for "+next[1]);
			}
			// Verbose row: source, target, then in-degree, out-degree and rank of the source,
			// followed by the same three values for the target.
			Node[] out = new Node[]{
					next[0],
					next[1],
					new Literal(Integer.toString(in0)), 
					new Literal(Integer.toString(out0)), 
					new Literal(Float.toString(r0)), 
					new Literal(Integer.toString(in1)), 
					new Literal(Integer.toString(out1)), 
					new Literal(Float.toString(r1)), 
					};

			if (cbv!=null){
				cbv.processStatement(out);
			}
		}
		
		// Rows come out in table order, highest rank first, each with the PLD's in- and
		// out-degree.
		for (Node[] ranks: table){
			Integer In = indegree.get(ranks[0]);
			Integer Out = outdegree.get(ranks[0]);
			int in=0;
			int out=0;
			if (In!=null){
				in=In;
			}
			if (Out!=null){
				out=Out;
			}
			cb.processStatement(new Node[]{
					ranks[0], ranks[1], 
					new Literal(Integer.toString(in)), 
					new Literal(Integer.toString(out)), 
					});
		}
				
		// Closing the outermost stream also finishes the gzip trailer when the output was wrapped.
		os.close();
		if (gos!=null){
			gos.close();
		}
		if (vos!=null){
			vos.close();
		}
    }
	
	/**
	 * Turns each character into one digit, so "102" gives {1,0,2}; a non-digit character throws
	 * NumberFormatException.
	 */
	static int[] getMask(String arg){
		int[] reorder = new int[arg.length()];
		for (int i = 0; i < reorder.length; i++)
			reorder[i]=Integer.parseInt(Character.toString(arg.charAt(i)));
		return reorder;
	}
}
