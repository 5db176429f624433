/*
 * Copies a stream of quads to the output, swapping in the context node for one subject resource in
 * each run of consecutive statements that share a context. The first statement of a run picks that
 * node, when its subject is a resource whose text is a prefix of the context's text. Later
 * subjects and objects equal to it in the same run are then replaced. Each context's statements
 * must be contiguous, because a run ends wherever the context differs from the previous
 * statement's.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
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
import org.semanticweb.hobo.stats.utils.Redirects;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.CallbackNxOutputStream;

public class FixData {
	static Logger _log = Logger.getLogger(FixData.class.getName());
	
	/**
	 * Progress interval: an info line is logged each time the count of statements read reaches a
	 * multiple of ten million.
	 */
	final static long TICKS = 10000000l;
	
	
	public static void main(String[] args) throws ParseException, IOException {
		NxParser.DEFAULT_PARSE_DTS = false;
		// Quiets INFO output from these two classes' loggers, so only WARNING and above get
		// through.
		Logger log = Logger.getLogger(TldManager.class.getName());
		log.setLevel(Level.WARNING);
		log = Logger.getLogger(Redirects.class.getName());
		log.setLevel(Level.WARNING);

		long b4 = System.currentTimeMillis();
		
		Options options = new Options();
		
		Option inputsO = new Option("i","input file of data sorted by spoc");
		inputsO.setArgs(1);
		inputsO.setRequired(true);
		options.addOption(inputsO);
		
		Option isgzO = new Option("igz","spoc is gzipped (default not gzipped)");
		isgzO.setArgs(0);
		isgzO.setRequired(false);
		options.addOption(isgzO);
		
		Option outputO = new Option("o","output file of N-Triples (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);

		Option ogzO = new Option("ogz","gzip output (default not gzipped)");
		ogzO.setArgs(0);
		ogzO.setRequired(false);
		options.addOption(ogzO);
		
		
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
		
		if (cmd.hasOption("h")) {
			HelpFormatter formatter = new HelpFormatter();
			formatter.printHelp("parameters:", options);
			return;
		}
		
		InputStream is = new FileInputStream(cmd.getOptionValue("i"));
		if(cmd.hasOption("igz")) {
			is = new GZIPInputStream(is);
		}
		
		OutputStream os = new FileOutputStream(cmd.getOptionValue("o"));
		if(cmd.hasOption("ogz")) {
			os = new GZIPOutputStream(os);
		}
		Callback cb = new CallbackNxOutputStream(os);

		// Each statement is indexed 0 to 3 below, so every input line must carry four nodes, with
		// the context at index 3.
		Iterator<Node[]> it = new NxParser(is);
		
		Node o = null;
		Node[] old = null;
		
		int fixed = 0;
		int fixedStmt = 0;
		
		long read = 0;
		
		while(it.hasNext()) {
			Node[] next = it.next();

			read++;
			
			if(read % TICKS == 0) {
				_log.info("Read "+ read);
			}
			
			// new context: check whether its first subject is a prefix of the context URI
			if(old == null || !next[3].equals(old[3])) {
				// Cleared first so a node found in an earlier context never carries into this one;
				// it stays null when this run's first subject is not a Resource or its text does
				// not prefix the context's.
				o = null;
				
				if(next[0] instanceof Resource) {
					String first = next[0].toString();
					String con = next[3].toString();

					// Example: context text a/doc.rdf and first subject a/doc match, so later
					// occurrences of a/doc in this run become a/doc.rdf.
					if(con.startsWith(first)) {
						o = next[0];
						fixed++;
					}
				}
			}
			
			// Subject and object are tested separately, so a statement with o in both places adds
			// two to fixedStmt.
			if(o != null && next[0].equals(o)) {
				next[0] = next[3];
				fixedStmt++;
			}

			if(o != null && next[2].equals(o)) {
				next[2] = next[3];
				fixedStmt++;
			}
			
			cb.processStatement(next);
			old = next;
		}
		_log.info("Read "+ read);
		_log.info("Fixed "+ fixed+" URIs");
		_log.info("Fixed "+ fixedStmt+" stmts");
		is.close();
		os.close();
	}
}
