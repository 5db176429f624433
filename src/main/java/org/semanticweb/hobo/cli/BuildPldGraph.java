/*
 * Reads a redirects file and an Nx input file, passes the parsed tuples and the redirects to a
 * NamingAuthority, and writes the PLD-level links it collects to an Nx output file. The steps run
 * strictly in order: parse options, load redirects, stream the input through
 * NamingAuthority.process into an in-memory CallbackSet, close the input, then write every
 * collected statement. The input, the redirects and the output can each be gzipped on their own
 * via the igz, rgz and ogz flags. All links are held in memory until the input is fully read, and
 * only then is the output file opened.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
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
import org.semanticweb.hobo.rank.utils.NamingAuthority;
import org.semanticweb.hobo.stats.utils.Redirects;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.CallbackNxOutputStream;
import org.semanticweb.yars.util.CallbackSet;

public class BuildPldGraph {

    static transient Logger _log = Logger.getLogger(BuildPldGraph.class.getName());

    static final int TICKS = 1000000;

    /**
     * Built once when the class loads; any exception from the TldManager constructor is rethrown
     * unchecked, so class initialisation fails and main never runs.
     */
    static TldManager TLDM;
    static {
        try {
            TLDM = new TldManager();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void main(String[] args) throws ParseException, IOException {
        // This is a static, process-wide switch, so it is set first, before the NxParser below is
        // constructed.
        NxParser.DEFAULT_PARSE_DTS = false;

        //silence TldManager logging below WARNING
        Logger log = Logger.getLogger(TldManager.class.getName());
        log.setLevel(Level.WARNING);

        Options options = new Options();

        Option inputO = new Option("i","input file of raw data");
        inputO.setArgs(1);
        inputO.setRequired(true);
        options.addOption(inputO);

        Option igzO = new Option("igz","raw input is gzipped (default not gzipped)");
        igzO.setArgs(0);
        igzO.setRequired(false);
        options.addOption(igzO);

        Option outputO = new Option("o","output file of pld-level links (required)");
        outputO.setArgs(1);
        outputO.setRequired(true);
        options.addOption(outputO);

        Option ogzO = new Option("ogz","gzip output (default not gzipped)");
        ogzO.setArgs(0);
        ogzO.setRequired(false);
        options.addOption(ogzO);

        Option rO = new Option("r","redirects file");
        rO.setArgs(1);
        rO.setRequired(true);
        options.addOption(rO);

        Option rgzO = new Option("rgz","redirects are gzipped");
        rgzO.setArgs(0);
        rgzO.setRequired(false);
        options.addOption(rgzO);

        Option sO = new Option("s","include schema links");
        sO.setArgs(0);
        sO.setRequired(false);
        options.addOption(sO);

        CommandLine cmd = null;
        CommandLineParser parser = new BasicParser();
        try {
            // Options marked required make parse throw when they are absent, which lands in the
            // catch below and prints the usage text instead of running.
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


        // Redirects are loaded in full before the input is opened, and rgz selects gzip decoding
        // for this file only.
        Redirects r = Redirects.readNxFile(cmd.getOptionValue("r"),cmd.hasOption("rgz"));

        InputStream is = new FileInputStream(cmd.getOptionValue("i"));

        if(cmd.hasOption("igz"))
            is = new GZIPInputStream(is);

        // The parser is an iterator over the input stream, so the file is consumed while
        // na.process iterates it, not at this line.
        Iterator<Node[]> it = new NxParser(is);

        CallbackSet cs = new CallbackSet();
        NamingAuthority na = new NamingAuthority(r);
        // The third argument is always true; the fourth is true unless -s is given, so passing -s
        // switches it to false.
        na.process(it,cs,true,!cmd.hasOption("s"));

        // The input is closed only after process returns, because the parser reads from this
        // stream until then.
        is.close();

        Set<Node[]> ts = cs.getSet();

        // The output file is created only here, after all links are gathered, so a failure during
        // processing leaves no output file behind.
        OutputStream os = new FileOutputStream(cmd.getOptionValue("o"));

        if(cmd.hasOption("ogz"))
            os = new GZIPOutputStream(os);

        Callback cb = new CallbackNxOutputStream(os);

        _log.info("...writing PLD graph to " + cmd.getOptionValue("o"));
        for(Node[] plink:ts)
            cb.processStatement(plink);

        // Closing the outermost stream writes the gzip trailer when -ogz is set and also closes
        // the file underneath; without it a gzipped output would be incomplete.
        os.close();
        _log.info("...done.");

        _log.info("...finished.");

    }
}
