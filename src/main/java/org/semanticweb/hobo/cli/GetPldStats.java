/*
 * Computes per-PLD naming statistics from two quad files plus optional access log, redirect and
 * context files, then writes the results both as statements and as a serialised map. main only
 * parses options and hands the paths and gzip flags to runStats. runStats opens both outputs,
 * calls getStats for the map, and writes it with PerPLDNamingStats.log and serialise. getStats
 * scans the access log into a set of URIs counted as errors, builds Redirects from the redirect
 * file, and passes everything to PerPLDNamingStats.stats. An optional file left off the command
 * line skips the step that reads it: errors then stays empty, and redirs or cons are passed as
 * null.
 */
package org.semanticweb.hobo.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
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
import org.semanticweb.hobo.stats.PerPLDNamingStats;
import org.semanticweb.hobo.stats.PerPLDNamingStats.PerPLDStatsResults;
import org.semanticweb.hobo.stats.utils.Redirects;
import org.semanticweb.hobo.stats.utils.VerifyLengthIterator;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.file.NxGzInput;
import org.semanticweb.yars.nx.file.NxInput;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.stats.Count;
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.CallbackNxOutputStream;
import org.semanticweb.yars.util.ResetableIterator;

public class GetPldStats {
	static transient Logger _log =
		Logger.getLogger(GetPldStats.class.getName());

	final static int TICKS = 1000000;

	public static void main(String[] args) throws ParseException, IOException {
		NxParser.DEFAULT_PARSE_DTS = false;
		Logger log = Logger.getLogger(TldManager.class.getName());
		log.setLevel(Level.WARNING);

		// Timer started before option parsing, so the logged time covers reading, stats and
		// writing.
		long b4 = System.currentTimeMillis();

		Options options = new Options();

		Option inputsO = new Option("is","input file of data sorted by spoc");
		inputsO.setArgs(1);
		inputsO.setRequired(true);
		options.addOption(inputsO);

		Option isgzO = new Option("isgz","spoc is gzipped (default not gzipped)");
		isgzO.setArgs(0);
		isgzO.setRequired(false);
		options.addOption(isgzO);

		// Second required data input, passed to runStats as inOpsc.
		Option inputoO = new Option("io","input file of data sorted by spoc");
		inputoO.setArgs(1);
		inputoO.setRequired(true);
		options.addOption(inputoO);

		Option igzoO = new Option("iogz","spoc is gzipped (default not gzipped)");
		igzoO.setArgs(0);
		igzoO.setRequired(false);
		options.addOption(igzoO);

		Option conO = new Option("c","input file of sorted contexts");
		conO.setArgs(1);
		conO.setRequired(false);
		options.addOption(conO);

		Option cgzO = new Option("cgz","contexts are gzipped (default not gzipped)");
		cgzO.setArgs(0);
		cgzO.setRequired(false);
		options.addOption(cgzO);

		Option redirsO = new Option("r","input file of redirs");
		redirsO.setArgs(1);
		redirsO.setRequired(false);
		options.addOption(redirsO);

		Option rgzO = new Option("rgz","redirs are gzipped (default not gzipped)");
		rgzO.setArgs(0);
		rgzO.setRequired(false);
		options.addOption(rgzO);

		Option inputaO = new Option("a","access log");
		inputaO.setArgs(1);
		inputaO.setRequired(false);
		options.addOption(inputaO);

		Option agzoO = new Option("agz","access log is gzipped (default not gzipped)");
		agzoO.setArgs(0);
		agzoO.setRequired(false);
		options.addOption(agzoO);

		Option outputO = new Option("o","output file of N-Triples (required)");
		outputO.setArgs(1);
		outputO.setRequired(true);
		options.addOption(outputO);

		Option ogzO = new Option("ogz","gzip output (default not gzipped)");
		ogzO.setArgs(0);
		ogzO.setRequired(false);
		options.addOption(ogzO);

		Option statsO = new Option("s","output file for serialising stats (required)");
		statsO.setArgs(1);
		statsO.setRequired(true);
		options.addOption(statsO);

		Option sgzO = new Option("sgz","gzip stats (default not gzipped)");
		sgzO.setArgs(0);
		sgzO.setRequired(false);
		options.addOption(sgzO);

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

		// Unset optional paths come back from getOptionValue as null, which is how getStats knows
		// to skip a file.
		runStats(
				cmd.getOptionValue("is"),
				cmd.hasOption("isgz"),

				cmd.getOptionValue("io"),
				cmd.hasOption("iogz"),

				cmd.getOptionValue("r"),
				cmd.hasOption("rgz"),

				cmd.getOptionValue("a"),
				cmd.hasOption("agz"),

				cmd.getOptionValue("c"),
				cmd.hasOption("cgz"),

				cmd.getOptionValue("o"),
				cmd.hasOption("ogz"),

				cmd.getOptionValue("s"),
				cmd.hasOption("sgz"));

		_log.info("...wrote results in "+(System.currentTimeMillis()-b4)+" ms.");
	}

