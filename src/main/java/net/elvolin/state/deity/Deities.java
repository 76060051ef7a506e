/*
 * Builds a catalog of deities grouped by domain from a JSON array of objects, each with a "domain"
 * name and a "deities" array. It then appends the deity domains of every non-null mod in the world
 * generator's mod cache, so that cache must be ready before construction. After loading, it stores
 * an MD5 hash of its own JSON form, which getMD5Hash returns. The constructor runs the whole load
 * and only logs a failure, so entries read before a bad one stay in place.
 */
package net.elvolin.state.deity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.elvolin.io.HashableToString;
import net.elvolin.io.JSONArraySerializable;
import net.elvolin.server.worldgen.WorldGenerator;
import net.elvolin.state.mod.Mod;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Deities extends HashableToString implements JSONArraySerializable {
	private Logger               logger;
	/**
	 * Maps each domain name to the live list of its Deity objects; base and mod deities for the
	 * same domain share one list.
	 */
	private Map                  deitiesByDomain;
	/**
	 * Domain names in the order the base JSON lists them; domains that only mods supply go into
	 * deitiesByDomain but not here.
	 */
	private List                 domains;
	private String               md5Hash;

	public Deities(JSONArray deitiesJSON) {
		this.logger    = LoggerFactory.getLogger(Deities.class);
		this.deitiesByDomain = new HashMap();
		this.domains         = new ArrayList();

		try {
			this.fromJSONArray(deitiesJSON);
		} catch (Exception e) {
			logger.error(e.getMessage(),e);
		}
	}

	public final List listDomains() {
		return this.domains;
	}

	/**
	 * Concatenates every domain's list into a new list; domain order follows HashMap iteration,
	 * not input order.
	 */
	public final List listDeities() {
		List deities = new ArrayList();

		for(String domain : (Set <String>)this.deitiesByDomain.keySet()) {
			deities.addAll((Collection)this.deitiesByDomain.get(domain));
		}

		return deities;
	}

	/**
	 * Returns the stored list itself, or null for an unknown domain.
	 */
	public final List listDeitiesForDomain(String domain) {
		return (List)this.deitiesByDomain.get(domain);
	}

	/************************************************************************************************************
	 Hashable
	 ************************************************************************************************************/
	@Override
	public String getMD5Hash() {
		return this.md5Hash;
	}

	/************************************************************************************************************
	 JSONArraySerializable
	 ************************************************************************************************************/
	@Override
	public void fromJSONArray(JSONArray deitiesJSON) {
		int deities   = 0;
		int modDeities = 0;

		this.deitiesByDomain = new HashMap();

		for(int v = 0; v < deitiesJSON.length(); v++) {
			JSONObject domainJSON    = deitiesJSON.getJSONObject(v);
			JSONArray deitiesJSONJSON = domainJSON.getJSONArray("deities");
			List domainDeities        = new ArrayList();


			this.deitiesByDomain.put(domainJSON.getString("domain"),domainDeities);
			this.domains.add(domainJSON.getString("domain"));

			for(int u = 0; u < deitiesJSONJSON.length(); u++) {
				domainDeities.add(new Deity(deitiesJSONJSON.getJSONObject(u)));
				deities++;
			}
		}

		// A mod domain that already exists extends the existing list rather than replacing it, so
		// mod deities for "sun" join the base "sun" deities; modDeities counts only these.
		for(Mod mod : WorldGenerator.getModCache().listMods()) {
			if(mod != null) {
				for(String domain : (Iterable <String>)mod.listDeityDomains()) {
					JSONArray deitiesJSONJSON = mod.getDeityDomain(domain);
					List domainDeities;

					if(!this.deitiesByDomain.containsKey(domain)) {
						domainDeities   = new ArrayList();
						this.deitiesByDomain.put(domain,domainDeities);
					} else {
						domainDeities   = (List)this.deitiesByDomain.get(domain);
					}

					for(int u = 0; u < deitiesJSONJSON.length(); u++) {
						domainDeities.add(new Deity(deitiesJSONJSON.getJSONObject(u)));
						deities++;
						modDeities++;
					}
				}
			}
		}

		// Hashed after the mod merge, so mod deities change the hash; toString falls back to "[]"
		// if serialization fails.
		this.md5Hash = FileUtils.genMD5Hash(this.toString());

		logger.info("Deities initialized with {} entries ({} from mods).",deities,modDeities);
	}

	@Override
	public JSONArray toJSONArray() {
		JSONArray domainsJSON = new JSONArray();

		for(String domain : (Set <String>)this.deitiesByDomain.keySet()) {
			JSONObject domainJSON          = new JSONObject();
			JSONArray deitiesJSON           = new JSONArray();
			List domainDeities;

			domainDeities   = (List)this.deitiesByDomain.get(domain);

			domainJSON.put("domain",domain);
			domainJSON.put("deities",deitiesJSON);

			for(Deity deity : (List <Deity>)domainDeities) {
				deitiesJSON.put(deity.toJSONObject());
			}

			domainsJSON.put(domainJSON);
		}

		return domainsJSON;
	}

	@Override
	public String toString() {
		try {
			return this.toJSONArray().toString();
		} catch (Exception e) {
			return "[]";
		}
	}
}
