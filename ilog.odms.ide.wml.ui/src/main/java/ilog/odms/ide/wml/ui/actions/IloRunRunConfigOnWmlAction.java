package ilog.odms.ide.wml.ui.actions;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.core.IloRunConfigContainer;
import ilog.odms.ide.ui.IloMessages;
import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.actions.IloSelectionDispatchAction;
import ilog.odms.ide.ui.util.IloSelectionUtil;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIImages;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.preferences.WmlPreferencePage;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IStatusHandler;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IWorkbenchSite;

/**
 * Action for launching run configurations on Wml.
 */
public class IloRunRunConfigOnWmlAction extends IloSelectionDispatchAction {

  /** Run configuration modes. */
  private boolean _defaultRunConfigMode;

  /** True if the message triggered by that action should be short. */
  private boolean _shortMsg;

  private static final String DEBUG_UI = "org.eclipse.debug.ui"; //$NON-NLS-1$
  private static final String DEBUG_CORE = "org.eclipse.debug.core"; //$NON-NLS-1$

  /**
   * @param site
   *          the workbench site decorated
   */
  protected IloRunRunConfigOnWmlAction(IWorkbenchSite site) {
    super(site);
    // Called from the constructor, before the mode field is assigned, so the image is always the
    // default-mode image only if that field is true; here it stays false.
    setImageDescriptor(getImageDescriptor());
  }

  /**
   * @param site
   *          the workbench site decorated
   * @param defaultRunConfigurationMode
   *          true for the default run configuration mode or false for the explicit run configuration
   *          mode
   * @param shortMsg
   *          <code>true</code> to attach a short message to the triggered action
   */
  protected IloRunRunConfigOnWmlAction(
      IWorkbenchSite site,
      boolean defaultRunConfigurationMode,
      boolean shortMsg) {
    super(site);
    // Runs before the mode is assigned, so the default-mode image is never picked here; subclasses
    // set their own image afterwards.
    setImageDescriptor(getImageDescriptor());
    _defaultRunConfigMode = defaultRunConfigurationMode;
    _shortMsg = shortMsg;
  }

