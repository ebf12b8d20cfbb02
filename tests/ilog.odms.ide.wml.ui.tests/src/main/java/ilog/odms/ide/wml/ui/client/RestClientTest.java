/*
 * Exercises the REST client against the configured service. A token fetched once comes back
 * unchanged from the same client and from a client built on it, and an expiry forced into the past
 * yields a new one. A job creation the service refuses returns null, and the logged request hides
 * the COS keys.
 */
package ilog.odms.ide.wml.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

/**
 * The token cache of the client and the log of a refused job, against the service stand-in.
 */
public class RestClientTest {

	@Test
	public void reusesATokenUntilItExpires() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		String token = client.getWMLToken();
		assertEquals(token, client.getWMLToken());
		assertEquals(token, new RestClient(Credentials.getInstance(), client).getWMLToken());
		// An expiry one second in the past makes the cached token stale, so a different token must
		// be fetched.
		assertNotEquals(token, client.getCachedToken(new Date(System.currentTimeMillis() - 1000), token, true));
	}

	@Test
	public void logsARefusedJobWithoutTheStorageKeys() throws Exception {
		WmlTestSupport.configure("wml-api-key", true, WmlTestSupport.SERVICE + "/cos", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		// A one-element array lets the lambda store the job id. It starts non-null, so the null
		// check below shows that createJob itself returned null.
		String[] jobId = { "" }; //$NON-NLS-1$
		String logged = WmlTestSupport.logged(() -> jobId[0] = client.createJob(WmlTestSupport.SERVICE, "p", "c", "prefix", new ArrayList<File>(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new ArrayList<String>(), "no-such-deployment", client.getWMLToken())).toString(); //$NON-NLS-1$
		assertEquals(null, jobId[0]);
		// The secret key appears in the log only as asterisks, and neither configured COS key
		// value appears anywhere in it.
		assertTrue(logged, logged.contains("\"secret_access_key\":\"****\"")); //$NON-NLS-1$
		assertFalse(logged, logged.contains("cos-secret-key") || logged.contains("cos-access-key")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
