/*
 * Opens the WML preference page in its dialog with cleared settings and acts as a user on its
 * widgets. It ticks COS and saves with OK, pastes credential JSON through the paste link, and
 * picks a COS endpoint from a file. Widgets are found by walking the shell's controls and matching
 * label or button text, so the helpers depend on the texts and layout order of the page. Results
 * are collected in lists inside the dialog callbacks and asserted after the dialogs close.
 */
package ilog.odms.ide.wml.ui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.tests.WmlTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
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
import org.junit.Test;

/**
 * J2 to J4: the settings page in its dialog, as a user types, ticks, pastes and picks.
 */
public class WmlPreferencePageTest {

	/**
	 * Opens the page as a run with incomplete settings does, hands its dialog to the actions,
	 * which must close it, and returns the dialogs shown.
	 */
	private static List<String> onPage(Consumer<Shell> actions) throws Exception {
		// Clearing first gives each test empty fields and the state in which a run opens this
		// page.
		WmlTestSupport.clearSettings();
		return WmlTestSupport.withDialogs(
				() -> WmlPreferencePage.openWmlPreferencePage(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell()), actions);
	}

	/**
	 * The text field that follows that label.
	 */
	static Text field(Composite composite, String label) {
		// Relies on find returning controls in layout order: the control right after the matching
		// label must be a Text.
		List<Control> controls = WmlTestSupport.find(Control.class, composite);
		for (int i = 0; i < controls.size(); i++) {
			if (controls.get(i) instanceof Label && label.equals(((Label) controls.get(i)).getText())) {
				return (Text) controls.get(i + 1);
			}
		}
		throw new AssertionError(label);
	}

