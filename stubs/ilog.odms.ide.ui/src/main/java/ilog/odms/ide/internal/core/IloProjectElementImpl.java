/*
 * Stand-in for the host IDE (see README): an element of an OPL project. Elements are made anew
 * each time the descriptor is read, so two of them are equal when they stand for the same thing.
 */
package ilog.odms.ide.internal.core;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;

import org.eclipse.core.resources.IResource;

public class IloProjectElementImpl implements IloProjectElement {

	private final int _type;
	private final String _name;
	private final IloProjectElement _parent;
	private final IResource _resource;

	public IloProjectElementImpl(int type, String name, IloProjectElement parent, IResource resource) {
		_type = type;
		_name = name;
		_parent = parent;
		_resource = resource;
	}

	@Override
	public int getElementType() {
		return _type;
	}

	@Override
	public String getElementName() {
		return _name;
	}

	@Override
	public IloProjectElement getParent() {
		return _parent;
	}

	@Override
	public IloProject getProjectElement() {
		return _parent == null ? (IloProject) this : _parent.getProjectElement();
	}

	@Override
	public IResource getResource() {
		return _resource;
	}

	public String getProjectRelativePathName() {
		return _resource.getProjectRelativePath().toPortableString();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof IloProjectElementImpl && toString().equals(other.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		return (_parent == null ? "" : _parent + "/") + _type + ":" + _name; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
