/*
 * Holds one player's account: namespaced JSON properties, friends, macros, characters, editing
 * locations per instance and screen-resolution presets, loaded from and written to a JSON file
 * under the active world's id. The constructor seeds defaults and then calls loadAccount, which
 * overwrites them from the file for non-guests and ends by applying a 32x20 screen. makeActive and
 * makePassive attach and detach the websocket connection and auth token; makePassive(false) also
 * runs wrapUp, which clears the active character, persists the account and removes guest accounts
 * from State. Location getters read the active character in play mode and the editing point of its
 * instance otherwise. Adding or deleting a character persists the account and saves the world's
 * item cache.
 */
package net.elvolin.state;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.elvolin.command.SafeConnection;
import net.elvolin.io.EnhancedDataOutputStream;
import net.elvolin.math.Point;
import net.elvolin.server.worldgen.ex.WorldIdNotSetException;
import net.elvolin.state.character.Character;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.script.Macro;
import net.elvolin.util.FastMath;
import net.elvolin.util.FileUtils;

import org.eclipse.jetty.websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent Account instance that stores information about Account property
 * values and character instances. This class also manages how an Account
 * chooses a character to play in a game world instance.
 */
public class Account {
	public static final double SCREEN_PAN_THRESHOLD=4;
	public static final int SCREEN_BUFFER_OVERFLOW=4;
	
	/**
	 * Values for gameMode; getLocation and the screen getters treat any value other than MODE_PLAY
	 * as edit mode.
	 */
	public static final int MODE_PLAY=0;
	public static final int MODE_EDIT=1;

	/**
	 * Free-form properties reached through namespaced keys via FileUtils; persistAccount writes
	 * them only when the object is not empty, and loadAccount accepts their absence.
	 */
	protected JSONObject props;
	
	protected String 		accountName;
	protected String		authToken;
	
	private Logger logger=LoggerFactory.getLogger(Account.class);
	

	/**
	 * Guest accounts never read or write a file, and wrapUp removes them from State.
	 */
	private boolean guest;

	/**
	 * Together with authToken this decides isActive; getConnection casts it to SafeConnection.
	 */
	private WebSocket.Connection connection;

	private int gameMode;
	private int debugLevel;

	private int screenWidth;
	private int screenHeight;

	/**
	 * Friend account names, sorted and free of duplicates.
	 */
	private SortedSet	friends;
	/**
	 * Sorted by descending lower threshold, per ScreenResolutionPrefs.compareTo, so iteration runs
	 * from the largest preset down.
	 */
	private SortedSet	screenResolutionPrefsList;
	
	private Map 		macros;
	private ArrayList 	characters;
	private Map 		editingLocations;

	private Account.ScreenResolutionPrefs currentScreenResolutionPrefs;
	private Account.ScreenResolutionPrefs defaultScreenResolutionPrefs;

