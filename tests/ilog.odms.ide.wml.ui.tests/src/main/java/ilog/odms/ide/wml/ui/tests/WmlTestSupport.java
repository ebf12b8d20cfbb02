package ilog.odms.ide.wml.ui.tests;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.preferences.SecureStringFieldEditor;
import ilog.odms.ide.wml.ui.preferences.WmlPreferenceConstants;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * What the tests share: the settings pointed at the service stand-in that the test run started,
 * OPL projects in the workspace, the UI thread's event loop and the dialogs a job opens.
 */
public class WmlTestSupport {

	/**
	 * Null unless the launch sets wml.service.url; every URL set and every expected message built
	 * from it depends on it.
	 */
	public static final String SERVICE = System.getProperty("wml.service.url"); //$NON-NLS-1$
	public static final String BUCKET = "bucket"; //$NON-NLS-1$

	/**
	 * Settings as a user keeps them: secrets stored by the settings page's own field editor, in
	 * secure storage with a placeholder in the preference store, the rest in the preference store.
	 */
	public static void configure(String wmlApiKey, boolean useCos, String cosUrl, String connectionId) throws Exception {
		IPreferenceStore store = WmlUIPlugin.getPlugin().getPreferenceStore();
		store.setValue(WmlPreferenceConstants.P_AUTHURL, SERVICE);
		store.setValue(WmlPreferenceConstants.P_WMLURL, SERVICE);
		store.setValue(WmlPreferenceConstants.P_INSTID, "instance-1"); //$NON-NLS-1$
		store.setValue(WmlPreferenceConstants.P_SPACEID, "space-1"); //$NON-NLS-1$
		store.setValue(WmlPreferenceConstants.P_ISUSINGCOS, useCos);
		store.setValue(WmlPreferenceConstants.P_S3URL, cosUrl);
		store.setValue(WmlPreferenceConstants.P_BUCKET, BUCKET);
		store.setValue(WmlPreferenceConstants.P_CONNID, connectionId);
		// A throwaway shell parents the field editors, which exist only so secrets are stored the
		// way the settings page stores them.
		Shell shell = new Shell();
		String[][] secrets = { { WmlPreferenceConstants.P_COSKEY, "cos-api-key" }, { WmlPreferenceConstants.P_S3KEY, "cos-access-key" }, //$NON-NLS-1$ //$NON-NLS-2$
				{ WmlPreferenceConstants.P_S3SECRETKEY, "cos-secret-key" }, { WmlPreferenceConstants.P_APIKEY, wmlApiKey } }; //$NON-NLS-1$
		for (String[] secret : secrets) {
			SecureStringFieldEditor editor = new SecureStringFieldEditor(secret[0], secret[0], shell);
			editor.setPreferenceStore(store);
			editor.setStringValue(secret[1]);
			editor.store();
		}
		shell.dispose();
	}

	public static void clearSettings() throws Exception {
		// Removing the node drops every stored secret at once.
		SecurePreferencesFactory.getDefault().node(SecureStringFieldEditor.WML_NODE).removeNode();
		IPreferenceStore store = WmlUIPlugin.getPlugin().getPreferenceStore();
		// P_AUTHURL and the preference-store entries of the three COS secrets are not reset here.
		for (String key : new String[] { WmlPreferenceConstants.P_WMLURL, WmlPreferenceConstants.P_INSTID, WmlPreferenceConstants.P_SPACEID,
				WmlPreferenceConstants.P_ISUSINGCOS, WmlPreferenceConstants.P_S3URL, WmlPreferenceConstants.P_BUCKET, WmlPreferenceConstants.P_CONNID,
				WmlPreferenceConstants.P_APIKEY }) {
			store.setToDefault(key);
		}
		// Credentials is refreshed after both stores change, so its values follow them.
		Credentials.getInstance().refresh();
	}

	/**
	 * An OPL project with a model, data, settings and a json file, whose descriptor names the
	 * given run configurations, the first one being the default.
	 */
	public static IProject createOplProject(String name, String... runConfigs) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		// An existing project is deleted with its contents, so the project holds only the files
		// created below.
		if (project.exists()) {
			project.delete(true, null);
		}
		project.create(null);
		project.open(null);
		StringBuilder descriptor = new StringBuilder("<project><name>" + name + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < runConfigs.length; i++) {
			// Only the first configuration gets default="true", and each one references a.mod and
			// a.dat.
			descriptor.append("<config name=\"" + runConfigs[i] + "\" default=\"" + (i == 0) //$NON-NLS-1$ //$NON-NLS-2$
					+ "\"><ref name=\"a.mod\"/><ref name=\"a.dat\"/></config>"); //$NON-NLS-1$
		}
		createFile(project, ".oplproject", descriptor.append("</project>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.mod", "int n = ...;"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.dat", "n = 3;"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.ops", "<settings/>"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "extra.json", "{}"); //$NON-NLS-1$ //$NON-NLS-2$
		// No run configuration references notes.txt.
		createFile(project, "notes.txt", "not sent"); //$NON-NLS-1$ //$NON-NLS-2$
		return project;
	}

