/*
 * Stand-in for the host IDE (see README): the host's UI plug-in, with the services that the
 * WML plug-in asks of it.
 */
package ilog.odms.ide.ui;

import ilog.odms.ide.ui.util.IloStatusHandler;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class IloUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "ilog.odms.ide.ui"; //$NON-NLS-1$

	private static IloUIPlugin _plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		_plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		_plugin = null;
		super.stop(context);
	}

	public static IloUIPlugin getPlugin() {
		return _plugin;
	}

	public IloStatusHandler getLogStatusHandler() {
		return new IloStatusHandler(this, false);
	}

	public static IWorkbenchWindow getActiveWorkbenchWindow() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	}

	public static Shell getActiveWorkbenchShell() {
		IWorkbenchWindow window = getActiveWorkbenchWindow();
		return window == null ? null : window.getShell();
	}

	/**
	 * A colour shared through the JFace colour registry, so nobody disposes it.
	 */
	public static Color getTextColor(RGB rgb) {
		ColorRegistry registry = JFaceResources.getColorRegistry();
		String key = rgb.toString();
		if (!registry.hasValueFor(key)) {
			registry.put(key, rgb);
		}
		return registry.get(key);
	}

	/**
	 * Opens the file in the editor registered for its name, from the UI thread; name is what
	 * a failure is logged under.
	 */
	public void openFileInUIThread(IFile file, String name, boolean activate) {
		Display.getDefault().asyncExec(() -> {
			try {
				IDE.openEditor(getActiveWorkbenchWindow().getActivePage(), file, activate);
			} catch (PartInitException e) {
				getLogStatusHandler().handleError(name + ": " + e.getLocalizedMessage()); //$NON-NLS-1$
			}
		});
	}
}
