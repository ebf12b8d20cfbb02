package ilog.odms.ide.wml.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.ui.views.OplProjectsView;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.client.Job;
import ilog.odms.ide.wml.ui.client.RestClient;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;
import ilog.odms.ide.wml.ui.views.WmlLabelProvider;
import ilog.odms.ide.wml.ui.views.WmlView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * J6 and J7: a run configuration run on WML from the OPL Projects view, with its files inline
 * or through COS, until its job shows in the jobs view; and the mistakes the run reports.
 */
public class RunOnWmlTest {

	/**
	 * Runs the run configuration from its context menu; returns the dialogs the run showed.
	 */
	public static List<String> run(String projectName, String runConfig) throws Exception {
		// The project is created only when missing, so repeated runs on one project keep its
		// files.
		if (!WmlTestSupport.exists(projectName)) {
			WmlTestSupport.createOplProject(projectName, runConfig);
		}
		OplProjectsView view = RunOnWmlMenuTest.showProjectsView();
		IloRunThisOnWmlAction action = (IloRunThisOnWmlAction) ((ActionContributionItem) RunOnWmlMenuTest
				.contextMenu(view, RunOnWmlMenuTest.runConfig(projectName, runConfig))[1]).getAction();
		// Dialogs are closed as they open, so an empty list means the run reported nothing.
		return WmlTestSupport.withDialogs(action::run, Shell::close);
	}

	/**
	 * The jobs the jobs view shows for that project, once it shows as many.
	 */
	public static List<Job> jobsOf(String projectName, int count) {
		List<Job> jobs = new ArrayList<Job>();
		// The list is rebuilt on every pass because the jobs view fills in as runs complete. After
		// 20 seconds the list is returned as it stands and may hold fewer than count jobs.
		WmlTestSupport.spin(() -> {
			jobs.clear();
			WmlView view = (WmlView) WmlUIPlugin.getPlugin().getWorkbench().getActiveWorkbenchWindow().getActivePage()
					.findView(WmlView.ID_WML_VIEW);
			// Until the jobs view is open there is no view, so no jobs yet.
			for (TreeItem item : view == null ? new TreeItem[0] : view.getTreeViewer().getTree().getItems()) {
				// Every tree item's data is taken to be a Job.
				if (projectName.equals(((Job) item.getData()).getProject())) {
					jobs.add((Job) item.getData());
				}
			}
			return jobs.size() >= count;
		});
		return jobs;
	}

	/**
	 * Entry index of the named array in the job's decision part, such as input_data_references.
	 */
	static JSONObject decision(Job job, String part, int index) {
		return (JSONObject) ((JSONArray) job.getDecisionObject().get(part)).get(index);
	}

	@Test
	public void runsTwiceWithTheFilesInlineOnOneModelAndDeployment() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The configuration is run twice; the checks below expect one deployment and one model for
		// both runs.
		assertEquals(new ArrayList<String>(), run("inline", "Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(new ArrayList<String>(), run("inline", "Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		List<Job> jobs = jobsOf("inline", 2); //$NON-NLS-1$
		assertEquals(2, jobs.size());
		assertEquals(deploymentOf(jobs.get(0)), deploymentOf(jobs.get(1)));
		RestClient client = new RestClient(Credentials.getInstance(), null);
		// Exactly one model named after the project exists, however many runs were made.
		assertEquals(1, ((JSONArray) client.getModels(WmlTestSupport.SERVICE, client.getWMLToken()).get("resources")).stream() //$NON-NLS-1$
				.filter(model -> "inline".equals(((JSONObject) ((JSONObject) model).get("metadata")).get("name"))).count()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Job job = jobs.get(0);
		assertEquals("Configuration1", job.getRunConfig()); //$NON-NLS-1$
		assertEquals("completed", job.getJobStatus()); //$NON-NLS-1$
		// The inputs read, in this order, include the project descriptor but not notes.txt.
		assertEquals("[a.mod, a.dat, a.ops, extra.json, .oplproject]", inputsRead(job.getLocalOutputContents("solution.json"))); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private static Object deploymentOf(Job job) {
		return ((JSONObject) ((JSONObject) job.getJSON().get("entity")).get("deployment")).get("id"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	static String inputsRead(String solution) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		for (Object input : (JSONArray) ((JSONObject) new JSONParser().parse(solution)).get("inputs")) { //$NON-NLS-1$
			ids.add(((JSONObject) input).get("id")); //$NON-NLS-1$
		}
		return ids.toString();
	}

	@Test
	public void runsThroughCosWithS3KeysOrAConnection() throws Exception {
		// COS with no connection id sends the files as s3 references.
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(new ArrayList<String>(), run("s3", "Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		Job job = jobsOf("s3", 1).get(0); //$NON-NLS-1$
		assertEquals("completed", job.getJobStatus()); //$NON-NLS-1$
		assertEquals("s3", decision(job, "input_data_references", 0).get("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// With a connection id the references become connection assets; output index 1 is the one
		// checked.
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", "connection-1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(new ArrayList<String>(), run("asset", "Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		job = jobsOf("asset", 1).get(0); //$NON-NLS-1$
		assertEquals("completed", job.getJobStatus()); //$NON-NLS-1$
		assertEquals("connection_asset", decision(job, "output_data_references", 1).get("type")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(new WmlLabelProvider().getColumnImage(job, 6) != null);
	}

	@Test
	public void reportsARefusedKeyAFailedUploadAndAFailedJob() throws Exception {
		// A refused key fails at authentication, and the run reports it in a single dialog.
		WmlTestSupport.configure("refused-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<String> dialogs = run("mistakes", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).contains(WmlUIMessages.taskAuthenticating + " (Watson Machine Learning)")); //$NON-NLS-1$

		// An upload to an unusable COS URL is reported in a single dialog naming that URL.
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/nocos", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		dialogs = run("mistakes", "Configuration1"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, dialogs.size());
		assertTrue(dialogs.get(0), dialogs.get(0).contains(WmlUIMessages.taskSendingFiles + "\n" + WmlTestSupport.SERVICE + "/nocos")); //$NON-NLS-1$ //$NON-NLS-2$

		// An unknown connection does not stop the run; the failure shows only in the job's status.
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", "unknown-connection"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(new ArrayList<String>(), run("mistakes", "Configuration1")); //$NON-NLS-1$ //$NON-NLS-2$
		Job job = jobsOf("mistakes", 1).get(0); //$NON-NLS-1$
		assertEquals("Failed (Input a.mod is not stored at (refused connection)/a.mod )", new WmlLabelProvider().formatStatus(job)); //$NON-NLS-1$
	}
}
