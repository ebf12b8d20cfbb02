/*
 * Stand-in for the host IDE (see README): the host's status handler. Each status goes to the
 * Eclipse log of the plug-in that made the handler and, for a dialog handler, to an error
 * dialog shown from the UI thread, whatever thread reports it.
 */
package ilog.odms.ide.ui.util;

import ilog.odms.ide.ui.IloUIPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.widgets.Display;

public class IloStatusHandler {

	private final Plugin _plugin;
	private final boolean _showDialog;

	public IloStatusHandler(Plugin plugin, boolean showDialog) {
		_plugin = plugin;
		_showDialog = showDialog;
	}

	public void handle(Exception e) {
		handle(new Status(IStatus.ERROR, _plugin.getBundle().getSymbolicName(), e.getLocalizedMessage(), e));
	}

	public void handleError(Exception e) {
		handle(e);
	}

	public void handleError(String message) {
		handle(new Status(IStatus.ERROR, _plugin.getBundle().getSymbolicName(), message));
	}

	private void handle(IStatus status) {
		_plugin.getLog().log(status);
		if (_showDialog) {
			Display.getDefault().syncExec(() -> ErrorDialog.openError(IloUIPlugin.getActiveWorkbenchShell(), null, null, status));
		}
	}
}