	public static HashMap<String, PerPLDStatsResults> runStats(
			String inSpoc, boolean isgz, 
			String inOpsc, boolean iogz, 
			String reds, boolean rgz,
			String access, boolean agz,
			String c, boolean cgz,
			String out, boolean ogz,
			String ser, boolean sergz) 
			throws IOException, ParseException {

		// Both outputs are created before any input is read, so existing files at these paths are
		// truncated even if reading then fails.
		OutputStream os = new FileOutputStream(out);
		if(ogz) {
			os = new GZIPOutputStream(os);
		}

		OutputStream ss = new FileOutputStream(ser);
		if(sergz) {
			ss = new GZIPOutputStream(ss);
		}
		Callback cb = new CallbackNxOutputStream(os);
		HashMap<String, PerPLDStatsResults> map = getStats(inSpoc, isgz, inOpsc, iogz, reds, rgz, access, agz, c, cgz);

		_log.info("...finished stats");
		// The map is written twice: first as statements through the callback to out, then
		// serialised to ser.
		PerPLDNamingStats.log(map, cb);
		_log.info("...serialising...");
		PerPLDNamingStats.serialise(map, ss);
		_log.info("...done.");

		// Logs three fields of one fixed key's entry, only when that key is in the map.
		PerPLDStatsResults gg = map.get("pld.example");
		if(gg != null)
			_log.info("======== "+gg.dr+" "+gg.odtrips+" "+gg.sdtrips);


		ss.close();
		os.close();
		return map;
	}

	public static HashMap<String, PerPLDStatsResults> getStats(
			String inSpoc, boolean isgz, 
			String inOpsc, boolean iogz, 
			String reds, boolean rgz,
			String access, boolean agz,
			String c, boolean cgz)
	throws IOException, ParseException {
		InputStream iss = new FileInputStream(inSpoc);
		if(isgz) {
			iss = new GZIPInputStream(iss);
		}

		InputStream ios = new FileInputStream(inOpsc);
		if(iogz) {
			ios = new GZIPInputStream(ios);
		}

		// Stays empty when no access log is given, and is still passed to stats.
		HashSet<String> errors = new HashSet<String>();

		if(access != null) {
			_log.info("Reading access log...");
			InputStream as = new FileInputStream(access);
			if(agz) 
				as = new GZIPInputStream(as);

			BufferedReader br = new BufferedReader(new InputStreamReader(as));

			Count<String> cts = new Count<String>();
			Count<Integer> rcs = new Count<Integer>();

			String line;
			// Lines are split on single spaces, so a run of spaces produces empty tokens and
			// shifts the token indexes used below.
			while((line=br.readLine()) != null) {
				try {
					String[] tokenise = line.split(" ");
					// Drops the result up to the '/', so "TCP_HIT/303" and "TCP_MISS/303" give
					// 303. Any line that throws here or below is logged and skipped.
					int rc = Integer.parseInt(tokenise[3].substring(tokenise[3].indexOf('/') + 1));
					// rc comes from the whole of token 3 when it holds no '/', since indexOf then
					// returns -1 and substring(0) keeps everything.
					rcs.add(rc);
					// Example: a 200 line with ten tokens whose token 9 is text/html adds token 6
					// to errors, and a 200 line of any other length counts as content type - and
					// is also an error. Codes other than 200 are errors only above 399, so 303
					// redirects are not.
					if(rc == 200) {
						String ct = "-";
						if(tokenise.length == 10) {
							ct = tokenise[9];
						}
						cts.add(ct);
						if(!ct.equals("application/rdf+xml"))
							errors.add(tokenise[6]);
					} else {
						if(rc > 399)
							errors.add(tokenise[6]);
					}
				} catch(Exception e) {
					_log.warning("Could not read access log line "+line);
				}
			}
			_log.info("...found "+errors.size()+" non-dereferenceable URIs");
			_log.info("===Response codes===");
			rcs.printOrderedStats(_log,Level.INFO);
			_log.info("===Content types===");
			cts.printOrderedStats(_log,Level.INFO);
			br.close();
		}

		// Left null without -r, and stats then receives null.
		Redirects redirs = null;
		if(reds != null) {
			BufferedReader br = null;

			// The first reader is already exhausted, so the log is opened again for Redirects;
			// without -a, br stays null.
			if(access != null) {
				_log.info("Reopening access log to find 303s...");
				InputStream as = new FileInputStream(access);
				if(agz) 
					as = new GZIPInputStream(as);
				br = new BufferedReader(new InputStreamReader(as));
			}

			_log.info("Reading redirects...");
			ResetableIterator<Node[]> redirInput;
			if(rgz) {
				redirInput = new NxGzInput(new File(reds));
			}
			else {
				redirInput = new NxInput(new File(reds));
			}

			// The context file gets its own stream here because readIterator consumes this parser;
			// stats below needs a fresh one that starts from the beginning.
			InputStream cs = null;
			Iterator<Node[]> cons = null;
			if(c != null) {
				cs = new FileInputStream(c);
				if(cgz) {
					cs = new GZIPInputStream(cs);
				}
				cons = new NxParser(cs);
			}

			redirs = Redirects.readIterator(redirInput,br,cons);
			if(br != null)
				br.close();
			if(cs != null)
				cs.close();
			_log.info("...read "+redirs.size()+" redirects.");
		}

		InputStream cs = null;
		Iterator<Node[]> cons = null;
		if(c != null) {
			cs = new FileInputStream(c);
			if(cgz) {
				cs = new GZIPInputStream(cs);
			}
			cons = new NxParser(cs);
		}

		Iterator<Node[]> its = new NxParser(iss);
		Iterator<Node[]> ito = new NxParser(ios);

		its = new VerifyLengthIterator(its, 4);
		ito = new VerifyLengthIterator(ito, 4);

		_log.info("Running stats...");
		// stats has to finish reading all three iterators before returning, since the streams
		// under them are closed right after.
		HashMap<String, PerPLDStatsResults> map = PerPLDNamingStats.stats(
				its, ito, cons, redirs, errors);
		if(cs!=null)
			cs.close();
		iss.close();
		ios.close();
		return map;
	}


}
