/*
 * Represents one in-game message: sender, receiver, subject, body, send time, read flag, two
 * optional currency amounts and a fixed array of item attachments. A Mail can be filled from JSON
 * and written back out, either as JSON (attachments as item instance ids) or in a binary layout.
 * Attachment setters resolve items through the world's item cache. expireAttachments destroys the
 * attached items, while clearAttachments only drops the references.
 */
package net.elvolin.state.mail;

import java.util.Date;

import net.elvolin.io.JSONObjectSerializable;
import net.elvolin.io.ObjectToByteArray;
import net.elvolin.io.ToBinary;
import net.elvolin.state.State;
import net.elvolin.state.character.CharacterSerializer;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemInstance;
import net.elvolin.state.item.ItemLocation;
import net.elvolin.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class Mail implements JSONObjectSerializable, ToBinary {
	/**
	 * Every bounds check and slot loop uses this count, and toJSONObject always writes exactly
	 * this many array entries.
	 */
	public static final int MAX_ATTACHMENTS_LENGTH = 9;
	
	/**
	 * -1 marks an id that was never assigned; only the package-private constructors, which
	 * MailCache calls, set a real id.
	 */
	private long mailId = -1;
	private String sender = "",
			       receiver = "",
			       subject = "",
			       body = "";
	private long sent = 0;
	private boolean read = false;
	
	/**
	 * Either may be null, meaning absent; toBytes writes a presence flag before each one.
	 */
	private ICurrency currency, cod;
	
	/**
	 * Slots may have gaps, so the code counts non-null entries instead of stopping at the first
	 * null; with slots 0 and 5 filled, attachmentLength returns 2.
	 */
	private ItemInstance attachments[] = new ItemInstance[MAX_ATTACHMENTS_LENGTH];
	
	public Mail() {
		;
	}
	
	public Mail(JSONObject jsonObject) {
		this(-1, jsonObject);
	}
	
	Mail(long mailId) {
		this();
		
		this.mailId = mailId;
	}
	
	Mail(long mailId, JSONObject jsonObject) {
		this(mailId);
		
		// Parse errors are swallowed, so a malformed object gives a partly filled Mail; if
		// "subject" is missing, the sender is set and every later field keeps its default.
		try { fromJSONObject(jsonObject); } catch (Exception ex) {;}
	}
	
	public int attachmentLength() {
		int length = 0;
		
		for (int i=0; i<MAX_ATTACHMENTS_LENGTH; ++i)
			if (attachments[i] != null)
				++length;
		
		return length;
	}
	
	public boolean hasAttachments() {
		return (attachmentLength()>0);
	}
	
	/**
	 * An out-of-range index returns null, the same as an empty slot.
	 */
	public ItemInstance getAttachment(int index) {		
		if (index < 0 || index >= MAX_ATTACHMENTS_LENGTH)
			return null;
		
		return attachments[index];
	}
	
	/**
	 * An out-of-range index is silently ignored. A null clears the slot without notice, and a
	 * non-null item is reported to its lifecycle handler as moved into this mail at that index.
	 */
	public void setAttachment(int index, ItemInstance att) {
		if (index < 0 || index >= MAX_ATTACHMENTS_LENGTH)
			return;
		
		this.attachments[index] = att;
		
		if (att != null) {
			att.getItemDef().getItemLifecycleHandler()
			                .itemMoved(att, new ItemLocation(this, index));
		}
	}
	
	/**
	 * Creates a new item instance from the definition through the item cache; unlike the
	 * ItemInstance overload, this sends no itemMoved notification.
	 */
	public void setAttachment(int index, Item i) {
		if (index < 0 || index >= MAX_ATTACHMENTS_LENGTH)
			return;
		
		this.attachments[index] = State.instance().getWorld().getItemCache()
				                       .newItem(i);
	}
	
	public void setAttachment(int index, String name) {
		if (index < 0 || index >= MAX_ATTACHMENTS_LENGTH)
			return;
		
		this.attachments[index] = State.instance().getWorld().getItemCache()
				                       .newItem(name);
	}
	
	/**
	 * Stores whatever the item cache returns for this instance id.
	 */
	public void setAttachment(int index, long attachment) {
		if (index < 0 || index >= MAX_ATTACHMENTS_LENGTH)
			return;
		
		this.attachments[index] = State.instance().getWorld().getItemCache()
				                       .getItemInstance(attachment);		
	}
	
	/**
	 * Deletes each attached item from the item cache but leaves the slots pointing at the deleted
	 * instances.
	 */
	public void expireAttachments() {
		for (int i=0; i<Mail.MAX_ATTACHMENTS_LENGTH; ++i)
			if (attachments[i] != null)
				State.instance().getWorld().getItemCache()
				     .deleteItem(attachments[i].getItemInstanceId());
	}
	
	/**
	 * Only empties the slots; the items stay in the item cache.
	 */
	public void clearAttachments() {
		for (int i=0; i<Mail.MAX_ATTACHMENTS_LENGTH; ++i)
			if (attachments[i] != null)
				attachments[i] = null;
	}
	
	public long getId() {
		return mailId;
	}
	
	public String getSender() {
		return sender;
	}
	
	public void setSender(String username) {
		this.sender = username;
	}
	
	/**
	 * A sender containing a colon, such as "NPC:x", counts as non-player; MailCache.indexMail uses
	 * the same rule to decide whether to add an outbox entry.
	 */
	public boolean isSenderAPlayerCharacter() {
		return (sender.indexOf(":")==-1);
	}
	
	public String getReceiver() {
		return receiver;
	}
	
	public void setReceiver(String username) {
		this.receiver = username;
	}
	
	public String getSubject() {
		return subject;
	}
	
	public void setSubject(String subject) {
		this.subject = subject;
	}
	
	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
	}
	
	/**
	 * Epoch milliseconds, stamped by MailCache.sendMail and compared with the current time in
	 * MailCache.update to decide expiry.
	 */
	public long getSent() {
		return sent;
	}
	
	public void setSent(long sent) {
		this.sent = sent;
	}
	
	public boolean isRead() {
		return read;
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public ICurrency getCurrency() {
		return currency;
	}
	
	public void setCurrency(ICurrency c) {
		this.currency = c;
	}
	
	public ICurrency getCOD() {
		return cod;
	}
	
	public void setCOD(ICurrency c) {
		this.cod = c;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#fromJSONObject(org.json.JSONObject)
	 */
	@Override
	public void fromJSONObject(JSONObject jsonObject) {
		// sender, subject and body are required: getString throws when one is missing, and the
		// exception reaches the caller.
		setSender(jsonObject.getString("sender"));
		setSubject(jsonObject.getString("subject"));
		setBody(jsonObject.getString("body"));
		
		// Optional fields keep their defaults when they are absent or JSON null.
		if (jsonObject.has("receiver") && !jsonObject.isNull("receiver"))
			setReceiver(jsonObject.getString("receiver"));
		
		if (jsonObject.has("read") && !jsonObject.isNull("read"))
			setRead(jsonObject.getBoolean("read"));
		
		if (jsonObject.has("sent") && !jsonObject.isNull("sent"))
			setSent(FileUtils.toDate((String)jsonObject.get("sent")).getTime());
		
		if (jsonObject.has("currency") && !jsonObject.isNull("currency")) {
			// The currency class name comes from the world's "CURRENCY" subsystem and is
			// instantiated reflectively, then filled from the stored long; any failure goes to the
			// fatal error handler instead of being thrown.
			try {
				setCurrency((ICurrency)Mail.class.getClassLoader().loadClass(State.instance().getWorld()
						                             .getSubsystems()
						                             .getSubsystemImplementation("CURRENCY"))
						                        .newInstance());
				getCurrency().fromPrimitive(jsonObject.getLong("currency"));
			} catch (Exception ex) {
				State.instance().getFatalErrorHandler().handleFatalError(ex);
			}
		}
		
		if (jsonObject.has("cod") && !jsonObject.isNull("cod")) {
			// Builds the cash-on-delivery amount the same way as the currency field.
			try {
				setCOD((ICurrency)net.elvolin.state.character.Character.class.getClassLoader().loadClass(State.instance().getWorld()
						                             .getSubsystems()
						                             .getSubsystemImplementation("CURRENCY"))
						                        .newInstance());
				getCOD().fromPrimitive(jsonObject.getLong("cod"));
			} catch (Exception ex) {
				State.instance().getFatalErrorHandler().handleFatalError(ex);
			}
		}
		
		// Each slot is parsed on its own: a string is an item name and creates a new item, and a
		// number is an existing instance id. A missing array or a bad entry skips only that slot,
		// and slots past the end of a shorter array stay empty.
		for (int i=0; i<Mail.MAX_ATTACHMENTS_LENGTH; ++i) {
			try {
				if (!jsonObject.getJSONArray("attachments").isNull(i)) {
					Object o;
					
					if ((o=jsonObject.getJSONArray("attachments").get(i)) instanceof String) {
						setAttachment(i, (String)o);
					} else {
						setAttachment(i, jsonObject.getJSONArray("attachments").getLong(i));
					}
				}
			} catch (Exception ex) {
				;
			}
		}
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.JSONObjectSerializable#toJSONObject()
	 */
	@Override
	public JSONObject toJSONObject() {
		JSONObject jsonObject = new JSONObject();
		JSONArray attachments = new JSONArray();
		ItemInstance ii;
		
		// The id is written, but fromJSONObject never reads it back; MailCache supplies the id
		// from the surrounding key.
		jsonObject.put("id", getId());
		jsonObject.put("sender", getSender());
		jsonObject.put("receiver", getReceiver());
		jsonObject.put("subject", getSubject());
		jsonObject.put("body", getBody());
		jsonObject.put("sent", FileUtils.fromDate(new Date(getSent())));
		jsonObject.put("read", isRead());
		
		// org.json drops a key whose value is null, so an absent currency produces no key, and the
		// has() checks in fromJSONObject handle that.
		jsonObject.put("currency", getCurrency());
		jsonObject.put("cod", getCOD());
		
		jsonObject.put("attachments", attachments);
		
		// A null is written for each empty slot so positions are kept; fromJSONObject reads by
		// index, so slot numbers survive a round trip.
		for (int i=0; i<Mail.MAX_ATTACHMENTS_LENGTH; ++i) {
			if ((ii=getAttachment(i))==null) {
				attachments.put((Object)null);
			} else {
				attachments.put(ii.getItemInstanceId());
			}
		}
		
		return jsonObject;
	}

	/* (non-Javadoc)
	 * @see net.elvolin.io.ToBinary#toBytes()
	 */
	@Override
	public byte[] toBytes() {
		ObjectToByteArray byteRep = new ObjectToByteArray();
		
		try {
			// Field order is fixed: id, sender, receiver, subject, body, sent, read, currency flag
			// and bytes, COD flag and bytes, attachments. Any reader must follow it, and the id
			// and sent time are written as doubles.
			byteRep.writeDouble(getId());
			byteRep.writeUTF(getSender());
			byteRep.writeUTF(getReceiver());
			byteRep.writeUTF(getSubject());
			byteRep.writeUTF(getBody());
			byteRep.writeDouble(getSent());
			byteRep.writeBoolean(isRead());
			
			byteRep.writeBoolean(getCurrency()!=null);
			if (getCurrency() != null)
				byteRep.write(getCurrency().toBytes());
			
			byteRep.writeBoolean(getCOD()!=null);
			if (getCOD()!=null)
				byteRep.write(getCOD().toBytes());
			
			// Attachments use the same byte layout that CharacterSerializer writes for
			// inventories.
			CharacterSerializer.writeInventoryBytes(byteRep, attachments);
		} catch (Exception ex) {
			;
		}
		
		return byteRep.toBytes();
	}
}
