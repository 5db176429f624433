/*
 * Reads a PLD link graph and writes two GraphViz files, one of the raw links and one where nodes
 * with identical outgoing links are merged. In the first pass over the input, the first two nodes
 * of each tuple are taken as a directed link. Each distinct node gets a dense integer id, and its
 * ordered target set is stored. Each distinct edge is written to the -o file as it is read. The
 * second pass works from memory only: it groups ids by equal target sets into super nodes and
 * writes these to the -o2 file as an undirected graph. Pair is the value key used throughout.
 */
package org.semanticweb.hobo.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.file.FileInput;
import org.semanticweb.yars.nx.file.NxGzInput;
import org.semanticweb.yars.nx.file.NxInput;
import org.semanticweb.yars.nx.parser.ParseException;

/**
 * Command line interface to load raw PLD links, compute the dependency graph and print
 * it out to graphviz.
 */
public class PldToGraphViz {

	public static final String INPUT = "data/biggest.nq";
	public static final boolean GZ = false;
	public static final String OUTPUT = "data/biggest.dot";
	public static final String OUTPUT2 = "data/biggest.sg.dot";
	public static final String OUTPUT3 = "data/biggest.sg.w.dot";
	
	public static void main(String[] args) throws ParseException,
	org.apache.commons.cli.ParseException, IOException {

		// Only -i, -o and -o2 are required; a parse failure prints usage and returns before any
		// file is opened or created.
		Options options = new Options();
		Option inputO = new Option("i", "input file of raw pld graph (required)");
		inputO.setArgs(1);
		inputO.setRequired(true);
		options.addOption(inputO);

		Option igzO = new Option("igz", "raw input is gzipped (default not gzipped)");
		igzO.setArgs(0);
		igzO.setRequired(false);
		options.addOption(igzO);
		
		Option outputO = new Option("o", "output graphviz file (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);

		Option output2O = new Option("o2", "output graphviz file 2 (required)");
		output2O.setArgs(1);
		output2O.setRequired(true);
		options.addOption(output2O);
		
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
		
		// With -igz the same file is read through a gzip reader; either way only the first two
		// nodes of each tuple are used.
		FileInput fi = null;
		if(cmd.hasOption("igz")){
			fi = new NxGzInput(new File(cmd.getOptionValue("i")));
		} else {
			fi = new NxInput(new File(cmd.getOptionValue("i")));
		}
		
		OutputStream os = new FileOutputStream(cmd.getOptionValue("o"));
		PrintStream ps = new PrintStream(os);
		
		OutputStream os2 = new FileOutputStream(cmd.getOptionValue("o2"));
		PrintStream ps2 = new PrintStream(os2);
		
		// Node to id map, filled by getIndex so that ids run from 0 upward in order of first
		// appearance.
		Map<Node,Integer> index = new HashMap<Node,Integer>();
		
		// Directed id pairs already written, so a link that occurs in several input tuples is
		// printed only once.
		HashSet<Pair<Integer,Integer>> ts = new HashSet<Pair<Integer,Integer>>();
		
		// A TreeMap, so that later passes visit ids in ascending order, which the super node loop
		// depends on.
		Map<Integer,TreeSet<Integer>> edges = new TreeMap<Integer, TreeSet<Integer>>();
		
		ps.println("strict digraph G {");
		ps.println("    node [shape=point,label=\"\",color=blue];");
		ps.println("    edge [penwidth=0.1,arrowsize=0.1];");
		ps.println("    size =\"4,4\";");

		while(fi.hasNext()){
			Node[] next = fi.next();
			// Self-links are skipped before numbering, so a node seen only in self-links gets no
			// id and is not drawn.
			if (next[0].equals(next[1])){
				continue;
			}
			int fromId = getIndex(next[0],index);
			int toId = getIndex(next[1],index);
			TreeSet<Integer> ea = getEdges(fromId,edges);
			ea.add(toId);
			// A target gets an entry too, empty while it has no out-links of its own.
			getEdges(toId,edges);
			if (ts.add(new Pair<Integer, Integer>(fromId,toId))){
				ps.println("   " + fromId + " -> " + toId + ";");
			}
		}
		
		// The input and first output can be closed here because the remaining work uses only the
		// in-memory maps.
		fi.close();
		ps.println("}");
		ps.close();
		
		// inv edge map to connect pld node sets
		// id set -> record id
		HashMap<TreeSet<Integer>, TreeSet<Integer>> invEdges = new HashMap<TreeSet<Integer>, TreeSet<Integer>>();
		// Groups source nodes by their exact set of targets, so nodes with the same out-set become
		// one super node. For example, 3->{5,7} and 4->{5,7} give key {5,7} mapped to {3,4}. Every
		// node is a key of edges, so nodes without outgoing edges share the super node of {}.
		for (Map.Entry<Integer, TreeSet<Integer>> edge : edges.entrySet()){
			getInvEdges(edge.getValue(),invEdges).add(edge.getKey());
		}

		// Maps each node id to its super node, given as (smallest member id, member count); snset
		// keeps each distinct super node once.
		HashMap<Integer,Pair<Integer,Integer>> superNodes = new HashMap<Integer, Pair<Integer,Integer>>();
		HashSet<Pair<Integer,Integer>> snset =  new HashSet<Pair<Integer,Integer>>();
		for (TreeSet<Integer> invEdge : invEdges.values()){
			for (Integer i: invEdge){
				// For members {3,4} each gets a new Pair (3,2); the pairs are equal by value, so
				// snset keeps one.
				Pair<Integer, Integer> superNode = new Pair<Integer, Integer>(invEdge.first(), invEdge.size());
				superNodes.put(i, superNode);
				snset.add(superNode);
			}
		}
		
		ps2.println("strict graph G {");
		ps2.println("    node [shape=point,label=\"\",color=blue];");
		ps2.println("    size =\"4,4\";");

		for (Pair<Integer,Integer> sn: snset){
			// Only merged groups are drawn as a labelled ellipse showing their size; a single node
			// stays a point.
			if (sn.getRight()>1){
				ps2.println("    "+sn.getLeft()+" [label=\""+sn.getRight()+"\", shape=ellipse];");
			} else {
				ps2.println("    "+sn.getLeft()+" [shape=point];");
			}
		}
		
		// Super node id to the super nodes already linked with it, filled at both ends so an
		// undirected link is not written again from the other side.
		Map<Integer,TreeSet<Integer>> snedges = new HashMap<Integer, TreeSet<Integer>>();
		TreeSet<Integer> doneLeft = new TreeSet<Integer>();
		for (Map.Entry<Integer, TreeSet<Integer>> edge : edges.entrySet()){
			Pair<Integer, Integer> snfrom = superNodes.get(edge.getKey());
			// Members of one super node share the same out-set, so its edges are handled once, on
			// the first member met: keys come in ascending order, so that is the smallest.
			if (doneLeft.add(snfrom.getLeft())){
				TreeSet<Integer> snfedge = getEdges(snfrom.getLeft(), snedges);
				TreeSet<Integer> doneRight = new TreeSet<Integer>();
				
				if (snfrom.getLeft() == edge.getKey()){
					for (Integer out : edge.getValue()){
						Pair<Integer, Integer> snto = superNodes.get(out);
						
						// A link already recorded in snedges, from either end, is not written again.
						// doneRight drops repeats when several targets fall in the same super node.
						if (!snfedge.contains(snto.getLeft())){
							if (doneRight.add(snto.getLeft())){
								ps2.println("    "+snfrom.getLeft()+"--"+snto.getLeft()+";");
								
								// Recording the link under both super nodes is what makes the
								// contains check above skip the reverse direction later.
								TreeSet<Integer> sntedge = getEdges(snto.getLeft(), snedges);
								snfedge.add(snto.getLeft());
								sntedge.add(snfrom.getLeft());
							}
						}
					}
				}
			}
		}
				
		ps2.println("}");
		ps2.close();
		
    }
	
	static HashMap<Integer, TreeSet<TreeSet<Integer>>> walks = new HashMap<Integer, TreeSet<TreeSet<Integer>>>();

	/**
	 * Returns n's id, giving an unseen node the current map size: the first node gets 0 and the
	 * second gets 1.
	 */
	private static int getIndex(Node n, Map<Node,Integer> index){
		Integer i = index.get(n);
		if(i==null){
			i=index.size();
			index.put(n, index.size());
		}
		return i;
	}

	/**
	 * Get-or-create lookup; callers add to the returned set in place, and it serves both edges and
	 * snedges.
	 */
	private static TreeSet<Integer> getEdges(int n, Map<Integer,TreeSet<Integer>> map){
		TreeSet<Integer> edges = map.get(n);
		if (edges == null){
			edges = new TreeSet<Integer>();
			map.put(n, edges);
		}
		return edges;
	}

	/**
	 * Keys are whole TreeSets compared by content, so equal target sets share one entry; these key
	 * sets are the live sets from edges and stay unchanged after this point.
	 */
	private static TreeSet<Integer> getInvEdges(TreeSet<Integer> edges, Map<TreeSet<Integer>,TreeSet<Integer>> map){
		TreeSet<Integer> invEdges = map.get(edges);
		if (invEdges == null){
			invEdges = new TreeSet<Integer>();
			map.put(edges, invEdges);
		}
		return invEdges;
	}
	
	/**
	 * Immutable two-value holder whose equality and hash depend on both values, used as a key in
	 * hash sets and maps.
	 */
	public static class Pair<L, R> {
		private final L left;
		private final R right;
		
		public R getRight() {
			return right;
		}

		public L getLeft() {
			return left;
		}

		public Pair(L left, R right) {
			this.left = left;
			this.right = right;
		}
		
		public static <A, B> Pair<A, B> create(A left, B right) {
			return new Pair<A, B>(left, right);
		}
 
		/**
		 * Matches any Pair whatever its type arguments, comparing each side with the null-tolerant
		 * equal below.
		 */
		public final boolean equals(Object o){
			if( !(o instanceof Pair<?,?>) )
				return false;

			Pair<?,?> other = (Pair<?,?>) o;

			if(equal(this.getLeft(), other.getLeft()) &&
					equal(this.getRight(), other.getRight()))
				return true;
			return false;
		}

		/**
		 * Two nulls are equal; a null and a non-null value never are; otherwise equals of the
		 * first argument decides.
		 */
		public static final boolean equal(Object o1, Object o2){
			if(o1 == null){
				if(o2 == null) return true;
				return false;
			}
			return o1.equals(o2);
		}
	 
		/**
		 * A null side counts as 0; for Integers (3,2) the hash is 3 + 37*2 = 77, which stays
		 * consistent with equals.
		 */
		public int hashCode(){
			int hLeft = getLeft()==null? 0 : getLeft().hashCode();
			int hRight = getRight()==null? 0: getRight().hashCode();
			return hLeft + (37 * hRight);
		} 
	 
		/**
		 * Renders as <left,right>, for example <3,2>, writing null for a missing side.
		 */
		public String toString()
		{ 
			StringBuilder sb = new StringBuilder();
			sb.append('<');
			if(left==null){
				sb.append("null");
			}
			else
			{
				sb.append(left.toString());
			}
			sb.append(',');
			if(right==null){
				sb.append("null");
			}
			else
			{
				sb.append(right.toString());
			}
			sb.append('>');
			return sb.toString();
		} 
	}
	
	/**
	 * Orders integer sets by size first, then by their elements in ascending order.
	 */
	public static class IntSetComparator implements Comparator<TreeSet<Integer>>{

		/**
		 * {2} sorts before {1,5} because it is smaller (1 - 2 = -1); {1,5} against {1,7} gives 5 -
		 * 7 = -2 at the first difference.
		 */
		public int compare(TreeSet<Integer> first, TreeSet<Integer> second) {
			if (first.size()!=second.size()){
				return first.size()-second.size();
			} else {
				Iterator<Integer> firstIter = first.iterator();
				Iterator<Integer> secondIter = second.iterator();
				while (firstIter.hasNext()){
					int comp = firstIter.next()-secondIter.next();
					if(comp!=0) return comp;
				}
				return 0;
			}
		}
	}
}
