package ilog.odms.ide.wml.ui.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class WmlPreferenceConstants {

	//WML Service Parameters
	public static final String P_AUTHURL = "AUTHURL"; 			//$NON-NLS-1$
	/**
	 * These strings are preference keys; changing one orphans values already saved under the old
	 * key.
	 */
	public static final String P_WMLURL = "WMLURL"; 			//$NON-NLS-1$
	public static final String P_APIKEY = "APIKEY";				//$NON-NLS-1$
	public static final String P_INSTID = "INSTID";				//$NON-NLS-1$
	public static final String P_SPACEID = "SPACEID";			//$NON-NLS-1$
	
	//Associated S3 Properties
	public static final String P_S3URL = "S3URL";				//$NON-NLS-1$
	/**
	 * Key and secret values are meant for SecureStringFieldEditor, which keeps only a placeholder
	 * under these names.
	 */
	public static final String P_S3KEY = "S3KEY";		 		//$NON-NLS-1$
	public static final String P_S3SECRETKEY = "S3SECRETKEY";	//$NON-NLS-1$
	
	//Associated COS Properties
	public static final String P_BUCKET = "BUCKET";				//$NON-NLS-1$
	public static final String P_COSKEY = "COSKEY";				//$NON-NLS-1$
	public static final String P_CONNID = "CONNID";				//$NON-NLS-1$
	
	//Are we using COS?
	public static final String P_ISUSINGCOS = "ISUSINGCOS"; //$NON-NLS-1$
}
