/*
 * Stand-in for the host IDE (see README): a workspace project holding a .oplproject descriptor.
 */
package ilog.odms.ide.core;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public interface IloProject extends IloProjectElement {

	/**
	 * The project's files of one element type (4, 6 or 7), in a list the caller may add to.
	 */
	List<IloProjectElement> getChildrenOfType(int type) throws IloProjectModelException;

	/**
	 * The project's files that are neither models, data, settings nor the descriptor.
	 */
	Object[] getOtherResources() throws IloProjectModelException;

	IFile getDescriptor();

	IProject getProject();
}
