/*
 * Receives notice from MailCache when a message is sent, deleted or expired.
 */
package net.elvolin.state.mail;

public interface IMailListener {
	public void mailSent(Mail m);
	
	public void mailDeleted(Mail m);
	public void mailExpired(Mail m);
}
