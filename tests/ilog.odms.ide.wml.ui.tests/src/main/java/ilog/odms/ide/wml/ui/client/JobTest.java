package ilog.odms.ide.wml.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The readers of a job's JSON that the jobs view and the imports rest on.
 */
public class JobTest {

	public static Job job(String decision) throws Exception {
		return new Job("j", (JSONObject) new JSONParser().parse( //$NON-NLS-1$
				"{\"metadata\":{\"id\":\"j\",\"created_at\":\"c\"},\"entity\":{\"decision_optimization\":" + decision + "}}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void readsTheStatesOfADecisionJob() throws Exception {
		Job job = job("{\"status\":{\"state\":\"failed\",\"running_at\":\"r\",\"failure\":{\"errors\":[{\"message\":\"m1\"},{\"message\":\"m2\"}]}}," //$NON-NLS-1$
				+ "\"solve_state\":{\"solve_status\":\"optimal_solution\",\"interruption_status\":\"timeout\"}," //$NON-NLS-1$
				+ "\"solve_parameters\":{\"oaas.oplRunConfig\":\"rc\",\"opl.project\":\"p\"}}"); //$NON-NLS-1$
		assertEquals("failed c r null m1 optimal_solution timeout rc p", String.join(" ", job.getJobStatus(), job.getCreatedAt(), //$NON-NLS-1$ //$NON-NLS-2$
				job.getRunnedAt(), job.getCompletedAt(), job.getFailureMessage(), job.getDecisionStatus(),
				job.getInterruptionStatus(), job.getRunConfig(), job.getProject()));
		assertNull(new Job("j", new JSONObject()).getJobStatus()); //$NON-NLS-1$
	}

	@Test
	public void readsInlineOutputs() throws Exception {
		Job job = job("{\"output_data\":[{\"id\":\"log.txt\",\"content\":\"bG9n\"}]}"); //$NON-NLS-1$
		assertTrue(job.isOutputLocal() && job.isInputLocal());
		assertEquals("log", job.getLocalOutputContents("log.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(job.getLocalOutputContents("solution.json")); //$NON-NLS-1$
		assertEquals("{}", job("{\"output_data\":[]}").getLocalOutputContents("log.txt")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	public void locatesOutputsThroughS3KeysOrAConnection() throws Exception {
		Job job = job("{\"input_data_references\":[{}],\"output_data_references\":[" //$NON-NLS-1$
				+ "{\"id\":\"log.txt\",\"type\":\"s3\",\"connection\":{\"access_key_id\":\"a\"},\"location\":{\"path\":\"x/log.txt\"}}," //$NON-NLS-1$
				+ "{\"id\":\"solution.json\",\"type\":\"connection_asset\",\"connection\":{\"href\":\"h\"},\"location\":{\"file_name\":\"x/solution.json\"}}]}"); //$NON-NLS-1$
		assertFalse(job.isOutputLocal() || job.isInputLocal());
		assertEquals("x/log.txt", job.getReferenceOutputLocation("log.txt")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("x/solution.json", job.getReferenceOutputLocation("solution.json")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
