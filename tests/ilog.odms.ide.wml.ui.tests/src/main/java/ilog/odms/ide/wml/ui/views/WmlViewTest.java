/*
 * Drives the jobs view through real runs started by RunOnWmlTest.run against the service at
 * WmlTestSupport.SERVICE, each test first writing the settings with configure. Rows are found by
 * their Project column, and jobs are selected through the view's tree viewer before a toolbar
 * action reads the selection. The tests cover the column layout, sorting, colours, refresh,
 * deletion, import of results and logs for inline and COS runs, and the Properties view. Each test
 * uses its own project name, so rows from earlier tests never match.
 */
package ilog.odms.ide.wml.ui.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.actions.RunOnWmlTest;
import ilog.odms.ide.wml.ui.client.Job;
import ilog.odms.ide.wml.ui.client.RestClient;
import ilog.odms.ide.wml.ui.preferences.WmlPreferenceConstants;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IStorageEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.PropertySheet;
import org.junit.Test;

/**
 * J8 to J12: the jobs view, its actions on the selected jobs and the Properties view.
 */
public class WmlViewTest {

	private static IWorkbenchPage page() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
	}

	/**
	 * Setting the selection queues UI work, so flush runs it before an action reads the selection
	 * or its enablement.
	 */
	private static WmlView select(Job... jobs) {
		WmlView view = WmlUIPlugin.getPlugin().getView();
		view.getTreeViewer().setSelection(new StructuredSelection(jobs));
		WmlTestSupport.flush();
		return view;
	}

	/**
	 * The view's toolbar action at that place: refresh, separator, delete, import results,
	 * import logs.
	 */
	private static IAction toolbarAction(WmlView view, int index) {
		// The cast holds only for real actions, so index 1, the separator, must not be passed.
		return ((ActionContributionItem) view.getViewSite().getActionBars().getToolBarManager().getItems()[index]).getAction();
	}

	/**
	 * Returns the first row whose Project column matches, or null when no row does; the tests use
	 * null to show that a job has gone from the view.
	 */
	private static TreeItem row(String projectName) {
		for (TreeItem item : WmlUIPlugin.getPlugin().getView().getTreeViewer().getTree().getItems()) {
			if (projectName.equals(item.getText(1))) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void listsJobsInSevenColumnsSortedColouredAndRefreshed() throws Exception {
		// An empty COS URL and connection id with useCos false send the run's data inline.
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// listb runs before lista, so the later assertion that lista's row comes first checks the
		// view's sort order.
		RunOnWmlTest.run("listb", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		RunOnWmlTest.run("lista", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		Job job = RunOnWmlTest.jobsOf("lista", 1).get(0); //$NON-NLS-1$
		Tree tree = WmlUIPlugin.getPlugin().getView().getTreeViewer().getTree();
		assertEquals("[Job id, Project, Run configuration, Created, Running, Completed, Status]", //$NON-NLS-1$
				Arrays.toString(Arrays.stream(tree.getColumns()).map(TreeColumn::getText).toArray()));
		TreeItem row = row("lista"); //$NON-NLS-1$
		assertTrue(tree.indexOf(row) < tree.indexOf(row("listb"))); //$NON-NLS-1$
		assertEquals(job.getId(), row.getText(0));
		assertEquals("Configuration1", row.getText(2)); //$NON-NLS-1$
		// the service's time in UTC, shown in the local zone, which the test run sets apart from UTC
		assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
				.format(Date.from(Instant.parse(job.getCreatedAt()))), row.getText(3));
		// The Completed column is filled once the job finishes, and run has returned by then.
		assertFalse(row.getText(5).isEmpty());
		assertEquals("Completed", row.getText(6)); //$NON-NLS-1$
		// Column 6, the status column, of a completed job gets its own background colour.
		assertEquals(IloUIPlugin.getTextColor(new RGB(230, 250, 215)), row.getBackground(6));

		// Deleting through RestClient rather than the view leaves the stale row in place until the
		// refresh action, at index 0, reloads the list from the service.
		RestClient client = new RestClient(Credentials.getInstance(), null);
		client.deleteJob(job, client.getWMLToken());
		toolbarAction(WmlUIPlugin.getPlugin().getView(), 0).run();
		assertEquals(null, row("lista")); //$NON-NLS-1$

		// With the view hidden, a change to the space id must log nothing, so whatever the view
		// does on preference changes must not fail once it is gone.
		page().hideView(WmlUIPlugin.getPlugin().getView());
		assertEquals(new ArrayList<String>(), WmlTestSupport.logged(() -> WmlUIPlugin.getPlugin().getPreferenceStore()
				.setValue(WmlPreferenceConstants.P_SPACEID, "space-2"))); //$NON-NLS-1$
	}

	@Test
	public void deletesTheSelectedJobs() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RunOnWmlTest.run("delete", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		Job job = RunOnWmlTest.jobsOf("delete", 1).get(0); //$NON-NLS-1$
		WmlView view = select(job);
		// The delete action, at index 2, is enabled only once a job is selected.
		assertTrue(toolbarAction(view, 2).isEnabled());
		toolbarAction(view, 2).run();
		assertEquals(null, row("delete")); //$NON-NLS-1$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		// Besides the row going, the job must no longer be among those the service returns.
		assertFalse(Arrays.stream(client.getJobs(client.getWMLToken())).anyMatch(remaining -> job.getId().equals(remaining.getId())));
	}

	/**
	 * The try-with-resources closes the stream after the whole stream has been read.
	 */
	private static String contents(InputStream input) throws Exception {
		try (input) {
			return new String(input.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Imports the job's results and log; returns what the project's two files hold.
	 */
	private static String importIntoProject(String projectName) throws Exception {
		// The import actions at indices 3 and 4 write files named after the job id, with the
		// extensions .results and .log, into the job's project.
		Job job = RunOnWmlTest.jobsOf(projectName, 1).get(0);
		WmlView view = select(job);
		toolbarAction(view, 3).run();
		toolbarAction(view, 4).run();
		IFile results = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).getFile(job.getId() + ".results"); //$NON-NLS-1$
		IFile log = results.getProject().getFile(job.getId() + ".log"); //$NON-NLS-1$
		return contents(results.getContents()) + "\n" + contents(log.getContents()); //$NON-NLS-1$
	}

	@Test
	public void importsResultsAndLogsOfInlineAndCosJobs() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The three runs cover the three ways of storing data: inline, on COS with no connection
		// id, and on COS through the connection id "connection-1". Each run's files are checked
		// for a marker of that way.
		RunOnWmlTest.run("importinline", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(importIntoProject("importinline").contains("\"project\":\"importinline\"")); //$NON-NLS-1$ //$NON-NLS-2$
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RunOnWmlTest.run("imports3", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(importIntoProject("imports3").contains("Project: imports3\nRun configuration: Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", "connection-1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RunOnWmlTest.run("importasset", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(importIntoProject("importasset").contains("Input .oplproject: ")); //$NON-NLS-1$ //$NON-NLS-2$

		// The job is read before the project is deleted; with no project to hold the log, the log
		// action opens it in an editor named by the job id.
		Job job = RunOnWmlTest.jobsOf("importasset", 1).get(0); //$NON-NLS-1$
		WmlTestSupport.flush();
		ResourcesPlugin.getWorkspace().getRoot().getProject("importasset").delete(true, null); //$NON-NLS-1$
		toolbarAction(select(job), 4).run();
		IStorageEditorInput input = (IStorageEditorInput) page().getActiveEditor().getEditorInput();
		assertEquals(job.getId(), input.getName());
		assertTrue(contents(input.getStorage().getContents()).startsWith("Project: importasset\n")); //$NON-NLS-1$
	}

	@Test
	public void showsTheSelectedJobInTheProperties() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RunOnWmlTest.run("properties", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		Job job = RunOnWmlTest.jobsOf("properties", 1).get(0); //$NON-NLS-1$
		PropertySheet sheet = (PropertySheet) page().showView(IPageLayout.ID_PROP_SHEET);
		// detached, as a user drags it out, so that the jobs view stays in sight
		sheet.getSite().getService(EModelService.class).detach(sheet.getSite().getService(MPart.class), 0, 0, 600, 300);
		// Activating the jobs view with the job selected makes it the part whose selection the
		// Properties view shows.
		page().activate(select(job));
		// The sheet fills in after UI events, so spin dispatches them until its tree has exactly
		// one row, or 20 seconds have passed.
		assertTrue(WmlTestSupport.spin(() -> sheet.getCurrentPage().getControl() instanceof Tree
				&& ((Tree) sheet.getCurrentPage().getControl()).getItemCount() == 1));
		TreeItem item = ((Tree) sheet.getCurrentPage().getControl()).getItem(0);
		// The job appears as a single "JSON" property whose value is its whole JSON string.
		assertEquals("JSON", item.getText(0)); //$NON-NLS-1$
		assertEquals(job.getJsonString(), item.getText(1));
	}
}
