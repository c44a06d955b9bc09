/*
 * Pairs an event kind with an untyped message. Consumers check getEventType first and then call
 * the matching getter, which casts the message. A getter that does not match the stored message's
 * class throws ClassCastException, and a null message comes back as null from any of them.
 */
package com.weldevex.eventsdispatcher;

import com.weldevex.eventsdispatcher.msgs.DYActivityLifeCycleChangedMsg;
import com.weldevex.eventsdispatcher.msgs.DYGestureRecognizedMsg;
import com.weldevex.eventsdispatcher.msgs.DYStateChangedMsg;

/**
 * One event: its kind and its message.
 */
public class DYEventMsgHolder
{
	private final DYEvents mEventType;
	private final Object mMsg;

	public DYEventMsgHolder(DYEvents eventType, Object msg)
	{
		mEventType = eventType;
		mMsg = msg;
	}

	public DYEvents getEventType()
	{ return mEventType; }

	public DYActivityLifeCycleChangedMsg getDYActivityLifeCycleChangedMsg()
	{ return (DYActivityLifeCycleChangedMsg) mMsg; }

	public DYGestureRecognizedMsg getDYGestureRecognized()
	{ return (DYGestureRecognizedMsg) mMsg; }

	public DYStateChangedMsg getDYStateChangedMsg()
	{ return (DYStateChangedMsg) mMsg; }
}
