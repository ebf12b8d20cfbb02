/*
 * Stand-in for the host IDE (see README): a run configuration read from a .oplproject
 * descriptor, as <config name="..." default="true"><ref name="file"/>...</config>.
 */
package ilog.odms.ide.internal.core;

import ilog.odms.ide.core.IloRunConfig;

import org.eclipse.core.resources.IProject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class IloRunConfigImpl extends IloProjectElementImpl implements IloRunConfig {

	private final Element _config;

	public IloRunConfigImpl(IloProjectElementImpl runConfigsNode, Element config) {
		super(9, config.getAttribute("name"), runConfigsNode, runConfigsNode.getResource()); //$NON-NLS-1$
		_config = config;
	}

	public boolean isDefault() {
		return Boolean.parseBoolean(_config.getAttribute("default")); //$NON-NLS-1$
	}

	/**
	 * The files the run configuration uses (element type 10).
	 */
	public IloProjectElementImpl[] getFileRefs() {
		NodeList refs = _config.getElementsByTagName("ref"); //$NON-NLS-1$
		IloProjectElementImpl[] result = new IloProjectElementImpl[refs.getLength()];
		for (int i = 0; i < result.length; i++) {
			String name = ((Element) refs.item(i)).getAttribute("name"); //$NON-NLS-1$
			result[i] = new IloProjectElementImpl(10, name, this, ((IProject) getResource()).getFile(name));
		}
		return result;
	}
}
