package org.semanticweb.hobo.rank.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.semanticweb.hobo.stats.utils.Redirects;
import org.semanticweb.yars.nx.Node;
import org.semanticweb.yars.nx.Nodes;
import org.semanticweb.yars.nx.Resource;
import org.semanticweb.yars.nx.namespace.RDF;
import org.semanticweb.yars.nx.parser.Callback;
import org.semanticweb.yars.tld.TldManager;

public class NamingAuthority {
	/**
	 * Filters a quad stream into distinct links between naming authorities. An authority is the
	 * fragment-less or redirected document URI of a resource, or its pay-level domain.
	 */
	public static final int TICKS = 10000000;
	Logger _log = Logger.getLogger(this.getClass().getName());
	TldManager _tldm = new TldManager();
	Redirects _r;
	NamedAuthorityCache _nac = new NamedAuthorityCache();
	NamedAuthorityCache _pldNac = new NamedAuthorityCache();
	
	public NamingAuthority() throws IOException{
		this(null);
	}
	
	public NamingAuthority(Redirects r) throws IOException{
		_r=r;
	}


	/**
	 * Calculates the naming authority from a quad stream.
	 * 
	 * @param nxp	Iterator of statements to be processed. Should be quads.
	 * @param out	Output callback. Will be called with pairs of the form
	 * 				(context naming authority, linked naming authority).
	 * @param pld	Is naming authority defined by pay-level domain?
	 * @param skiptbox	Should statements about the tbox be skipped?
	 */
	public void process(Iterator<Node[]> nxp, Callback out, boolean pld, boolean skiptbox) {	
		int c = 0;
		
		LinkCache lc = new LinkCache();
		
		while (nxp.hasNext()) {
			Node[] nx = nxp.next();

			// Logs progress once every TICKS statements, counting skipped ones too.
			if(++c%TICKS==0)
				_log.info("...scanned "+c+" statements");

			if(nx.length<4){
				_log.warning("not a quad: "+Nodes.toN3(nx));
				continue;
			}
			if(!(nx[3] instanceof Resource)){
				_log.warning("context not a uri: "+Nodes.toN3(nx));
				continue;
			}
			
			for (int i = 0; i <= 2; i++) {
				// With skiptbox, the predicate is never used, and the object is skipped when the
				// predicate is rdf:type, so vocabulary terms yield no links.
				if(skiptbox&&(i==1||(i==2&&nx[1].equals(RDF.TYPE)))){
					continue;
				}
				Node n = nx[i];

				// Only resources whose text starts with "http" count; blank nodes and literals are
				// ignored.
				if (n instanceof Resource && n.toString().startsWith("http")) {
					try {
						String auth = getNamingAuthority((Resource) n, pld);
						String contextAuth = getNamingAuthority((Resource) nx[3], pld);

						// Links within the same authority are dropped.
						if (!auth.equals(contextAuth)) {
							Node[] ns = new Node[2];
							ns[0] = new Resource(contextAuth);
							ns[1] = new Resource(auth);
							// Only recently seen pairs are suppressed, so a pair repeated after
							// the window has moved on is emitted again.
							if (lc.add(ns)) {
								out.processStatement(ns);
							}
						}
					} catch (URISyntaxException e) {
						// Covers both unparseable URIs and a missing pay-level domain; only this
						// position of the statement is skipped.
						_log.fine(e.getMessage());
					}
				}
			}
		}
	}

	public String getNamingAuthority(Resource r, boolean pldOnly) throws URISyntaxException {
		// Each mode has its own cache, as a resource's authority differs between them.
		NamedAuthorityCache nac = pldOnly ? _pldNac : _nac;
		String na = nac.get(r);
		if (na != null) {
			return na;
		}

		String doc = null;

		if (_r != null) {
			doc = _r.getRedirect(r.toString()).s;
			// Falls back to the resource's own URI when no redirect is returned.
			if (doc == null) {
				doc = r.toString();
			}
		} else {
			doc = Redirects.removeFragment(r.toString());
			if (doc == null) {
				doc = r.toString();
			}
		}

		if (pldOnly) {
			URI u = new URI(doc);
			String pld = _tldm.getPLD(u);
			if(pld!=null){
				String pldu = u.getScheme().toLowerCase()+"://"+pld.toLowerCase()+"/";
				nac.put(r, pldu);
				return pldu;
			}
			else
				throw new URISyntaxException(u.toString(), "null pld returned");
		}
		
		if(doc==null){
			_log.severe("doc is null!!");
		}

		nac.put(r, doc);
		return doc;
	}

	public static class LinkCache {
		/**
		 * The default maximum capacity of the cache.
		 */
		public static int DEFAULT_CACHE_SIZE = 500;
		private LinkedHashSet<Nodes> _cache;
		private int _cache_size;
		
		/**
		 * Create a new LinkCache with the {@link #DEFAULT_CACHE_SIZE}
		 */
		public LinkCache() {
			this(DEFAULT_CACHE_SIZE);
		}

		/**
		 * Create a new LinkCache with a given capacity
		 * 
		 * @param cache Capacity
		 */
		public LinkCache(int cache) {
			_cache = new LinkedHashSet<Nodes>(cache);
			_cache_size = cache;
		}

		/** 
		 * Add the a node to the cache.
		 * 
		 * @param na Link node array.
		 * @return True if the node was just added, false if it is already in cache.
		 */
		public boolean add(Node[] na) {
			Nodes n = new Nodes(na);
			// Removing and re-adding moves an existing pair to the newest end, giving
			// least-recently-seen eviction.
			boolean unique = !_cache.remove(n);
			_cache.add(n);
			
			// Evicts while size reaches capacity, so at most capacity-1 pairs stay (499 by
			// default). The size check stops an empty iterator from being advanced when capacity
			// is zero or below.
			while(_cache.size()>=_cache_size&&_cache.size()!=0){
				Iterator<Nodes> iter = _cache.iterator();
				iter.next();
				iter.remove();
			}
			
			return unique;
		}
	}
	
	/**
	 * First level name authority to prevent redundant calls
	 * of {@link Redirects#getRedirect(String)} and {@link TldManager#getPLD(URI)} .
	 *
	 */
	public static class NamedAuthorityCache extends LinkedHashMap<Resource, String>{
		private static final long serialVersionUID = 1L;
		
		/**
		 * The default maximum capacity of the cache.
		 */
		public static int DEFAULT_CACHE_SIZE = 5000;
		private int _cache_size;
		
		/**
		 * Create a new named authority cache with a default cache size.
		 */
		public NamedAuthorityCache() {
			this(DEFAULT_CACHE_SIZE);
		}

		/**
		 * Create a new named authority cache with a given capacity.
		 * 
		 * @param cache Capacity
		 */
		public NamedAuthorityCache(int cache) {
			// Access order makes this least-recently-used.
			super(cache, 0.75f, true);
			_cache_size = cache;
		}
		
		@Override
		protected boolean removeEldestEntry(Map.Entry<Resource, String> entry) {
			// Using >= keeps at most capacity-1 entries, 4999 by default.
			if(size()>=_cache_size){
				return true;
			}
			return false;
		}
	}
}
