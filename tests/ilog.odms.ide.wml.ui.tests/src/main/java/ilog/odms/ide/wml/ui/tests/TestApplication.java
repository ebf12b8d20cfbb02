package ilog.odms.ide.wml.ui.tests;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/**
 * Starts the workbench, runs AllTests in its UI thread once it is up, prints "N passed, N
 * failed", closes it and exits with 0 only when every test passed.
 */
public class TestApplication implements IApplication {

	@Override
	public Object start(IApplicationContext context) {
		Display display = PlatformUI.createDisplay();
		// An array so the UI-thread lambda can hand the result back.
		Result[] result = new Result[1];
		PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
			@Override
			public String getInitialWindowPerspectiveId() {
				return "org.eclipse.ui.resourcePerspective"; //$NON-NLS-1$
			}

			@Override
			public void postStartup() {
				// Deferred until start-up has finished. The tests run on the UI thread, which the
				// support methods need for Display.getCurrent.
				display.asyncExec(() -> {
					JUnitCore junit = new JUnitCore();
					junit.addListener(new TextListener(System.out));
					result[0] = junit.run(AllTests.class);
					System.out.println((result[0].getRunCount() - result[0].getFailureCount()) + " passed, " //$NON-NLS-1$
							+ result[0].getFailureCount() + " failed"); //$NON-NLS-1$
					// Pending UI work is run before closing so that nothing queued by the last
					// test runs against a closing workbench.
					WmlTestSupport.flush();
					PlatformUI.getWorkbench().close();
				});
			}
		});
		display.dispose();
		// A null result means the workbench ended before the tests ran, and that counts as a
		// failure.
		return result[0] != null && result[0].wasSuccessful() ? EXIT_OK : Integer.valueOf(1);
	}

	@Override
	public void stop() {
	}
}
