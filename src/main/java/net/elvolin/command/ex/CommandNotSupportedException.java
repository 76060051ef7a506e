/*
 * Unchecked exception for an op code this server does not support, with a message showing the code
 * in hex.
 */
package net.elvolin.command.ex;

public class CommandNotSupportedException extends RuntimeException {
	
	private int opCode;
	
	public CommandNotSupportedException(int opCode) {
		super();
		
		this.opCode = opCode;
	}
	
	@Override
	public String getMessage() {
		// Left-pads to four lowercase hex digits; 42 gives "2a", then "002a".
		StringBuilder hex = new StringBuilder(Integer.toHexString(opCode));
		
		while(hex.length() < 4) {
			hex.insert(0, "0");
		}
		
		return new StringBuilder("Command with OpCode: '0x").append(hex.toString()).append("' is not supported on this server.").toString();
	}
}
