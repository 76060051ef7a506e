package net.elvolin.world.instance.spawner;

import java.io.File;
import java.io.IOException;

import net.elvolin.state.State;
import net.elvolin.util.FileUtils;
import net.elvolin.world.instance.InstanceNotFoundException;
import net.elvolin.world.instance.TransientInstance;
import net.elvolin.world.instance.TransientInstanceCache;
import net.elvolin.world.instance.spawner.ex.InstanceSpawnException;

import org.json.JSONObject;

public class DefaultInstanceSpawner implements IInstanceSpawner {
	@Override
	public TransientInstance spawnInstance(TransientInstanceCache cache, long id, String template) throws InstanceSpawnException {
		try {
			if(this.initInstance(cache,id,template)) {
				// getInstance returns null when the cache finds no instance on disk for this id,
				// and that null is returned as is.
				return cache.getInstance(id);
			}
		} catch (Exception e) {
			throw new InstanceSpawnException(e);
		}
		
		/* Init failed, throw generic exception */
		throw new InstanceSpawnException();
	}
	
	protected boolean instanceExists(long id) {
		try {
			return new File(FileUtils.getActualPath(this.getInstancePath(id,"instance.json"))).exists();
		} catch (Exception e) {
			return false;
		}
	}
	
	protected String getInstancePath(long id,String file) {
		return State.instance().getWorld().getActiveWorldGen().getEtcPath()+"instances/"+id+"/"+file;
	}
	
	protected JSONObject getInstanceDefinition(long id) throws InstanceNotFoundException {
		if(this.instanceExists(id)) {
			return FileUtils.getJSONObject(this.getInstancePath(id,"instance.json"));
		} else {
			throw new InstanceNotFoundException();
		}
	}
	
	protected boolean initInstance(TransientInstanceCache cache, long id, String template) {
		try {
			File templateDir;
			
			// A missing template directory is not an error: nothing is copied and true is still
			// returned.
			if((templateDir=new File(FileUtils.getActualPath(State.instance().getWorld().getActiveWorldGen().getEtcPath()+"instanceTemplates/"+template))).exists() && templateDir.isDirectory()) {
				File[] files=templateDir.listFiles();
				
				File instanceDir=new File(FileUtils.getActualPath(State.instance().getWorld().getActiveWorldGen().getEtcPath()+"instances/"+id));
				
				instanceDir.mkdir();
				
				for(File file:files) {
					try {
						FileUtils.copyFile(file,new File(FileUtils.getActualPath(this.getInstancePath(id, file.getName()))));
					} catch (IOException e) {
						// Skip this file
					}
				}
			}
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}

}
