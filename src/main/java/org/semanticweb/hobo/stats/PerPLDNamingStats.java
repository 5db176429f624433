/*
 * Computes per-PLD statistics over a quad corpus: kinds of terms, links between PLDs, RDF list,
 * container and reification use, naming and depiction predicates, licences, and
 * dereferenceability. stats tags a subject-ordered quad stream and a reordered object-ordered
 * stream, merges them with an optional stream of context nodes, and walks the merged rows once.
 * While walking, it keeps flags and counters for the current term and the current triple, and
 * flushes them into PerPLDStatsResults entries whenever the triple or the term changes. The
 * resulting map is keyed by PLD string plus an all_plds aggregate, and computeOverlap, log and
 * serialise post-process or emit it. Helper lookups cache PLDs, normalised URIs, schemes and
 * namespaces so that repeated strings share one instance.
 */
package org.semanticweb.hobo.stats;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import org.deri.idrank.pagerank.OnDiskPageRank;
import org.semanticweb.hobo.cli.Main;
import org.semanticweb.hobo.stats.utils.Redirects;
import org.semanticweb.hobo.stats.utils.URINormaliser;
import org.semanticweb.yars.nx.BNode;
import org.semanticweb.yars.nx.Literal;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.NodeComparator;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.FOAF;
import org.semanticweb.yars.nx.namespace.Namespace;
import org.semanticweb.yars.nx.namespace.OWL;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.namespace.RDFS;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.nx.reorder.ReorderIterator;
import org.semanticweb.yars.nx.sort.MergeSortIterator;
import org.semanticweb.yars.stats.Count;
import org.semanticweb.yars.tld.TldManager;
import org.semanticweb.yars.util.LRUMapCache;

public class PerPLDNamingStats {
	static transient Logger _log = Logger.getLogger(Main.class.getName());

	/**
	 * Tags appended as a fifth column: subject-ordered rows end in SPOC_SUFFIX and reordered rows
	 * in OPSC_SUFFIX. stats reads next[4] to tell a term's outgoing occurrences from its incoming
	 * ones, and to end a triple when the direction changes.
	 */
	public static final Node SPOC_SUFFIX = new Literal("0"), OPSC_SUFFIX = new Literal("1");
	/**
	 * OPSC_REORDER swaps positions 0 and 2, so an s,p,o,c quad becomes o,p,s,c. The object becomes
	 * the term in column 0 and the context stays at index 3.
	 */
	public static final int[] OPSC_REORDER = { 2, 1, 0, 3 }, MERGE_SORT_ORDER = { 0, 1, 2, 4, 3 };

	/**
	 * Sentinel keys: ALL_PLDS names the aggregate entry of the result map. NO_PLD stands for terms
	 * or contexts whose PLD cannot be found, such as literals or unparsable URIs. NO_SCHEME marks
	 * strings without a usable colon.
	 */
	public static final String ALL_PLDS = "all_plds", NO_SCHEME = "no_scheme", NO_PLD = "no_pld";
	static final String NO_NS = "no_ns";

	/**
	 * Progress is logged every TICKS rows, that is every ten million rows read.
	 */
	public final static long TICKS = 10*1000*1000;
	
	/**
	 * Both prefixes begin with an angle bracket because they are matched against toN3 output,
	 * which wraps URIs in angle brackets. RDF_CM_PREFIX adds the underscore of numbered
	 * container-membership properties.
	 */
	public static final String RDF_PREFIX = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#", RDF_CM_PREFIX = "<http://www.w3.org/1999/02/22-rdf-syntax-ns#_";
	/**
	 * Lowercase suffixes, matched against the lowercased object URI to set the pic flag.
	 */
	public static final String[] IMG_FILE_EXTENSIONS = { ".jpg", ".jpeg", ".gif", ".png", ".bmp", ".tif", ".tiff", ".svg" };
	
