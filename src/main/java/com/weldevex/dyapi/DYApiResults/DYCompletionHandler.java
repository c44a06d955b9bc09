/*
 * Gives every result callback type one shared single-thread executor, so results handed to it run
 * one at a time in the order they were submitted.
 */
package com.weldevex.dyapi.DYApiResults;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the result callbacks: results are handed to the app on one shared executor, in order.
 */
public abstract class DYCompletionHandler
{
	protected static final ExecutorService sCompletionHandlerExecutor = Executors.newSingleThreadExecutor();
}
