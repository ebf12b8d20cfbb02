package ilog.odms.ide.wml.ui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J2 to J4: the settings page in its dialog, as a user types, ticks, pastes and picks.
 */
public class WmlPreferencePageTest {

	private PreferenceDialog _dialog;

	@Before
	public void open() throws Exception {
		WmlTestSupport.clearSettings();
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("1", new WmlPreferencePage())); //$NON-NLS-1$
		_dialog = new PreferenceDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), manager);
		_dialog.setBlockOnOpen(false);
		_dialog.open();
	}

	@After
	public void close() {
		_dialog.close();
	}

	/**
	 * The text field that follows that label.
	 */
	static Text field(Composite composite, String label) {
		List<Control> controls = WmlTestSupport.find(Control.class, composite);
		for (int i = 0; i < controls.size(); i++) {
			if (controls.get(i) instanceof Label && label.equals(((Label) controls.get(i)).getText())) {
				return (Text) controls.get(i + 1);
			}
		}
		throw new AssertionError(label);
	}

	private Text field(String label) {
		return field(_dialog.getShell(), label);
	}

	static void click(Composite composite, String text) {
		for (Control control : WmlTestSupport.find(Control.class, composite)) {
			if (control instanceof Link ? text.equals(((Link) control).getText())
					: control instanceof Button && text.equals(((Button) control).getText())) {
				if (control instanceof Button) {
					((Button) control).setSelection(!((Button) control).getSelection());
				}
				control.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError(text);
	}

	private void paste(String contents) {
		Clipboard clipboard = new Clipboard(_dialog.getShell().getDisplay());
		clipboard.setContents(new Object[] { contents }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
		click(_dialog.getShell(), WmlUIMessages.paste_hint);
	}

	@Test
	public void keepsTheSettingsWithTheSecretsInSecureStorage() throws Exception {
		assertFalse(field(WmlUIMessages.pref_bucket).isEnabled());
		click(_dialog.getShell(), WmlUIMessages.pref_usecos);
		assertTrue(field(WmlUIMessages.pref_bucket).isEnabled());
		field(WmlUIMessages.pref_url).setText("http://wml.example"); //$NON-NLS-1$
		field(WmlUIMessages.pref_apikey).setText("typed-api-key"); //$NON-NLS-1$
		field(WmlUIMessages.pref_s3secretkey).setText("typed-secret"); //$NON-NLS-1$
		for (Button button : WmlTestSupport.find(Button.class, _dialog.getShell())) {
			if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
				button.notifyListeners(SWT.Selection, null);
			}
		}
		assertEquals("typed-api-key", SecurePreferencesFactory.getDefault().node("ilog.odms.ide.wml").get("APIKEY", null)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertTrue(WmlUIPlugin.getPlugin().getPreferenceStore().getString("APIKEY").startsWith("fake")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("typed-api-key", Credentials.getInstance().getWmlApikey()); //$NON-NLS-1$
		assertEquals("typed-secret", Credentials.getInstance().getCOSSecretKey()); //$NON-NLS-1$
		assertEquals("http://wml.example", Credentials.getInstance().getWmlUrl()); //$NON-NLS-1$
		assertTrue(Credentials.getInstance().isUsingCOS());
	}

	@Test
	public void pastesServiceOrCosCredentialsAndIgnoresOtherText() throws Exception {
		paste("{\"url\":\"u\",\"apikey\":\"k\",\"instance_id\":\"i\",\"space_id\":\"s\",\"auth_url\":\"a\",\"connection_id\":\"c\"}"); //$NON-NLS-1$
		assertEquals("[u, k, i, s, a, c]", Arrays.toString(Arrays.stream(new String[] { WmlUIMessages.pref_url, //$NON-NLS-1$
				WmlUIMessages.pref_apikey, WmlUIMessages.pref_instanceid, WmlUIMessages.pref_spaceid,
				WmlUIMessages.pref_authurl, WmlUIMessages.pref_connid }).map(label -> field(label).getText()).toArray()));
		paste("{\"apikey\":\"ck\",\"endpoints\":\"e\",\"cos_hmac_keys\":{\"access_key_id\":\"ak\",\"secret_access_key\":\"sk\"}}"); //$NON-NLS-1$
		paste("not json"); //$NON-NLS-1$
		assertEquals("[ck, ak, sk, k]", Arrays.toString(Arrays.stream(new String[] { WmlUIMessages.pref_coskey, //$NON-NLS-1$
				WmlUIMessages.pref_s3apikey, WmlUIMessages.pref_s3secretkey, WmlUIMessages.pref_apikey })
				.map(label -> field(label).getText()).toArray()));
	}

	@Test
	public void picksTheCosUrlFromTheEndpointsOfAFile() throws Exception {
		File endpoints = File.createTempFile("endpoints", ".json"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.writeString(endpoints.toPath(), "{\"service-endpoints\":{\"regional\":{\"us-south\":{\"public\":{\"us-south\":" //$NON-NLS-1$
				+ "\"s3.us-south.example\"}},\"eu-de\":{\"public\":{\"eu-de\":\"s3.eu-de.example\"}}}}}"); //$NON-NLS-1$
		paste("{\"endpoints\":\"" + endpoints + "\",\"cos_hmac_keys\":{}}"); //$NON-NLS-1$ //$NON-NLS-2$
		List<String> dialogs = WmlTestSupport.withDialogs(() -> click(_dialog.getShell(), WmlUIMessages.endpoints_hint),
				(Shell shell) -> {
					Table table = WmlTestSupport.find(Table.class, shell).get(0);
					assertEquals("eu-de", table.getItem(0).getText(0)); //$NON-NLS-1$
					table.select(1);
					click(shell, IDialogConstants.OK_LABEL);
				});
		assertEquals(1, dialogs.size());
		assertEquals("https://s3.us-south.example", field(WmlUIMessages.pref_s3url).getText()); //$NON-NLS-1$

		WmlPreferencePage page = (WmlPreferencePage) _dialog.getSelectedPage();
		assertArrayEquals(new Object[0], page.buildEndPoints(endpoints + ".missing")); //$NON-NLS-1$
		assertArrayEquals(new Object[0], page.buildEndPoints(endpoints.getParent())); // not a file
		assertArrayEquals(new Object[0], page.buildEndPoints("http://localhost:1/endpoints")); //$NON-NLS-1$
	}
}
