/*
 * Stand-in for the host IDE (see README): an action of a workbench site, told of the site's
 * selection and run on it.
 */
package ilog.odms.ide.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchSite;

public abstract class IloSelectionDispatchAction extends Action implements ISelectionChangedListener {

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

	@Override
	public void selectionChanged(SelectionChangedEvent event) {
		if (event.getSelection() instanceof IStructuredSelection) {
			selectionChanged((IStructuredSelection) event.getSelection());
		}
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