	/**
	 * Shared PLD lookup used by getPLD(String). If the manager cannot be built, the exception is
	 * rethrown unchecked, so loading this class fails and none of its methods can run.
	 */
	static TldManager TLDM;
	static {
		try {
			TLDM = new TldManager();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Predicates counted as licence statements when they occur on a quad whose subject is its own
	 * context; a match records both the predicate and its value.
	 */
	static final Resource[] LICENCE_PREDS = {
		new Resource( "http://www.w3.org/1999/xhtml/vocab#license" ),
		new Resource( "http://purl.org/dc/elements/1.1/license" ),
		new Resource( "http://creativecommons.org/ns#license" ),
		new Resource( "http://s.zemanta.com/ns#license_text" ),
		new Resource( "http://dbpedia.org/ontology/license" ),
		new Resource( "http://purl.org/dc/terms/license" ),
		new Resource( "http://dbpedia.org/property/license" ),
		new Resource( "http://web.resource.org/cc/license" ),
		new Resource( "http://rdf.freebase.com/ns/common.licensed_object.license" ),
		new Resource( "http://rdf.freebase.com/ns/computer.software.license" ),
		new Resource( "http://usefulinc.com/ns/doap#license" ),
		new Resource( "http://rdf.freebase.com/ns/common.licensed_object.provenance" ),
		new Resource( "http://rdf.freebase.com/ns/computer.software_license.versions" ),
		new Resource( "http://rdf.freebase.com/ns/common.license.license_domain" ),
		new Resource( "http://purl.org/ontology/mo/licence" ),
		new Resource( "http://dbpedia.org/property/licenceUs" ),
		new Resource( "http://rdf.freebase.com/ns/computer.software_license.version_of" ),
		new Resource( "http://rdf.freebase.com/ns/base.bio2rdf.bm.licence" ),
		new Resource( "http://rdf.freebase.com/ns/common.license.version" ),
		new Resource( "http://dbpedia.org/property/licence" ),
		new Resource( "http://rdf.freebase.com/ns/common.license.boilerplate_text" ),
		new Resource( "http://purl.org/dc/elements/1.1/rights" ),
		new Resource( "http://purl.org/dc/terms/rights" ),
		new Resource( "http://rdf.freebase.com/ns/base.database.database.content_license_s" )	
	};

	/**
	 * Each predicate maps to itself, so get both tests membership and returns the array's
	 * instance, which the licpreds and licvals counts then share.
	 */
	static HashMap<Resource,Resource> LICENCE_PREDS_MAP = new HashMap<Resource,Resource>();
	static {
		for( Resource r : LICENCE_PREDS )
			LICENCE_PREDS_MAP.put(r, r);
	}

	/**
	 * Label-like predicates other than rdfs:label. A match on a blank node, or in an internal
	 * context, sets the elabel flag rather than label.
	 */
	static final Resource[] LABEL_PREDS = {
		new Resource( "http://xmlns.com/foaf/0.1/name" ),
		new Resource( "http://rdf.geospecies.org/ont/geospecies#hasHumanCollectorName" ),
		new Resource( "http://rdf.geospecies.org/ont/geospecies#hasHumanIdentifierName" ),
		new Resource( "http://open.vocab.org/terms/informalName" ),
		new Resource( "http://open.vocab.org/terms/familiarName" ),
		new Resource( "http://open.vocab.org/terms/formalName" ),
		new Resource( "http://open.vocab.org/terms/fullName" ),
		new Resource( "http://open.vocab.org/terms/prefAcronym" ),
		new Resource( "http://rdf.alchemyapi.com/rdf/v1/s/aapi-schema.rdf#ResolvedName" ),
		new Resource( "http://bblfish.net/work/atom-owl/2006-06-06/#name" ),
		new Resource( "http://www.lingvoj.org/ontology#originalTitle" ),
		new Resource( "http://www.lingvoj.org/ontology#translatedTitle" ),
		new Resource( "http://sw.deri.org/~user/2004/07/dblp/dblp.owl#title" ),
		new Resource( "http://www.w3.org/2002/12/cal/icaltzd#summary" ),
		new Resource( "http://s.zemanta.com/ns#text" ),
		new Resource( "http://www.holygoat.co.uk/owl/redwood/0.1/tags/name" ),
		new Resource( "http://www.holygoat.co.uk/owl/redwood/0.1/tags/tagName" ),
		new Resource( "http://sw.deri.org/2006/07/location/loc#name" ),
		new Resource( "http://www.w3.org/2006/03/wn/wn20/schema/lexicalForm" ),
		new Resource( "http://usefulinc.com/ns/doap#name" ),
	        new Resource( "http://www.w3.org/2008/05/skos#prefLabel" ),
		new Resource( "http://www.w3.org/2008/05/skos#altLabel" ),
		new Resource( "http://www.eionet.europa.eu/gemet/2004/06/gemet-schema.rdf#acronymLabel" ),
		new Resource( "http://www.w3.org/2008/05/skos#hiddenLabel" ),
		new Resource( "http://rs.tdwg.org/dwc/terms/scientificName" )
	};

	/**
	 * Used only through containsKey, as a set of the predicates above.
	 */
	static HashMap<Resource,Resource> LABEL_PREDS_MAP = new HashMap<Resource,Resource>();
	static {
		for( Resource r : LABEL_PREDS )
			LABEL_PREDS_MAP.put(r, r);
	}

	/**
	 * An alternative comment predicate; a match sets ecomment rather than comment.
	 */
	static final Resource[] COMMENT_PREDS = {
		new Resource( "http://www.w3.org/2006/03/wn/wn20/schema/gloss" )
	};

	static HashMap<Resource,Resource> COMMENT_PREDS_MAP = new HashMap<Resource,Resource>();
	static {
		for( Resource r : COMMENT_PREDS )
			COMMENT_PREDS_MAP.put(r, r);
	}

	/**
	 * Depiction-like predicates other than foaf:depiction; a match on a subject row sets edepict.
	 */
	static final Resource[] DEPICTION_PREDS = {
		new Resource( "http://xmlns.com/foaf/0.1/img" ),
		new Resource( "http://open.vocab.org/terms/houseColor" ),
		new Resource( "http://rdfs.org/sioc/ns#avatar" ),	
		new Resource( "http://purl.org/ontology/mo/image" ),
		new Resource( "http://semanticweb.org/id/Property-3AFoaf-3Aimg" ),	
	};

	static HashMap<Resource,Resource> DEPICTION_PREDS_MAP = new HashMap<Resource,Resource>();
	static {
		for( Resource r : DEPICTION_PREDS )
			DEPICTION_PREDS_MAP.put(r, r);
	}
	
	/**
	 * Checked only on object-ordered rows. When the current term is the object of one of these
	 * predicates in an internal context, the term gets edepict, since this relation points from
	 * the image to the thing shown.
	 */
	static final Resource[] INV_DEPICTION_PREDS = {
		new Resource( "http://xmlns.com/foaf/0.1/depicts" )
	};

	static HashMap<Resource,Resource> INV_DEPICTION_PREDS_MAP = new HashMap<Resource,Resource>();
	static {
		for( Resource r : INV_DEPICTION_PREDS )
			INV_DEPICTION_PREDS_MAP.put(r, r);
	}
	
	/**
	 * Overload without a context stream. No length-one rows arrive, so conr can only be set by the
	 * redirect lookup.
	 */
	public static HashMap<String, PerPLDStatsResults> stats( Iterator<Node[]> spocInput, Iterator<Node[]> opscInput,
			Redirects redirs, Set<String> errors ) throws RemoteException {
		return stats( spocInput, opscInput, null, redirs, errors );
	}

	/**
	 * Single pass that builds the result map. Precondition: spocInput must be sorted by subject
	 * and opscInput by object, so that after reordering all rows of one term arrive together, and
	 * within them all contexts of one triple. contexts, when given, yields single-node rows;
	 * redirs and errors may be null. Per-term state (PLDs, URI kind, context PLD sets, naming
	 * flags) is flushed when the term changes, and per-triple state (ti, td) when subject,
	 * predicate, object or direction changes.
	 */
	@SuppressWarnings({ "finally", "unchecked" })
	public static HashMap<String, PerPLDStatsResults> stats( Iterator<Node[]> spocInput, Iterator<Node[]> opscInput,
			Iterator<Node[]> contexts, Redirects redirs, Set<String> errors ) throws RemoteException {

		// Reordering happens before the tag is appended, so OPSC_REORDER, which names four
		// positions, acts on the plain quad and the tag lands at index 4.
		spocInput = new OnDiskPageRank.AppendIterator(spocInput, new Node[] { SPOC_SUFFIX });
		opscInput = new ReorderIterator( opscInput, OPSC_REORDER );
		opscInput = new OnDiskPageRank.AppendIterator( opscInput, new Node[] { OPSC_SUFFIX } );
		
		MergeSortIterator.MergeSortArgs msa = null;
		// With a context stream, a third source is merged in; its rows have length one and are
		// picked out at the top of the loop.
		if(  contexts == null )
			msa = new MergeSortIterator.MergeSortArgs( new Iterator[] { spocInput, opscInput } );
		else
			msa = new MergeSortIterator.MergeSortArgs( new Iterator[] { spocInput, opscInput, contexts } );

		NodeComparator.NodeComparatorArgs nca = new NodeComparator.NodeComparatorArgs();
		nca.setNoEquals(true);
		nca.setNoZero(true);
		nca.setVarLength(false);
		msa.setComparator(new NodeComparator(nca));

		MergeSortIterator msi = new MergeSortIterator( msa );

		// Previous data row. It stays null until the first row that is neither a context row nor a
		// skipped typing row, which is how the first term is recognised.
		Node[] old = null;

		// Per-term sets of context PLDs. plds holds every PLD the term appears in; pldsS and pldsO
		// those where it is subject or object; pldsE those whose PLD differs from the term's
		// redirect PLD; pldsSA those with an owl:sameAs row. The last four are filled only for URI
		// terms.
		Count<String> plds = new Count<String>();
		Count<String> pldsS = new Count<String>();
		Count<String> pldsO = new Count<String>();
		Count<String> pldsE = new Count<String>();
		Count<String> pldsSA = new Count<String>();

		// pldS is the PLD of the current term. rpldS is the PLD of its redirect target, or the
		// same as pldS when no redirect changes the normalised string. ext compares each context
		// PLD against rpldS.
		String pldS = NO_PLD;
		String rpldS = NO_PLD;

		// Per-term kind flags: r for a resource, b for a blank node, neither for a literal. http,
		// query and frag record whether toN3 starts with <http and whether it contains ? or #.
		boolean r = false;
		boolean b = false;
		boolean http = false;
		boolean query = false;
		// Per-triple flags, reset at every triple end. ti is set when at least one context of the
		// triple is internal (not ext); td is set when at least one context dereferences the term.
		boolean ti = false;
		boolean td = false;
		// Set when a quad of the term that is its own context uses a licence predicate; reset at
		// term end.
		boolean lic = false;

		PerPLDStatsResults allstats = new PerPLDStatsResults(ALL_PLDS);
		
		HashMap<String, PerPLDStatsResults> perPld = new HashMap<String, PerPLDStatsResults>();

		// cache implementations
		LRUMapCache<Node, String> c2pCache = new LRUMapCache<Node, String>(500);
		// r2nsCache memoises URINormaliser results per resource, and c2pCache memoises PLDs per
		// node. Both are bounded LRU maps, so a miss only costs a recomputation.
		LRUMapCache<Resource,StringNUriPair> r2nsCache = new LRUMapCache<Resource,StringNUriPair>(1000);

		// flyweight implementations
		LRUMapCache<String,String> pldFly = new LRUMapCache<String,String>(1000);
		// Unbounded flyweight maps. n2nFly and sterms keep one instance per distinct predicate,
		// class or licence-value node; nss keeps one per namespace string and sch one per scheme.
		// Counts that store these values therefore share instances.
		HashMap<Node,Node> n2nFly = new HashMap<Node,Node>();
		HashMap<Node,NodeNSPair> sterms = new HashMap<Node,NodeNSPair>();
		HashMap<String,String> nss = new HashMap<String,String>();
		HashMap<String,String> sch = new HashMap<String,String>();

		// Counts every row read, including context rows and skipped typing rows; the final log
		// line reports it.
		long i = 0;

		// Per-term triple counters, incremented at each triple end. strips and otrips count the
		// term's subject and object triples; sitrips and oitrips those with an internal context;
		// sdtrips and odtrips those with a dereferencing context. They reach the results only if
		// the term is dereferenceable.
		int strips = 0, otrips = 0, sdtrips = 0, odtrips = 0, sitrips = 0, oitrips = 0;

		
		String redirS = null;
		StringNUriPair snup = null;
		// is303 comes from the redirect lookup, and frag marks a # in the URI. docr marks that
		// some quad has the term as its own context, and derefr that some quad came from a
		// document the term dereferences to. nderefr marks the term as not dereferenceable. conr
		// marks that the term equals the current context node or that the redirect lookup reported
		// so.
		boolean is303 = false, frag = false, claz = false, docr = false, derefr = false, nderefr = false, conr = false;
		// Term-level flags for which naming or depiction predicates the term has. Whenever a
		// subject triple ends with both ti and td set, each set flag is copied into its d-prefixed
		// form below.
		boolean label = false, comment = false, depict = false, elabel = false, ecomment =false, edepict = false, pic = false;
		boolean dlabel = false, dcomment = false, ddepict = false, delabel = false, decomment = false, dedepict = false, dpic = false;
		
		String scheme = null;
		
		Node context = null;
		while (msi.hasNext()) {
			Node[] next = msi.next();

			i++;

			if(next[0].toString().equals("http://person.example/facebook.rdf"))
				System.err.println(Nodes.toN3(next));
			
			// Context rows carry one node. They only update the node that later rows compare their
			// term with to set conr, and they are not counted.
			if( next.length == 1 ) {
				//context statement
				context = next[0];
				continue;
			}

			if (i%TICKS == 0)
				_log.info("Read " + i);

			boolean isOpsc = next[4].equals(OPSC_SUFFIX);
			
			claz = false;

			//only check for class relation on opsc
			if (isOpsc && next[1].equals(RDF.TYPE)) {
				claz = true;
				// Object-ordered typing rows are skipped before any counting and before old is
				// updated. Class terms therefore are not counted as objects of typing triples, and
				// the next row is still compared with the earlier one.
				continue;
			}

			// Whether the term, predicate, other node and direction equal those of the previous
			// row; all stay false on the first row.
			boolean es = false, ep = false, eo = false, ed = false;

			// First data row: set up the term state the same way the term-end branch below does
			// for each later term. The two blocks must stay in step.
			if (old == null) {
				r = false;
				b = false;
				http = false;
				query = false;
				nderefr = false;
				is303 = false;
				frag = false;
				conr = false;

				if (next[0] instanceof Resource) {
					r = true;
					if( next[0].equals( context ) )
						conr = true;
						
					if(next[0].toN3().startsWith("<http")) {
						//only do this for non local URIs
						http = true;
						if(next[0].toN3().contains("?"))
							query = true;
						if(next[0].toN3().contains("#"))
							frag = true;
						// Normalisation and redirect handling are only done for http URIs.
						snup = getNormalisedString( (Resource)next[0], r2nsCache );
					} else {
						// Other resources get URINormaliser.INVALID as their normalised form,
						// which the nderefr test below treats as not dereferenceable.
						snup = new StringNUriPair( next[0].toString(), URINormaliser.INVALID );
					}
					pldS = getPLD(next[0], c2pCache, pldFly);
					scheme = getScheme( snup.s, sch );

					// redirS starts as the normalised string nu[1]. It is replaced by the end of
					// the redirect chain when redirects are given, and that lookup also supplies
					// is303 and the conr flag.
					redirS = snup.nu[1];
					if( redirs != null ) {
						Redirects.StringBooleanPair sbp = redirs.getRecursiveRedirect( redirS );
						redirS = sbp.s;
						is303 = sbp.b;
						conr |= sbp.b2;
					}
					// Not dereferenceable when normalisation gave the invalid marker, or when the
					// redirect target is listed in errors; a null errors set counts as no errors.
					nderefr = snup.nu[0].equals( URINormaliser.INVALID[0] ) || (errors != null?errors.contains(redirS):false);
					rpldS = pldS;
					// Only a changed redirect target needs a second PLD lookup. If nu[1] lies on
					// one PLD and the chain ends on another, rpldS becomes the second PLD, and
					// contexts there count as internal.
					if( !snup.nu[1].equals(redirS)) {
						rpldS = getPLD( new Resource(redirS), c2pCache, pldFly );
					}
				} else if (next[0] instanceof BNode) {
					b = true;
					pldS = NO_PLD;
				}

				strips = 0; otrips = 0; sdtrips = 0; odtrips = 0; sitrips = 0; oitrips = 0;
				label = false; comment = false; depict = false; elabel = false; ecomment = false; edepict = false; pic = false;
				dlabel = false; dcomment = false; ddepict = false; delabel = false; decomment= false; dedepict = false; dpic = false;
				
				
			} else {
				// Triple identity ignores the context at index 3. Rows that differ only in context
				// belong to one triple, so ti and td accumulate across all of its contexts.
				es = next[0].equals(old[0]);
				ep = next[1].equals(old[1]);
				eo = next[2].equals(old[2]);

				ed = next[4].equals(old[4]);

				if (!es || !ep || !eo || !ed) {
					
					//end trip
					if (old[4].equals(OPSC_SUFFIX)) {
						otrips++;
						if( ti ) {
							oitrips++;
							if( td ) {
								odtrips++;
							}
						}
					} else {
						strips++;
						if( ti ) {
							sitrips++;
							if( td ) {
								sdtrips++;	
								// Plain label, comment and depiction flags take precedence over
								// the extended ones; pic is used only when neither depiction flag
								// is set.
								if( label ) {
									dlabel = true;
								} else if( elabel ) {
									delabel = true;
								}
								
								if( comment ) {
									dcomment = true;
								} else if( ecomment ) {
									decomment = true;
								}
								
								if( depict ) {
									ddepict = true;
								} else if( edepict ) {
									dedepict = true;
								} else if( pic ) {
									dpic = true;
								}									
							}
						}
					}
					ti = false;
					td = false;
				}

				// Term end: old is the last row of the ending term while next is the first row of
				// the new one. All flags and sets still describe the ending term until they are
				// reset further down, so every flush must come before that reset.
				if (!es) {
					//end term
					if (!b && !r) {
						allstats.lits++;
					} else if (b) {
						allstats.bnodes++;
					} else if(r) {
						allstats.uris++;
						if (http)
							allstats.http++;
						if (query)
							allstats.quris++;
						if (is303 || frag)
							allstats.niuris++;
						if (is303)
							allstats.uris303++;
						if (frag)
							allstats.furis++;
						
						allstats.schemes.add(scheme);
						
						// For the aggregate, a URI counts as a subject, object, external or sameAs
						// URI if any context PLD recorded it as such.
						boolean s = !pldsS.isEmpty();
						boolean o = !pldsO.isEmpty();
						boolean e = !pldsE.isEmpty();
						boolean sa = !pldsSA.isEmpty();

						if (s) {
							allstats.suris++;
							if (o) {
								allstats.souris++;
								if (e) {
									allstats.soeuris++;
								}
							}
						}
						if (o) {
							allstats.ouris++;
							if (e) {
								allstats.oeuris++;
							}
						}
						if (e) {
							if (is303 || frag)
								allstats.eniuris++;
							if (is303)
								allstats.euris303++;
							if (frag)
								allstats.efuris++;
							
							allstats.euris++;
							if (http)
								allstats.ehttp++;
							if(nderefr)
								allstats.endr++;
						}
						if (sa) {
							allstats.sauris++;
							if (e) {
								allstats.esauris++;
							}
						}
						// toN3 wraps a URI in two angle brackets, so subtracting 2 gives the URI's
						// own length. That length is recorded as one occurrence for getAverage.
						allstats.uriLength.add(old[0].toN3().length() - 2);
						if (docr) {
							allstats.dmr++;
							if (lic)
								allstats.licd++;
						}
						// Counted for every URI term that is not dereferenceable, external or not.
						if(nderefr)
							allstats.ndr++;
					}
					allstats.terms++;

					// done makes the label, comment and depiction flags of a URI count only once
					// per term: in the first non-external PLD the HashMap yields. For blank nodes,
					// b bypasses done, so their flags are counted once per PLD, and in allstats
					// once per term.
					boolean done = false;
					// Per-PLD flush: each PLD whose documents mention the term gets one term
					// count. The URI counters consult only that PLD's entries in the sets, so one
					// URI may be external in one PLD and internal in another.
					for (String pld : plds.keySet()) {
						PerPLDStatsResults ppsr = perPld.get(pld);
						if (ppsr == null) {
							ppsr = new PerPLDStatsResults(pld);
							perPld.put(pld, ppsr);
						}

						if (!b && !r) {
							ppsr.lits++;
						} else {
							if (b) {
								ppsr.bnodes++;
							} else if(r){
								ppsr.uris++;
								if (http)
									ppsr.http++;
								if (query)
									ppsr.quris++;
								if (is303 || frag)
									ppsr.niuris++;
								if (is303)
									ppsr.uris303++;
								if (frag)
									ppsr.furis++;
								
								ppsr.schemes.add(scheme);
								

								boolean s = false;
								boolean o = false;
								if (pldsS.containsKey(pld)) {
									ppsr.suris++;
									s = true;
								}
								if (pldsO.containsKey(pld)) {
									ppsr.ouris++;
									o = true;
									if (s && o) {
										ppsr.souris++;
									}
								}
								boolean sa = false;
								if (pldsSA.containsKey(pld)) {
									ppsr.sauris++;
									sa = true;
								}
								if (pldsE.containsKey(pld)) {
									ppsr.euris++;
									if (http)
										ppsr.ehttp++;
									if (is303 || frag)
										ppsr.eniuris++;
									if (is303)
										ppsr.euris303++;
									if (frag)
										ppsr.efuris++;
									if (s) {
										ppsr.seuris++;
									}
									if (sa) {
										ppsr.esauris++;
									}
									if (o) {
										ppsr.oeuris++;
										if (s && o) {
											ppsr.soeuris++;
										}
									}
									// In a PLD where the URI is external, the URI's own PLD is
									// recorded as a link target. toNodeArray writes the sizes of
									// these counts, that is the number of distinct linked PLDs.
									// Terms with NO_PLD record no link.
									if( !pldS.equals(NO_PLD) ) {
										ppsr.outLinkedPLD.add(pldS);
										if(sa)
											ppsr.outSALinkedPLD.add(pldS);
										
										if(o) {
											ppsr.oOutLinkedPLD.add(pldS);
											if(sa)
												ppsr.oOutSALinkedPLD.add(pldS);
										}
									}
									if(nderefr)
										ppsr.endr++;
								} else {
									// URI length, self-context and licence counts go only to PLDs
									// in which the URI is not external.
									ppsr.uriLength.add(old[0].toN3()
											.length() - 2);
									if (docr) {
										ppsr.dmr++;
										if (lic)
											ppsr.licd++;
									}
								}
								if(nderefr)
									ppsr.ndr++;
							}
							if (b || (!pldsE.containsKey(pld) && !done)) {
								boolean first = !done;
								done = true;
								if (label) {
									ppsr.label++;
									if (first) allstats.label++;
								} else if (elabel) {
									ppsr.elabel++;
									if (first) allstats.elabel++;
								}
								if (comment) {
									ppsr.comment++;
									if (first) allstats.comment++;
								} else if (ecomment) {
									ppsr.ecomment++;
									if (first) allstats.ecomment++;
								}
								if (depict) {
									ppsr.depict++;
									if (first) allstats.depict++;
								} else if (edepict) {
									ppsr.edepict++;
									if (first) allstats.edepict++;
								} else if (pic) {
									ppsr.pic++;
									if (first) allstats.pic++;
								}
							}
						}
						ppsr.terms++;
					}

					// Dereference counts go to the PLD the term redirects to, not to the context
					// PLDs. The triple counters reach the results only for dereferenceable terms.
					// sdr and odr mark terms with at least one dereferencing subject or object
					// triple.
					if( derefr ) {
						PerPLDStatsResults ppsr = perPld.get(rpldS);
						if (ppsr == null) {
							ppsr = new PerPLDStatsResults(rpldS);
							perPld.put(rpldS, ppsr);
						}
						ppsr.dr++;
						allstats.dr++;
						if(sdtrips>0) {
							ppsr.sdr++;
							allstats.sdr++;
						}
						if(odtrips>0) {
							ppsr.odr++;
							allstats.odr++;
						}
						ppsr.strips += strips;
						ppsr.sitrips += sitrips;
						ppsr.sdtrips += sdtrips;
						allstats.strips += strips;
						allstats.sitrips += sitrips;
						allstats.sdtrips += sdtrips;
						ppsr.otrips += otrips;
						ppsr.oitrips += oitrips;
						ppsr.odtrips += odtrips;
						allstats.otrips += otrips;
						allstats.oitrips += oitrips;
						allstats.odtrips += odtrips;	
						if(dlabel) {
							ppsr.dlabel++;
							allstats.dlabel++;
						}
						if(dcomment) {
							ppsr.dcomment++;
							allstats.dcomment++;
						}
						if(ddepict) {
							ppsr.ddepict++;
							allstats.ddepict++;
						}
						if(delabel) {
							ppsr.delabel++;
							allstats.delabel++;
						}
						if(decomment) {
							ppsr.decomment++;
							allstats.decomment++;
						}
						if(dedepict) {
							ppsr.dedepict++;
							allstats.dedepict++;
						}
						if(dpic) {
							ppsr.dpic++;
							allstats.dpic++;
						}
						
					}

					// Fresh sets for the next term; the old ones are dropped rather than cleared.
					plds = new Count<String>();
					pldsS = new Count<String>();
					pldsO = new Count<String>();
					pldsE = new Count<String>();
					pldsSA = new Count<String>();

					docr = false;
					derefr = false;
					r = false;
					b = false;
					http = false;
					query = false;
					nderefr = false;
					is303 = false;
					frag = false;
					conr = false;

					lic = false;
					// Set up the new term's state from next, mirroring the first-row branch above.
					if (next[0] instanceof Resource) {
						r = true;
						
						if( next[0].equals( context ) )
							conr = true;
						
						//pre-compute on subject
						if(next[0].toN3().startsWith("<http")) {
							//only do this for non local
							http = true;
							if(next[0].toN3().contains("?"))
								query = true;
							if(next[0].toN3().contains("#"))
								frag = true;
							snup = getNormalisedString( (Resource)next[0], r2nsCache );
						} else
							snup = new StringNUriPair( next[0].toString(), URINormaliser.INVALID );
						
						
						pldS = getPLD(next[0], c2pCache, pldFly);
						scheme = getScheme( snup.s, sch );
						redirS = snup.nu[1];
						
						if( redirs != null ) {
							Redirects.StringBooleanPair sbp = redirs.getRecursiveRedirect( redirS );
							redirS = sbp.s;
							is303 = sbp.b;
							conr |= sbp.b2;
						}
						nderefr = snup.nu[0].equals( URINormaliser.INVALID[0] ) || (errors != null?errors.contains(redirS):false);
						rpldS = pldS;
						if( !snup.nu[1].equals(redirS)) {
							rpldS = getPLD( new Resource(redirS), c2pCache, pldFly );
						}
						
					} else if (next[0] instanceof BNode) {
						b = true;
						pldS = NO_PLD;
					}

					strips = 0; otrips = 0; sdtrips = 0; odtrips = 0; sitrips = 0; oitrips = 0;
					label = false; comment = false; depict = false; elabel = false; ecomment = false; edepict = false; pic = false;
					dlabel = false; dcomment = false; ddepict = false; delabel = false; decomment= false; dedepict = false; dpic = false;
				}
			}

			// Context PLD of this row. A context that is not a resource gets NO_PLD and no
			// normalised form, so it never matches the term's redirect target.
			String pldC = NO_PLD;
			StringNUriPair snupC = null;
			if (next[3] instanceof Resource) {
				pldC = getPLD(next[3], c2pCache, pldFly);
				snupC = getNormalisedString( (Resource)next[3], r2nsCache );
			}

			// Quad-level counts from this row go to the context's PLD, whose entry is created on
			// first use.
			PerPLDStatsResults ppsrc = perPld.get(pldC);
			
			if (ppsrc == null) {
				ppsrc = new PerPLDStatsResults(pldC);
				perPld.put(pldC, ppsrc);
			}
			
			plds.add(pldC);

			//external in this sense also includes _embedded_ metadata
			boolean ext = !pldC.equals(rpldS);
			ti |= !ext;

			// Records whether this row is an owl:sameAs statement; it feeds pldsSA below.
			boolean sa = next[1].equals(OWL.SAMEAS);

			// A row whose term is its own context describes its own document. docr keeps that fact
			// for the rest of the term.
			boolean doc = next[0].equals(next[3]);
			docr |= doc;

			// Dereferenced when the term is its own context, or when the context's normalised form
			// is valid and equals the term's redirect target. For example, a term normalising to N
			// with N redirecting to D counts as dereferenced in context D. conr marks derefr but
			// not td.
			boolean deref = doc || (snupC != null && !snupC.nu[1].equals(URINormaliser.INVALID[1]) && snupC.nu[1].equals(redirS));
			derefr |= deref || conr;
			td |= deref;

			if(nderefr && derefr )
				_log.warning("Resource " + next[0] + " is derefenceable to " + next[3] + " and not dereferenceable... resource redirected " + redirS + " is303 " + is303 + " isCon " + conr + "normalised context " + snupC.nu[1]);
			
			// Only subject-ordered rows count as quads and feed the list, container, reification,
			// class and predicate statistics. Object-ordered rows only add inverse depictions and
			// self-context object predicates.
			if (!isOpsc) {
				ppsrc.quads++;
				allstats.quads++;
				
				// Typing rows count toward reification, lists or containers according to their
				// class. When the class is a URI, it and its namespace are added to the class and
				// namespace counts.
				if (next[1].equals(RDF.TYPE)) {
					if (next[2].equals(RDF.STATEMENT)) {
						ppsrc.reif++;
						allstats.reif++;
					} else if (next[2].equals(RDF.LIST)) {
						ppsrc.list++;
						allstats.list++;
					} else if (next[2].equals(RDF.BAG)
							|| next[2].equals(RDF.SEQ)
							|| next[2].equals(RDF.ALT)
							|| next[2].equals(RDFS.CONTAINER)) {
						ppsrc.cont++;
						allstats.cont++;
					}
					if (next[2] instanceof Resource) {
						NodeNSPair rnsp = getNodeNSPair(next[2], sterms, nss);
						ppsrc.classes.add(rnsp.n);
						ppsrc.ns.add(rnsp.ns);
						allstats.classes.add(rnsp.n);
						allstats.ns.add(rnsp.ns );
					}
					// When the quad is about its own document, the class is also counted in
					// dmclasses, along with one self-context subject row.
					if (doc) {
						Node clas = fly(next[2], n2nFly);
						ppsrc.dmclasses.add(clas);
						allstats.dmclasses.add(clas);

						ppsrc.dmrstrips++;
						allstats.dmrstrips++;
					}
				} else {					
					// Predicates in the RDF namespace classify structure: first and rest for
					// lists; subject, predicate and object for reification; numbered _n properties
					// for containers. Other RDF-namespace predicates match none of these and set
					// no naming flag.
					if (next[1].toN3().startsWith(RDF_PREFIX)) {
						if (next[1].equals(RDF.FIRST) || next[1].equals(RDF.REST)) {
							ppsrc.list++;
							allstats.list++;
						} else if (next[1].equals(RDF.SUBJECT) || next[1].equals(RDF.PREDICATE) || next[1].equals(RDF.OBJECT)) {
							ppsrc.reif++;
							allstats.reif++;
						} else if (next[1].toN3().startsWith(RDF_CM_PREFIX)) {
							ppsrc.cont++;
							allstats.cont++;
						}
					} else if (next[1].equals(RDFS.MEMBER)) {
						ppsrc.cont++;
						allstats.cont++;
					} else {
						//don't increase if it is embedded metadata
						if( (b || !ext) && next[1].equals(RDFS.LABEL) )
							label = true;
						else if( (b || !ext) && next[1].equals(RDFS.COMMENT) )
							comment = true;
						else if( (b || !ext) && next[1].equals(FOAF.DEPICTION) )
							depict = true;
						else if( (b || !ext) && LABEL_PREDS_MAP.containsKey(next[1]) )
							elabel = true;
						else if( (b || !ext) && COMMENT_PREDS_MAP.containsKey(next[1])  )
							ecomment = true;
						else if( (b || !ext) && DEPICTION_PREDS_MAP.containsKey(next[1]) )
							edepict = true;
					}

					// An object URI ending in an image extension sets pic; an empty string or a
					// trailing slash is excluded before the suffix test.
					if (next[2] instanceof Resource && (!depict || !edepict)) {
						String obj = next[2].toString().toLowerCase();
						if (!obj.isEmpty() && obj.charAt(obj.length() - 1) != '/') {
							for (String imgext : IMG_FILE_EXTENSIONS) {
								if (obj.endsWith(imgext)) {
									pic = true;
									break;
								}
							}
						}
					}

					// Every subject-ordered non-typing row adds its predicate and the predicate's
					// namespace to both the context PLD and the aggregate.
					NodeNSPair rnsp = getNodeNSPair(next[1], sterms, nss);

					ppsrc.preds.add(rnsp.n);
					ppsrc.ns.add(rnsp.ns );
					allstats.preds.add(rnsp.n);
					allstats.ns.add(rnsp.ns );
					
					if (doc) {
						Node pred = fly(next[1], n2nFly);
						ppsrc.dmspreds.add(pred);
						allstats.dmspreds.add(pred);

						ppsrc.dmrstrips++;
						allstats.dmrstrips++;

						// The licence map returns the canonical predicate instance. lic makes the
						// term count in licd at term end, provided docr is also set.
						Node licp = LICENCE_PREDS_MAP.get(pred);
						if (licp != null) {
							lic = true;
							ppsrc.licpreds.add(licp);
							allstats.licpreds.add(licp);

							Node lcval = fly(next[2], n2nFly);
							ppsrc.licvals.add(lcval);
							allstats.licvals.add(lcval);
						}
					}
				}
			} else {
				// Object-ordered rows can only add an inverse depiction, and only in a context
				// whose PLD matches the term's redirect PLD.
				if (!ext && INV_DEPICTION_PREDS_MAP.containsKey(next[1]) )
					edepict = true;
				
				if (doc) {
					Node pred = fly(next[1], n2nFly);
					ppsrc.dmopreds.add(pred);
					allstats.dmopreds.add(pred);
					
					ppsrc.dmrotrips++;
					allstats.dmrotrips++;
				}
			}
			
			
			// Context PLDs are recorded per direction and kind only for URI terms. Blank nodes and
			// literals leave these sets empty and are flushed by their kind alone.
			if (r) {
				if( ext )
					pldsE.add(pldC);
				
				if (isOpsc)
					pldsO.add(pldC);
				else
					pldsS.add(pldC);
				if (sa)
					pldsSA.add(pldC);
			}
			// Only rows that reach here become old; context rows and skipped typing rows never do.
			old = next;

		}

		// Closes the last triple and the last term, which no following row ends inside the loop.
		// Empty input has neither.
		_log.info("...doing last...");
		
		if (old != null) {
			//end trip
			if (old[4].equals(OPSC_SUFFIX)) {
				otrips++;
				if( ti ) {
					oitrips++;
					if( td ) {
						odtrips++;
					}
				}
			} else {
				strips++;
				if( ti ) {
					sitrips++;
					if( td ) {
						sdtrips++;	
						if( label ) {
							dlabel = true;
						} else if( elabel ) {
							delabel = true;
						}
						
						if( comment ) {
							dcomment = true;
						} else if( ecomment ) {
							decomment = true;
						}
						
						if( depict ) {
							ddepict = true;
						} else if( edepict ) {
							dedepict = true;
						} else if( pic ) {
							dpic = true;
						}									
					}
				}
			}
		}
		
		// On empty input old is null and both b and r are false, so nothing is counted here.
		if (old != null && !b && !r) {
			allstats.lits++;
		} else if (b) {
			allstats.bnodes++;
		} else if(r){
			allstats.uris++;
			if (http)
				allstats.http++;
			if (query)
				allstats.quris++;
			if (is303 || frag)						
				allstats.niuris++;
			if (is303)
				allstats.uris303++;
			if (frag)
				allstats.furis++;
						
			allstats.schemes.add(scheme);

			
			boolean s = !pldsS.isEmpty();
			boolean o = !pldsO.isEmpty();
			boolean e = !pldsE.isEmpty();
			boolean sa = !pldsSA.isEmpty();

			if (s) {
				allstats.suris++;
				if (o) {
					allstats.souris++;
					if (e) {
						allstats.soeuris++;
					}
				}
			}
			if (o) {
				allstats.ouris++;
				if (e) {
					allstats.oeuris++;
				}
			}

			if (e) {
				if (is303 || frag)
					allstats.eniuris++;
				if (is303)
					allstats.euris303++;
				if (frag)
					allstats.efuris++;
				
				allstats.euris++;
				if (http)
					allstats.ehttp++;
				if(nderefr)
					allstats.endr++;
			}
			if (sa) {
				allstats.sauris++;
				if (e) {
					allstats.esauris++;
				}
			}
			allstats.uriLength.add(old[0].toN3().length() - 2);
			if (docr) {
				allstats.dmr++;
				if (lic)
					allstats.licd++;
			}
			if(nderefr)
				allstats.ndr++;
		}
		if (old != null)
			allstats.terms++;

		// Same per-PLD flush as in the loop, applied to the last term. On empty input plds is
		// empty and the loop does nothing.
		boolean done = false;
		for (String pld : plds.keySet()) {
			PerPLDStatsResults ppsr = perPld.get(pld);
			if (ppsr == null) {
				ppsr = new PerPLDStatsResults(pld);
				perPld.put(pld, ppsr);
			}

			if (!b && !r) {
				ppsr.lits++;
			} else {
				if (b) {
					ppsr.bnodes++;
				} else if(r){
					ppsr.uris++;
					if (http)
						ppsr.http++;
					if (query)
						ppsr.quris++;
					if (is303 || frag)
						ppsr.niuris++;
					if (is303)
						ppsr.uris303++;
					if (frag)
						ppsr.furis++;
					
					ppsr.schemes.add(scheme);
					
					boolean s = false;
					boolean o = false;
					if (pldsS.containsKey(pld)) {
						ppsr.suris++;
						s = true;
					}
					if (pldsO.containsKey(pld)) {
						ppsr.ouris++;
						o = true;
						if (s && o) {
							ppsr.souris++;
						}
					}
					boolean sa = false;
					if (pldsSA.containsKey(pld)) {
						ppsr.sauris++;
						sa = true;
					}
					if (pldsE.containsKey(pld)) {
						ppsr.euris++;
						if (http)
							ppsr.ehttp++;
						if (is303 || frag)
							ppsr.eniuris++;
						if (is303)
							ppsr.euris303++;
						if (frag)
							ppsr.efuris++;
						if (s) {
							ppsr.seuris++;
						}
						if (sa) {
							ppsr.esauris++;
						}
						if (o) {
							ppsr.oeuris++;
							if (s && o) {
								ppsr.soeuris++;
							}
						}
						if( !pldS.equals(NO_PLD) ) {
							ppsr.outLinkedPLD.add(pldS);
							if(sa)
								ppsr.outSALinkedPLD.add(pldS);
							
							if(o) {
								ppsr.oOutLinkedPLD.add(pldS);
								if(sa)
									ppsr.oOutSALinkedPLD.add(pldS);
							}
						}
						if(nderefr)
							ppsr.endr++;
					} else {
						ppsr.uriLength.add(old[0].toN3()
								.length() - 2);
						if (docr) {
							ppsr.dmr++;
							if (lic)
								ppsr.licd++;
						}
					}
					if(nderefr)
						ppsr.ndr++;
				}
				if (b || (!pldsE.containsKey(pld) && !done)) {
					boolean first = !done;
					done = true;
					if (label) {
						ppsr.label++;
						if (first) allstats.label++;
					} else if (elabel) {
						ppsr.elabel++;
						if (first) allstats.elabel++;
					}
					if (comment) {
						ppsr.comment++;
						if (first) allstats.comment++;
					} else if (ecomment) {
						ppsr.ecomment++;
						if (first) allstats.ecomment++;
					}
					if (depict) {
						ppsr.depict++;
						if (first) allstats.depict++;
					} else if (edepict) {
						ppsr.edepict++;
						if (first) allstats.edepict++;
					} else if (pic) {
						ppsr.pic++;
						if (first) allstats.pic++;
					}
				}
			}
			ppsr.terms++;
		}
		// Dereference flush for the last term; derefr is false on empty input.
		if( derefr ) {
			PerPLDStatsResults ppsr = perPld.get(rpldS);
			if (ppsr == null) {
				ppsr = new PerPLDStatsResults(rpldS);
				perPld.put(rpldS, ppsr);
			}
			ppsr.dr++;
			allstats.dr++;
			if(sdtrips>0) {
				ppsr.sdr++;
				allstats.sdr++;
			}
			if(odtrips>0) {
				ppsr.odr++;
				allstats.odr++;
			}
			ppsr.strips += strips;
			ppsr.sitrips += sitrips;
			ppsr.sdtrips += sdtrips;
			allstats.strips += strips;
			allstats.sitrips += sitrips;
			allstats.sdtrips += sdtrips;
			ppsr.otrips += otrips;
			ppsr.oitrips += oitrips;
			ppsr.odtrips += odtrips;
			allstats.otrips += otrips;
			allstats.oitrips += oitrips;
			allstats.odtrips += odtrips;
			if(dlabel) {
				ppsr.dlabel++;
				allstats.dlabel++;
			}
			if(dcomment) {
				ppsr.dcomment++;
				allstats.dcomment++;
			}
			if(ddepict) {
				ppsr.ddepict++;
				allstats.ddepict++;
			}
			if(delabel) {
				ppsr.delabel++;
				allstats.delabel++;
			}
			if(decomment) {
				ppsr.decomment++;
				allstats.decomment++;
			}
			if(dedepict) {
				ppsr.dedepict++;
				allstats.dedepict++;
			}
			if(dpic) {
				ppsr.dpic++;
				allstats.dpic++;
			}
		}
		
		_log.info("...finished having read " + i + " triples...");

		_log.info("...computing overlap coefficients...");
		// Overlap is computed before the aggregate entry is inserted, so all_plds is neither
		// counted as a PLD nor given overlap values.
		computeOverlap(perPld);
		perPld.put( ALL_PLDS, allstats );
		
		return perPld;
	}

	/**
	 * Returns a new array one element longer, with pld first and the elements of n after it; n
	 * itself is left unchanged.
	 */
	static Node[] prepend(Node pld, Node[] n) {
		Node[] ans = new Node[n.length + 1];
		ans[0] = pld;
		System.arraycopy(n, 0, ans, 1, n.length);
		return ans;
	}

	/**
	 * Writes the whole map as one Java-serialised object, including the aggregate entry if
	 * present. The stream is flushed but not closed, so the caller still owns os.
	 */
	public static void serialise( Map<String,PerPLDStatsResults> ppsr, OutputStream os ) throws IOException {
		ObjectOutputStream oos = new ObjectOutputStream( os );
		oos.writeObject(ppsr);
		oos.flush();
	}

	public static int log(Map<String, PerPLDStatsResults> perPld, Callback cb ) {
		int i = 0;
		PerPLDStatsResults all = perPld.remove( ALL_PLDS );
		for (Map.Entry<String, PerPLDStatsResults> pldc : perPld.entrySet()) {
			Node[] ans = prepend(new Resource("http://" + pldc.getKey() + "/"),
					pldc.getValue().toNodeArray());
			// A length mismatch means HEADER and toNodeArray disagree. It is only logged, and the
			// row is still emitted.
			if( ans.length - 1 != PerPLDStatsResults.HEADER.length ) {
				_log.warning("Header length " + PerPLDStatsResults.HEADER.length + " Tuple length"
						+ (ans.length-1) );
			}
			
			cb.processStatement(ans);
			i++;
		}
		if( all != null ) {
			Node[] ans = prepend(new Literal( ALL_PLDS ),
					all.toNodeArray());
			cb.processStatement(ans);
			perPld.put( ALL_PLDS, all );
			i++;
		}
		return i;
	}

	/**
	 * Sets classol and predol for each PLD by adding, for every class or predicate the PLD uses,
	 * the number of other PLDs that also use it. For example, a class used by three PLDs adds 2 to
	 * each of the three. The aggregate entry is removed first so it does not count as a PLD, and
	 * is restored at the end.
	 */
	@SuppressWarnings("unchecked")
	public static void computeOverlap(Map<String, PerPLDStatsResults> perPld ) {
		Count<Node> predPld = new Count<Node>();
		Count<Node> classPld = new Count<Node>();

		PerPLDStatsResults all = perPld.remove( ALL_PLDS );
		for (Map.Entry<String, PerPLDStatsResults> e : perPld.entrySet()) {
			// Each PLD's keySet holds a class once, so classPld ends with, per class, the number
			// of PLDs that use it.
			for (Node clas : e.getValue().classes.keySet()) {
				classPld.add(clas);
			}
			for (Node pred : e.getValue().preds.keySet()) {
				predPld.add(pred);
			}
		}

		for (Map.Entry<String, PerPLDStatsResults> e : perPld.entrySet()) {
			int col = 0;
			for (Node clas : e.getValue().classes.keySet()) {
				Integer cc = classPld.get(clas);
				// The first pass counts every class seen here, so a missing or non-positive count
				// is only logged and contributes nothing.
				if (cc == null || cc < 1) {
					_log.severe("Class not counted " + clas + "... very strange...");
				} else
					col += cc - 1;
			}
			e.getValue().classol = col;

			int pol = 0;
			for (Node pred : e.getValue().preds.keySet()) {
				Integer pc = predPld.get(pred);
				if (pc == null || pc < 1) {
					_log.severe("Predicate not counted " + pred + "... very strange...");
				} else
					pol += pc - 1;
			}
			e.getValue().predol = pol;

		}
		if( all != null )
			perPld.put( ALL_PLDS, all );
	}

	/**
	 * Returns the resource string paired with its normalised form. URINormaliser.normalise is run
	 * at most once per resource for as long as it stays in the LRU cache.
	 */
	private static StringNUriPair getNormalisedString(Resource resource,
			LRUMapCache<Resource, StringNUriPair> r2nsCache) {
		StringNUriPair snup = r2nsCache.get(resource);
		
		if( snup == null ) {
			String s = resource.toString();
			String[] nu = URINormaliser.normalise( s );
			snup = new StringNUriPair( s, nu );
			r2nsCache.put(resource, snup);
		}
		
		return snup;
		
	}

	/**
	 * Returns the cached node-and-namespace pair, building it on first sight. The namespace is
	 * swapped for the first equal string stored in nss, so equal namespaces share one instance.
	 */
	private static NodeNSPair getNodeNSPair(Node node,
			HashMap<Node, NodeNSPair> sterms, HashMap<String,String> nss) {
		NodeNSPair nsp = sterms.get(node);
		if (nsp == null) {
			String ns = getNamespace(node);
			String fwns = nss.get(ns);
			if( fwns == null ) {
				nss.put(ns,ns);
			} else {
				ns = fwns;
			}
			nsp = new NodeNSPair(node,ns);
			sterms.put(node, nsp);
		}
		return nsp;
	}

	/**
	 * Flyweight lookup: returns the first equal node stored, and stores n itself when none is
	 * found.
	 */
	private static Node fly(Node n, HashMap<Node, Node> n2nFly) {
		Node f = n2nFly.get(n);
		if( f == null )
			n2nFly.put(n,n);
		else
			n = f;
		return n;
	}

	/**
	 * Prints the output column names to standard error.
	 */
	public static void main( String[] args ) {
		System.err.println( Nodes.toN3(PerPLDStatsResults.HEADER) );
	}
	
	/**
	 * Counters for one PLD or for the aggregate. The int fields are tallies. Count fields hold
	 * distinct keys, and toNodeArray writes only their sizes, except uriLength, which it averages.
	 */
	public static class PerPLDStatsResults implements Serializable {
		private static final long serialVersionUID = -2767437237983955653L;
		/**
		 * Column names for toNodeArray, in the same order; log warns when the two lengths differ.
		 * Some names differ from field names, for example quri for quris and depiction for depict.
		 */
		public static Node[] HEADER = new Node[] { new Literal("terms"),
				new Literal("bnodes"), new Literal("uris"),
				new Literal("lits"),
				new Literal("niuris"),
				new Literal("furis"),
				new Literal("uris303"),
				new Literal("suris"),
				new Literal("ouris"),
				new Literal("souris"),
				new Literal("euris"),
				new Literal("eniuris"),
				new Literal("efuris"),
				new Literal("euris303"),
				new Literal("sauris"),
				new Literal("esauris"),
				new Literal("seuris"),
				new Literal("oeuris"),
				new Literal("soeuris"),
				new Literal("http"),
				new Literal("ehttp"),
				new Literal("scheme"),
				new Literal("uriLength"),
				new Literal("quri"),
				new Literal("outLinkedPLD"),
				new Literal("oOutLinkedPLD"),
				new Literal("outSALinkedPLD"),
				new Literal("oOutSALinkedPLD"),
				new Literal("quads"),
				new Literal("list"),
				new Literal("cont"),
				new Literal("reif"),
				new Literal("label"),
				new Literal("comment"),
				new Literal("depiction"),
				new Literal("elabel"),
				new Literal("ecomment"),
				new Literal("edepiction"),
				new Literal("pic"),
				new Literal("ns"),
				new Literal("class"),
				new Literal("preds"), new Literal("coverlap"),
				new Literal("poverlap"), new Literal("dmr"),
				new Literal("licd"), new Literal("dmrstrips"),
				new Literal("dmrotrips"), new Literal("dmspreds"),
				new Literal("dmopreds"), new Literal("dmclasses"),
				new Literal("licpreds"), new Literal("licvals"),
				new Literal("strips"), new Literal("otrips"),
				new Literal("sitrips"), new Literal("oitrips"),
				new Literal("sdtrips"), new Literal("odtrips"),
				new Literal("dr"), new Literal("ndr"), new Literal("endr"), new Literal("sdr"), new Literal("odr"),
				new Literal("dlabel"), new Literal("dcomment"), new Literal("ddepiction"), 
				new Literal("delabel"), new Literal("decomment"), new Literal("dedepiction"), 
				new Literal("dpic")
		};

		
		public PerPLDStatsResults(String pld) {
			this.pld = pld;
		}
		public String pld;

		/**
		 * Term tallies. The prefixes s, o, e and sa mean seen as subject, as object, in an
		 * external context and in an owl:sameAs row. niuris counts URIs that are 303-redirected or
		 * have a fragment.
		 */
		public int terms = 0, bnodes = 0, uris = 0, lits = 0, niuris = 0, furis = 0, uris303 = 0, suris = 0, ouris = 0, souris = 0, euris = 0, eniuris = 0, efuris = 0, euris303 = 0, seuris = 0, oeuris = 0, soeuris = 0;
		public int sauris = 0, esauris = 0, http = 0, ehttp = 0;
		/**
		 * schemes holds the distinct URI schemes; uriLength maps each URI length to how often it
		 * occurred.
		 */
		public Count<String> schemes = new Count<String>();
		public Count<Integer> uriLength = new Count<Integer>();
		public int quris = 0;

		/**
		 * PLDs of URIs mentioned externally in this PLD's documents. The o variants are limited to
		 * URIs also seen as objects, and the SA variants to URIs also seen in sameAs rows.
		 */
		public Count<String> outLinkedPLD = new Count<String>();
		public Count<String> oOutLinkedPLD = new Count<String>();
		public Count<String> outSALinkedPLD = new Count<String>();
		public Count<String> oOutSALinkedPLD = new Count<String>();
		
		public int quads = 0, list = 0, cont = 0, reif = 0, label = 0,
		comment = 0, pic = 0, depict = 0, elabel = 0, ecomment = 0, edepict = 0,
		dlabel = 0, dcomment = 0, dpic = 0, ddepict = 0,
		delabel = 0, decomment = 0, dedepict = 0;

		public Count<String> ns = new Count<String>();
		public Count<Node> preds = new Count<Node>();
		public Count<Node> classes = new Count<Node>();

		/**
		 * Filled by computeOverlap after the scan, not during it.
		 */
		public int predol = 0, classol = 0;
		/**
		 * dmr counts URI terms with at least one quad whose subject is its own context, and licd
		 * those among them with a licence predicate. dmrstrips and dmrotrips count such subject
		 * and object rows.
		 */
		public int dmr = 0, licd = 0, dmrstrips = 0, dmrotrips = 0;
		public Count<Node> dmspreds = new Count<Node>();
		public Count<Node> dmopreds = new Count<Node>();
		public Count<Node> dmclasses = new Count<Node>();

		public Count<Node> licpreds = new Count<Node>();
		public Count<Node> licvals = new Count<Node>();

		/**
		 * Triple counters, added only from dereferenceable terms at term end.
		 */
		public int strips = 0, otrips = 0, sdtrips = 0, odtrips = 0, sitrips = 0, oitrips = 0;
		/**
		 * dr counts dereferenceable terms under their redirect PLD, and sdr and odr those with a
		 * dereferencing subject or object triple. ndr and endr count non-dereferenceable URIs
		 * overall and in external contexts.
		 */
		public int dr = 0, odr = 0, sdr = 0;
		public int ndr = 0, endr = 0;

		
		/**
		 * Mean of the keys weighted by their counts. For lengths {10: 2, 20: 1}, the sum is 40
		 * over 3 occurrences, giving about 13.33. An empty Count gives 0.0 divided by 0, which is
		 * NaN.
		 */
		public double getAverage( Count<Integer> stats ) {
			long occurrences = 0, sum = 0;
			for( Map.Entry<Integer,Integer> e : stats.entrySet() ) {
				sum += e.getKey() * e.getValue();
				occurrences += e.getValue();
			}
			return (double) sum / occurrences;
		}
		
		/**
		 * The same values as toNodeArray, rendered as one N3 line.
		 */
		public String toN3() {
			return Nodes.toN3(toNodeArray());
		}
		
		/**
		 * The order must match HEADER. Count fields contribute their sizes, uriLength its average,
		 * and int fields their decimal values.
		 */
		public Node[] toNodeArray() {
			Node[] nodes = new Node[] { new Literal(
					Integer.toString(this.terms)), 
					new Literal(
							Integer.toString(this.bnodes)), 
							new Literal(
									Integer.toString(this.uris)),
									new Literal(
											Integer.toString(this.lits)),
											new Literal(
													Integer.toString(this.niuris)),
													new Literal(
															Integer.toString(this.furis)),
															new Literal(
																	Integer.toString(this.uris303)),
																	new Literal(
													Integer.toString(this.suris)), new Literal(
													Integer.toString(this.ouris)), new Literal(
													Integer.toString(this.souris)), new Literal(
													Integer.toString(this.euris)),
													new Literal(
												Integer.toString(this.eniuris)),
												new Literal(
														Integer.toString(this.efuris)),
														new Literal(
																Integer.toString(this.euris303)),
													new Literal(
															Integer.toString(this.sauris)),
															new Literal(
																	Integer.toString(this.esauris)),
																	new Literal(
				Integer.toString(this.seuris)), new Literal(
				Integer.toString(this.oeuris)), new Literal(
				Integer.toString(this.soeuris)), new Literal(
				Integer.toString(this.http)), new Literal(
				Integer.toString(this.ehttp)), new Literal(
				Integer.toString(this.schemes.size())), new Literal( 
				Double.toString(getAverage(this.uriLength))),                                        new Literal(
				Integer.toString(this.quris)), new Literal(
				Integer.toString(this.outLinkedPLD.size())),
				new Literal(
						Integer.toString(this.oOutLinkedPLD.size())),
						new Literal(
								Integer.toString(this.outSALinkedPLD.size())),
								new Literal(
										Integer.toString(this.oOutSALinkedPLD.size())),
										new Literal(
				Integer.toString(this.quads)), new Literal(
				Integer.toString(this.list)), new Literal(
				Integer.toString(this.cont)), new Literal(
				Integer.toString(this.reif)), new Literal(
				Integer.toString(this.label)), new Literal(
				Integer.toString(this.comment)), new Literal(
				Integer.toString(this.depict)), 
				new Literal(
						Integer.toString(this.elabel)),
						new Literal(
								Integer.toString(this.ecomment)),
								new Literal(
										Integer.toString(this.edepict)),
										new Literal(
				Integer.toString(this.pic)), new Literal(
				Integer.toString(this.ns.size())), new Literal(
				Integer.toString(this.classes.size())), new Literal(
				Integer.toString(this.preds.size())), new Literal(
				Integer.toString(this.classol)), new Literal(
				Integer.toString(this.predol)), new Literal(
				Integer.toString(this.dmr)), new Literal(
				Integer.toString(this.licd)), new Literal(
				Integer.toString(this.dmrstrips)),
				new Literal(
						Integer.toString(this.dmrotrips)),
						new Literal(
								Integer.toString(this.dmspreds.size())),
								new Literal(
										Integer.toString(this.dmopreds.size())),
										new Literal(
												Integer.toString(this.dmclasses.size())),
												new Literal(
				Integer.toString(this.licpreds.size())), new Literal(
				Integer.toString(this.licvals.size())), new Literal(
				Integer.toString(this.strips)), new Literal(
				Integer.toString(this.otrips)), new Literal(
				Integer.toString(this.sitrips)), new Literal(
				Integer.toString(this.oitrips)), new Literal(
				Integer.toString(this.sdtrips)), new Literal(
				Integer.toString(this.odtrips)), new Literal(
				Integer.toString(this.dr)), new Literal(
				Integer.toString(this.ndr)), new Literal(
				Integer.toString(this.endr)), new Literal(
				Integer.toString(this.sdr)), new Literal(
				Integer.toString(this.odr)), 
				new Literal(
						Integer.toString(this.dlabel)),
						new Literal(
								Integer.toString(this.dcomment)),
								new Literal(
										Integer.toString(this.ddepict)),
										new Literal(
												Integer.toString(this.delabel)),
												new Literal(
														Integer.toString(this.decomment)),
														new Literal(
																Integer.toString(this.dedepict)),
				new Literal(
						Integer.toString(this.dpic))};
		
			return nodes;
		}

		
		/**
		 * Adds another result into this one field by field: int fields are summed, and Count
		 * fields are merged with addAll. pld is left unchanged, so the receiver keeps its own key.
		 */
		public void addStats(PerPLDStatsResults ppsr) {
			this.terms += ppsr.terms;
			this.bnodes += ppsr.bnodes;
			this.uris += ppsr.uris;
			this.lits += ppsr.lits;
			this.niuris += ppsr.niuris;
			this.furis += ppsr.furis;
			this.uris303 += ppsr.uris303;
			this.suris += ppsr.suris;
			this.ouris += ppsr.ouris;
			this.souris += ppsr.souris;
			this.euris += ppsr.euris;
			this.eniuris += ppsr.eniuris;
			this.efuris += ppsr.efuris;
			this.euris303 += ppsr.euris303;
			this.sauris += ppsr.sauris;
			this.esauris += ppsr.esauris;
			this.seuris += ppsr.seuris;
			this.oeuris += ppsr.oeuris;
			this.soeuris += ppsr.soeuris;
			this.http += ppsr.http;
			this.ehttp += ppsr.ehttp;
			this.schemes.addAll(ppsr.schemes);
			this.uriLength.addAll(ppsr.uriLength);
			this.quris += ppsr.quris;
			this.outLinkedPLD.addAll(ppsr.outLinkedPLD);
			this.oOutLinkedPLD.addAll(ppsr.oOutLinkedPLD);
			this.outSALinkedPLD.addAll(ppsr.outSALinkedPLD);
			this.oOutSALinkedPLD.addAll(ppsr.oOutSALinkedPLD);
			this.quads += ppsr.quads;
			this.list += ppsr.list;
			this.cont += ppsr.cont;
			this.reif += ppsr.reif;
			this.label += ppsr.label;
			this.comment += ppsr.comment;
			this.depict += ppsr.depict;
			this.elabel += ppsr.elabel;
			this.ecomment += ppsr.ecomment;
			this.edepict += ppsr.edepict;
			this.pic += ppsr.pic;
			this.ns.addAll(ppsr.ns);
			this.classes.addAll(ppsr.classes);
			this.preds.addAll(ppsr.preds);
			this.predol += ppsr.predol;
			this.classol += ppsr.classol;
			this.dmr += ppsr.dmr;
			this.licd += ppsr.licd;
			this.dmrstrips += ppsr.dmrstrips;
			this.dmrotrips += ppsr.dmrotrips;
			this.dmspreds.addAll(ppsr.dmspreds);
			this.dmopreds.addAll(ppsr.dmopreds);
			this.dmclasses.addAll(ppsr.dmclasses);
			this.licpreds.addAll(ppsr.licpreds);
			this.licvals.addAll(ppsr.licvals);
			this.strips += ppsr.strips;
			this.otrips += ppsr.otrips;
			this.sitrips += ppsr.sitrips;
			this.oitrips += ppsr.oitrips;
			this.sdtrips += ppsr.sdtrips;
			this.odtrips += ppsr.odtrips;
			this.dr += ppsr.dr;
			this.ndr += ppsr.ndr;
			this.endr += ppsr.endr;
			this.sdr += ppsr.sdr;
			this.odr += ppsr.odr;
			this.dlabel += ppsr.dlabel;
			this.dcomment += ppsr.dcomment;
			this.ddepict += ppsr.ddepict;
			this.delabel += ppsr.delabel;
			this.decomment += ppsr.decomment;
			this.dedepict += ppsr.dedepict;
			this.dpic += ppsr.dpic;
		}
	}

	/**
	 * PLD of a node. Resources go through getPLD(String); blank nodes are resolved through their
	 * contextual form; any other node gives NO_PLD.
	 */
	public static String getPLD(Node n) {
		if (n instanceof Resource) {
			return getPLD(n.toString());
		} else if (n instanceof BNode) {
			try {
				// A blank node that parses as contextual yields its first part, which is then
				// treated as a URI. A null or empty result, or any exception, gives NO_PLD.
				String[] split = BNode.parseContextualBNode( (BNode) n );
				if( split != null && split.length > 0 ) {
					return getPLD( split[0] );
				} else {
					return NO_PLD;
				}

				
			} catch (Exception pe) {

			}
		}
		return NO_PLD;
	}

	/**
	 * Cached lookup: r2p maps nodes to PLDs, and pfw interns PLD strings so that each distinct PLD
	 * is stored once. Later equals checks then often compare the same instance.
	 */
	public static String getPLD(Node n, Map<Node, String> r2p, Map<String,String> pfw) {
		String pld = r2p.get(n);
		if( pld == null ) {
			pld = getPLD(n);
			//minimize the number of comparisons done
			String fly = pfw.get(pld);
			if( fly == null ) {
				fly = pld;
				pfw.put(pld, pld);
			}
			pld = fly;
			if( pld == null )
				pld = NO_PLD;
			r2p.put( n, pld );
		}
		return pld;
	}

	/**
	 * Returns the PLD that TLDM finds, in lowercase. An unparsable URI, a null answer or any
	 * exception gives NO_PLD.
	 */
	public static String getPLD(String uri) {
		try {
			URI u = new URI(uri);
			String pld = TLDM.getPLD(u);
			if (pld == null)
				return NO_PLD;
			else
				return pld.toLowerCase();
		} catch (Exception ue) {
		}
		return NO_PLD;
	}

	public static String getScheme( String uri, HashMap<String,String> fw ) {
		int ci = uri.indexOf(":");
		if( ci > 0 && ci < uri.length()-1 ) {
			String scheme = uri.substring( 0, ci );
			String sfw = fw.get(scheme);
			if( sfw == null ) {
				fw.put( scheme, scheme );
			} else {
				scheme = sfw;
			}
			return scheme;
		} else {
			//might not be absolute
			return NO_SCHEME;
		}
		
	}
	
	/**
	 * A predicate or class node paired with its interned namespace string, cached per node by
	 * getNodeNSPair.
	 */
	public static class NodeNSPair {
		Node n;
		String ns;

		public NodeNSPair(Node n, String ns) {
			super();
			this.n = n;
			this.ns = ns;
		}
		
	}
	
	/**
	 * A resource string and its normalised form. stats compares nu[0] with the invalid marker and
	 * uses nu[1] as the comparable form for redirects and context matching.
	 */
	public static class StringNUriPair {
		String s;
		String[] nu;
		public StringNUriPair(String s, String[] nu) {
			super();
			this.s = s;
			this.nu = nu;
		}
	}

	
	/**
	 * Namespace of a node, or NO_NS when the library returns null or throws.
	 */
	static String getNamespace(Node n) {
		try {
			String ns = Namespace.getNamespace(n);
			if (ns == null)
				return NO_NS;
			else
				return ns;
		} catch (Exception e) {
		}
		return NO_NS;
	}

	
}
