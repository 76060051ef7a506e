package net.elvolin.state.metric.currency;

import net.elvolin.state.currency.ICurrency;

/**
 * abstraction of a cause/reason for a currency addition/deduction
 */
public class CurrencyAlteredReason {

	private ICurrency amount;
	/**
	 * Metrics choose a bucket by the runtime type of this reason. A type they don't recognise only
	 * adds to the overall total.
	 */
	private Object reason;

	public CurrencyAlteredReason(ICurrency amount, Object reason) {
		this.amount = amount;
		this.reason = reason;
	}

	/**
	 * @return amount
	 */
	public ICurrency getAmount() {
		return amount;
	}

	/**
	 * @return reason
	 */
	public Object getReason() {
		return reason;
	}

}