	/**
	 * The character being played; it picks which instance's editing location is used, and the
	 * location getters read it in play mode.
	 */
	private PlayerCharacter activeCharacter;
	/**
	 * Creates an Account instance for a particular json account name. Loads data
	 * associated with the account and builds a list of its characters.
	 * @param accountName JSON account name
	 * @param isGuest Whether this is a guest account
	 */
	public Account(String accountName,boolean isGuest) {
		// State and its world must already be set up, because the spawn and the file path come
		// from them; the collections must exist before loadAccount fills them.
		super();
		
		guest=isGuest;
		
		this.accountName=accountName;
		
		this.authToken	= null;
		this.connection	= null;
		
		this.gameMode=MODE_PLAY;
		this.debugLevel=0;
		
		this.friends=new TreeSet();
		
		this.screenResolutionPrefsList=new TreeSet();
		
		this.macros	= new HashMap();
		
		// Editing locations are keyed by instance id. Key 0L is the fallback used while no
		// character is active, seeded with a copy of the overworld spawn, so panning does not move
		// the spawn; loadAccount may overwrite it.
		editingLocations			=new HashMap();		
		editingLocations.put(0L,new Point(State.instance().getWorld().getOverworldInstance().getPlayerSpawn()));

		// Iteration order is 56, 48, 40, 32, because the set sorts by descending threshold.
		this.screenResolutionPrefsList.add(new Account.ScreenResolutionPrefs(56, 16, 16));
		this.screenResolutionPrefsList.add(new Account.ScreenResolutionPrefs(48, 12, 12));
		this.screenResolutionPrefsList.add(new Account.ScreenResolutionPrefs(40, 10, 8));
		this.screenResolutionPrefsList.add(new Account.ScreenResolutionPrefs(32, 8, 4));
		
		// last() is the 32 preset, the smallest, used until setScreenDimensions picks another.
		this.currentScreenResolutionPrefs=(Account.ScreenResolutionPrefs)this.screenResolutionPrefsList.last();
		// All-zero preset chosen by updateScreenResolutionPrefs when the largest dimension is 0.
		this.defaultScreenResolutionPrefs=new Account.ScreenResolutionPrefs(0,0,0);
		
		props = new JSONObject();
				
		// May throw IllegalStateException when an existing account file cannot be read or parsed.
		loadAccount();
	}
	
	/**
	 * Writes the account properties as JSON to the given stream.
	 * 
	 * @param output
	 * @throws IOException
	 */
	public void writeProps(EnhancedDataOutputStream output) throws IOException{
		output.writeLargeJSONObject(props);
	}
	
	/**
	 * Returns the value of a given property.
	 * @param p Property name
	 */
	public Object getProp(String p){ return FileUtils.getNamespacedProperty(p, props); }
	
	/**
	 * Returns the value of a given property.
	 * @param p Property name
	 */
	public Object getProp(String[] p){ return FileUtils.getNamespacedProperty(p, props); }
	
	/**
	 * Sets the value of a given property.
	 * @param p Property name
	 * @param v Property value
	 */
	public void setProp(String p,Object v){ FileUtils.setNamespacedProperty(p, v, props); }
	
	/**
	 * Sets the value of a given property.
	 * @param p Property namespace
	 * @param v Property value
	 */
	public void setProp(String[] p,Object v){ FileUtils.setNamespacedProperty(p, v, props); }
	
	public boolean hasFriend(String accountName){
		return friends.contains(accountName);
	}
	
	/**
	 * Returns false for a name already present, so callers can tell whether anything changed.
	 */
	public boolean addFriend(String accountName){
		if(!hasFriend(accountName)){
			friends.add(accountName);
			return true;
		}
		
		return false;
	}
	
