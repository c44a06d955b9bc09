/*
 * Wraps a Java-WebSocket client so that every connection event reaches the listener on the UI
 * thread. The library's callbacks call report, which posts a runnable mapping an event code to the
 * matching listener method. connectAsynchronously replaces mClient with a new socket each time,
 * and disconnect clears mClient before closing, so that socket's close is not reported. Errors
 * before the socket opens, including a malformed URL, are reported as a connection error.
 */
package com.weldevex.wsclient;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.threads.DYRunnable;
import com.weldevex.ui.DYUiThreadExecutor;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket connection to the mobile connector that reports to its listener on the UI thread.
 */
public class DYWebSocketClient
{
	private static final int CONNECTED = 0;
	private static final int MESSAGE = 1;
	private static final int DISCONNECTED = 2;
	private static final int CONNECT_ERROR = 3;

	private final DYWebSocketListener mListener;
	private WebSocketClient mClient;

	public DYWebSocketClient(DYWebSocketListener listener)
	{ mListener = listener; }

	private void report(final int what, final String message)
	{
		DYUiThreadExecutor.post(new DYRunnable("DYWebSocketClient")
		{
			@Override
			public void onRun()
			{
				// Any code other than the three named ones, which here means CONNECT_ERROR,
				// reaches the error callback.
				switch (what)
				{
					case CONNECTED: mListener.webSocketOnConnected(); break;
					case MESSAGE: mListener.webSocketOnTextMessage(message); break;
					case DISCONNECTED: mListener.webSocketOnDisconnected(); break;
					default: mListener.webSocketOnConnectError();
				}
			}
		});
	}

	/**
	 * Starts connecting to the url (ws://host:port) and returns at once.
	 */
	public void connectAsynchronously(String url)
	{
		try
		{
			mClient = new WebSocketClient(new URI(url))
			{
				@Override
				public void onOpen(ServerHandshake handshake)
				{ report(CONNECTED, null); }

				@Override
				public void onMessage(String message)
				{ report(MESSAGE, message); }

				@Override
				public void onClose(int code, String reason, boolean remote)
				{
					// A socket closed by disconnect() is no longer mClient and reports nothing.
					if (mClient == this)
						report(DISCONNECTED, null);
				}

				@Override
				public void onError(Exception e)
				{
					DYLogger.e(e, "DYWebSocketClient error");
					// An error on an open socket is only logged and is not reported to the
					// listener.
					if (!isOpen())
						report(CONNECT_ERROR, null);
				}
			};
			mClient.connect();
		}
		catch (Exception e)
		{
			DYLogger.e(e, "DYWebSocketClient bad url ", url);
			report(CONNECT_ERROR, null);
		}
	}

	/**
	 * Sends the text when the socket is open.
	 */
	public void sendMessage(String message)
	{
		// Messages sent before the connection opens or after it closes are dropped without notice.
		if (mClient != null && mClient.isOpen())
			mClient.send(message);
	}

	/**
	 * Closes the socket; its close is not reported to the listener.
	 */
	public void disconnect()
	{
		WebSocketClient client = mClient;
		// Clearing the field before close makes onClose see that its socket is no longer current.
		mClient = null;
		if (client != null)
			client.close();
	}
}
