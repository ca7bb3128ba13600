/*
 * Callback that HeartBeat makes once, on its own thread, when that thread starts.
 */
package com.ralmeria.push;

public interface HeartBeatObserver {
	void onHeartBeat();
}
