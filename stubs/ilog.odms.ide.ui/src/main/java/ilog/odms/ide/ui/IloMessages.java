/*
 * Stand-in for the host IDE (see README): the host's texts that the plug-in shows.
 */
package ilog.odms.ide.ui;

public class IloMessages {

	public static String menuRunDefaultRunConfig = "Default Run Configuration"; //$NON-NLS-1$
	public static String IloRunRunConfigAction_runConfiguration = "The run configuration cannot be read."; //$NON-NLS-1$
	public static String defaultRunConfig = "{0} (default)"; //$NON-NLS-1$
	public static String noRunConfig = "(no run configuration)"; //$NON-NLS-1$

	private IloMessages() {
	}
}
