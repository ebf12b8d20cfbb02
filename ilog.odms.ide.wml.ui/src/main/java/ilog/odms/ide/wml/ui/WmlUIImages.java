/*
 * Holds the plug-in's icons as image descriptors, each made once when the class is first loaded,
 * by looking up a file under the icons folder of this plug-in's bundle.
 */
package ilog.odms.ide.wml.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Image descriptors of the plug-in's icons.
 */
public class WmlUIImages {

	public static final ImageDescriptor RUN_DEFAULT_ON_WML = create("run_default_on_wml.png"); //$NON-NLS-1$
	public static final ImageDescriptor RUN_ON_WML = create("run_on_wml.png"); //$NON-NLS-1$
	public static final ImageDescriptor COS_JOB = create("cos_job.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_SERVER_REFRESH = create("refresh.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_REMOVE_ALLJOBS = create("remove_all_jobs.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_DELETE_JOB = create("delete_job.png"); //$NON-NLS-1$
	public static final ImageDescriptor DESC_RESTORE_RESULTS = create("restore_results.png"); //$NON-NLS-1$

	/**
	 * AbstractUIPlugin.imageDescriptorFromPlugin gives null when the image cannot be found rather
	 * than throwing, so a missing icon leaves its constant null instead of failing the class's
	 * loading.
	 */
	private static ImageDescriptor create(String name) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(WmlUIPlugin.PLUGIN_ID, "icons/" + name); //$NON-NLS-1$
	}

	private WmlUIImages() {
	}
}
