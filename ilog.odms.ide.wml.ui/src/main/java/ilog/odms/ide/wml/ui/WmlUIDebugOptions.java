package ilog.odms.ide.wml.ui;

import org.eclipse.core.runtime.Platform;

/**
 * The plug-in's debug options (see .options), read once when the IDE is started with -debug.
 */
public class WmlUIDebugOptions {

	/**
	 * The secrets are kept in plain fields of the preference store instead of secure storage.
	 */
	public static final boolean NOSECURE = Boolean
			.parseBoolean(Platform.getDebugOption(WmlUIPlugin.PLUGIN_ID + "/nosecure")); //$NON-NLS-1$

	/**
	 * The private constructor prevents instances; the class only holds static options.
	 */
	private WmlUIDebugOptions() {
	}
}
