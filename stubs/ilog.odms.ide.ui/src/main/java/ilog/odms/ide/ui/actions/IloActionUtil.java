/*
 * Stand-in for the host IDE (see README): helpers for the host's run actions.
 */
package ilog.odms.ide.ui.actions;

import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.internal.core.IloRunConfigImpl;
import ilog.odms.ide.ui.IloMessages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.osgi.util.NLS;

public class IloActionUtil {

	/**
	 * A disabled entry that stands in an empty menu.
	 */
	public static final IAction NOOP_ACTION = new Action(IloMessages.noRunConfig) {
		{
			setEnabled(false);
		}
	};

	/**
	 * @return the run configuration's name, marked when it is the project's default one
	 */
	public static String decorate(IloRunConfig rc) {
		if (rc instanceof IloRunConfigImpl && ((IloRunConfigImpl) rc).isDefault()) {
			return NLS.bind(IloMessages.defaultRunConfig, rc.getElementName());
		}
		return rc.getElementName();
	}
}
