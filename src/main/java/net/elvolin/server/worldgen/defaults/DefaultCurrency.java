package net.elvolin.server.worldgen.defaults;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.elvolin.io.ObjectToByteArray;
import net.elvolin.state.State;
import net.elvolin.state.currency.ICurrency;
import net.elvolin.state.item.Item;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;

/**
 * Single-denomination currency: one whole amount held as a long. As items it is a stack of the
 * coin item named by the world property "currency.item" (default "COIN").
 */
public class DefaultCurrency implements ICurrency {
	public static final String DEFAULT_COIN_ITEM = "COIN";
	
	/** Largest stack an inventory slot holds, as in Character.findAvailableSlotForItem. */
	public static final int    COIN_STACK_SIZE   = 64;
	
	private long amount;
	
	public DefaultCurrency() {
		this.amount = 0l;
	}
	
	public DefaultCurrency(long amount) {
		this.amount = amount;
	}
	
	@Override
	public DefaultCurrency clone() {
		return new DefaultCurrency(this.amount);
	}

	@Override
	public void add(ICurrency aCurrency) {
		// The other currency is read only through toPrimitive, so any ICurrency implementation can
		// be added or subtracted.
		this.amount += aCurrency.toPrimitive();
	}

	@Override
	public void subtract(ICurrency aCurrency) {
		this.amount -= aCurrency.toPrimitive();
	}

	@Override
	public void multiply(int aFactor) {
		this.amount *= aFactor;
	}

	@Override
	public void multiply(double aFactor) {
		// Rounded to the nearest whole amount: 25 times 0.95 is 23.75, which becomes 24.
		this.amount = Math.round(this.amount * aFactor);
	}
	
	/**
	 * The plain decimal amount. Mail stores the currency object in its JSON, which writes this
	 * string and reads it back with getLong.
	 */
	@Override
	public String toString() {
		return Long.toString(this.amount);
	}

	/**
	 * Reads a signed whole number such as "250", "+250" or "-250". The amount becomes its
	 * magnitude and the result is false only for a negative number. A string that is not a
	 * number throws NumberFormatException.
	 */
	@Override
	public boolean fromString(String aString) {
		long value = Long.parseLong(aString.trim());
		
		this.amount = Math.abs(value);
		
		return value >= 0;
	}

	@Override
	public long toPrimitive() {
		return this.amount;
	}

	@Override
	public void fromPrimitive(long aValue) {
		this.amount = aValue;
	}

	/**
	 * Full stacks of the coin item followed by the remainder. Empty when the amount is not
	 * positive or the coin item is not defined.
	 */
	@Override
	public List<ItemDefAndStackSize> toItems() {
		List<ItemDefAndStackSize> items = new ArrayList<ItemDefAndStackSize>();
		Item coin = State.instance().getWorld().getItemDefinitions().getItemDef(getCoinItemId());
		
		if(coin != null) {
			// Full stacks first, then the remainder: an amount of 150 gives stacks of 64, 64 and
			// 22. A zero or negative amount gives no stacks.
			for(long left = this.amount; left > 0; left -= COIN_STACK_SIZE) {
				items.add(new ItemDefAndStackSize(coin, (int)Math.min(left, COIN_STACK_SIZE)));
			}
		}
		
		return items;
	}

	/**
	 * The amount becomes the total stack size of the coin item entries; other items are not
	 * counted.
	 */
	@Override
	public void fromItems(List aItems) {
		String coinId = getCoinItemId();
		
		// Starts from zero, so an empty list or one without coin entries leaves the amount at 0.
		this.amount = 0l;
		
		for(Object entry : aItems) {
			ItemDefAndStackSize stack = (ItemDefAndStackSize)entry;
			
			// Entries are matched by item id, not by object. Entries with a null item are skipped.
			if(stack.item != null && coinId.equals(stack.item.getItemId())) {
				this.amount += stack.stackSize;
			}
		}
	}

	/**
	 * The amount as a double, the way other whole values are sent to clients.
	 */
	@Override
	public byte[] toBytes() {
		ObjectToByteArray o2b = new ObjectToByteArray();
		
		try {
			o2b.writeDouble(this.amount);
		} catch(IOException e) {
		} finally {
			try { o2b.close(); } catch(Exception e) {}
		}
		
		return o2b.toBytes();
	}
	
	private static String getCoinItemId() {
		return State.instance().getWorld().getWorldConfigProperty("currency.item", DEFAULT_COIN_ITEM);
	}
}
