/*
 * A checked exception carrying the reason a quest cannot begin; both getReason and getMessage
 * return that reason.
 */
package net.elvolin.state.quest;

public class QuestCannotBeginException extends Exception {
	private String reason;
	
	/**
	 * @return the reason
	 */
	public String getReason() {
		return reason;
	}

	public QuestCannotBeginException(String reason) {
		this.reason = reason;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Throwable#getMessage()
	 */
	@Override
	public String getMessage() {
		return reason;
	}
}