	static void click(Composite composite, String text) {
		for (Control control : WmlTestSupport.find(Control.class, composite)) {
			// Links and buttons are matched by their own text. A button's selection is flipped
			// before the event because notifyListeners alone leaves a check box's state unchanged.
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

	private static void paste(Shell shell, String contents) {
		// The clipboard holds plain text and is disposed before the paste link is clicked, so the
		// page reads exactly the contents placed here.
		Clipboard clipboard = new Clipboard(shell.getDisplay());
		clipboard.setContents(new Object[] { contents }, new Transfer[] { TextTransfer.getInstance() });
		clipboard.dispose();
		click(shell, WmlUIMessages.paste_hint);
	}

	private static String fields(Shell shell, String... labels) {
		// Returns the texts of the labelled fields in the order given, for example [u, k] for the
		// URL and API key fields after the first paste.
		return Arrays.toString(Arrays.stream(labels).map(label -> field(shell, label).getText()).toArray());
	}

	@Test
	public void keepsTheSettingsWithTheSecretsInSecureStorage() throws Exception {
		List<Boolean> bucketEnabled = new ArrayList<Boolean>();
		onPage((Shell shell) -> {
			// The bucket field's enabled state is read before and after ticking COS, and [false,
			// true] shows that the box enables it.
			bucketEnabled.add(field(shell, WmlUIMessages.pref_bucket).isEnabled());
			click(shell, WmlUIMessages.pref_usecos);
			bucketEnabled.add(field(shell, WmlUIMessages.pref_bucket).isEnabled());
			field(shell, WmlUIMessages.pref_url).setText("http://wml.example"); //$NON-NLS-1$
			field(shell, WmlUIMessages.pref_apikey).setText("typed-api-key"); //$NON-NLS-1$
			field(shell, WmlUIMessages.pref_s3secretkey).setText("typed-secret"); //$NON-NLS-1$
			// The OK button is found by the dialog constant stored as its data, not by its label.
			for (Button button : WmlTestSupport.find(Button.class, shell)) {
				if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
					button.notifyListeners(SWT.Selection, null);
				}
			}
		});
		assertEquals("[false, true]", bucketEnabled.toString()); //$NON-NLS-1$
		// The typed API key must be in secure storage under the WML node, while the plain
		// preference store keeps only a value beginning with fake.
		assertEquals("typed-api-key", SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE) //$NON-NLS-1$
				.get(WmlPreferenceConstants.P_APIKEY, null));
		assertTrue(WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_APIKEY).startsWith("fake")); //$NON-NLS-1$
		assertEquals("typed-api-key", Credentials.getInstance().getWmlApikey()); //$NON-NLS-1$
		assertEquals("typed-secret", Credentials.getInstance().getCOSSecretKey()); //$NON-NLS-1$
		assertEquals("http://wml.example", Credentials.getInstance().getWmlUrl()); //$NON-NLS-1$
		assertTrue(Credentials.getInstance().isUsingCOS());
	}

	@Test
	public void pastesServiceOrCosCredentialsAndIgnoresOtherText() throws Exception {
		List<String> filled = new ArrayList<String>();
		onPage((Shell shell) -> {
			// One pasted service credential fills six fields at once; the first list entry records
			// them in the order of the labels.
			paste(shell, "{\"url\":\"u\",\"apikey\":\"k\",\"instance_id\":\"i\",\"space_id\":\"s\",\"auth_url\":\"a\",\"connection_id\":\"c\"}"); //$NON-NLS-1$
			filled.add(fields(shell, WmlUIMessages.pref_url, WmlUIMessages.pref_apikey, WmlUIMessages.pref_instanceid, WmlUIMessages.pref_spaceid,
					WmlUIMessages.pref_authurl, WmlUIMessages.pref_connid));
			paste(shell, "{\"apikey\":\"ck\",\"endpoints\":\"e\",\"cos_hmac_keys\":{\"access_key_id\":\"ak\",\"secret_access_key\":\"sk\"}}"); //$NON-NLS-1$
			// Non-JSON text changes nothing. The expected [ck, ak, sk, k] shows that the COS
			// apikey went to the COS key field while the WML API key still reads k.
			paste(shell, "not json"); //$NON-NLS-1$
			filled.add(fields(shell, WmlUIMessages.pref_coskey, WmlUIMessages.pref_s3apikey, WmlUIMessages.pref_s3secretkey, WmlUIMessages.pref_apikey));
			shell.close();
		});
		assertEquals("[[u, k, i, s, a, c], [ck, ak, sk, k]]", filled.toString()); //$NON-NLS-1$
	}

	@Test
	public void picksTheCosUrlFromTheEndpointsOfAFile() throws Exception {
		File endpoints = File.createTempFile("endpoints", ".json"); //$NON-NLS-1$ //$NON-NLS-2$
		// The file lists two regions, each with one public endpoint.
		Files.writeString(endpoints.toPath(), "{\"service-endpoints\":{\"regional\":{\"us-south\":{\"public\":{\"us-south\":" //$NON-NLS-1$
				+ "\"s3.us-south.example\"}},\"eu-de\":{\"public\":{\"eu-de\":\"s3.eu-de.example\"}}}}}"); //$NON-NLS-1$
		List<String> shown = new ArrayList<String>();
		List<String> dialogs = onPage((Shell shell) -> {
			// One callback serves both dialogs. The preference dialog carries its PreferenceDialog
			// as shell data; any other shell is the endpoint chooser opened by the endpoints link.
			if (shell.getData() instanceof PreferenceDialog) {
				paste(shell, "{\"endpoints\":\"" + endpoints + "\",\"cos_hmac_keys\":{}}"); //$NON-NLS-1$ //$NON-NLS-2$
				click(shell, WmlUIMessages.endpoints_hint);
				shown.add(fields(shell, WmlUIMessages.pref_s3url));
				shell.close();
			} else {
				Table table = WmlTestSupport.find(Table.class, shell).get(0);
				shown.add(table.getItem(0).getText(0));
				table.select(1);
				click(shell, IDialogConstants.OK_LABEL);
			}
		});
		// Two dialogs are shown: the preference page and the endpoint chooser.
		assertEquals(2, dialogs.size());
		assertEquals("[eu-de, [https://s3.us-south.example]]", shown.toString()); //$NON-NLS-1$

		WmlPreferencePage page = new WmlPreferencePage();
		// A path to no file and a local URL both yield an empty array, so buildEndPoints reports
		// failure by returning no entries.
		assertArrayEquals(new Object[0], page.buildEndPoints(endpoints + ".missing")); //$NON-NLS-1$
		assertArrayEquals(new Object[0], page.buildEndPoints("http://localhost:1/endpoints")); //$NON-NLS-1$
	}
}
