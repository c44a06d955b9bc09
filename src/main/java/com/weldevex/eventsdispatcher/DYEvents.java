/*
 * The three event kinds carried by DYEventMsgHolder and handed to registered consumers.
 */
package com.weldevex.eventsdispatcher;

/**
 * The kinds of event handed between the SDK's parts.
 */
public enum DYEvents
{
	DY_ACTIVITY_LIFE_CYCLE_CHANGED,
	DY_GESTURE_RECOGNIZED,
	DY_STATE_CHANGED
}
