/* Stand-in for the maker's RCP framework (org.corebounce): thread helpers. */
package org.corebounce.threads;

public final class ThreadUtilities {

	private ThreadUtilities() {
	}

	/** Sleeps; an interrupt ends the sleep early and stays set on the thread. */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
