/*
 * Stand-in for the host IDE (see README): an element of an OPL project, as the projects view
 * shows it.
 */
package ilog.odms.ide.core;

import org.eclipse.core.resources.IResource;

public interface IloProjectElement {

	/**
	 * 2 a project, 4 a model, 6 a settings file, 7 a data file, 8 the run configurations node,
	 * 9 a run configuration, 10 a file reference of a run configuration.
	 */
	int getElementType();

	String getElementName();

	IloProjectElement getParent();

	IloProject getProjectElement();

	IResource getResource();
}
