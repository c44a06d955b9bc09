/*
 * Read access to the SDK's user id and to the JSON form of the user that is sent to the servers.
 */
package com.weldevex.userdata;

import org.json.JSONObject;

/**
 * The SDK's own data of the user.
 */
public interface DYInnerUserDataGetterItf
{
	String getUserID();

	/**
	 * The user's data as sent to the servers: uid and what identifyUser set.
	 */
	JSONObject toJson();
}
