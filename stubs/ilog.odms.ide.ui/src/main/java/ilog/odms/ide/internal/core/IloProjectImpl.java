/*
 * Stand-in for the host IDE (see README): an OPL project, a workspace project holding a
 * .oplproject descriptor, e.g. <project><name>p</name><config name="Configuration1"
 * default="true"><ref name="p.mod"/><ref name="p.dat"/></config></project>. The descriptor is
 * read again each time, so the model follows the user's edits.
 */
package ilog.odms.ide.internal.core;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class IloProjectImpl extends IloProjectElementImpl implements IloProject, IloRunConfigContainer {

	public static final String DESCRIPTOR = ".oplproject"; //$NON-NLS-1$

	public IloProjectImpl(IProject project) {
		super(2, project.getName(), null, project);
	}

	@Override
	public IProject getProject() {
		return (IProject) getResource();
	}

	@Override
	public IFile getDescriptor() {
		return getProject().getFile(DESCRIPTOR);
	}

	/**
	 * The node (element type 8) under which the projects view lists the run configurations.
	 */
	public IloProjectElementImpl getRunConfigsNode() {
		return new IloProjectElementImpl(8, "Run Configurations", this, getProject()); //$NON-NLS-1$
	}

	@Override
	public IloRunConfig[] getRunConfigs() throws IloProjectModelException {
		NodeList configs;
		try (InputStream input = getDescriptor().getContents()) {
			configs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
					.getElementsByTagName("config"); //$NON-NLS-1$
		} catch (CoreException | IOException | SAXException | ParserConfigurationException e) {
			throw new IloProjectModelException(getDescriptor().getFullPath().toString(), e);
		}
		IloProjectElementImpl node = getRunConfigsNode();
		IloRunConfig[] result = new IloRunConfig[configs.getLength()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new IloRunConfigImpl(node, (Element) configs.item(i));
		}
		return result;
	}

	@Override
	public IloRunConfig getRunConfig(String name) throws IloProjectModelException {
		for (IloRunConfig rc : getRunConfigs()) {
			if (rc.getElementName().equals(name)) {
				return rc;
			}
		}
		return null;
	}

	@Override
	public IloRunConfig getDefaultRunConfig() throws IloProjectModelException {
		for (IloRunConfig rc : getRunConfigs()) {
			if (((IloRunConfigImpl) rc).isDefault()) {
				return rc;
			}
		}
		return null;
	}

	@Override
	public List<IloProjectElement> getChildrenOfType(int type) throws IloProjectModelException {
		String extension = type == 4 ? "mod" : type == 6 ? "ops" : type == 7 ? "dat" : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		List<IloProjectElement> result = new ArrayList<IloProjectElement>();
		for (IFile file : getFiles()) {
			if (file.getFileExtension() != null && file.getFileExtension().equals(extension)) {
				result.add(new IloProjectElementImpl(type, file.getName(), this, file));
			}
		}
		return result;
	}

	@Override
	public Object[] getOtherResources() throws IloProjectModelException {
		List<IFile> result = new ArrayList<IFile>();
		for (IFile file : getFiles()) {
			String extension = String.valueOf(file.getFileExtension());
			if (!extension.matches("mod|ops|dat|oplproject")) { //$NON-NLS-1$
				result.add(file);
			}
		}
		return result.toArray();
	}

	private List<IFile> getFiles() throws IloProjectModelException {
		List<IFile> files = new ArrayList<IFile>();
		try {
			getProject().accept(resource -> {
				if (resource.getType() == IResource.FILE) {
					files.add((IFile) resource);
				}
				return true;
			});
		} catch (CoreException e) {
			throw new IloProjectModelException(getProject().getName(), e);
		}
		return files;
	}
}
