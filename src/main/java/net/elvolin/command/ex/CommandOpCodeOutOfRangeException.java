/*
 * Checked exception for an op code outside 0x0000 to 0xFFFF, with a message showing the full code
 * in hex.
 */
package net.elvolin.command.ex;

public class CommandOpCodeOutOfRangeException extends Exception {
	
	private int opCode;
	
	public CommandOpCodeOutOfRangeException(int opCode) {
		super();
		
		this.opCode = opCode;
	}
	
	@Override
	public String getMessage() {
		StringBuilder hex = new StringBuilder(Integer.toHexString(opCode));
		
		// Pads to eight digits so the full int shows; 0x10000 gives "10000", then "00010000".
		while(hex.length() < 8) {
			hex.insert(0, "0");
		}
		
		return new StringBuilder("OpCode: '0x").append(hex.toString()).append("' out of range. Valid values are within 0x0000 and 0xFFFF.").toString();
	}
}
