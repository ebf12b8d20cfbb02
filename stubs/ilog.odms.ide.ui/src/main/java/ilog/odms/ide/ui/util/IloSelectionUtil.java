/*
 * Stand-in for the host IDE (see README): tests on a selection of OPL project elements.
 */
package ilog.odms.ide.ui.util;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;

import java.util.Arrays;

import org.eclipse.jface.viewers.IStructuredSelection;

public class IloSelectionUtil {

	/**
	 * @return the project of the first selected element, or null
	 */
	public static IloProject getEnclosingProject(IStructuredSelection selection) {
		Object first = selection.getFirstElement();
		return first instanceof IloProjectElement ? ((IloProjectElement) first).getProjectElement() : null;
	}

	/**
	 * @return whether the selection is one element, of that type
	 */
	public static boolean containsOneElement(IStructuredSelection selection, int type) {
		return selection.size() == 1 && allElementsAreOfType(selection, new int[] { type });
	}

	public static boolean allElementsAreOfType(IStructuredSelection selection, int[] types) {
		for (Object element : selection.toList()) {
			if (!(element instanceof IloProjectElement)
					|| Arrays.stream(types).noneMatch(type -> type == ((IloProjectElement) element).getElementType())) {
				return false;
			}
		}
		return !selection.isEmpty();
	}

	/**
	 * @return whether every selected element is a run configuration (9) or one of its file
	 *         references (10)
	 */
	public static boolean isARunConfigurationOrChildren(IStructuredSelection selection) {
		return allElementsAreOfType(selection, new int[] { 9, 10 });
	}

	public static boolean containsElementsFromTheSameProject(IStructuredSelection selection) {
		IloProject project = getEnclosingProject(selection);
		for (Object element : selection.toList()) {
			if (project == null || !(element instanceof IloProjectElement)
					|| !project.equals(((IloProjectElement) element).getProjectElement())) {
				return false;
			}
		}
		return project != null;
	}

	public static boolean containsFileRefsFromTheSameParent(IStructuredSelection selection) {
		if (!allElementsAreOfType(selection, new int[] { 10 })) {
			return false;
		}
		Object parent = ((IloProjectElement) selection.getFirstElement()).getParent();
		for (Object element : selection.toList()) {
			if (!parent.equals(((IloProjectElement) element).getParent())) {
				return false;
			}
		}
		return true;
	}
}