  /**
   * @return <code>true</code> if a short message should be attached to the triggered action
   */
  protected boolean shortMessage() {
    return _shortMsg;
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.action.Action#getImageDescriptor()
   */
  @Override
  public ImageDescriptor getImageDescriptor() {
    return isDefaultRunConfigurationMode() ? WmlUIImages.RUN_DEFAULT_ON_WML : WmlUIImages.RUN_ON_WML;
  }

  /**
   * Computes the menu text from the targeted run configuration.
   */
  private String getActionText() {
    // Default mode keeps this generic label; explicit mode replaces it with the first target's
    // name.
    String rcName = IloMessages.menuRunDefaultRunConfig;
    try {
      // Explicit mode names the run configuration only when a single one is selected, the
      // selection that enables it; subclasses may return a list containing null, which would fail
      // on getElementName.
      if (!isDefaultRunConfigurationMode()
          && IloSelectionUtil.containsOneElement((IStructuredSelection) getSelection(), 9)) {
        List<IloRunConfig> rcs = getTarget((IStructuredSelection) getSelection());
        if (rcs.size() > 0)
          rcName = rcs.get(0).getElementName();
      }
    } catch (IloProjectModelException e) {
      WmlUIPlugin.getPlugin().getLogStatusHandler().handle(e);
      WmlUIPlugin
          .getPlugin()
          .getErrorDialogStatusHandler()
          .handleError(IloMessages.IloRunRunConfigAction_runConfiguration);
      // On failure the label is bound with an empty name after the error has been shown.
      rcName = ""; //$NON-NLS-1$
    }
    Credentials ci = WmlUIPlugin.getPlugin().getConnectionInfo();
    return NLS.bind(ci.isWMLValid() ? WmlUIMessages.menuRunOnWmlRCS : WmlUIMessages.menuRunOnWmlRCS_NoCloud, rcName);
  }

  /**
   * Status used to look up the debug framework's prompter handler.
   */
  protected static final IStatus promptStatus =
      new Status(
          IStatus.INFO,
          DEBUG_UI,
          200,
          "", //$NON-NLS-1$
          null);
  /**
   * Status passed to that handler to request saving dirty editors, scoped to the projects given as
   * the second argument.
   */
  protected static final IStatus saveScopedDirtyEditors =
      new Status(
          IStatus.INFO,
          DEBUG_CORE,
          222,
          "", //$NON-NLS-1$
          null);

  /**
   * Ensures that all editors in the workbench are saved before launching. This is accomplished by
   * invoking the prompter status handler. If no handler is installed then no save occurs.
   * 
   * @param selection
   *          The selection whose projects are saved.
   */
  protected void promptSaveDirty(IStructuredSelection selection) {
    IStatusHandler statusHandler = DebugPlugin.getDefault().getStatusHandler(promptStatus);
    // Without an installed handler no save happens and the launch proceeds on unsaved content.
    if (statusHandler != null) {
      IProject[] projects = getProjects(selection);
      try {
        statusHandler.handleStatus(saveScopedDirtyEditors, new Object[] {null, projects});
      } catch (CoreException e) {
      }
    }
  }

  IProject[] getProjects(IStructuredSelection selection) {
    // Assumes the selection has an enclosing project; a null project raises NullPointerException.
    IloProject project = IloSelectionUtil.getEnclosingProject(selection);
    return new IProject[] {project.getProject()};
  }

  /*
   * (non-Javadoc)
   * @see org.eclipse.jface.action.Action#run()
   */
  @Override
  public void run(IStructuredSelection selection) {
    try {
      promptSaveDirty(selection);
      Credentials cloud = WmlUIPlugin.getPlugin().getConnectionInfo();

      // An invalid connection opens the preferences page, and the connection is refreshed
      // afterwards so changes made there are seen.
      if (!cloud.isWMLValid()) {
        WmlPreferencePage.openWmlPreferencePage(getShell());

        // refresh if user modify the connection
        cloud.refresh();
      }
      // Checked again after the refresh; the run is dropped silently if the connection is still
      // not valid.
      if (!cloud.isWMLValid()) {
        return;
      }

      List<IloRunConfig> targets = getTarget(selection);
      ProgressMonitorDialog progress =
          new ProgressMonitorDialog(IloUIPlugin.getActiveWorkbenchShell()) {
            @Override
            protected void createCancelButton(Composite parent) {
              // Remove button
              this.setOperationCancelButtonEnabled(false);
            }
          };
      IRunnableWithProgress runnable = new WmlRunnable(targets);
      try {
        // Forked, not cancelable. Failures of the runnable and interruption are swallowed, so
        // nothing is reported to the user.
        progress.run(true, false, runnable);
      } catch (InvocationTargetException | InterruptedException e) {
      }
    } catch (IloProjectModelException e) {
      WmlUIPlugin.getPlugin().getLogStatusHandler().handle(e);
      WmlUIPlugin
          .getPlugin()
          .getErrorDialogStatusHandler()
          .handleError(IloMessages.IloRunRunConfigAction_runConfiguration);
    }

  }

  void runAsLaunchConfiguration(IloRunConfig rc) {
  }

  /**
   * Returns weither the action should run default run configurations or not.
   * 
   * @return true if default run configurations should be run or false if explicit run configurations
   *         should be run.
   */
  protected boolean isDefaultRunConfigurationMode() {
    return _defaultRunConfigMode;
  }

  /**
   * Computes the target from this action.
   * 
   * @param selection
   *          The selection from which is computed this action (typically its the current selection).
   * 
   * @return The targets for that action.
   * @throws IloProjectModelException
   */
  protected List<IloRunConfig> getTarget(IStructuredSelection selection)
      throws IloProjectModelException {
    List<IloRunConfig> target = new ArrayList<IloRunConfig>();
    // Callers must not pass an empty selection; with assertions off, getFirstElement returns null
    // and the next step fails.
    assert (!selection.isEmpty());
    if (isDefaultRunConfigurationMode()) {
      IloProjectElement element = (IloProjectElement) selection.getFirstElement();
      target.add(getDefaultRunConfiguration(element.getProjectElement()));
    } else {
      // Explicit mode expects the first element to be a run configuration; anything else fails
      // with a ClassCastException.
      target.add((IloRunConfig) selection.getFirstElement());
    }
    return target;
  }

  /*
   * (non-Javadoc)
   * @see
   * ilog.odms.ide.ui.actions.IloSelectionDispatchAction#selectionChanged(org.eclipse.jface.viewers
   * .IStructuredSelection)
   */
  @Override
  public void selectionChanged(IStructuredSelection selection) {
    boolean enabled = false;
    if (isDefaultRunConfigurationMode()) {
      IloProject project = IloSelectionUtil.getEnclosingProject(selection);
      // Enabled only if the enclosing project has a default run configuration.
      enabled = getDefaultRunConfiguration(project) != null;
    } else
      enabled = IloSelectionUtil.containsOneElement(selection, 9);
    setEnabled(enabled);
    // The text is refreshed after the enabled state, since getActionText reads the action's stored
    // selection.
    setText(getActionText());
  }

  /**
   * Gives the default run configuration for the given project element.
   * 
   * @param project
   *          The project for which we try to find the default run configuration.
   * @return The default run configuration for that element (<code>null</code> if nothing was found).
   */
  private IloRunConfig getDefaultRunConfiguration(IloProject project) {
    IloRunConfig rc = null;
    if (project instanceof IloRunConfigContainer) {
      try {
        rc = ((IloRunConfigContainer) project).getDefaultRunConfig();
      } catch (IloProjectModelException e) {
        WmlUIPlugin.getPlugin().getLogStatusHandler().handle(e);
      }
    }
    return rc;
  }
}
