/*
 * Callbacks a websocket client makes on connecting, on each text message, on a failed connect and
 * on disconnecting.
 */
package com.weldevex.wsclient;

/**
 * Listener of a DYWebSocketClient.
 */
public interface DYWebSocketListener
{
	void webSocketOnConnected();

	void webSocketOnTextMessage(String message);

	void webSocketOnConnectError();

	void webSocketOnDisconnected();
}
