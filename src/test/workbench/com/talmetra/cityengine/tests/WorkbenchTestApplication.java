package com.talmetra.cityengine.tests;

import com.talmetra.cityengine.DevelopmentApplication;
import com.talmetra.formats.webgl.WebGLTests;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/**
 * Starts the real development workbench and, once its window is up, runs the public void test
 * methods of the suites on the display thread, in name order, closing the editors after each.
 * Prints "N passed, N failed"; the exit status is 1 when one failed. The application argument
 * names the suites to run (all when none is named); a suite whose name starts with "Exit" ends
 * the workbench itself (when it fails to, the runner does).
 */
public class WorkbenchTestApplication implements IApplication {

	/**
	 * Exit suites come last, because each ends the workbench and the runner stops after the first
	 * one that runs.
	 */
	private static final List<Class<?>> SUITES = List.of(WorkbenchTests.class, WebGLTests.class, UpdateTests.class, ExitTests.class, ExitSaveTests.class);
	private static Throwable shellFailure;
	private int passed;
	private int failed;

	@Override
	public Object start(IApplicationContext context) throws Exception {
		// The arguments are simple suite names; an empty array runs every suite.
		List<String> names = Arrays.asList((String[]) context.getArguments().get(IApplicationContext.APPLICATION_ARGS));
		// start blocks below in the workbench's event loop, so the tests are driven from another
		// thread. As a daemon, a thread still waiting does not keep the JVM alive.
		Thread runner = new Thread(() -> runSuites(names), "in-program tests");
		runner.setDaemon(true);
		runner.start();
		Object result = new DevelopmentApplication().start(context);
		// The runner gets at most ten seconds after the workbench ends, and the counts are printed
		// regardless.
		runner.join(10_000);
		System.out.println(passed + " passed, " + failed + " failed");
		// A run with no passes fails too, so an unknown suite name cannot pass by running nothing.
		return failed > 0 || passed == 0 ? Integer.valueOf(1) : result;
	}

	private void runSuites(List<String> names) {
		// Poll until the workbench is running and has an active window; ready checks this on the
		// display thread.
		while (!PlatformUI.isWorkbenchRunning() || !ready()) {
			sleep(500);
		}
		sleep(2000);
		Display display = PlatformUI.getWorkbench().getDisplay();
		for (Class<?> suite : SUITES) {
			if (!names.isEmpty() && !names.contains(suite.getSimpleName())) {
				continue;
			}
			// getMethods returns public methods in no set order, so they are sorted by name to
			// make the order fixed.
			Method[] methods = suite.getMethods();
			Arrays.sort(methods, Comparator.comparing(Method::getName));
			for (Method method : methods) {
				if (method.getName().startsWith("test")) {
					display.syncExec(() -> run(suite, method));
				}
			}
			// After an Exit suite the workbench is closing or gone, so no further suite can run.
			if (suite.getSimpleName().startsWith("Exit")) {
				return;
			}
		}
		// Closing ends the event loop that start is waiting in.
		display.syncExec(() -> PlatformUI.getWorkbench().close());
	}

	private static boolean ready() {
		boolean[] ready = new boolean[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> ready[0] = PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null);
		return ready[0];
	}

	private void run(Class<?> suite, Method method) {
		String name = suite.getSimpleName() + "." + method.getName();
		Display display = Display.getCurrent();
		Shell main = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		// a dialog that a failed check left open is closed, so the run goes on
		Runnable watchdog = () -> Arrays.stream(display.getShells()).filter(s -> s != main && s.isVisible()).forEach(Shell::close);
		// After 30 seconds the watchdog closes leftover dialogs; it is cancelled below with
		// timerExec(-1).
		display.timerExec(30_000, watchdog);
		try {
			// whenShellOpens fails inside a timer, where no exception reaches invoke, so the
			// failure is passed on through this field, which is reset for every test.
			shellFailure = null;
			method.invoke(suite.getConstructor().newInstance());
			if (shellFailure != null) {
				// Wrapped so it is reported like an exception thrown by the test itself.
				throw new InvocationTargetException(shellFailure);
			}
			passed++;
			System.out.println("PASS " + name);
		} catch (InvocationTargetException e) {
			failed++;
			System.out.println("FAIL " + name + ": " + e.getCause());
			e.getCause().printStackTrace(System.out);
		} catch (ReflectiveOperationException e) {
			failed++;
			System.out.println("FAIL " + name + ": " + e);
		}
		display.timerExec(-1, watchdog);
		if (!PlatformUI.getWorkbench().isClosing()) {
			// false closes dirty editors without saving and without a prompt.
			WorkbenchTests.page().closeAllEditors(false);
			if (suite.getSimpleName().startsWith("Exit")) {
				// An Exit test that did not end the workbench is closed here, so the run still
				// ends.
				PlatformUI.getWorkbench().close();
			}
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
	}

	// --- for the tests, on the display thread

	/** Runs the display's events until the condition holds; fails after ten seconds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 10_000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// When no event is pending, a 20 ms timer wakes sleep, so conditions that change
			// without events, such as files or other threads, are checked again.
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> { });
				display.sleep();
			}
		}
	}

	/** Hands the next shell that opens to the action; when it fails, the shell is closed and the test fails. */
	public static void whenShellOpens(Consumer<Shell> action) {
		Display display = Display.getCurrent();
		// A shell counts as new if it is missing from this snapshot.
		List<Shell> before = Arrays.asList(display.getShells());
		display.timerExec(200, new Runnable() {
			@Override
			public void run() {
				// This checks every 200 ms until a new visible shell appears. The timer also runs
				// inside a modal dialog's own event loop, which the test's call opened.
				Shell shell = Arrays.stream(display.getShells()).filter(s -> !before.contains(s) && s.isVisible()).findFirst().orElse(null);
				if (shell != null) {
					try {
						action.accept(shell);
					} catch (RuntimeException | Error e) {
						// Closing the shell returns control from the modal dialog; the stored
						// failure then fails the test in run.
						shellFailure = e;
						shell.close();
					}
				} else {
					display.timerExec(200, this);
				}
			}
		});
	}

	public static void check(boolean condition, String message) {
		if (!condition) {
			throw new AssertionError(message);
		}
	}

	@Override
	public void stop() {
	}
}
