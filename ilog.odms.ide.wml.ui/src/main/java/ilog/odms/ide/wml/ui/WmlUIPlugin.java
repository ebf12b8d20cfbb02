package ilog.odms.ide.wml.ui;

import ilog.odms.ide.ui.util.IloStatusHandler;
import ilog.odms.ide.wml.ui.views.WmlView;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in's activator: its preference store, its status handlers, the connection settings
 * and the jobs view.
 */
public class WmlUIPlugin extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "ilog.odms.ide.wml.ui"; //$NON-NLS-1$

	private static WmlUIPlugin _plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		// The instance is set only after super.start() returns, so getPlugin() is null until then.
		_plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		// The instance is cleared before super.stop(), so callers during shutdown get null.
		_plugin = null;
		super.stop(context);
	}

	public static WmlUIPlugin getPlugin() {
		return _plugin;
	}

	/**
	 * Writes to the Eclipse log.
	 */
	public IloStatusHandler getLogStatusHandler() {
		// A new handler is created on each call; nothing is cached.
		return new IloStatusHandler(this, false);
	}

	/**
	 * Writes to the Eclipse log and shows an error dialog, from any thread.
	 */
	public IloStatusHandler getErrorDialogStatusHandler() {
		return new IloStatusHandler(this, true);
	}

	public Credentials getConnectionInfo() {
		return Credentials.getInstance();
	}

	/**
	 * The jobs view of the active page, opened if it was not; to be called from the UI thread.
	 */
	public WmlView getView() {
		try {
			// When the view cannot be created, the error is logged and null is returned.
			return (WmlView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.showView(WmlView.ID_WML_VIEW);
		} catch (PartInitException e) {
			getLogStatusHandler().handle(e);
			return null;
		}
	}
}
