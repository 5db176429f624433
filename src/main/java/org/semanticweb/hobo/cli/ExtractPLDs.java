/*
 * Reads one URI per line from a plain-text file, reduces each to its PLD with TldManager, and
 * writes the distinct PLDs in sorted order, one per line. Lines that are blank after trimming are
 * skipped. A non-blank line that is not a valid URI makes the URI constructor throw
 * URISyntaxException, which ends the run. With -nx each PLD is written as a single Nx node: the
 * PLD between an http scheme prefix and a trailing slash, inside angle brackets and followed by "
 * .". Both files are handled as uncompressed text with the platform default charset.
 */
package org.semanticweb.hobo.cli;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.cli.BasicParser;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.semanticweb.yars.nx.parser.NxParser;
import org.semanticweb.yars.nx.parser.ParseException;
import org.semanticweb.yars.tld.TldManager;

public class ExtractPLDs {

    static transient Logger _log = Logger.getLogger(ExtractPLDs.class.getName());

    static final int TICKS = 1000000;

    /**
     * Built once at class load; a constructor failure is rethrown unchecked, so the class cannot
     * initialise and main never runs.
     */
    static TldManager TLDM;
    static {
        try {
            TLDM = new TldManager();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    public static void main(String[] args) throws ParseException, IOException, URISyntaxException {
        NxParser.DEFAULT_PARSE_DTS = false;

        Logger log = Logger.getLogger(TldManager.class.getName());
        log.setLevel(Level.WARNING);

        long time = System.currentTimeMillis();

        Options options = new Options();

        Option inputO = new Option("i","input file of raw plds (required)");
        inputO.setArgs(1);
        inputO.setRequired(true);
        options.addOption(inputO);

        Option outputO = new Option("o","input file of raw plds (required)");
        outputO.setArgs(1);
        outputO.setRequired(true);
        options.addOption(outputO);

        Option hO = new Option("nx","add http:// prefix and trailing slash & write nx PLD output");
        hO.setArgs(0);
        hO.setRequired(false);
        options.addOption(hO);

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

        BufferedReader br = new BufferedReader(new FileReader(cmd.getOptionValue("i")));
        // FileWriter creates or truncates the output file here, before any input is read, so a run
        // that fails later leaves an empty or partly written file.
        PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(cmd.getOptionValue("o"))));

        // The TreeSet drops duplicates and keeps the PLDs in natural string order, so the output
        // is sorted and unique; for example, three URIs on two hosts under one PLD give a single
        // output line.
        TreeSet<String> plds = new TreeSet<String>();
        String line = null;
        int i = 0;
        while((line=br.readLine())!=null){
            // Trimming first means lines made only of spaces or tabs count as empty and are
            // skipped.
            line = line.trim();
            if(!line.isEmpty()){
                // i counts only non-blank lines, so the final log compares distinct PLDs with the
                // URIs actually parsed.
                i++;
                URI u = new URI(line);
                String pld = TLDM.getPLD(u);
                plds.add(pld);
            }
        }


        for(String pld:plds){
            // The -nx flag is checked per line, but its value cannot change, so every line uses
            // the same format.
            if(!cmd.hasOption("nx"))
                pw.println(pld);
            else
                pw.println("<http://"+pld+"/> .");
        }

        _log.info("Extracted "+plds.size()+" from "+i+" URIs.");
        // Closing the PrintWriter flushes the BufferedWriter; without it the buffered tail of the
        // output could be lost.
        pw.close();
        br.close();
    }
}
