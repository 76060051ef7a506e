/*
 * Contract for currency values that can be combined, scaled, and converted to and from a string, a
 * long, an item list and, through ToBinary, binary form. The three mode constants name add,
 * subtract and multiply. No method declared here takes them.
 */
package net.elvolin.state.currency;

import java.util.List;

import net.elvolin.io.ToBinary;
import net.elvolin.state.item.ItemDefinitions.ItemDefAndStackSize;

/**
 * Interface to be implemented by currency objects.
 */
public interface ICurrency extends ToBinary {
  public static final int CURRENCY_ALTER_MODE_ADD = 0;
  public static final int CURRENCY_ALTER_MODE_SUBTRACT = 1;
  public static final int CURRENCY_ALTER_MODE_MULTIPLY = 2;
  
  public ICurrency clone();
  
  public void add(ICurrency aCurrency);
  
  public void subtract(ICurrency aCurrency);
  
  public void multiply(int aFactor);
  
  /**
   * A double factor allows fractional scaling, alongside the whole-number overload above.
   */
  public void multiply(double aFactor);

  public String toString();
  
  public boolean fromString(String aString);
  
  public long toPrimitive();
  
  public void fromPrimitive(long aValue);

  /**
   * Converts the value into item definitions with stack sizes. fromItems takes an untyped list for
   * the reverse direction.
   */
  public List<ItemDefAndStackSize> toItems();
  
  public void fromItems(List aItems);
}
