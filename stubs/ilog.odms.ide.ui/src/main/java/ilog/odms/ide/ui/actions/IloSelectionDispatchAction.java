/*
 * Stand-in for the host IDE (see README): an action of a workbench site, told of a selection
 * by its group and run on the site's selection.
 */
package ilog.odms.ide.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;

public abstract class IloSelectionDispatchAction extends Action {

	private final IWorkbenchSite _site;

	protected IloSelectionDispatchAction(IWorkbenchSite site) {
		_site = site;
	}

	public ISelection getSelection() {
		return _site.getSelectionProvider().getSelection();
	}

	public Shell getShell() {
		return _site.getShell();
	}

	public void selectionChanged(IStructuredSelection selection) {
	}

	@Override
	public void run() {
		if (getSelection() instanceof IStructuredSelection) {
			run((IStructuredSelection) getSelection());
		}
	}

	public void run(IStructuredSelection selection) {
	}
}
