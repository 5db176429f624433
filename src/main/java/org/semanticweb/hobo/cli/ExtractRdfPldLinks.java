/*
 * Turns document-level links into a PLD-level link graph and can also rank that graph with
 * PageRank. The first two nodes of each input tuple are mapped to PLD resources through cachedPld,
 * which stores its results in one LRU cache kept for the whole run. Pairs whose two ends have
 * different PLDs are kept in a TreeSet ordered by NodeComparator.NC, so each directed PLD pair is
 * stored once. Once the input is exhausted, the set is written as Nx to the -o file. After that,
 * only if -ro is given, the same in-memory set is fed to PageRank and each PLD's score is written
 * as a resource-literal pair.
 */
package org.semanticweb.hobo.cli;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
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
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.CallbackNxOutputStream;
import org.semanticweb.yars.util.LRUMapCache;

public class ExtractRdfPldLinks {

    static transient Logger _log = Logger.getLogger(ExtractRdfPldLinks.class.getName());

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
    
    public static void main(String[] args) throws ParseException, IOException {
        NxParser.DEFAULT_PARSE_DTS = false;
        
        Logger log = Logger.getLogger(TldManager.class.getName());
        log.setLevel(Level.WARNING);
        
        Options options = new Options();
        
        Option inputO = new Option("i","input file of raw document level links (required)");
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
        
        Option rankoutO = new Option("ro","output file of pld-level links (not required)");
        rankoutO.setArgs(1);
        options.addOption(rankoutO);
        
        Option rogzO = new Option("rogz","gzip ranks output (default not gzipped)");
        rogzO.setArgs(0);
        rogzO.setRequired(false);
        options.addOption(rogzO);
        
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
        
        int i = 0;
        
        // Both lookups for a tuple share this cache, and only successful lookups are stored, so a
        // node with an invalid URI or no PLD is looked up again each time it recurs.
        LRUMapCache<Node,Resource> cache = new LRUMapCache<Node, Resource>();
        
        // The output file is created or truncated before the input loop, so it exists even if
        // parsing fails partway.
        OutputStream os = new FileOutputStream(cmd.getOptionValue("o"));
        if(cmd.hasOption("ogz"))
            os = new GZIPOutputStream(os);
        Callback cb = new CallbackNxOutputStream(os);
        
        // Ordering by NodeComparator.NC lets the set treat two arrays holding equal nodes as the
        // same link, which a hash set over arrays would not, since arrays compare by identity.
        TreeSet<Node[]> ts = new TreeSet<Node[]>(NodeComparator.NC);
        
        while(it.hasNext()) {
            i++;
            
            // Logs a progress dot once every TICKS (1,000,000) tuples.
            if(i % TICKS==0){
                _log.info(".");
            }
            
            Node[] next = it.next();
            
            Resource pra = cachedPld(next[0],cache);
            // Precondition: every tuple has at least two nodes; any nodes after the second are
            // ignored.
            Resource prb = cachedPld(next[1],cache);
            
            // A pair is kept only when both lookups succeed and the PLDs differ: two documents
            // under the same PLD add nothing, while a link into another PLD adds one directed
            // pair.
            if(pra!=null&&prb!=null&&!pra.equals(prb))
                ts.add(new Node[]{pra,prb});
        }
        // The logged figure is cache.size(), the number of node entries the LRU cache holds at
        // that moment.
        _log.info("...loaded " + cache.size() + " PLD counts");
        _log.info("...read " + i + " tuples.");
        _log.info("...found " + ts.size() + " links.");
		is.close();

        _log.info("...writing PLD graph to " + cmd.getOptionValue("o"));
        for(Node[] plink:ts)
            cb.processStatement(plink);
        os.close();
        _log.info("...done.");
        
        // Ranking reuses the in-memory set ts, so it has to come after the loop; without -ro the
        // whole stage, including -rogz, is skipped.
        if(cmd.hasOption("ro")){
            OutputStream ros = new FileOutputStream(cmd.getOptionValue("ro"));
            if(cmd.hasOption("rogz"))
                ros = new GZIPOutputStream(ros);
            // cb is pointed at the ranks stream; the link output was already closed above, so no
            // later write can reach it.
            cb = new CallbackNxOutputStream(ros);
                            
            _log.info("...running PLD PageRank");
            // The set is wrapped in RankRdfPldLinks.ResetableCollectionNodeArrayIterator for
            // PageRank, with the constants 10 and 0.15f passed as they stand.
            PageRank pr = new PageRank(new  RankRdfPldLinks.ResetableCollectionNodeArrayIterator(ts),10,0.15f);
            CallbackPageRank cpr = new CallbackPageRank();
            pr.process(cpr);
        
            _log.info("...writing "+cpr.getMap().size()+" PLD ranks to "+cmd.getOptionValue("ro"));
            // Each rank becomes a two-node statement: the key string as a Resource and the score
            // as a Literal made by Float.toString, so a score of 0.25f is written as the literal
            // 0.25.
            for(Map.Entry<String, Float> rank:cpr.getMap().entrySet()){
            	cb.processStatement(new Node[]{new Resource(rank.getKey()),new Literal(Float.toString(rank.getValue()))});
            }
            // Closing the ranks stream writes the gzip trailer when -rogz is set.
            ros.close();
            _log.info("...done.");
        }
        
        _log.info("...finished.");
    }
    
    // maps a node to the resource of its pay-level domain, caching hits
    static Resource cachedPld(Node n,Map<? super Node,Resource> cache){
    	// Checks the cache first; on a miss it parses n.toString() as a URI, asks TLDM for its
    	// PLD, and builds a Resource from the lowercased PLD with an http scheme prefix and a
    	// trailing slash.
    	Resource pldr = cache.get(n);
    	if(pldr == null){
        try {
            String plds = TLDM.getPLD(new URI(n.toString()));
            if(plds != null){
				// Lowercasing maps PLDs that differ only in case to equal resources, so they are
				// neither counted as separate nodes nor linked to each other.
				pldr = new Resource("http://"+plds.toLowerCase()+"/");
				cache.put(n, pldr);
            }
        } catch (URISyntaxException use) {
            // A node string that will not parse as a URI gives null and nothing is cached; a null
            // PLD also leaves pldr null, so in both cases the caller drops the tuple.
            return null;
        }
    	}
        return pldr;
    }
    
}
