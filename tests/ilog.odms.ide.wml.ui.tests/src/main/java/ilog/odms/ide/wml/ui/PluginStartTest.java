/*
 * Checks, in one test inside the running workbench, that the plug-in's bundle is active, that its
 * preference store has a default for the authentication URL key, and that its preference page,
 * jobs view and action group can all be found in their registries.
 */
package ilog.odms.ide.wml.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import ilog.odms.ide.wml.ui.views.WmlView;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;
import org.osgi.framework.Bundle;

/**
 * J1: the framework starts the plug-in, its defaults are set and its parts are registered.
 */
public class PluginStartTest {

	@Test
	public void startsWithDefaultsAndRegistersItsParts() throws Exception {
		assertEquals(Bundle.ACTIVE, Platform.getBundle(WmlUIPlugin.PLUGIN_ID).getState());
		assertEquals("https://iam.cloud.ibm.com", WmlUIPlugin.getPlugin().getPreferenceStore().getDefaultString("AUTHURL"));
		assertNotNull(PlatformUI.getWorkbench().getPreferenceManager()
				.find("ilog.odms.ide.wml.ui.preferences.WmlPreferencePage"));
		assertNotNull(PlatformUI.getWorkbench().getViewRegistry().find(WmlView.ID_WML_VIEW));
		// Only the first element of the action-group extension point is read, so this plug-in's
		// contribution must be the first one listed there.
		assertEquals("ilog.odms.ide.wml.ui.actions.IloRunOnWmlActionGroup", Platform.getExtensionRegistry()
				.getConfigurationElementsFor("ilog.odms.ide.ui.actionGroups")[0].getAttribute("class"));
	}
}
