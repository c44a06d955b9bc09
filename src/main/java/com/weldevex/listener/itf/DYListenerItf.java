/*
 * Callback the app implements to learn each time the section becomes ready, and in which state.
 */
package com.weldevex.listener.itf;

import com.weldevex.state.DYExperimentsState;

/**
 * The app's listener, told each time the section is ready.
 */
public interface DYListenerItf
{
	void experimentsReadyWithState(DYExperimentsState state);
}
