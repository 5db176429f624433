/*
 * Tallies the resources used in tuples whose fourth node maps to one fixed PLD, and prints the
 * result with printOrderedStats, passing 10. Every tuple is parsed, and its fourth node is mapped
 * to a PLD string; tuples from any other PLD are skipped. In a matching tuple the subject is
 * counted if it is a Resource, and the object is counted if it is a Resource and the predicate is
 * not rdf:type. Predicates themselves are never counted.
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
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.stats.Count;
import org.semanticweb.yars.tld.TldManager;

public class DLCTermDistibution {

    static transient Logger _log = Logger.getLogger(DLCTermDistibution.class.getName());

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

        // i counts every parsed tuple, including those skipped for having a different PLD, so the
        // logged total is not the number of matching tuples.
        int i = 0;

        Count<Node> count = new Count<Node>();
        while(it.hasNext()) {
            Node[] next = it.next();
            i++;
            // Precondition: every tuple has at least four nodes, because index 3 is read for each
            // one before any filtering.
            String pld = PerPLDNamingStats.getPLD(next[3]);

            // The comparison is exact and case-sensitive on the string returned by getPLD.
            if(!pld.equals("ebusiness-unibw.org"))
                continue;

            // Subjects that are not Resource instances add nothing to the tally.
            if (next[0] instanceof Resource)
                count.add(next[0]);
            // For example, a matching tuple with predicate rdf:type adds only its subject, while
            // one with any other predicate and a Resource object adds one count each for the
            // subject and the object.
            if(!next[1].equals(RDF.TYPE) && next[2] instanceof Resource)
                count.add(next[2]);
        }

        _log.info("Read " + i);

        // Output is produced only after the whole input is read, so the counts cover all matching
        // tuples.
        count.printOrderedStats(10, System.out);
        System.out.flush();

        is.close();
    }
}