	public static boolean exists(String projectName) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(projectName).exists();
	}

	private static void createFile(IProject project, String name, String contents) throws Exception {
		project.getFile(name).create(new ByteArrayInputStream(contents.getBytes(StandardCharsets.UTF_8)), true, null);
	}

	/**
	 * Runs what the UI thread has pending.
	 */
	public static void flush() {
		// readAndDispatch returns false once nothing is pending.
		while (Display.getCurrent().readAndDispatch()) {
			// one more
		}
	}

	/**
	 * Runs the UI thread's event loop until the condition holds, for 20 seconds at most.
	 */
	public static boolean spin(BooleanSupplier condition) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		// The condition is checked once more, so the result tells whether it held when time ran
		// out.
		return condition.getAsBoolean();
	}

	/**
	 * Runs the action while each dialog that it opens, nested ones too, is handed once to the
	 * handler, which must close it; returns the texts of those dialogs, their title first. A
	 * handler that throws, or leaves its dialog open for 20 seconds, has it closed and fails the
	 * call once the action has returned.
	 */
	public static List<String> withDialogs(Runnable action, Consumer<Shell> handler) {
		Display display = Display.getCurrent();
		// Shells already open before the action are never handed over.
		List<Shell> before = Arrays.asList(display.getShells());
		List<Shell> handed = new ArrayList<Shell>();
		List<String> titles = new ArrayList<String>();
		List<Throwable> failures = new ArrayList<Throwable>();
		long end = System.currentTimeMillis() + 20000;
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			// Rescheduled first, every 100 ms, so polling continues whatever this pass does.
			display.timerExec(100, poll[0]);
			for (Shell shell : display.getShells()) {
				// Progress dialogs are neither handed over nor counted.
				if (!before.contains(shell) && shell.isVisible() && shell.getData() instanceof Dialog
						&& !(shell.getData() instanceof ProgressMonitorDialog)) {
					// Each dialog is handed over only once. If it is still open after the
					// deadline, it is closed and counted as a failure.
					if (!handed.contains(shell)) {
						handed.add(shell);
						// The dialog's title, then the texts of its controls.
						titles.add(shell.getText() + '\n' + texts(shell));
						try {
							handler.accept(shell);
						} catch (Throwable e) {
							failures.add(e);
							shell.close();
						}
					} else if (System.currentTimeMillis() > end) {
						failures.add(new AssertionError("left open: " + shell.getText())); //$NON-NLS-1$
						shell.close();
					}
				}
			}
		};
		display.timerExec(100, poll[0]);
		try {
			action.run();
			flush();
		} finally {
			// A delay of -1 cancels the timer, so no polling outlives this call.
			display.timerExec(-1, poll[0]);
		}
		if (!failures.isEmpty()) {
			// Only the first failure is rethrown, and only after the action and its pending events
			// have run.
			throw new AssertionError(failures.get(0));
		}
		return titles;
	}

	/**
	 * Runs the action and what it leaves pending; returns the messages logged meanwhile.
	 */
	public static List<String> logged(Runnable action) {
		List<String> messages = new ArrayList<String>();
		ILogListener listener = (status, plugin) -> messages.add(status.getMessage());
		Platform.addLogListener(listener);
		try {
			action.run();
			flush();
		} finally {
			Platform.removeLogListener(listener);
		}
		return messages;
	}

	/**
	 * The controls of that type under the composite, in the order they were made.
	 */
	public static <T> List<T> find(Class<T> type, Composite composite) {
		List<T> result = new ArrayList<T>();
		// Depth first, each control before its children, which gives the creation order that field
		// relies on.
		for (Control control : composite.getChildren()) {
			if (type.isInstance(control)) {
				result.add(type.cast(control));
			}
			if (control instanceof Composite) {
				result.addAll(find(type, (Composite) control));
			}
		}
		return result;
	}

	/**
	 * The texts of all the controls under the composite, labels and messages included.
	 */
	public static String texts(Composite composite) {
		StringBuilder result = new StringBuilder();
		for (Control control : composite.getChildren()) {
			// A composite's children's texts come before its own text.
			if (control instanceof Composite) {
				result.append(texts((Composite) control));
			}
			try {
				// Reflection reaches getText on any control type that has one; controls without it
				// add nothing.
				result.append(control.getClass().getMethod("getText").invoke(control)).append('\n'); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				// not a control with a text
			}
		}
		return result.toString();
	}
}
