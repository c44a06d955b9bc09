/*
 * Process-wide, volatile record of the latest section load outcome, starting as DY_NOT_READY until
 * something sets it.
 */
package com.weldevex.state;

/**
 * The state of the latest section load.
 */
public class DYStateHandler
{
	private static volatile DYExperimentsState sState = DYExperimentsState.DY_NOT_READY;

	public static DYExperimentsState getState()
	{ return sState; }

	public static void setState(DYExperimentsState state)
	{ sState = state; }
}