	public boolean removeFriend(String accountName){
		if(hasFriend(accountName)){
			friends.remove(accountName);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns the live set, so changes made through it change the account's friends and what
	 * persistAccount writes.
	 */
	public final Collection listFriends(){
		return this.friends;
	}

	public boolean isGuest(){
		return this.guest;
	}
	
	public void makeActive(String authToken,WebSocket.Connection connection){
		this.authToken	= authToken;
		this.connection	= connection;
	}
	
	/**
	 * Any error from close is ignored, including a null connection. After this call isActive is
	 * false, and with closeConnection false wrapUp also persists the account.
	 */
	public void makePassive(boolean closeConnection){
		try{ connection.close(); }catch(Exception e){}
		this.authToken	= null;
		this.connection	= null;
		
		if(!closeConnection)
			wrapUp();
	}

	public void makePassive(){
		makePassive(false);
	}
	
	public boolean isActive(){
		return (this.authToken!=null&&this.connection!=null);
	}
	
	/**
	 * Free-to-play is marked only by the literal auth token "f2p".
	 */
	public boolean isFreeToPlay(){
		return "f2p".equals(this.authToken);
	}
	
	public Macro getMacro(String macroId){
		return (Macro)macros.get(macroId);
	}
	
	public void setMacro(Macro macro){
		// A macro with the same id replaces the earlier one.
		macros.put(macro.getId(),macro);
	}
	
	public void removeMacro(String macroId){
		macros.remove(macroId);
	}
	
	public final Collection listMacros(){
		return macros.keySet();
	}
	
	/**
	 * Adjust the editing location
	 * @param diffX
	 */
	public void adjustEditingLocationX(int diffX){
		// The shifted X goes through FastMath.wrap with the terrain size of the active character's
		// instance. There must be an active character and an entry for its instance, which
		// getEditingLocation creates.
		Point loc;
		
		loc=(Point)editingLocations.get(activeCharacter.getInstanceId());
		loc.setX(FastMath.wrap(loc.getX()+diffX,State.instance().getWorld().getInstance(activeCharacter.getInstanceId()).getTerrain().getSize()));
	}
	
	/**
	 * Adjust the editing location
	 * @param diffY
	 */
	public void adjustEditingLocationY(int diffY){
		// Same as adjustEditingLocationX, on the Y axis.
		Point loc;
		
		loc=(Point)editingLocations.get(activeCharacter.getInstanceId());
		loc.setY(FastMath.wrap(loc.getY()+diffY,State.instance().getWorld().getInstance(activeCharacter.getInstanceId()).getTerrain().getSize()));
	}
	
	/**
	 * Return the editing location
	 * @return The editing location
	 */
	public Point getEditingLocation(){
		
		if(activeCharacter==null)
			return (Point)editingLocations.get(0L);
		
		// Seeds an instance's editing point lazily with a copy of the character's location, so
		// panning in edit mode never moves the character.
		if(!editingLocations.containsKey(activeCharacter.getInstanceId()))
			editingLocations.put(getActiveCharacter().getInstanceId(),new Point(activeCharacter.getLocation()));
		
		return (Point)editingLocations.get(activeCharacter.getInstanceId());
	}

	/**
	 * Set the editing location
	 * @param pointToClone
	 */
	public void setEditingLocation(Point pointToClone){
		// Stores a copy, so later changes to the caller's point have no effect; needs an active
		// character.
		editingLocations.put(getActiveCharacter().getInstanceId(),new Point(pointToClone));
	}
	
	/**
	 * In play mode this needs an active character; otherwise it gives the editing point, which is
	 * the 0L fallback when no character is active.
	 */
	public Point getLocation(){
		if(getGameMode()==MODE_PLAY){
			return getActiveCharacter().getLocation();
		}else{
			return getEditingLocation();
		}
	}
	
	public int getScreenTileX(){
		return getLocation().getX();
	}
	
	public int getScreenTileY(){
		return getLocation().getY();
	}
	
	public int getScreenX(){
		if(getGameMode()==MODE_PLAY){
			return getActiveCharacter().getLocation().getX();
		}else{
			return getEditingLocation().getX();
		}
	}
	
	public int getScreenY(){
		if(getGameMode()==MODE_PLAY){
			return getActiveCharacter().getLocation().getY();
		}else{
			return getEditingLocation().getY();
		}
	}
	
	public int getDebugLevel(){
		return this.debugLevel;
	}
	
	public void setDebugLevel(int debugLevel){
		this.debugLevel=debugLevel;
		
	}
	
	/* BEGIN Character Methods */
	
	public PlayerCharacter getCharacter(String charName){
        // Linear search by exact name; returns the first match, or null.
        for(PlayerCharacter c : (ArrayList<PlayerCharacter>)characters)
                if(c.getName().equals(charName))
                        return c;
        
        return null;
	}
	
	public boolean isActiveCharacter(PlayerCharacter c){
		// True only while the account itself is active and c is the same object as the active
		// character.
		if(isActive()&&activeCharacter==c)
			return true;
		
		return false;
	}
	
	public PlayerCharacter getActiveCharacter(){
		return this.activeCharacter;
	}
	
	public void setActiveCharacter(PlayerCharacter activeCharacter){
		// resignActive runs only when clearing to null; switching straight to another character
		// does not resign the previous one.
		if(this.activeCharacter!=null&&activeCharacter==null)
			this.activeCharacter.resignActive();
		
		this.activeCharacter=activeCharacter;
		
		if(this.activeCharacter!=null)
			this.activeCharacter.makeActive();
	}
	
	public Iterator characterIterator(){
		return this.characters.iterator();
	}
	
	public byte characterCount(){
		// Narrowed to a byte, so 128 characters would report -128.
		return (byte)this.characters.size();
	}
	
	/* END Character Methods */
	
	/* BEGIN Basic Accessors */
	
	public String getAccountName(){
		return this.accountName;
	}
	
	public String getAuthToken(){
		return this.authToken;
	}
	
	public SafeConnection getConnection() {
		return (SafeConnection)this.connection;
	}
	
	public int getGameMode(){
		return this.gameMode;
	}
	
	public void setGameMode(int gameMode){
		this.gameMode=gameMode;
	}
	
	public int getScreenW(){
		return this.screenWidth;
	}
	
	
	public int getScreenH(){
		return this.screenHeight;
	}
	
	/**
	 * Uses the larger of the two sides to choose presets, e.g. 32x20 gives 32 and so the 32
	 * preset.
	 */
	public void setScreenDimensions(int screenDimensionX, int screenDimensionY){
		this.screenWidth		= screenDimensionX;
		this.screenHeight		= screenDimensionY;
		int largestDimension	= screenDimensionX>screenDimensionY?screenDimensionX:screenDimensionY;
		
		updateScreenResolutionPrefs(largestDimension);
	}
	
	/**
	 * Accepts a largest screen dimension and sets the account's screen resolution preferences options.
	 * @param largestDimension Largest dimension
	 */
	public void updateScreenResolutionPrefs(int largestDimension){
		// Walks the presets from the highest threshold down and takes the first at or below the
		// dimension; for example 50 picks the 48 preset (12, 12). A non-zero dimension below 32
		// matches none and leaves the current preset in place.
		if(largestDimension==0){
			this.currentScreenResolutionPrefs=this.defaultScreenResolutionPrefs;
		}else{
			for(Account.ScreenResolutionPrefs srPrefs : (SortedSet<Account.ScreenResolutionPrefs>)this.screenResolutionPrefsList){
				if(srPrefs.getLowerThreshold()<=largestDimension){
					this.currentScreenResolutionPrefs=srPrefs;
					break;
				}
			}
		}
	}
	
	public Account.ScreenResolutionPrefs getScreenResolutionPreference(){
		return this.currentScreenResolutionPrefs;
	}
	
	/* END Basic Accessors */
	
	public void wrapUp(){
		// Clearing the active character first lets it resign before the account is written.
		setActiveCharacter(null);
		
		persistAccount();
		
		if(guest){
			State.instance().clearAccount(this);
		}

	}
	
	/**
	 * Builds the character list from the file's "characters" array. Every load ends at the 32x20
	 * screen, so the stored screen size is not read back.
	 */
	private void loadAccount(){
		PlayerCharacter c;
		JSONObject jsonObject;
		JSONArray array;
		
		jsonObject=null;
		characters = new ArrayList();
		
		// Guests never read a file. For others, a missing file creates a fresh account; a file
		// that cannot be read or parsed stops the load, so it is never persisted over.
		if(!guest){
			// Throws WorldIdNotSetException if the world id is not set; it is not caught here.
			String path=State.instance().getWorld().getActiveWorldGen().getWorldId()+"/players/"+accountName+".json";
			
			try{
				// Any read or parse error leaves jsonObject null; the check below decides whether
				// that is a new account or a failure.
				jsonObject=FileUtils.getJSONObject(path);
			}catch(Exception e){ }
			
			if(jsonObject==null&&FileUtils.fileExists(path))
				throw new IllegalStateException("The account file of "+accountName+" cannot be read.");
		}
		
		if(jsonObject!=null){
			try{
				// Props are replaced only when the file holds a non-null "props" object; otherwise
				// the empty object from the constructor stays.
				if(jsonObject.has("props")&&!jsonObject.isNull("props"))
					props=jsonObject.getJSONObject("props");
				
				// "characters", "gameMode", "debugLevel" and "loc" are required. A JSONException
				// stops the load, so a partly read account is never persisted over the file.
				array=jsonObject.getJSONArray("characters");
				
				
				for(int i=0;i<array.length();i++){
					JSONObject charData;
					// Characters without a stored instance id get 0.
					long instanceId							=0;
					charData 								=array.getJSONObject(i);
					
					if(charData.has("instanceId"))
						instanceId=charData.getLong("instanceId");
					
					// Normalizes the appearance data in place before PlayerCharacter reads it.
					net.elvolin.state.character.Character.fixCharacterAppearanceData(charData);
					
					c=new PlayerCharacter(this,charData,instanceId);
					characters.add(c);
				}
				
				gameMode=jsonObject.getInt("gameMode");
				debugLevel=jsonObject.getInt("debugLevel");
				
				String[] instIdsHash=JSONObject.getNames(jsonObject.getJSONObject("loc"));
				
				// Each key of "loc" is a decimal instance id; loaded points overwrite entries with
				// the same id, including the 0L fallback seeded by the constructor.
				for(String instIdStr : instIdsHash)
					editingLocations.put(Long.parseLong(instIdStr),new Point(jsonObject.getJSONObject("loc").getJSONObject(instIdStr)));
				
				if(jsonObject.has("macros")){
					// The in-memory macros are replaced only when the file has a "macros" array;
					// friends below follow the same rule.
					macros.clear();
					
					for(int i=0;i<jsonObject.getJSONArray("macros").length();i++)
						macros.put(jsonObject.getJSONArray("macros").getJSONObject(i).getString("id"),new Macro(jsonObject.getJSONArray("macros").getJSONObject(i)));
				}

				if(jsonObject.has("friends")){
					friends.clear();
					
					for(int i=0;i<jsonObject.getJSONArray("friends").length();i++)
						friends.add(jsonObject.getJSONArray("friends").getString(i));
				}
				
			}catch(JSONException e){
				throw new IllegalStateException("The account file of "+accountName+" cannot be read.",e);
			}
		}else{
			logger.info("Account file not found for {}. Creating a new one.",accountName);
		}
		
		
		setScreenDimensions(32,20);
	}
	
	/**
	 * Guests return true without writing. World-id or JSON errors are logged and give false;
	 * otherwise the result of FileUtils.writeJSON is returned.
	 */
	public boolean persistAccount(){
		
		if(guest){
			return true;
		}
		
		JSONObject accountData;
		
		accountData=new JSONObject();
		
		try{
			JSONArray charArray=new JSONArray();
			JSONObject locData	=new JSONObject();
			JSONArray macroArray=new JSONArray();
			JSONArray friendArray=new JSONArray();
			
			if(props.length()>0)
				accountData.put("props", props);
			
			accountData.put("gameMode",gameMode);
			accountData.put("debugLevel",debugLevel);
			// The containers are put into accountData before they are filled; org.json keeps the
			// same instances, so the entries added later are part of what gets written.
			accountData.put("loc",locData);
			accountData.put("characters",charArray);
			accountData.put("macros", macroArray);
			accountData.put("friends", friendArray);
			
			Iterator iter=editingLocations.keySet().iterator();
			while(iter.hasNext()){
				// The keys are instance ids, written as decimal strings in the form that
				// loadAccount parses back.
				long worldId=(Long)iter.next();
				locData.put(String.valueOf(worldId),((Point)editingLocations.get(worldId)).toJSONObject());
			}
			
			for(PlayerCharacter c : (ArrayList<PlayerCharacter>)characters){
				charArray.put(c.toJSONObject());
			}
			
			iter=this.macros.keySet().iterator();
			while(iter.hasNext()){
				String macroId=(String)iter.next();
				macroArray.put(((Macro)this.macros.get(macroId)).toJSONObject());
			}
			
			iter=this.friends.iterator();
			while(iter.hasNext()){
				String account=(String)iter.next();
				friendArray.put(account);
			}
			
			return FileUtils.writeJSON(
				State.instance().getWorld().getActiveWorldGen().getWorldId()+"/players/"+accountName+".json",
				accountData,
				State.instance().getWorld().isJsonWriteReadable());
		}catch(WorldIdNotSetException e1){
			logger.error(e1.getMessage(),e1);
		}catch(JSONException e2){
			logger.error(e2.getMessage(),e2);
		}
		
		return false;
	}

	/**
	 * Builds a level-1 character at the overworld spawn from the chosen template's stats and
	 * items, adds it, persists and saves the item cache. Any exception, including a bad appearance
	 * string, is logged and gives null.
	 */
	public PlayerCharacter addNewCharacter(int characterTemplateId,String charName,String appearanceJson){
		try{
			JSONObject jsonObject;
			JSONArray appearances;
			ItemInstance equipmentItem;
			PlayerCharacter masterCharacter;
			PlayerCharacter newChar;
			
			masterCharacter	=State.instance().getWorld().getDefaultCharacterTemplates().get(characterTemplateId);
			appearances		=new JSONArray();
			jsonObject		=new JSONObject();
			
			// appearanceJson must parse as a single JSON object; it becomes the only appearance.
			appearances.put(new JSONObject(appearanceJson));
			
			jsonObject.put("name",charName);
			jsonObject.put("level",1);
			jsonObject.put("experience",0);
			jsonObject.put("loc",State.instance().getWorld().getOverworldInstance().getPlayerSpawn().toJSONObject());
			jsonObject.put("appearances",appearances);
			jsonObject.put("lastPlayed",FileUtils.fromDate(new Date()));
			jsonObject.put("createdOn",FileUtils.fromDate(new Date()));
			jsonObject.put("createdOn",FileUtils.fromDate(new Date()));
			jsonObject.put("timePlayed",0L);
			
			jsonObject.put("baseHealth",masterCharacter.getBaseHealth());
			jsonObject.put("baseStamina",masterCharacter.getBaseStamina());
			jsonObject.put("baseHealthRegenRate",masterCharacter.getBaseHealthRegenRate());
			jsonObject.put("baseStaminaRegenRate",masterCharacter.getBaseStaminaRegenRate());
			
			jsonObject.put("charStats",new JSONObject());
			// The stats class name is stored so the stats object can be rebuilt by class when read
			// back.
			jsonObject.getJSONObject("charStats").put("className",masterCharacter.getCharacterStats().getClass().getCanonicalName());
			jsonObject.getJSONObject("charStats").put("data",masterCharacter.getCharacterStats().toJSONObject());
			
			// New characters start in instance 0.
			newChar = new PlayerCharacter(this,jsonObject,0L);
			
			// Give the new character its own copies of the template's items in each inventory
			for(int i=0;i<12;i++){
				if((equipmentItem=masterCharacter.getInventoryItem(i,Character.EQUIPMENT_BLOCK))!=null){
					newChar.setInventory(
						i,
						Character.EQUIPMENT_BLOCK,
						State.instance().getWorld().getItemCache().newItem(equipmentItem.getItemDef()));
					// newItem creates a separate item of the same definition; only the stack size
					// is copied from the template's item.
					newChar.getInventoryItem(i,Character.EQUIPMENT_BLOCK).setStackSize(equipmentItem.getStackSize());
				}
			}
			
			for(int i=0;i<45;i++){
				if((equipmentItem=masterCharacter.getInventoryItem(i,Character.INVENTORY_BLOCK))!=null){
					newChar.setInventory(
						i,
						Character.INVENTORY_BLOCK,
						State.instance().getWorld().getItemCache().newItem(equipmentItem.getItemDef()));
					newChar.getInventoryItem(i,Character.INVENTORY_BLOCK).setStackSize(equipmentItem.getStackSize());
				}
			}
			
			for(int i=0;i<10;i++){
				if((equipmentItem=masterCharacter.getInventoryItem(i,Character.ACTION_PLAY_BLOCK))!=null){
					newChar.setInventory(
						i,
						Character.ACTION_PLAY_BLOCK,
						State.instance().getWorld().getItemCache().newItem(equipmentItem.getItemDef()));
					newChar.getInventoryItem(i,Character.ACTION_PLAY_BLOCK).setStackSize(equipmentItem.getStackSize());
				}
			}
			
			for(int i=0;i<10;i++){
				if((equipmentItem=masterCharacter.getInventoryItem(i,Character.ACTION_EDIT_BLOCK))!=null){
					newChar.setInventory(
						i,
						Character.ACTION_EDIT_BLOCK,
						State.instance().getWorld().getItemCache().newItem(equipmentItem.getItemDef()));
					newChar.getInventoryItem(i,Character.ACTION_EDIT_BLOCK).setStackSize(equipmentItem.getStackSize());
				}
			}
			
			characters.add(newChar);
			
			// The account file is written before the item cache is saved.
			persistAccount();
			
			State.instance().getWorld().saveItemCache();
			
			newChar.getAppearance().recompositeSprite();
			
			logger.info("Added character '{}' to account '{}'",charName,accountName);
			
			return newChar;
		}catch(Exception e){
			logger.error("Error adding character.",e);
		}
		
		return null;
	}
	
	/**
	 * Removes the first character with the exact name, then prepares it for removal, clears its
	 * mail inbox, saves the item cache and persists the account. An unknown name does nothing.
	 */
	public void deleteCharacter(String characterName){
		
		PlayerCharacter pChar;
		
		pChar=null;
		
		for(PlayerCharacter c : (ArrayList<PlayerCharacter>)characters){
			if(c.getName().equals(characterName)){
				pChar=c;
				break;
			}
		}
		
		if(pChar!=null){
			characters.remove(pChar);
			
			pChar.prepForRemoval();
			
			State.instance().getWorld().getMailCache().clearInboxForPlayer(pChar);
			
			State.instance().getWorld().saveItemCache();
			
			persistAccount();
			
			logger.info("Deleted character '{}' from account '{}'",characterName,accountName);
		}
	}
	
	/**
	 * A preset chosen by screen size: lowerThreshold is the smallest largest-dimension it serves,
	 * and the other two values are minimap chunk dimensions and a region refresh threshold.
	 */
	public static class ScreenResolutionPrefs implements Comparable{
		int lowerThreshold;
		
		private int minimapChunkDimensions;
		private int minimapRegionRefreshThreshold;
		
		public ScreenResolutionPrefs(int lowerThreshold,int edge,int crossCount){
			super();
			
			this.lowerThreshold=lowerThreshold;
			
			this.minimapChunkDimensions=edge;
			this.minimapRegionRefreshThreshold=crossCount;
		}
		
		public int getLowerThreshold(){
			return lowerThreshold;
		}

		public int getMinimapChunkDimensions(){
			return minimapChunkDimensions;
		}

		public int getMinimapRegionRefreshThreshold(){
			return minimapRegionRefreshThreshold;
		}
		
		// Orders by descending lower threshold
		public int compareTo(Account.ScreenResolutionPrefs n){
			// Comparing n against this reverses the order; for this=32 and n=56 the result is
			// positive, so 32 sorts after 56. Equal thresholds compare as 0, so a TreeSet keeps
			// only one of them.
			return new Integer(n.getLowerThreshold()).compareTo(this.lowerThreshold);
		}

		@Override
		public int compareTo(Object arg0){
			// Needed because the raw Comparable interface calls compareTo(Object).
			return compareTo((Account.ScreenResolutionPrefs)arg0);
		}
	}
}
