/* Stand-in for the maker's RCP framework (org.corebounce): how a runnable is scheduled. */
package org.corebounce.threads;

public enum Exec {
	/** the caller waits until the runnable has run */
	SYNC,
	/** the runnable is queued and the caller goes on */
	ASYNC
}
