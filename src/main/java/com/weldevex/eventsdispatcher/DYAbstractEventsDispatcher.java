/*
 * Base class for the SDK's event consumers, plus a static fan-out. register stores each consumer
 * in a concurrent map keyed by getName(). dispatch passes an event through the anonymous
 * mEventsDispatcher to every stored consumer in turn, on the caller's thread. A second consumer
 * registered under an existing name replaces the first.
 */
package com.weldevex.eventsdispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A part that takes the SDK's events. mEventsDispatcher hands each event to every registered
 * part; a part registered again under the same name replaces the earlier one.
 */
public abstract class DYAbstractEventsDispatcher
{
	private static final Map<String, DYAbstractEventsDispatcher> sRegistered = new ConcurrentHashMap<>();

	protected static final DYAbstractEventsDispatcher mEventsDispatcher = new DYAbstractEventsDispatcher()
	{
		@Override
		public void onEvent(DYEventMsgHolder eventHolder)
		{
			// Iterating a ConcurrentHashMap's values is weakly consistent, so a consumer
			// registered during a dispatch may or may not get that event, and no
			// ConcurrentModificationException is raised.
			for (DYAbstractEventsDispatcher dispatcher : sRegistered.values())
				dispatcher.onEvent(eventHolder);
		}

		@Override
		public String getName()
		{ return "DYEventsDispatcher"; }
	};

	public abstract void onEvent(DYEventMsgHolder eventHolder);

	public abstract String getName();

	/**
	 * The name must be non-null, since ConcurrentHashMap rejects null keys.
	 */
	public static void register(DYAbstractEventsDispatcher dispatcher)
	{ sRegistered.put(dispatcher.getName(), dispatcher); }

	/**
	 * Hands the event to every registered part.
	 */
	public static void dispatch(DYEventMsgHolder eventHolder)
	{ mEventsDispatcher.onEvent(eventHolder); }
}
