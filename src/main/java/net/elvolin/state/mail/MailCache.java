/*
 * Keeps all mail in memory in three indexes: by id, by receiver name (inbox) and by player sender
 * name (outbox); the name indexes hold lists of mail ids. newMail hands out unique ids. sendMail
 * stamps the time, indexes the mail, then notifies listeners, metrics and the game's command
 * queue; deleteMail and expireMail undo the indexing and destroy attachments. As an IUpdateable,
 * update periodically expires mail older than the configured duration. fromJSONObject rebuilds
 * every index and the next id from saved state, toJSONObject saves keyed by id, and
 * serializeInboxForPlayer produces one player's binary inbox.
 */
package net.elvolin.state.mail;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.elvolin.Game.IUpdateable;
import net.elvolin.command.CommandProperties;
import net.elvolin.command.ex.CommandNotSupportedException;
import net.elvolin.command.ex.IsNotServerInvokedCommand;
import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.state.State;
import net.elvolin.state.character.PlayerCharacter;
import net.elvolin.state.mod.ModCache;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailCache implements IUpdateable, JSONObjectSerializable {
	private Logger log = LoggerFactory.getLogger(ModCache.class);
	
	/**
	 * mailById maps Long to Mail; the other two map a name to a List of Long ids. fromJSONObject
	 * replaces all three, so it must run before any other method, as the constructor ensures.
	 */
	private Map mailById, outboxBySender, inboxByReceiver;
	/**
	 * The next id to hand out; after a load it is one past the largest loaded id.
	 */
	private long nextMailId;
	
	/**
	 * A concurrent queue lets listeners be added or removed while a notification loop iterates it.
	 */
	private ConcurrentLinkedQueue listeners;
	
	/**
	 * All in milliseconds; elapsedSinceCheck adds up the update deltas.
	 */
	private long expireDuration, checkInterval, elapsedSinceCheck;
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public MailCache(JSONObject jsonObject, Map properties) {
		// The property must be a decimal string of milliseconds. The default of 30 days is
		// 2,592,000,000 ms, which exceeds int range, hence the long literal.
		if (properties.containsKey("mail.expire.duration")) {
			this.expireDuration = Long.parseLong((String)properties.get("mail.expire.duration"));
		} else this.expireDuration = 1000L * 60 * 60 * 24 * 30;
		
		if (properties.containsKey("mail.check.interval")) {
			// The default of 30 minutes is 1,800,000 ms.
			this.checkInterval = Long.parseLong((String)properties.get("mail.check.interval"));
		} else this.checkInterval = 1000 * 60 * 30;
		
		// Starting at the full interval makes the first update call run an expiry check at once.
		this.elapsedSinceCheck = checkInterval;
		
		this.listeners = new ConcurrentLinkedQueue();
		
		try {
			// A null object starts the cache empty. A load exception is only logged, and the maps
			// already exist because fromJSONObject creates them first, so the size log below is
			// still reached.
			fromJSONObject(jsonObject!=null?jsonObject:new JSONObject());
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		
		log.info("Mail system initialized with {} total messages originating from {} senders and delivered to {} recipients.", 
				 mailById.size(), outboxBySender.size(), inboxByReceiver.size());
	}
	
	public void addListener(IMailListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(IMailListener listener) {
		this.listeners.remove(listener);
	}
	
	/**
	 * Returns the current value, then advances it; after loading ids 1 to 7, nextMailId is 8, so
	 * this returns 8.
	 */
	private long allocateId() {
		return nextMailId++;
	}
	
	public Mail newMail() {
		// The new mail is not indexed until sendMail is called.
		return new Mail(allocateId());
	}
	
	public Mail newLostAndFoundMail(PlayerCharacter pc) {
		// Builds a system mail to the character; its sender contains a colon, so it never enters
		// an outbox. The caller adds attachments and calls sendMail.
		Mail mail = new Mail(allocateId());
		
		mail.setReceiver(pc.getName());
		
		mail.setSender("NPC:Leukos Abaris");
		
		mail.setSubject("Litter will not be tolerated!");
		mail.setBody("One of our operative gnomes has tripped over one or more items that you "
				+ "may have left laying about. In the interest of keeping the land clear of useless "
				+ "crud, and remaining in compliance with the recently enacted "
				+ "\'Elvolin Beautification Act\', we have opted to return these items to your "
				+ "person in the hopes that you will repurpose or dispose of them properly.<br/>"
				+ "<br/>"
				+ "Thank you and have a good day,<br/>"
				+ "Leukos Abaris - Director General, Ministry of Refuse Allocation");
		
		return mail;
	}
	
	public void sendMail(Mail mail) {
		// Overwrites any earlier send time; expiry is measured from this moment.
		mail.setSent(System.currentTimeMillis());
		
		indexMail(mail);
		
		// Listeners run after indexing, so they can already look the mail up by id.
		Iterator iter = listeners.iterator();
		IMailListener listener;
		
		while (iter.hasNext()) {
			(listener=(IMailListener)iter.next()).mailSent(mail);
		}
		
		try {
			// The metric updates only if the sender resolves to a character, and any exception is
			// ignored so the later steps still run.
			if (State.instance().findCharacter(mail.getSender())!=null)
				State.instance().findCharacter(mail.getSender())
					 .getMetricsManager()
					 .handleMetricUpdate("CORE.METRIC.MAIL.SENT", mail.getReceiver());
		} catch (Exception ex) { ; }
		
		try {
			// Queues a CORE.COMMAND.MAIL request carrying the mail; the unsupported-command and
			// not-server-invoked exceptions are ignored.
			CommandProperties cp = new CommandProperties();
			
			cp.setInt("mode", 4);
			cp.setMessage("message", mail);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.MAIL", cp);
		} catch (CommandNotSupportedException ex) {
			;
		} catch (IsNotServerInvokedCommand ex) {
			;
		}
		
		try {
			if (State.instance().findCharacter(mail.getReceiver())!=null)
				State.instance().findCharacter(mail.getReceiver())
					 .getMetricsManager()
					 .handleMetricUpdate("CORE.METRIC.MAIL.RECEIVED", mail.getSender());
		} catch (Exception ex) { ; }
		
		try {
			CommandProperties cp = new CommandProperties();
			
			cp.setInt("mode", 6);
			cp.setMessage("message", mail);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.MAIL", cp);
		} catch (CommandNotSupportedException ex) {
			;
		} catch (IsNotServerInvokedCommand ex) {
			;
		}
	}
	
	public void deleteMail(Mail mail) {
		// Attachments are destroyed first; the mail then leaves every index. Removal from the
		// outbox is guarded because non-player senders have no outbox entry.
		mail.expireAttachments();
		
		// The boxed Long matches the Long ids stored in the maps and lists.
		mailById.remove((Long)mail.getId());
		if (outboxBySender.containsKey(mail.getSender())) {
			((List)outboxBySender.get(mail.getSender())).remove((Long)mail.getId());
		}
		((List)inboxByReceiver.get(mail.getReceiver())).remove((Long)mail.getId());
		
		Iterator iter = listeners.iterator();
		IMailListener listener;
		
		while (iter.hasNext()) {
			(listener=(IMailListener)iter.next()).mailDeleted(mail);
		}
		
		try {
			CommandProperties cp = new CommandProperties();
			
			cp.setInt("mode", 5);
			cp.setMessage("message", mail);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.MAIL", cp);
		} catch (CommandNotSupportedException ex) {
			;
		} catch (IsNotServerInvokedCommand ex) {
			;
		}	
	}
	
	public void expireMail(Mail mail) {
		// Same steps as deleteMail, but listeners get mailExpired and the queued request uses mode
		// 7.
		mail.expireAttachments();
		
		mailById.remove((Long)mail.getId());
		if (outboxBySender.containsKey(mail.getSender())) {
			((List)outboxBySender.get(mail.getSender())).remove((Long)mail.getId());
		}
		((List)inboxByReceiver.get(mail.getReceiver())).remove((Long)mail.getId());
		
		Iterator iter = listeners.iterator();
		IMailListener listener;
		
		while (iter.hasNext()) {
			(listener=(IMailListener)iter.next()).mailExpired(mail);
		}
		
		try {
			CommandProperties cp = new CommandProperties();
			
			cp.setInt("mode", 7);
			cp.setMessage("message", mail);
			
			State.instance().getGame().addIncomingRequest("CORE.COMMAND.MAIL", cp);
		} catch (CommandNotSupportedException ex) {
			;
		} catch (IsNotServerInvokedCommand ex) {
			;
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void indexMail(Mail mail) {
		// Outbox lists exist only for senders without a colon, and each index list is created on
		// first use.
		mailById.put((Long)mail.getId(), mail);
		
		if (mail.getSender().indexOf(":")==-1) {
			if (!outboxBySender.containsKey(mail.getSender())) {
				outboxBySender.put(mail.getSender(), new ArrayList());
			}
			
			((List)outboxBySender.get(mail.getSender())).add((Long)mail.getId());
		}
		
		if (!inboxByReceiver.containsKey(mail.getReceiver())) {
			inboxByReceiver.put(mail.getReceiver(), new ArrayList());
		}
		
		((List)inboxByReceiver.get(mail.getReceiver())).add((Long)mail.getId());
	}
	
	/* (non-Javadoc)
	 * @see net.elvolin.Game.IUpdateable#update(long)
	 */
	@Override
	public void update(long delta) {
		// When the sum reaches the interval, it resets to 0 and any excess is dropped; with a
		// 1,800,000 ms interval and two 1,000,000 ms deltas, the second call checks and the extra
		// 200,000 ms is lost.
		this.elapsedSinceCheck += delta;
		
		if (this.elapsedSinceCheck >= this.checkInterval) {
			int ex = 0;
			// expireMail removes entries from this ConcurrentHashMap during the loop, which its
			// weakly consistent iterator allows without a ConcurrentModificationException.
			Iterator iter = mailById.keySet().iterator();
			Mail m;
			
			while (iter.hasNext()) {
				m = (Mail)mailById.get((Long)(iter.next()));
				
				// Age is measured against the current time for each mail; under the default, mail
				// sent 2,592,000,000 ms ago or earlier expires.
				if (System.currentTimeMillis() - m.getSent() >= this.expireDuration) {
					++ex;
					expireMail(m);
				}
			}
			
			elapsedSinceCheck = 0;
			
			if (ex > 0) {
				log.info("Mail system purged {} expired messages.", ex);
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		// Existing indexes are discarded. Each key must be the mail id as a decimal string;
		// Long.parseLong throws on anything else, leaving only the mail read so far indexed.
		this.nextMailId = 1;
		
		this.mailById = new ConcurrentHashMap();
		this.outboxBySender = new ConcurrentHashMap();
		this.inboxByReceiver = new ConcurrentHashMap();
		
		Iterator iter = jsonObject.keys();
		String key;
		Mail mail;
		
		while (iter.hasNext()) {
			// Mail(long, JSONObject) swallows parse errors, so even a malformed entry is indexed
			// with whatever fields were read.
			mail = new Mail(Long.parseLong((key=(String)iter.next())), 
							jsonObject.getJSONObject(key));
			
			if (mail.getId() > this.nextMailId)
				this.nextMailId = mail.getId();
			
			indexMail(mail);
		}
		
		// Makes the next id one past the largest; with no mail this gives 2, and with only id 1 it
		// also gives 2.
		this.nextMailId += 1;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		Iterator iter = mailById.keySet().iterator();
		Long id;
		
		while (iter.hasNext()) {
			id = (Long)iter.next();
			
			// Keys are id strings, the form fromJSONObject parses back.
			jsonObject.put(String.valueOf(id), ((Mail)mailById.get(id)).toJSONObject());
		}
		
		return jsonObject;
	}
	
	/**
	 * Writes the expire duration as a double, then the player's draft bytes, the inbox size, then
	 * each mail's bytes in inbox order. Exceptions are swallowed, the stream is closed in finally,
	 * and whatever was written is returned.
	 */
	public byte[] serializeInboxForPlayer(PlayerCharacter pc) {
		List inbox = getInboxForPlayer(pc);
		ObjectToByteArray byteRep = new ObjectToByteArray();
		
		try {
			Iterator iter;
			Long mailId;
			
			byteRep.writeDouble(this.expireDuration);
			byteRep.write(pc.getDraft().toBytes());
			byteRep.write(inbox.size());
			
			iter = inbox.iterator();
			while (iter.hasNext()) {
				mailId = (Long)iter.next();
				
				byteRep.write(getMail(mailId).toBytes());
			}
		} catch (Exception ex) {
			;
		} finally {
			try {
				byteRep.close();
			} catch (Exception ex) {
				;
			}
		}
		
		return byteRep.toBytes();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final List getInboxForPlayer(PlayerCharacter pc) {
		if (inboxByReceiver.containsKey(pc.getName())) {
			return (List)inboxByReceiver.get(pc.getName());
		} else return new ArrayList();
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final List getOutboxForPlayer(PlayerCharacter pc) {
		if (outboxBySender.containsKey(pc.getName())) {
			return (List)outboxBySender.get(pc.getName());
		} else return new ArrayList();
	}
	
	public Mail getMail(long mailId) {
		// The long is boxed to match the Long keys; an unknown id gives null.
		return (Mail)mailById.get(mailId);
	}
	
	public final Collection listMail() {
		// A view backed by the map, not a copy.
		return mailById.values();
	}
	
	/**
	 * Unlike deleteMail, fires no listener callbacks and queues no command; every mail in the
	 * inbox loses its attachments, its outbox entry and its mailById entry, then the inbox list
	 * itself is removed.
	 */
	public void clearInboxForPlayer(PlayerCharacter pc) {		
		if (inboxByReceiver.containsKey(pc.getName())) {
			Iterator iter = ((List)inboxByReceiver.get(pc.getName())).iterator();
			Long mailId;
			
			while (iter.hasNext()) {
				mailId = (Long)iter.next();
				// getMail is used here and for the outbox step before mailById.remove, because the
				// lookups fail once the mail is removed.
				getMail(mailId).expireAttachments();
				
				if (outboxBySender.containsKey(getMail(mailId).getSender())) {
					((List)outboxBySender.get(getMail(mailId).getSender())).remove(mailId);
				}
				
				mailById.remove(mailId);
			}
		}
		
		inboxByReceiver.remove(pc.getName());
	}
}
