/*
 * Stand-in for the host IDE (see README): the OPL Projects view. It lists the workspace's OPL
 * projects as a tree (project, its model, data and settings files, its run configurations node,
 * each run configuration and its file references), is its site's selection provider, and fills
 * the group "group.runConfig" of its context menu with the action groups that plug-ins register
 * through the extension point ilog.odms.ide.ui.actionGroups (a class with a constructor taking
 * the view).
 */
package ilog.odms.ide.ui.views;

import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;
import ilog.odms.ide.internal.core.IloProjectImpl;
import ilog.odms.ide.internal.core.IloRunConfigImpl;
import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.actions.IloActionUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.part.ViewPart;

public class OplProjectsView extends ViewPart {

	public static final String ID = "ilog.odms.ide.ui.OplProjectsView"; //$NON-NLS-1$

	public static final String GROUP_RUN_CONFIG = "group.runConfig"; //$NON-NLS-1$

	private TreeViewer _viewer;

	private final List<ActionGroup> _actionGroups = new ArrayList<ActionGroup>();

	private final IResourceChangeListener _refresher = event -> Display.getDefault().asyncExec(() -> {
		if (!_viewer.getControl().isDisposed()) {
			_viewer.refresh();
		}
	});

	@Override
	public void createPartControl(Composite parent) {
		_viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		_viewer.setContentProvider(new ProjectsContentProvider());
		_viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return element instanceof IloRunConfig ? IloActionUtil.decorate((IloRunConfig) element)
						: ((IloProjectElement) element).getElementName();
			}
		});
		_viewer.setInput(ResourcesPlugin.getWorkspace().getRoot());
		getSite().setSelectionProvider(_viewer);
		for (IConfigurationElement element : Platform.getExtensionRegistry()
				.getConfigurationElementsFor(IloUIPlugin.PLUGIN_ID, "actionGroups")) { //$NON-NLS-1$
			try {
				Class<?> groupClass = Platform.getBundle(element.getContributor().getName())
						.loadClass(element.getAttribute("class")); //$NON-NLS-1$
				_actionGroups.add((ActionGroup) groupClass.getConstructor(IViewPart.class).newInstance(this));
			} catch (ReflectiveOperationException e) {
				IloUIPlugin.getPlugin().getLogStatusHandler().handle(e);
			}
		}
		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener(this::fillContextMenu);
		_viewer.getControl().setMenu(menuManager.createContextMenu(_viewer.getControl()));
		ResourcesPlugin.getWorkspace().addResourceChangeListener(_refresher);
	}

	public void fillContextMenu(IMenuManager menu) {
		menu.add(new Separator(GROUP_RUN_CONFIG));
		for (ActionGroup group : _actionGroups) {
			group.setContext(new ActionContext(_viewer.getSelection()));
			group.fillContextMenu(menu);
		}
	}

	public TreeViewer getViewer() {
		return _viewer;
	}

	@Override
	public void setFocus() {
		_viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(_refresher);
		for (ActionGroup group : _actionGroups) {
			group.dispose();
		}
		super.dispose();
	}

	private static class ProjectsContentProvider implements ITreeContentProvider {

		@Override
		public Object[] getElements(Object input) {
			List<IloProjectImpl> projects = new ArrayList<IloProjectImpl>();
			for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
				if (project.isOpen() && project.getFile(IloProjectImpl.DESCRIPTOR).exists()) {
					projects.add(new IloProjectImpl(project));
				}
			}
			return projects.toArray();
		}

		@Override
		public Object[] getChildren(Object parent) {
			try {
				if (parent instanceof IloProjectImpl) {
					IloProjectImpl project = (IloProjectImpl) parent;
					List<Object> children = new ArrayList<Object>(project.getChildrenOfType(4));
					children.addAll(project.getChildrenOfType(7));
					children.addAll(project.getChildrenOfType(6));
					children.add(project.getRunConfigsNode());
					return children.toArray();
				}
				if (((IloProjectElement) parent).getElementType() == 8) {
					return ((IloRunConfigContainer) ((IloProjectElement) parent).getProjectElement()).getRunConfigs();
				}
				if (parent instanceof IloRunConfigImpl) {
					return ((IloRunConfigImpl) parent).getFileRefs();
				}
			} catch (IloProjectModelException e) {
				IloUIPlugin.getPlugin().getLogStatusHandler().handle(e);
			}
			return new Object[0];
		}

		@Override
		public Object getParent(Object element) {
			return ((IloProjectElement) element).getParent();
		}

		@Override
		public boolean hasChildren(Object element) {
			return getChildren(element).length > 0;
		}
	}
}
