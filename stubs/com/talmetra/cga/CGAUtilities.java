/* Stand-in for the rule engine's utilities (com.talmetra.cga, another part of the product). */
package com.talmetra.cga;

import org.corebounce.rcp.AutoExit;

/** Keeps the immediate-mode setting at hand, so rule generation does not read the store each time. */
public final class CGAUtilities {

	private static boolean immediateMode;

	private CGAUtilities() {
	}

	/** Reads the setting anew from the preference store it lives in. */
	public static void updateImmediateModeCachedValue() {
		immediateMode = AutoExit.getPreferenceStore().getBoolean("immediateMode");
	}

	public static boolean isImmediateMode() {
		return immediateMode;
	}
}
