package ilog.odms.ide.wml.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.Test;

/**
 * The token cache and the request bodies of the client, against the service stand-in.
 */
public class RestClientTest {

	@Test
	public void reusesATokenUntilItExpiresAndGetsNoneForARefusedKey() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		String token = client.getWMLToken();
		assertEquals(token, client.getWMLToken());
		assertEquals(token, new RestClient(Credentials.getInstance(), client).getWMLToken());
		assertEquals(" Bearer cached", client.getCachedToken(new Date(System.currentTimeMillis() + 1000), " Bearer cached", true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotEquals(token, client.getCachedToken(new Date(System.currentTimeMillis() - 1000), token, true));
		assertNull(client.getToken("refused-key", false)); //$NON-NLS-1$
	}

	@Test
	public void refersToUploadedFilesThroughS3KeysOrAConnection() throws Exception {
		WmlTestSupport.configure("wml-api-key", true, "http://cos", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		assertEquals(new JSONParser().parse("{\"location\":{\"bucket\":\"bucket\",\"path\":\"prefix\\/a.mod\"},\"id\":\"a.mod\",\"type\":\"s3\"," //$NON-NLS-1$
				+ "\"connection\":{\"access_key_id\":\"cos-access-key\",\"endpoint_url\":\"http:\\/\\/cos\",\"secret_access_key\":\"cos-secret-key\"}}"), //$NON-NLS-1$
				client.buildDataReferenceJSON("url", "a.mod", "prefix")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JSONObject job = client.createJobJSON("url", "p", "rc", "prefix", new ArrayList<File>(Arrays.asList(new File("a.mod"))), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
				new ArrayList<String>(Arrays.asList("a.mod")), "d", "space-1"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("[decision_optimization, deployment, name, space_id]", new java.util.TreeSet<Object>(job.keySet()).toString()); //$NON-NLS-1$
		assertEquals("[input_data_references, output_data_references, solve_parameters]", //$NON-NLS-1$
				new java.util.TreeSet<Object>(((JSONObject) job.get("decision_optimization")).keySet()).toString()); //$NON-NLS-1$

		WmlTestSupport.configure("wml-api-key", true, "http://cos", "conn"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(new JSONParser().parse("{\"location\":{\"file_name\":\"prefix\\/a.mod\",\"bucket\":\"bucket\"},\"id\":\"a.mod\",\"type\":\"connection_asset\"," //$NON-NLS-1$
				+ "\"connection\":{\"href\":\"\\/v2\\/connections\\/conn?space_id=space-1\"}}"), //$NON-NLS-1$
				client.buildDataReferenceJSON("url", "a.mod", "prefix")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
