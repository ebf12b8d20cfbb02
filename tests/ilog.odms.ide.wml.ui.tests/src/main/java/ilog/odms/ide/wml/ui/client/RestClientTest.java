package ilog.odms.ide.wml.ui.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.util.Date;

import org.junit.Test;

/**
 * The token cache of the client, against the service stand-in.
 */
public class RestClientTest {

	@Test
	public void reusesATokenUntilItExpires() throws Exception {
		WmlTestSupport.configure("wml-api-key", false, "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		RestClient client = new RestClient(Credentials.getInstance(), null);
		String token = client.getWMLToken();
		assertEquals(token, client.getWMLToken());
		assertEquals(token, new RestClient(Credentials.getInstance(), client).getWMLToken());
		assertNotEquals(token, client.getCachedToken(new Date(System.currentTimeMillis() - 1000), token, true));
	}
}
