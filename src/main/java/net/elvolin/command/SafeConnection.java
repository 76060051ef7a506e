package net.elvolin.command;

import org.eclipse.jetty.websocket.WebSocket.Connection;

/**
 * Wraps a connection that may be null. With no connection, actions do nothing and getters return
 * 0, null or false.
 */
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
	public void close(int arg0, String arg1) {
		if(conn != null) {
			conn.close(arg0,arg1);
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
		
		return false;
	}

	/**
	 * Sends only while the connection is open. Send failures are swallowed, so callers get no
	 * error.
	 */
	@Override
	public void sendMessage(String arg0) {
		if(conn != null && conn.isOpen()) {
			try {
				conn.sendMessage(arg0);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void sendMessage(byte[] arg0, int arg1, int arg2) {		
		// Same rule as the text send: skipped when closed, and failures are swallowed.
		if(conn != null && conn.isOpen()) {
			try {
				conn.sendMessage(arg0, arg1, arg2);
			} catch(Exception e) {
			}
		}
	}

	@Override
	public void setMaxBinaryMessageSize(int arg0) {
		if(conn != null) {
			conn.setMaxBinaryMessageSize(arg0);
		}
	}

	@Override
	public void setMaxIdleTime(int arg0) {
		if(conn != null) {
			conn.setMaxIdleTime(arg0);
		}
	}

	@Override
	public void setMaxTextMessageSize(int arg0) {
		if(conn != null) {
			conn.setMaxTextMessageSize(arg0);
		}
	}

}
