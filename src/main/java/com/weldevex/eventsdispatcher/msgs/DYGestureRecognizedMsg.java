/*
 * Carries a recognised gesture; PREVIEW_EXP_GESTURE is the only kind, and DYShakeRecognizer raises
 * it on a shake.
 */
package com.weldevex.eventsdispatcher.msgs;

/**
 * A gesture of the user was recognised.
 */
public class DYGestureRecognizedMsg
{
	public enum DYGesture
	{
		PREVIEW_EXP_GESTURE
	}

	private final DYGesture mGesture;

	public DYGestureRecognizedMsg(DYGesture gesture)
	{ mGesture = gesture; }

	public DYGesture getGesture()
	{ return mGesture; }
}
