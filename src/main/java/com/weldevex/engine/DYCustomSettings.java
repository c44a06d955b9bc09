/*
 * A mutable settings object with chained setters, handed to DYSettingsHandler through
 * DYEngine.setCustomSettings. Fields that are never set keep their localhost defaults, and the
 * example app overrides the server URL and connector port.
 */
package com.weldevex.engine;

/**
 * Where the SDK finds its servers: the edge server's URL and the mobile connector's host and
 * WebSocket port. The defaults name this device.
 */
public class DYCustomSettings
{
	private String mServerURL = "http://localhost:8080";
	private String mMobileConnectorHost = "localhost";
	private int mMobileConnectorWebSocketPort = 8081;

	/**
	 * @param serverURL - The edge server, e.g. "http://localhost:8080"
	 */
	public DYCustomSettings setServerURL(String serverURL)
	{ mServerURL = serverURL; return this; }

	/**
	 * @param host - The mobile connector host used by the dev-mode preview
	 * @param webSocketPort - Its WebSocket port
	 */
	public DYCustomSettings setMobileConnector(String host, int webSocketPort)
	{
		// Host and port are set together, so the pair always describes the same connector.
		mMobileConnectorHost = host;
		mMobileConnectorWebSocketPort = webSocketPort;
		return this;
	}

	public String getServerURL()
	{ return mServerURL; }

	public String getMobileConnectorHost()
	{ return mMobileConnectorHost; }

	public int getMobileConnectorWebSocketPort()
	{ return mMobileConnectorWebSocketPort; }
}
