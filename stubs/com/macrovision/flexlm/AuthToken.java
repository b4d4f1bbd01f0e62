/* Stand-in for the licensing library (com.macrovision.flexlm): a licence token and the parameters of its request. */
package com.macrovision.flexlm;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.swt.widgets.Display;

/**
 * The request's parameters by name, and its outcome: a token with its expiry, or an exception.
 * It is the future of its request: get waits until it is done and throws the exception as the
 * cause of an ExecutionException.
 */
public class AuthToken extends HashMap<String, Object> implements Future<AuthToken> {

	private static final long serialVersionUID = 1L;

	public final String serviceURL;
	private String token;
	private long validTo;
	private Throwable exception;
	private boolean done;
	private Runnable pollProc;
	private int pollInterval = 20;

	public AuthToken(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	public String getString(String name) {
		Object value = get(name);
		return value != null ? value.toString() : null;
	}

	/** One of the values that repeated parameters joined with '&'. */
	public String getString(String name, int index) {
		String value = getString(name);
		return value != null ? value.split("&")[index] : null;
	}

	/**
	 * The library checks a licence out for the user of the token, and the licence server refuses
	 * it: the token ends with that refusal.
	 */
	public synchronized void setToken(Authorization.Module module, String token, long validTo) {
		this.token = token;
		this.validTo = validTo;
		setException(new FlexlmException(-5, "No such feature exists for the user."));
	}

	public String getToken() {
		return token;
	}

	public boolean hasToken() {
		return token != null;
	}

	public boolean isExpired() {
		return System.currentTimeMillis() > validTo;
	}

	/** A failure ends the request; null clears the last one. */
	public synchronized void setException(Throwable exception) {
		this.exception = exception;
		if (exception != null) {
			done();
		}
	}

	public Throwable getException() {
		return exception;
	}

	public synchronized void done() {
		done = true;
		notifyAll();
	}

	@Override
	public synchronized boolean isDone() {
		return done;
	}

	/** Run every interval milliseconds while get waits, so the waiting thread can keep working. */
	public void setPollProc(Runnable pollProc, int interval) {
		this.pollProc = pollProc;
		this.pollInterval = interval;
	}

	/**
	 * Waits until the request is done. Without a poll procedure, a wait on a display's thread keeps
	 * that display's events running, so a sign-in window opened on it can finish.
	 */
	@Override
	public AuthToken get() throws InterruptedException, ExecutionException {
		while (!isDone()) {
			Display display = Display.findDisplay(Thread.currentThread());
			if (pollProc != null) {
				pollProc.run();
			} else if (display != null) {
				while (display.readAndDispatch()) {
					// run the pending events
				}
			}
			synchronized (this) {
				if (!done) {
					wait(pollInterval);
				}
			}
		}
		if (exception != null) {
			throw new ExecutionException(exception);
		}
		return this;
	}

	@Override
	public AuthToken get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// Throws at once without waiting, whereas the Future contract has this method wait up to
		// the timeout and throw TimeoutException only if the request is still not done by then.
		throw new TimeoutException("Only the waiting get is offered");
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}
}
