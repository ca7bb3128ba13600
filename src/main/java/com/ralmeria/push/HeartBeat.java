/*
 * Daemon thread that, when started, makes one onHeartBeat call on its observer and holds the
 * period for the observer to read.
 */
package com.ralmeria.push;

public class HeartBeat extends Thread {
	HeartBeatObserver observer;
	public int period;
	public HeartBeat(HeartBeatObserver ob,int period)
	{
		this.observer=ob;
		this.period=period;
		this.setDaemon(true);
	}

	@Override
	public void run() {
		super.run();

		observer.onHeartBeat();
	}

}
