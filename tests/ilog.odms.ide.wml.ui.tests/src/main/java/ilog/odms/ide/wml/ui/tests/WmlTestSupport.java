package ilog.odms.ide.wml.ui.tests;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.security.storage.ISecurePreferences;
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

	public static final String SERVICE = System.getProperty("wml.service.url"); //$NON-NLS-1$
	public static final String BUCKET = "bucket"; //$NON-NLS-1$

	/**
	 * Settings as a user keeps them: secrets in secure storage, the rest in the preference store.
	 */
	public static void configure(String wmlApiKey, boolean useCos, String cosUrl, String connectionId) throws Exception {
		ISecurePreferences secure = SecurePreferencesFactory.getDefault().node("ilog.odms.ide.wml"); //$NON-NLS-1$
		secure.put("APIKEY", wmlApiKey, true); //$NON-NLS-1$
		secure.put("COSKEY", "cos-api-key", true); //$NON-NLS-1$ //$NON-NLS-2$
		secure.put("S3KEY", "cos-access-key", true); //$NON-NLS-1$ //$NON-NLS-2$
		secure.put("S3SECRETKEY", "cos-secret-key", true); //$NON-NLS-1$ //$NON-NLS-2$
		IPreferenceStore store = WmlUIPlugin.getPlugin().getPreferenceStore();
		store.setValue("AUTHURL", SERVICE); //$NON-NLS-1$
		store.setValue("WMLURL", SERVICE); //$NON-NLS-1$
		store.setValue("INSTID", "instance-1"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("SPACEID", "space-1"); //$NON-NLS-1$ //$NON-NLS-2$
		store.setValue("ISUSINGCOS", useCos); //$NON-NLS-1$
		store.setValue("S3URL", cosUrl); //$NON-NLS-1$
		store.setValue("BUCKET", BUCKET); //$NON-NLS-1$
		store.setValue("CONNID", connectionId); //$NON-NLS-1$
		store.setValue("APIKEY", "fake" + System.nanoTime()); //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void clearSettings() throws Exception {
		SecurePreferencesFactory.getDefault().node("ilog.odms.ide.wml").removeNode(); //$NON-NLS-1$
		IPreferenceStore store = WmlUIPlugin.getPlugin().getPreferenceStore();
		for (String key : new String[] { "WMLURL", "INSTID", "SPACEID", "ISUSINGCOS", "S3URL", "BUCKET", "CONNID", "APIKEY" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$
			store.setToDefault(key);
		}
		Credentials.getInstance().refresh();
	}

	/**
	 * An OPL project with a model, data, settings and a json file, whose descriptor names the
	 * given run configurations, the first one being the default.
	 */
	public static IProject createOplProject(String name, String... runConfigs) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			project.delete(true, null);
		}
		project.create(null);
		project.open(null);
		StringBuilder descriptor = new StringBuilder("<project><name>" + name + "</name>"); //$NON-NLS-1$ //$NON-NLS-2$
		for (int i = 0; i < runConfigs.length; i++) {
			descriptor.append("<config name=\"" + runConfigs[i] + "\" default=\"" + (i == 0) //$NON-NLS-1$ //$NON-NLS-2$
					+ "\"><ref name=\"a.mod\"/><ref name=\"a.dat\"/></config>"); //$NON-NLS-1$
		}
		createFile(project, ".oplproject", descriptor.append("</project>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.mod", "int n = ...;"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.dat", "n = 3;"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "a.ops", "<settings/>"); //$NON-NLS-1$ //$NON-NLS-2$
		createFile(project, "extra.json", "{}"); //$NON-NLS-1$ //$NON-NLS-2$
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
		return condition.getAsBoolean();
	}

	/**
	 * Runs the action while each dialog that it opens is handed to the handler, which must close
	 * it; returns the texts of those dialogs, their title first.
	 */
	public static List<String> withDialogs(Runnable action, Consumer<Shell> handler) {
		Display display = Display.getCurrent();
		List<Shell> before = Arrays.asList(display.getShells());
		List<String> titles = new ArrayList<String>();
		Runnable[] poll = new Runnable[1];
		poll[0] = () -> {
			display.timerExec(100, poll[0]);
			for (Shell shell : display.getShells()) {
				if (!before.contains(shell) && shell.isVisible() && shell.getData() instanceof Dialog
						&& !(shell.getData() instanceof ProgressMonitorDialog)) {
					titles.add(shell.getText() + '\n' + texts(shell));
					handler.accept(shell);
				}
			}
		};
		display.timerExec(100, poll[0]);
		try {
			action.run();
			flush();
		} finally {
			display.timerExec(-1, poll[0]);
		}
		return titles;
	}

	/**
	 * The controls of that type under the composite, in the order they were made.
	 */
	public static <T> List<T> find(Class<T> type, Composite composite) {
		List<T> result = new ArrayList<T>();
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
			if (control instanceof Composite) {
				result.append(texts((Composite) control));
			}
			try {
				result.append(control.getClass().getMethod("getText").invoke(control)).append('\n'); //$NON-NLS-1$
			} catch (ReflectiveOperationException e) {
				// not a control with a text
			}
		}
		return result.toString();
	}
}
