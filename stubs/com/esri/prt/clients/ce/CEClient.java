/* Stand-in for the procedural runtime client (com.esri.prt.clients.ce): the rule engine is not part of this build. */
package com.esri.prt.clients.ce;

public final class CEClient {

	private CEClient() {
	}

	/** The procedural runtime is an engine outside this build: there is nothing to start. */
	public static void init() {
	}
}
