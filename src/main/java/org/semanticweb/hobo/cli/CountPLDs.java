/*
 * Counts how many tuples in an Nx input file, optionally gzipped, fall under each PLD, judged by
 * the first node of each tuple, and prints the counts to standard output. Each tuple is parsed in
 * turn, and its first node is mapped to a PLD string by PerPLDNamingStats.getPLD and added to a
 * Count. After the whole input is read, the total tuple count is logged and the counts are printed
 * with printOrderedStats.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.hobo.stats.PerPLDNamingStats;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.stats.Count;
import org.semanticweb.yars.tld.TldManager;

public class CountPLDs {

    static transient Logger _log = Logger.getLogger(CountPLDs.class.getName());

    static final int TICKS = 1000000;

    public static void main(String[] args) throws ParseException, IOException {
        NxParser.DEFAULT_PARSE_DTS = false;

        Logger log = Logger.getLogger(TldManager.class.getName());
        log.setLevel(Level.WARNING);

        long time = System.currentTimeMillis();

        Options options = new Options();

        Option inputO = new Option("i","input file of raw plds (required)");
        inputO.setArgs(1);
        inputO.setRequired(true);
        options.addOption(inputO);

        Option igzO = new Option("igz","raw input is gzipped (default not gzipped)");
        igzO.setArgs(0);
        igzO.setRequired(false);
        options.addOption(igzO);

        CommandLineParser parser = new BasicParser();
        CommandLine cmd = null;
        try {
            cmd = parser.parse(options, args);
        } catch (org.apache.commons.cli.ParseException e) {
            System.err.println("***ERROR: " + e.getClass() + ": " + e.getMessage());
            System.err.println("***Remember to feed me lots of memory to make me faster: e.g., java -jar -Xmx3G ...");
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("parameters:",options);
            return;
        }
        if(cmd.hasOption("h")){
            HelpFormatter formatter = new HelpFormatter();
            formatter.printHelp("parameters:",options);
            return;
        }

        InputStream is = new FileInputStream(cmd.getOptionValue("i"));

        if(cmd.hasOption("igz"))
            is = new GZIPInputStream(is);

        Iterator<Node[]> it = new NxParser(is);

        _log.info(".");

        // Counts every parsed tuple, and is used both for progress ticks and for the final total.
        int i = 0;

        Count<String> count = new Count<String>();
        while(it.hasNext()) {
            i++;

            // Logs a progress dot every TICKS tuples, i.e. at the 1,000,000th tuple, the
            // 2,000,000th, and so on.
            if(i % TICKS==0){
                _log.info(".");
            }

            Node[] next = it.next();

            // Only the first position is examined, so the rest of each tuple plays no part in the
            // count.
            String pld = PerPLDNamingStats.getPLD(next[0]);

            count.add(pld);
        }

        _log.info("Read " + i);

        // Printing waits until the input is exhausted, because the Count has to see every tuple
        // before its totals are final.
        count.printOrderedStats(System.out);
        System.out.flush();

        // The input stream is closed only after the results have been printed and flushed.
        is.close();
    }
}
