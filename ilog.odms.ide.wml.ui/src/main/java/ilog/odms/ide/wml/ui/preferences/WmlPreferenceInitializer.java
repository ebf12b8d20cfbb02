/*
 * Fills the default scope of the plugin's own preference node with a default authentication URL
 * and with COS use switched off.
 */
package ilog.odms.ide.wml.ui.preferences;

import ilog.odms.ide.wml.ui.WmlUIPlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.IScopeContext;

public class WmlPreferenceInitializer extends AbstractPreferenceInitializer {

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
     */
    public void initializeDefaultPreferences() {
        IScopeContext context = DefaultScope.INSTANCE;

        // The node is keyed by the bundle's symbolic name, so these defaults apply to the same
        // node that the plugin's preference pages read.
        IEclipsePreferences node = context.getNode(WmlUIPlugin.getPlugin().getBundle().getSymbolicName());
         node.put(WmlPreferenceConstants.P_AUTHURL, "https://iam.cloud.ibm.com"); //$NON-NLS-1$
         // Defaults to false, so COS is off until a user turns it on.
         node.putBoolean(WmlPreferenceConstants.P_ISUSINGCOS, false);
    }
}
