/*
 * Drives the OPL Projects view's context menu in the running workbench to check the Run on WML
 * entries. It checks that the labels flag missing cloud settings and that a run with no settings
 * opens the settings page. It also checks that the labels lose that flag once settings are stored,
 * and that an explicitly built action stays disabled for a project selection. The view and menu
 * helpers are also called by the run tests of this package.
 */
package ilog.odms.ide.wml.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.internal.core.IloProjectImpl;
import ilog.odms.ide.ui.views.OplProjectsView;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/**
 * J5: the Run on WML entries of the OPL Projects view's context menu, as the view fills it
 * with the plug-in's action group.
 */
public class RunOnWmlMenuTest {

	/**
	 * Opens the view, or brings it forward, then refreshes and expands its tree so that projects
	 * the test has just created show up with their run configurations.
	 */
	static OplProjectsView showProjectsView() throws Exception {
		OplProjectsView view = (OplProjectsView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(OplProjectsView.ID);
		view.getViewer().refresh();
		view.getViewer().expandAll();
		return view;
	}

	static IContributionItem[] contextMenu(OplProjectsView view, Object... selection) {
		// fillContextMenu is given only the menu, so the entries it adds depend on the selection
		// set here. A new MenuManager on each call keeps earlier items out.
		view.getViewer().setSelection(new StructuredSelection(selection));
		MenuManager menu = new MenuManager();
		view.fillContextMenu(menu);
		return menu.getItems();
	}

	/**
	 * The run configuration of that project, as the projects view shows it.
	 */
	static IloRunConfig runConfig(String projectName, String name) throws Exception {
		// Wraps the workspace project on each call and looks the configuration up by name. The
		// result serves as a menu selection, and its project element serves as one too.
		return new IloProjectImpl(ResourcesPlugin.getWorkspace().getRoot().getProject(projectName)).getRunConfig(name);
	}

	@Test
	public void projectMenuListsItsRunConfigurationsAndRunningFirstAsksForTheSettings() throws Exception {
		// Clearing the settings first makes the labels carry the no-settings suffix whatever
		// earlier tests stored.
		WmlTestSupport.clearSettings();
		WmlTestSupport.createOplProject("menus", "Configuration1", "Configuration2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		OplProjectsView view = showProjectsView();
		Object project = runConfig("menus", "Configuration1").getProjectElement(); //$NON-NLS-1$ //$NON-NLS-2$

		IContributionItem[] items = contextMenu(view, project);
		// The WML submenu is expected at position 1 of the filled project menu.
		IMenuManager subMenu = (IMenuManager) items[1];
		assertEquals(IloRunOnWmlActionGroup.GROUP_RUN_ON_Wml_SUB_MENU_ID, subMenu.getId());
		IContributionItem[] entries = subMenu.getItems();
		// Four entries: the default-configuration run, a separator, then one entry per
		// configuration of the project, with the default one marked.
		assertEquals(4, entries.length);
		assertEquals("Run Default Run Configuration on WML (no cloud settings yet)", label(entries[0])); //$NON-NLS-1$
		assertTrue(entries[1].isSeparator());
		assertEquals("Run Configuration1 (default) on WML (no cloud settings yet)", label(entries[2])); //$NON-NLS-1$
		assertEquals("Run Configuration2 on WML (no cloud settings yet)", label(entries[3])); //$NON-NLS-1$

		IContributionItem[] configurationItems = contextMenu(view, runConfig("menus", "Configuration2")); //$NON-NLS-1$ //$NON-NLS-1$
		// For a run-configuration selection, position 1 holds a single action rather than a
		// submenu.
		IloRunThisOnWmlAction runThis = (IloRunThisOnWmlAction) ((ActionContributionItem) configurationItems[1]).getAction();
		assertEquals("Run this run configuration on WML (no cloud settings yet)", runThis.getText()); //$NON-NLS-1$
		assertTrue(runThis.isEnabled());

		// Each dialog the run opens is handed to Shell::close. Exactly one is expected, the
		// settings page, recognised by its info text.
		List<String> dialogs = WmlTestSupport.withDialogs(runThis::run, Shell::close);
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).contains(WmlUIMessages.WmlPreferencePage_info));

		// With an API key stored and COS off, the rebuilt menus drop the suffix from all three
		// labels checked below.
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		entries = ((IMenuManager) contextMenu(view, project)[1]).getItems();
		assertEquals("Run Default Run Configuration on WML|Run Configuration1 (default) on WML|Run this run configuration on WML", //$NON-NLS-1$
				label(entries[0]) + '|' + label(entries[2]) + '|' + label(contextMenu(view, runConfig("menus", "Configuration2"))[1])); //$NON-NLS-1$ //$NON-NLS-2$

		// Built directly with both flags false, the action does not enable for a project
		// selection, unlike the menu's entries.
		IloRunRunConfigOnWmlAction explicit = new IloRunRunConfigOnWmlAction(view.getSite(), false, false);
		view.getViewer().setSelection(new StructuredSelection(project));
		explicit.selectionChanged(new StructuredSelection(project));
		assertFalse(explicit.isEnabled());
	}

	private static String label(IContributionItem item) {
		return ((ActionContributionItem) item).getAction().getText();
	}
}
