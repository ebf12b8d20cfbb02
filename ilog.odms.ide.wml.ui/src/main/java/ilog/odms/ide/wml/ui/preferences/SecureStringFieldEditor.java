package ilog.odms.ide.wml.ui.preferences;

import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.io.IOException;
import java.util.Random;

import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;

/**
 * Keeps the real value in Eclipse secure storage, and only a placeholder in the ordinary
 * preference store.
 */
public class SecureStringFieldEditor extends StringFieldEditor {

	public static final String WML_NODE = "ilog.odms.ide.wml"; //$NON-NLS-1$

	/** The error text shown in place of a value that secure storage failed to give. */
	private String _unreadValue;

	public SecureStringFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
	}

	/**
	 * Once the text widget is gone, the value is read back from secure storage.
	 */
	@Override
	public String getStringValue() {
		if (getTextControl() != null) {
			return getTextControl().getText();
		}
		return getSecureString();
	}

	@Override
	protected void doLoad() {
		if (getTextControl() != null) {
			String value = getSecureString();
			getTextControl().setText(value);
			// Recording oldValue keeps the freshly loaded text from being reported as a change.
			oldValue = value;
		}
	}

	/**
	 * The default is always empty and is never written to secure storage until doStore runs.
	 */
	@Override
	protected void doLoadDefault() {
		if (getTextControl() != null) {
			String value = ""; //$NON-NLS-1$
			getTextControl().setText(value);
		}
		valueChanged();
	}

	@Override
	protected void doStore() {
		// The error text of a failed read is not stored over the value it stands for.
		if (getTextControl().getText().equals(_unreadValue)) {
			return;
		}
		// Store the value here and a dummy value
		// that is not empty in the preferences
		setSecureString(getTextControl().getText());
		// The random suffix makes the stored placeholder non-empty and usually different from the
		// previous one, so the store sees a change.
		Random rand = new Random();
		String fake = "fake" + Integer.toString(rand.nextInt()); //$NON-NLS-1$
		getPreferenceStore().setValue(getPreferenceName(), fake);
	}

	/**
	 * Get the secure string associated with the preference name.
	 * 
	 * @return The saved value
	 */
	private String getSecureString() {
		ISecurePreferences info = SecurePreferencesFactory.getDefault().node(WML_NODE);
		try {
			// An absent entry yields an empty string.
			return info.get(getPreferenceName(), ""); //$NON-NLS-1$
		} catch (StorageException e) {
			WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(e);
			// On a storage failure the formatted error message is returned, so it shows up as the
			// field's text, and doStore leaves the stored value alone while it is there.
			_unreadValue = NLS.bind(WmlUIMessages.err_secure, e.getLocalizedMessage(), getPreferenceName());
			return _unreadValue;
		}
	}

	/**
	 * Save a secure string preference under the preference name.
	 * 
	 * @param value
	 *            the value to store (encrypted)
	 */
	private void setSecureString(String value) {
		ISecurePreferences info = SecurePreferencesFactory.getDefault().node(WML_NODE);
		try {
			// The third argument asks secure storage to encrypt the value, and flush writes it to
			// disk right away.
			info.put(getPreferenceName(), value, true);
			info.flush();
		} catch (StorageException e) {
			WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(e);
		} catch (IOException e) {
			WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(e);
		}
	}

}
