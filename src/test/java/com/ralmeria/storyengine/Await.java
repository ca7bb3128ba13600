package com.ralmeria.storyengine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the main looper until done holds, for ten seconds at most. */
public final class Await {
	public static void until(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each 20 ms sleep, so a condition that already holds
		// returns at once. The main looper is idled every round so posted callbacks can make it
		// true, and the assertion fails once 10000 ms have passed.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
