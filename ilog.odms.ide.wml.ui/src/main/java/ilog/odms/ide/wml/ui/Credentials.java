package ilog.odms.ide.wml.ui;

import ilog.odms.ide.wml.ui.preferences.SecureStringFieldEditor;
import ilog.odms.ide.wml.ui.preferences.WmlPreferenceConstants;

import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class Credentials {
	private String _authUrl;
	private String _wmlurl;
	private String _apikey;
	private String _instanceid;
	private String _spaceid;
	private String _connid;
	private boolean _isUsingCOS;
	private String _cosUrl;
	private String _cosAccessKey;
	private String _cosSecretKey;
	private String _cosApiKey;
	private String _cosBucket;
	/**
	 * Created during static initialisation, so WmlUIPlugin.getPlugin() and its preference store
	 * must be usable the first time any code touches this class.
	 */
	private static Credentials _instance= new Credentials();

	
	private Credentials() {
		init();
		IPreferenceStore store= WmlUIPlugin.getPlugin().getPreferenceStore();
		  store.addPropertyChangeListener(
		    new IPropertyChangeListener() {
		      public void propertyChange(PropertyChangeEvent event) {
		    	handlePreferenceStoreChanged(event);
		      }
		    
		  });
	}

	/**
	 * Re-reads every value whatever key changed, so editing an unrelated preference in the same
	 * store also re-reads secure storage.
	 */
	void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		refresh();
	}

	
	
	private void init() {
		// One flag decides the source of all four keys (service API key, storage access key,
		// secret key and storage API key) together.
		boolean USE_SECURE= !WmlUIDebugOptions.NOSECURE;
		_authUrl= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_AUTHURL);
		_wmlurl= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_WMLURL);
		if (USE_SECURE)
			try {
				_apikey= SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE).get(WmlPreferenceConstants.P_APIKEY,"");
			} catch (StorageException e) {
				// On a storage failure the field stays null, because it starts null and refresh
				// clears it before calling init.
				e.printStackTrace();
			}
		else
			_apikey= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_APIKEY);
		_instanceid= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_INSTID);
		_spaceid= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_SPACEID);
		_connid= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_CONNID);
		_cosUrl= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_S3URL);
		_cosBucket= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_BUCKET);
		// JFace returns false when the key has never been set, so storage use is off by default.
		_isUsingCOS= WmlUIPlugin.getPlugin().getPreferenceStore().getBoolean(WmlPreferenceConstants.P_ISUSINGCOS);
		if (USE_SECURE) {
			try {
				_cosAccessKey= SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE).get(WmlPreferenceConstants.P_S3KEY,"");
			} catch (StorageException e) {
				e.printStackTrace();
			}
			try {
				_cosSecretKey= SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE).get(WmlPreferenceConstants.P_S3SECRETKEY,"");
			} catch (StorageException e) {
				e.printStackTrace();
			}
			try {
				_cosApiKey= SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE).get(WmlPreferenceConstants.P_COSKEY,"");
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		else {
			_cosAccessKey= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_S3KEY);
			_cosSecretKey= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_S3SECRETKEY);
			_cosApiKey= WmlUIPlugin.getPlugin().getPreferenceStore().getString(WmlPreferenceConstants.P_COSKEY);
		}
	}
	
	/**
	 * Clearing every field before init means a secure read that throws leaves null rather than the
	 * previous key.
	 */
	public void refresh() {
		_authUrl= null;
		_wmlurl= null;
		_apikey= null;
		_instanceid= null;
		_connid= null;
		_cosUrl= null;
		_cosAccessKey= null;
		_cosSecretKey= null;
		_spaceid= null;
		_cosBucket= null;
		_cosApiKey= null;
		_isUsingCOS= false;
		init();
	}

	public static Credentials getInstance() {
		return _instance;
	}

	public String getAuthUrl() {
		return _authUrl;
	}

	public String getWmlUrl() {
		return _wmlurl;
	}

	public String getWmlApikey() {
		return _apikey;
	}

	public String getInstanceId() {
		return _instanceid;
	}

	public String getConnectionId() {
		return _connid;
	}

	public String getCOSUrl() {
		return _cosUrl;
	}

	public String getCOSSAccessKey() {
		return _cosAccessKey;
	}

	public String getCOSSecretKey() {
		return _cosSecretKey;
	}

	public String getCOSApiKey() {
		return _cosApiKey;
	}

	public String getSpaceId() {
		return _spaceid;
	}

	public String getCOSBucket() {
		return _cosBucket;
	}

	
	public boolean isUsingCOS() {
		return _isUsingCOS;
	}

	/**
	 * The run action shown here checks only isWMLValid, not this combined result.
	 */
	public boolean isValid() {
		if (isWMLValid() && isCOSValid())
			return true;
		return false;
	}

	/**
	 * Compares only against the empty string and does not consult isUsingCOS; for example, an
	 * empty bucket name makes this false even when storage is switched off.
	 */
	public boolean isCOSValid() {
		if (!"".equals(_cosUrl) &&
				!"".equals(_cosBucket) &&
				!"".equals(_cosAccessKey) &&
				!"".equals(_cosSecretKey) &&
				!"".equals(_cosApiKey))
			return true;
		return false;
	}

	/**
	 * The connection id is not part of this check, so it may be empty.
	 */
	public boolean isWMLValid() {
		if (!"".equals(_authUrl) &&
				!"".equals(_wmlurl) &&
				!"".equals(_apikey) &&
				!"".equals(_instanceid) &&
				!"".equals(_spaceid))
			return true;
		return false;
	}

}
