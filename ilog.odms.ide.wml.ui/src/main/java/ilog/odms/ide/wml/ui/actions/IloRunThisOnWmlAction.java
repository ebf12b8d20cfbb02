/*
 * Builds the list of run configurations to run on Wml from the current selection and keeps this
 * action's enabled state and label in step with it. selectionChanged first checks that the
 * selection has one of the accepted shapes, then calls getTarget, and the size of the resulting
 * list chooses a singular or plural label. The inherited run calls getTarget again when the action
 * fires, so the same expansion rules decide what is actually launched.
 */
package ilog.odms.ide.wml.ui.actions;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;
import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.util.IloSelectionUtil;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIImages;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action for running the selected run configurations, or all those of a selected project, on Wml.
 */
public class IloRunThisOnWmlAction extends IloRunRunConfigOnWmlAction {

	/**
	 * The one-argument super constructor leaves default mode and short message both false, so only
	 * this action's run-all behaviour differs from explicit mode.
	 */
	protected IloRunThisOnWmlAction(IWorkbenchSite site) {
		super(site);
		setImageDescriptor(WmlUIImages.RUN_ON_WML);
	}

	public IloRunThisOnWmlAction(IWorkbenchSite site, boolean shortMsg) {
		super(site, false, shortMsg);
		setImageDescriptor(WmlUIImages.RUN_ON_WML);
	}

	/**
	 * A count of 0 or 1 gives the "this" text and 2 or more gives the "those" text. A single
	 * selected element of type 2 or 8 replaces either with the "all" text, whatever the count.
	 */
	protected String getActionText(int rcNumber) {
		String what = rcNumber <= 1 ? WmlUIMessages.menuRun_This_OnWml : WmlUIMessages.menuRun_Those_OnWml;
		if (IloSelectionUtil.containsOneElement((IStructuredSelection) getSelection(), 2)
				|| IloSelectionUtil.containsOneElement((IStructuredSelection) getSelection(), 8)) {
			what = WmlUIMessages.menuRun_All_OnWml;
		}

		Credentials ci = WmlUIPlugin.getPlugin().getConnectionInfo();
		// With a valid connection and short messages on, the unbound menuRunOnWml text is returned
		// as is.
		if (ci.isWMLValid())
			return shortMessage() ? WmlUIMessages.menuRunOnWml : NLS.bind(WmlUIMessages.menuRunOnWml, what);
		else
			return NLS.bind(WmlUIMessages.menuRunOnWml_NoCloud, what);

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
		boolean enabled = false;
		List<IloRunConfig> rcs = new ArrayList<IloRunConfig>();
		// Any other selection shape leaves rcs as the empty list, so the action is disabled and
		// labelled as for a count of 0.
		if (IloSelectionUtil.containsOneElement(selection, 9)
				|| IloSelectionUtil.containsOneElement(selection, 8)
				|| IloSelectionUtil.containsOneElement(selection, 2)
				|| IloSelectionUtil.containsFileRefsFromTheSameParent(selection)
				|| IloSelectionUtil.allElementsAreOfType(selection, new int[] { 9 })) {
			try {
				rcs = getTarget(selection);
				if (rcs != null && !rcs.isEmpty()) {
					enabled = true;
				}
			} catch (IloProjectModelException e) {
				// After a failure rcs is still the empty list from above, so the label below uses
				// a count of 0.
				IloUIPlugin.getPlugin().getLogStatusHandler().handle(e);
			}
		}
		setEnabled(enabled);
		setText(getActionText(rcs.size()));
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
		List<IloRunConfig> target = new ArrayList<IloRunConfig>();

		assert (!selection.isEmpty());
		for (Iterator iterator = selection.iterator(); iterator.hasNext();) {
			IloProjectElement elt = (IloProjectElement) iterator.next();
			// Element types with no case here contribute nothing to the target list.
			switch (elt.getElementType()) {
			case 2:
			case 8:
				IloProject projectElement = elt.getProjectElement();
				if (projectElement instanceof IloRunConfigContainer) {
					IloRunConfigContainer rcc = (IloRunConfigContainer) projectElement;
					IloRunConfig[] rcArray = rcc.getRunConfigs();
					for (int i = 0; i < rcArray.length; i++) {
						IloRunConfig rc = rcArray[i];
						// contains relies on equals to drop duplicates. For example, selecting a
						// project with configurations A and B together with A itself yields [A,
						// B], not [A, B, A].
						if (!target.contains(rc))
							target.add(rc);
					}
				}
				break;
			case 9:
				if (!target.contains(elt))
					target.add((IloRunConfig) elt);
				break;
			case 10:
				// a file reference: run its parent run configuration
				IloRunConfig rc = (IloRunConfig) elt.getParent();
				if (!target.contains(rc))
					target.add(rc);
				break;
			}
		}
		return target;
	}
}
