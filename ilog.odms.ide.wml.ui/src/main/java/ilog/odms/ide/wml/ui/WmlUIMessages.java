/*
 * Holds the plug-in's localized user interface strings. When the class is first initialised, NLS
 * fills each public static String field from the messages bundle, matching the field name to a
 * bundle key. Callers read the fields directly, and templates with placeholders are formatted
 * through NLS.bind. Renaming a field therefore needs the same rename of its key in the bundle, or
 * NLS leaves a missing-message text in the field.
 */
package ilog.odms.ide.wml.ui;

import org.eclipse.osgi.util.NLS;

public class WmlUIMessages extends NLS {
	/**
	 * NLS resolves this base name to messages.properties in this package, plus any locale-specific
	 * variants.
	 */
	private static final String BUNDLE_NAME="ilog.odms.ide.wml.ui.messages"; //$NON-NLS-1$

	public static String WmlView_jobid;
	public static String WmlView_jobstatus;
	public static String WmlView_createdat;
	public static String WmlView_inputs;
	public static String WmlView_project;
	public static String WmlView_runconfig;
	public static String WmlView_completedat;
	public static String WmlView_runnedat;
	public static String WmlPreferencePage_title;
	public static String WmlPreferencePage_info;

	public static String view_refreshjobs;
	public static String view_removealljobs;

	public static String view_deletejobs;
	public static String view_importresults;
	public static String view_importlogs;
	public static String menuRunOnWmlRCS;
	public static String menuRunOnWmlRCS_NoCloud;
	public static String menuRun_This_OnWml;
	public static String menuRun_Those_OnWml;
	public static String menuRun_All_OnWml;
	public static String menuRunOnWml;
	public static String menuRunOnWml_NoCloud;
	public static String menuDynamicRunOnWml;


	public static String pref_authurl;
	public static String pref_url;
	public static String pref_apikey;
	public static String pref_instanceid;
	public static String pref_spaceid;
	public static String pref_connid;
	public static String pref_s3url;
	public static String pref_s3region;
	public static String pref_s3apikey;
	public static String pref_s3secretkey;
	public static String pref_bucket;
	public static String pref_coskey;
	public static String pref_groupIbm;
	public static String pref_groupWml;
	public static String pref_groupCos;
	
	public static String paste_hint;
	public static String endpoints_hint;
	
	/**
	 * The run action fills this template through NLS.bind with two arguments: the project name as
	 * {0} and the run configuration name as {1}.
	 */
	public static String monitorSubtask;
	public static String monitor;
	public static String taskBuildingFiles;
	/**
	 * Also used as error text, with the name of the service that failed to authenticate appended
	 * after it.
	 */
	public static String taskAuthenticating;
	public static String taskSendingFiles;
	public static String taskCreatingDeployment;
	public static String taskCreatingJob;
	public static String taskCreatingModel;
	public static String taskCreatingInlineJob;


	public static String Editor_log;
	public static String Editor_solution;
	public static String dialog_endpoints_title;
	public static String dialog_endpoints_message;
	public static String pref_usecos;
	
	public static String job_status_queued;
	public static String job_status_running;
	public static String job_status_completed;
	public static String job_status_failed;
	public static String job_status_canceled;
	public static String job_decision_status_unknown;
	public static String job_decision_status_feasible_solution;
	public static String job_decision_status_optimal_solution;
	public static String job_decision_status_infeasible_solution;
	public static String job_decision_status_unbounded_solution;
	public static String job_decision_status_infeasible_or_unbounded_solution;
	public static String job_interruption_stop;
	public static String job_interruption_kill;
	public static String job_interruption_timeout;
	public static String job_interruption_out_of_memory;
	public static String job_interruption_engine_limit;
	public static String job_json;
	
	public static String err_secure;

	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, WmlUIMessages.class);
	}

	/**
	 * The private constructor blocks instantiation, since only the static fields are meant to be
	 * used.
	 */
	private WmlUIMessages() {}
}
