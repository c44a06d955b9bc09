/*
 * The helper call types, whose names DYImplHelperNetwork sends as the "call" field.
 */
package com.weldevex.ui.implhelper;

/**
 * The helper panel's calls to the server.
 */
public enum DY_CALL_TYPE
{
	IS_AUTHORIZED_CALL,
	AUDIENCES_CALL,
	VALIDATE_EVENT_CALL
}
