/*
 * Copies a stream of quads to the output, replacing any subject or object resource that fix()
 * accepts with the statement's own context node. Each statement is judged alone against its own
 * context, so input order does not matter. fix() first rejects non-resources and nodes equal to
 * the context, then requires the node's text to be a prefix of the context's text. Only then does
 * it parse both as java.net.URI and compare the node with the context resolved against an empty
 * reference.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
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

public class FixData2 {
	static Logger _log = Logger.getLogger(FixData2.class.getName());
	
	/**
	 * Progress is logged every ten million statements read.
	 */
	final static long TICKS = 10000000l;
	
	
	public static void main(String[] args) throws ParseException, IOException {
		NxParser.DEFAULT_PARSE_DTS = false;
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

		// Statements are read as arrays indexed 0 to 3, so each one needs a context in slot 3.
		Iterator<Node[]> it = new NxParser(is);
		
		int fixedStmt = 0;
		
		long read = 0;
		
		while(it.hasNext()) {
			Node[] next = it.next();

			read++;
			
			if(read % TICKS == 0) {
				_log.info("Read "+ read);
			}
			
			// Subject and object are checked independently, each adding one to fixedStmt, so a
			// statement can count twice.
			if(fix(next[0],next[3])) {
				next[0] = next[3];
				fixedStmt++;
			}

			if(fix(next[2],next[3])) {
				next[2] = next[3];
				fixedStmt++;
			}
			
			// Every statement is written, whether or not a slot was replaced.
			cb.processStatement(next);
		}
		_log.info("Read "+ read);
		_log.info("Fixed "+ fixedStmt+" stmts");
		is.close();
		os.close();
	}
	
	// true if o is a resource equal to the context URI resolved against ""
	private static boolean fix(Node o, Node con) {				
		if(o instanceof Resource) {
			if(o.equals(con))
				return false;
			
			try {						
				String scon = con.toString();
				String sa = o.toString();

				// Cheap string test that skips URI parsing whenever the context does not begin
				// with the node's text.
				if(!scon.startsWith(sa))
					return false;
				
				URI ucon = new URI(scon);
				URI ua = new URI(sa);
				
				// URI.equals compares parsed components rather than the raw strings.
				if(!ua.equals(ucon.resolve(""))) {
					return false;
				}
				return true;
			} catch(Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}
}
