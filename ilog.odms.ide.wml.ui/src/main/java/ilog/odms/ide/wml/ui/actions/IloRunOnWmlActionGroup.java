package ilog.odms.ide.wml.ui.actions;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;
import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.actions.IloActionUtil;
import ilog.odms.ide.ui.actions.IloSelectionDispatchAction;
import ilog.odms.ide.ui.util.IloSelectionUtil;
import ilog.odms.ide.wml.ui.WmlUIMessages;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchSite;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.Page;

/**
 * Implements the sub menu entries for the run on Wml functionality
 */
public class IloRunOnWmlActionGroup extends ActionGroup {

	/** Id of the run on Wml group used in the context menu. */
	public static final String GROUP_RUN_ON_Wml = "group.runOnWmlConfig"; //$NON-NLS-1$
	/** Id of the run on Wml dynamic sub menu used in the context menu. */
	public static final String GROUP_RUN_ON_Wml_SUB_MENU_ID = "ilog.odms.ide.wml.ui.actions.run_on_Wml_dynamic_sub_menu"; //$NON-NLS-1$

	/** Action for running non default run configurations on Wml. */
	private final IloSelectionDispatchAction _runThisOnWml;
	/** Action for running non default run configurations on Wml. */
	private final IloSelectionDispatchAction _runAllOnWml;
	/** Action for running default run configurations on Wml. */
	private final IloSelectionDispatchAction _runDefaultRunConfigOnWmlAction;
	/** Dynamic sub menu used for the run on Wml. */
	private final IMenuManager _runRunOnWmlDynamicSubMenu;

	/**
	 * Kept so the per-run-configuration actions built for the dynamic sub menu get the same site
	 * as the fixed actions.
	 */
	private final IWorkbenchSite _site;

	/**
	 * Creates an instance of {@link IloRunOnWmlActionGroup} for a {@link IViewPart}.
	 * 
	 * @param part
	 *            the {@link IViewPart} on which the action groupe works
	 */
	public IloRunOnWmlActionGroup(IViewPart part) {
		this(part.getSite());
	}

	/**
	 * Creates an instance of {@link IloRunOnWmlActionGroup} for a {@link Page}.
	 * 
	 * @param page
	 *            the {@link Page} on which the action groupe works
	 */
	public IloRunOnWmlActionGroup(Page page) {
		this(page.getSite());
	}

	/**
	 * Creates an instance of {@link IloRunOnWmlActionGroup} for a given {@link IWorkbenchSite}.
	 * 
	 * @param site
	 *            the {@link IWorkbenchSite} on which the action group works
	 */
	private IloRunOnWmlActionGroup(IWorkbenchSite site) {
		_site = site;
		_runThisOnWml = new IloRunThisOnWmlAction(_site);
		_runAllOnWml = new IloRunThisOnWmlAction(_site);
		_runDefaultRunConfigOnWmlAction = new IloRunRunConfigOnWmlAction(_site, true, false);
		_runRunOnWmlDynamicSubMenu = new MenuManager(WmlUIMessages.menuDynamicRunOnWml,
				GROUP_RUN_ON_Wml_SUB_MENU_ID);
	}

	@Override
	public void fillContextMenu(IMenuManager menu) {
		// The cast assumes the context always carries a structured selection; any other selection
		// type fails here with a ClassCastException.
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
		// Both actions are refreshed on every menu fill, because their enabled state and text are
		// derived from the selection at the moment the menu opens.
		_runDefaultRunConfigOnWmlAction.selectionChanged(selection);
		_runAllOnWml.selectionChanged(selection);
		// A selection of run configurations (element type 9) gets the single run action; anything
		// else gets the sub menu listing the project's run configurations.
		if (IloSelectionUtil.isARunConfigurationOrChildren(selection)
				|| IloSelectionUtil.allElementsAreOfType(selection, new int[] { 9 })) {
			_runThisOnWml.selectionChanged(selection);
			menu.appendToGroup("group.runConfig", _runThisOnWml); //$NON-NLS-1$
		} else {
			updateDynamicRunRunConfigSubMenu(selection);
			menu.appendToGroup("group.runConfig", _runRunOnWmlDynamicSubMenu); //$NON-NLS-1$
		}
	}

	/**
	 * Updates the dynamic sub menu with the run configurations of the enclosing project.
	 * 
	 * @param selection
	 */
	private void updateDynamicRunRunConfigSubMenu(IStructuredSelection selection) {
		// Cleared first because the same menu manager is reused across menu openings; without
		// this, entries from an earlier selection would pile up.
		_runRunOnWmlDynamicSubMenu.removeAll();
		try {
			IloProject project = IloSelectionUtil.getEnclosingProject(selection);
			if (project instanceof IloRunConfigContainer) {
				IloRunConfig[] rcs = ((IloRunConfigContainer) project).getRunConfigs();
				// A project with no run configurations adds nothing here, so the finally block
				// leaves only the placeholder entry.
				if (rcs.length > 0) {
					_runRunOnWmlDynamicSubMenu.add(_runDefaultRunConfigOnWmlAction);
					_runRunOnWmlDynamicSubMenu.add(new Separator());
					for (int i = 0; i < rcs.length; i++) {
						IloRunConfig rc = rcs[i];
						IloRunRunConfigOnWmlAction runAction = new IloRunRunConfigByNameOnWmlAction(_site,
								rc.getElementName(), IloActionUtil.decorate(rc), false);
						_runRunOnWmlDynamicSubMenu.add(runAction);
					}
				}
			}
		} catch (IloProjectModelException e) {
			// Cleared again so a failure part way through the loop does not leave a partly filled
			// list.
			_runRunOnWmlDynamicSubMenu.removeAll();
			IloUIPlugin.getPlugin().getLogStatusHandler().handle(e);
		} finally {
			// Runs on success, on an empty project and on failure alike, so the sub menu is never
			// shown without entries.
			if (_runRunOnWmlDynamicSubMenu.isEmpty()) {
				_runRunOnWmlDynamicSubMenu.add(IloActionUtil.NOOP_ACTION);
			}
		}
	}
}
