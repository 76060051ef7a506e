/*
 * Loads the metric classes named in a JSON array and hands out fresh instances of them by metric
 * id. The constructor instantiates each class once, only to read its id, and then keeps the Class.
 * getMetricInstance creates a new instance on every call, so listeners added to one instance are
 * not seen by another. The class also keeps the array's JSON text and a hash that
 * FileUtils.genMD5Hash produces from the array, which it returns for Hashable.
 */
package net.elvolin.state.metric;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.elvolin.io.Hashable;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Metrics implements Hashable {
	private Logger logger;
	
	private Map metricClasses;
	
	private String metricsClasses;
	
	private String md5Hash;
	
	public Metrics(JSONArray metricClasses) {
		logger = LoggerFactory.getLogger(Metrics.class);
		
		this.metricClasses = new HashMap();
		this.metricsClasses = metricClasses.toString();
		
		for(int i=0;i<metricClasses.length();i++) {
			try {
				String className = metricClasses.getString(i);
				
				try {
					Class metricClass = Metrics.class.getClassLoader().loadClass(className);
					Object metricInstance = metricClass.newInstance();
					
					String metricId = ((Metric)metricInstance).getMetricId();
					
					// Keyed by id, so a later class that reports the same id replaces an earlier
					// one; a class that fails to load, instantiate or cast is logged and skipped.
					this.metricClasses.put(metricId,metricClass);
					logger.info("Loaded metric: {} with class: {}",metricId,className);
				} catch (Exception e) {
					logger.error("Error loading metric: {}",className,e);
				}
			} catch(Exception e) {}
		}
		
		md5Hash = FileUtils.genMD5Hash(metricClasses);
	}
	
	public final String getMetricsClasses() {
		return this.metricsClasses;
	}
	
	public Metric getMetricInstance(String metricId) {
		if(metricClasses.containsKey(metricId)) {
			try {
			    // Unknown ids and instantiation failures both yield null.
			    return((Metric)((Class)metricClasses.get(metricId)).newInstance());
			} catch(Exception e) {}
		}
		
		return(null);
	}
	
	public final Collection listMetrics() {
		return(metricClasses.keySet());
	}

	@Override
	public String getMD5Hash() {
		return(md5Hash);
	}
}
