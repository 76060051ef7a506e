package net.elvolin.world.instance;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.elvolin.state.State;
import net.elvolin.util.FileUtils;
import net.elvolin.world.instance.spawner.IInstanceSpawner;
import net.elvolin.world.instance.spawner.ex.InstanceSpawnException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds hydrated TransientInstances keyed by id and hands out new ids from nextId when an instance
 * is spawned from a template.
 */
public class TransientInstanceCache {
	private Logger log;
	
	private Map instances;
	
	/**
	 * Package-private so InstanceIdFilter can raise it while the instance directories are listed.
	 */
	long nextId;
	
	public TransientInstanceCache() {
		try {
			log=LoggerFactory.getLogger(TransientInstanceCache.class);
			
			nextId=0L;
			
			instances=new HashMap();
			
			File read;
			
			int count=0;
			
			// Instance directories are named by numeric id. The filter counts those names and, as
			// it goes, raises nextId past the highest one.
			if(!(read=new File(FileUtils.getActualPath(State.instance().getWorld().getActiveWorldGen().getEtcPath()+"instances"))).exists()) {
				read.mkdir();
			} else {
				/* Establish the highest instance key value so any new instances get a suitably
				 * higher value Id assigned.
				 */
				count=read.listFiles(new InstanceIdFilter(this)).length;
				
				nextId+=1;
			}
			
			log.info("InstanceCache encountered {} existing instances.",count);
		} catch(Exception e) {
			log.info("InstanceCache encountered error {}",e);
		}
	}
	
	public void dehydrateInstance(long id) {
		if(instances.containsKey(id)) {
			((TransientInstance)instances.remove(id)).shutdown();
		}
	}
	
	/**
	 * The instance is in the map before init() runs, so it is listed even if init throws.
	 */
	public void hydrateInstance(long id) {
		TransientInstance instance;
		
		instances.put(id,instance=new TransientInstance(id));
		
		instance.init();
	}
	
	/**
	 * Call save on all open instances.
	 */
	public void saveAllOpenInstances() {
		for(TransientInstance instance:(Collection<TransientInstance>)instances.values()) {
			instance.save();
		}
	}
	
	/**
	 * Returns true if there is an instance on disk with the indicated id.
	 */
	public boolean hasInstance(long instanceId) {
		return Instance.instanceExists(instanceId);
	}

	/**
	 * Returns a copy, so changing the list does not change the cache.
	 */
	public List listActiveInstances() {
		List ret;
		
		(ret=new ArrayList()).addAll(instances.values()); return ret;
	}
	
	/**
	 * Return true if the instance associated with the supplied id is already
	 * active / hydrated.
	 */
	public boolean hasActiveInstance(long id) {
		// Id 0 always reports active. WorldInstance uses id 0, and getInstance never hydrates it.
		return (!instances.containsKey(id) && id!=0)?false:true;
	}
	
	/**
	 * Returns TransientInstance for the particular Id, returns null if there isn't
	 * one hydrated and no persisted instance found.
	 */
	public TransientInstance getInstance(long id) {
		// Returns null for id 0 or when nothing is on disk. Otherwise the instance is hydrated on
		// first request.
		if(id!=0&&this.hasInstance(id)) {
			if(!instances.containsKey(id)) {
				this.hydrateInstance(id);
			}
			
			return (TransientInstance)instances.get(id);
		}
		
		return null;
	}
	
	/**
	 * The template's instance.json may name a spawner class in "instanceSpawner". If the class
	 * fails to load, this returns null and no id is used.
	 */
	public TransientInstance getInstance(String template) {
		TransientInstance ret=null;
		
		try {
			IInstanceSpawner spawner;
			
			String spawnerClass="net.elvolin.world.instance.spawner.DefaultInstanceSpawner";
			
			try {
				JSONObject instanceDef;
				
				if((instanceDef=FileUtils.getJSONObject(State.instance().getWorld().getActiveWorldGen().getEtcPath()+"instanceTemplates/"+template+"/instance.json"))!=null) {
					if(instanceDef.has("instanceSpawner")) {
						spawnerClass=instanceDef.getString("instanceSpawner");
					}
				}
				
				spawner=(IInstanceSpawner)TransientInstanceCache.class.getClassLoader().loadClass(spawnerClass).newInstance();
			} catch(Exception e) {
				spawner=null;
			}
			
			if(spawner!=null) {
				// The id is taken before spawning. Only an InstanceSpawnException hands it back,
				// and other exceptions leave it used.
				ret=spawner.spawnInstance(this,nextId++,template);
			}
		} catch (InstanceSpawnException e) {
			--nextId;
		}
		
		return ret;
	}
}
