package ilog.odms.ide.wml.ui.client;

import static org.junit.Assert.assertNull;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The reader of a job's JSON, and the jobs that the label tests read.
 */
public class JobTest {

	/**
	 * Wraps the given decision_optimization JSON in a job with id "j" and creation time "c".
	 */
	public static Job job(String decision) throws Exception {
		return new Job("j", (JSONObject) new JSONParser().parse( //$NON-NLS-1$
				"{\"metadata\":{\"id\":\"j\",\"created_at\":\"c\"},\"entity\":{\"decision_optimization\":" + decision + "}}")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	public void readsNoStateFromAJobWithoutADecision() throws Exception {
		// A job without an entity gives a null status rather than an exception.
		assertNull(new Job("j", new JSONObject()).getJobStatus()); //$NON-NLS-1$
	}
}
