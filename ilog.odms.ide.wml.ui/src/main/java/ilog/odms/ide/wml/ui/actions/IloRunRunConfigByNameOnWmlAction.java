package ilog.odms.ide.wml.ui.actions;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;
import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.util.IloSelectionUtil;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action for launching a run configuration on Wml given its name
 */
public class IloRunRunConfigByNameOnWmlAction extends IloRunRunConfigOnWmlAction {

	private String _rcName;
	private String _decorateRcName;

	/**
	 * @param site
	 *            the workbench site decorated
	 * @param rcName
	 *            the name of the run configuration
	 * @param decorateRcName
	 *            the decorated run configuration name
	 * @param shortMsg
	 *            <code>true</code> to attach a short message to the triggered action
	 */
	protected IloRunRunConfigByNameOnWmlAction(IWorkbenchSite site, String rcName, String decorateRcName,
			boolean shortMsg) {
		// Always explicit mode: the target comes from the stored name, not from the project's
		// default run configuration.
		super(site, false, shortMsg);
		_rcName = rcName;
		_decorateRcName = decorateRcName;
		// The text is computed once, here, from the connection state at construction time; it is
		// not recomputed when the selection changes.
		setText(getActionText());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ilog.odms.ide.wml.ui.actions.IloRunRunConfigOnWmlAction#getTarget(org.eclipse.jface.viewers.
	 * IStructuredSelection)
	 */
	@Override
	protected List<IloRunConfig> getTarget(IStructuredSelection selection) throws IloProjectModelException {
		assert (!selection.isEmpty());

		List<IloRunConfig> target = new ArrayList<IloRunConfig>();
		// Only the first element is used to find the project; the other selected elements are
		// ignored.
		IloProjectElement element = (IloProjectElement) selection.getFirstElement();
		// If the project is not a run configuration container, or the lookup fails, a null entry
		// is added to the list.
		target.add(getRunConfiguration(element.getProjectElement(), _rcName));
		return target;
	}

	/**
	 * Computes the menu text, depending on whether the Wml connection is valid.
	 */
	protected String getActionText() {
		Credentials ci = WmlUIPlugin.getPlugin().getConnectionInfo();
		if (ci.isWMLValid())
			return NLS.bind(WmlUIMessages.menuRunOnWmlRCS, _decorateRcName);
		else
			return NLS.bind(WmlUIMessages.menuRunOnWmlRCS_NoCloud, _decorateRcName);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * ilog.odms.ide.ui.actions.IloSelectionDispatchAction#selectionChanged(org.eclipse.jface.viewers.
	 * IStructuredSelection)
	 */
	@Override
	public void selectionChanged(IStructuredSelection selection) {
		// Unlike the base class, enabling does not depend on the named run configuration existing,
		// only on the selection staying within one project.
		setEnabled(IloSelectionUtil.containsElementsFromTheSameProject(selection));
	}

	/**
	 * Returns null when the project holds no run configurations or the lookup throws; the
	 * exception is logged, not propagated.
	 */
	private IloRunConfig getRunConfiguration(IloProject project, String rcName) {
		IloRunConfig rc = null;
		if (project instanceof IloRunConfigContainer) {
			try {
				rc = ((IloRunConfigContainer) project).getRunConfig(rcName);
			} catch (IloProjectModelException e) {
				IloUIPlugin.getPlugin().getLogStatusHandler().handle(e);
			}
		}
		return rc;
	}
}
