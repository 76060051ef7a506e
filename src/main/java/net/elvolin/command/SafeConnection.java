/*
 * Wraps a web socket connection so that every call tolerates a null connection. Setters and closes
 * then do nothing, and getters return 0, null or false. Sends are skipped unless the connection is
 * open, and any exception a send throws is swallowed, so callers never see send failures.
 */
package net.elvolin.command;

import org.eclipse.jetty.websocket.WebSocket.Connection;

public class SafeConnection implements Connection {
	private Connection conn;
	
	public SafeConnection(Connection conn) {
		this.conn = conn;
	}
	
	@Override
	public void close() {
		if(conn != null) {
			conn.close();
		}
	}

	@Override
	public void close(int closeCode, String message) {
		if(conn != null) {
			conn.close(closeCode,message);
		}
	}

	@Override
	public void disconnect() {
		if(conn != null) {
			conn.disconnect();			
		}
	}

	@Override
	public int getMaxBinaryMessageSize() {
		if(conn != null) {
			return conn.getMaxBinaryMessageSize();
		}
		
		// With no connection, every size and idle limit reads as 0.
		return 0;
	}

	@Override
	public int getMaxIdleTime() {
		if(conn != null) {
			return conn.getMaxIdleTime();
		}
		
		return 0;
	}

	@Override
	public int getMaxTextMessageSize() {
		if(conn != null) {
			return conn.getMaxTextMessageSize();
		}
		
		return 0;
	}

	@Override
	public String getProtocol() {
		if(conn != null) {
			return conn.getProtocol();
		}
		
		return null;
	}

	@Override
	public boolean isOpen() {
		if(conn != null) {
			return conn.isOpen();
		}
		
		// A null connection counts as closed, which also keeps both sendMessage overloads from
		// sending anything.
		return false;
	}

	@Override
	public void sendMessage(String data) {
		// Checking isOpen first skips sending on a closed connection. A failure during the send
		// itself is still caught and dropped.
		if(conn != null && conn.isOpen()) {
			try {
				conn.sendMessage(data);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void sendMessage(byte[] data, int offset, int length) {		
		if(conn != null && conn.isOpen()) {
			try {
				conn.sendMessage(data, offset, length);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void setMaxBinaryMessageSize(int size) {
		if(conn != null) {
			conn.setMaxBinaryMessageSize(size);
		}
	}

	@Override
	public void setMaxIdleTime(int ms) {
		if(conn != null) {
			conn.setMaxIdleTime(ms);
		}
	}

	@Override
	public void setMaxTextMessageSize(int size) {
		if(conn != null) {
			conn.setMaxTextMessageSize(size);
		}
	}

}
