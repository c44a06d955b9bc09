/*
 * Outcome of a section load: fresh, served from cache after a server failure, or unavailable.
 */
package com.weldevex.state;

/**
 * What a section load gave: a fresh section, the cached one because the server failed, or nothing.
 */
public enum DYExperimentsState
{
	DY_READY_AND_UPDATED,
	DY_READY_LOCAL_CACHE,
	DY_NOT_READY
}
