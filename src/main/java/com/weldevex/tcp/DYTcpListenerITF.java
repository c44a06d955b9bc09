/*
 * Callbacks for a TCP connection to the mobile connector: each received message, plus open and
 * close.
 */
package com.weldevex.tcp;

/**
 * Listener of a TCP connection to the mobile connector.
 */
public interface DYTcpListenerITF
{
	void callbackMessageReceiver(String message);

	void connectionOpened();

	void connectionClosed();
}
