/*
 * A workbench view that lists jobs in a multi-column tree whose input is a RestClient built from
 * the shared Credentials. WmlContentProvider turns that client into rows and WmlLabelProvider
 * renders them. Each refresh replaces the input with a new client, passing the previous one along
 * unless tokens are to be invalidated, as they are when connection preferences change. Toolbar and
 * context-menu actions delete selected jobs or fetch each one's log or solution file, from local
 * output or through the client's COS calls, and then store it in the job's workspace project or
 * open it in an editor. Action enablement follows the selection and is reset on every refresh.
 */
package ilog.odms.ide.wml.ui.views;

import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.ui.editor.StreamEditorInput;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIImages;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.client.Job;
import ilog.odms.ide.wml.ui.client.RestClient;
import ilog.odms.ide.wml.ui.preferences.WmlPreferenceConstants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

public class WmlView extends ViewPart {

	public final static String ID_WML_VIEW = "ilog.odms.ide.wml.ui.WmlView"; //$NON-NLS-1$

	/**
	 * Null until createPartControl runs; its input is always the current RestClient.
	 */
	protected TreeViewer _treeViewer;

	private Action _refreshJobsAction;

	private Action _removeAllJobsAction;

	private Action _deleteJobsAction;

	private Action _importLogsAction;

	private Action _importResultsAction;

	/**
	 * Kept in a final field so that setPreferenceStore can remove the same instance it added.
	 */
	class PropertyChangeListener implements IPropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			handlePreferenceStoreChanged(event);
		}
	}

	private final IPropertyChangeListener fPropertyChangeListener = new PropertyChangeListener();

	private IPreferenceStore fPreferenceStore;

	/**
	 * Registers on the plugin's preference store before any control exists; dispose unregisters by
	 * passing null.
	 */
	public WmlView() {
		IPreferenceStore store = WmlUIPlugin.getPlugin().getPreferenceStore();
		setPreferenceStore(store);
	}

	@Override
	public void init(IViewSite site, IMemento memento) throws PartInitException {
		super.init(site, memento);
	}

	/**
	 * Header order must match the indexes in WmlLabelProvider.getColumnText, and the array length
	 * must match _columnWidths, because createPartControl reads both with the same index.
	 */
	private static String[] _columnNames = { WmlUIMessages.WmlView_jobid,
			WmlUIMessages.WmlView_project, WmlUIMessages.WmlView_runconfig,
			WmlUIMessages.WmlView_createdat, WmlUIMessages.WmlView_runnedat,
			WmlUIMessages.WmlView_completedat,
			WmlUIMessages.WmlView_jobstatus, };

	public String[] getColumnNames() {
		return _columnNames;
	}

	/**
	 * Pixel widths; the last one is wide because the status text can carry appended decision,
	 * interruption or failure messages.
	 */
	private int _columnWidths[] = {
			280, 120, 200, 120, 120, 120, 1000, };

	public int[] getColumnWidths() {
		return _columnWidths;
	}

	public IBaseLabelProvider getLabelProvider() {
		return new WmlLabelProvider();
	}

	/**
	 * Order matters: columns come before providers, actions come before the toolbar and menu that
	 * add them, and refresh(true) comes last because resetActions needs the actions to exist.
	 */
	public void createPartControl(Composite parent) {
		_treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL
				| SWT.V_SCROLL | SWT.HIDE_SELECTION | SWT.FULL_SELECTION);
		_treeViewer.setAutoExpandLevel(AbstractTreeViewer.ALL_LEVELS);
		Tree tree = _treeViewer.getTree();
		tree.setHeaderVisible(true);

		String[] columnNames = getColumnNames();
		int[] columnWidths = getColumnWidths();
		for (int idx = 0; idx < columnNames.length; idx++) {
			TreeColumn column = new TreeColumn(tree,
					(idx == 0) ? SWT.CENTER : SWT.LEFT);
			column.setWidth(columnWidths[idx]);
			column.setText(columnNames[idx]);
		}
		_treeViewer.setContentProvider(new WmlContentProvider());
		_treeViewer.setLabelProvider(getLabelProvider());
		// Any structured selection change schedules an update of the action enablement.
		_treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				ISelection selection = event.getSelection();
				if (selection instanceof IStructuredSelection) {
					setSelected();
				}
			}
		});
		// This only sets the header's sort indicator, ascending. The actual row order comes from
		// JobComparator, which sorts by project then run config, always ascending.
		_treeViewer.getTree().setSortColumn(_treeViewer.getTree().getColumn(1));
		_treeViewer.getTree().setSortDirection(SWT.UP);
		_treeViewer.setComparator(new JobComparator());
		getSite().setSelectionProvider(_treeViewer);
		createActions();
		createToolbar();
		createContextMenu();
		refresh(true);
	}

	/**
	 * Casts both elements to Job, so every row must be a Job. Null project or run config counts as
	 * "" and so sorts first. Names are compared case-insensitively, so "alpha" precedes "Beta",
	 * and within one project the run config decides the order.
	 */
	private class JobComparator extends ViewerComparator {

		public int compare(Viewer viewer, Object e1, Object e2) {
			Job j1 = (Job) e1;
			Job j2 = (Job) e2;
			String project1 = j1.getProject();
			String project2 = j2.getProject();
			if (project1 == null) {
				project1 = ""; //$NON-NLS-1$
			}
			if (project2 == null) {
				project2 = ""; //$NON-NLS-1$
			}
			int projectCompare = project1.compareToIgnoreCase(project2);
			if (projectCompare == 0) {
				String rc1 = j1.getRunConfig();
				String rc2 = j2.getRunConfig();
				if (rc1 == null) {
					rc1 = ""; //$NON-NLS-1$
				}
				if (rc2 == null) {
					rc2 = ""; //$NON-NLS-1$
				}
				return rc1.compareToIgnoreCase(rc2);
			}
			return projectCompare;
		}
	}

	/**
	 * Deferred with asyncExec and reads the selection when it runs, not at the time of the event.
	 * Delete and log import need any selection, while result import needs at least one completed
	 * job.
	 */
	private void setSelected() {
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				Job[] jobs = getSelectedJobs();
				_deleteJobsAction.setEnabled(jobs.length > 0);
				_importLogsAction.setEnabled(jobs.length > 0);
				_importResultsAction.setEnabled(possibleImport(jobs));

			}
		});
	}

	/**
	 * True as soon as one job is completed; an empty array gives false.
	 */
	boolean possibleImport(Job[] jobs) {
		for (int idx = 0; idx < jobs.length; idx++) {
			if ("completed".equals(jobs[idx].getJobStatus())) { //$NON-NLS-1$
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unused")
	private Job getSelectedJob() {
		ISelection selection = _treeViewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sselection = (IStructuredSelection) selection;
			Object object = sselection.getFirstElement();
			if (object instanceof Job) {
				return (Job) object;
			}
		}
		return null;
	}

	/**
	 * Copies the selection into a typed array; arraycopy throws ArrayStoreException if any element
	 * is not a Job. Returns null for a non-structured selection.
	 */
	private Job[] getSelectedJobs() {
		ISelection selection = _treeViewer.getSelection();
		if (selection instanceof IStructuredSelection) {
			IStructuredSelection sselection = (IStructuredSelection) selection;
			Job[] jobs = new Job[sselection.size()];
			System.arraycopy(sselection.toArray(), 0, jobs, 0, sselection.size());
			return jobs;
		}
		return null;
	}

	public void saveState(IMemento memento) {

	}

	/**
	 * Same actions and order as the context menu.
	 */
	public void createToolbar() {
		IToolBarManager mgr = getViewSite().getActionBars().getToolBarManager();
		mgr.add(_refreshJobsAction);
		mgr.add(new Separator());
		mgr.add(_deleteJobsAction);
		mgr.add(_importResultsAction);
		mgr.add(_importLogsAction);
	}

	public TreeViewer getTreeViewer() {
		return _treeViewer;
	}

	/**
	 * Only connection-related keys trigger a refresh. The refresh invalidates tokens so that the
	 * new client does not get the old one, and asyncExec runs it on the UI thread whatever thread
	 * the change came from.
	 */
	protected void handlePreferenceStoreChanged(PropertyChangeEvent event) {
		String property = event.getProperty();
		if (WmlPreferenceConstants.P_WMLURL.equals(property)
				|| WmlPreferenceConstants.P_APIKEY.equals(property)
				|| WmlPreferenceConstants.P_AUTHURL.equals(property)
				|| WmlPreferenceConstants.P_INSTID.equals(property)
				|| WmlPreferenceConstants.P_SPACEID.equals(property)) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					refresh(true);
				}
			});
		}
	}

	/**
	 * Detaches from the old store before attaching to the new one; passing null only detaches.
	 */
	protected void setPreferenceStore(IPreferenceStore store) {
		if (fPreferenceStore != null) {
			fPreferenceStore.removePropertyChangeListener(fPropertyChangeListener);
		}
		fPreferenceStore = store;
		if (fPreferenceStore != null) {
			fPreferenceStore.addPropertyChangeListener(fPropertyChangeListener);
		}
	}

	/**
	 * The cast expects the input to be a RestClient or null, as it is on the first call. Replacing
	 * the input clears the selection, so actions are reset afterward.
	 */
	public void refresh(boolean invalidateTokens) {
		Credentials wmlinfo = Credentials.getInstance();
		RestClient previous = (RestClient) _treeViewer.getInput();
		RestClient client = new RestClient(wmlinfo, invalidateTokens ? null
				: previous);
		_treeViewer.setInput(client);
		resetActions();
	}

	/**
	 * With nothing selected after a refresh, only refresh stays enabled.
	 */
	private void resetActions() {
		_refreshJobsAction.setEnabled(true);
		_deleteJobsAction.setEnabled(false);
		_importLogsAction.setEnabled(false);
		_importResultsAction.setEnabled(false);
	}

	/**
	 * The refresh action passes false, so the new client receives the previous one; actions that
	 * depend on the selection start disabled.
	 */
	public void createActions() {
		_refreshJobsAction = new Action() {
			public void run() {
				refresh(false);
			}

		};
		_refreshJobsAction.setToolTipText(WmlUIMessages.view_refreshjobs);
		_refreshJobsAction.setText(WmlUIMessages.view_refreshjobs);
		_refreshJobsAction.setImageDescriptor(WmlUIImages.DESC_SERVER_REFRESH);
		_refreshJobsAction.setEnabled(true);

		_removeAllJobsAction = new Action() {
			public void run() {
				removeAllJobs();
			}
		};

		_removeAllJobsAction.setToolTipText(WmlUIMessages.view_removealljobs);
		_removeAllJobsAction.setText(WmlUIMessages.view_removealljobs);
		_removeAllJobsAction
				.setImageDescriptor(WmlUIImages.DESC_REMOVE_ALLJOBS);
		_removeAllJobsAction.setEnabled(true);

		_deleteJobsAction = new Action() {
			public void run() {
				deleteJobs();
			}

		};
		_deleteJobsAction.setToolTipText(WmlUIMessages.view_deletejobs);
		_deleteJobsAction.setText(WmlUIMessages.view_deletejobs);
		_deleteJobsAction.setImageDescriptor(WmlUIImages.DESC_DELETE_JOB);
		_deleteJobsAction.setEnabled(false);

		_importLogsAction = new Action() {
			public void run() {
				importLogs();
			}

		};
		_importLogsAction.setToolTipText(WmlUIMessages.view_importlogs);
		_importLogsAction.setText(WmlUIMessages.view_importlogs);
		_importLogsAction.setImageDescriptor(WmlUIImages.DESC_RESTORE_RESULTS);
		_importLogsAction.setEnabled(false);

		_importResultsAction = new Action() {
			public void run() {
				importResults();
			}

		};
		_importResultsAction.setToolTipText(WmlUIMessages.view_importresults);
		_importResultsAction.setText(WmlUIMessages.view_importresults);
		_importResultsAction
				.setImageDescriptor(WmlUIImages.DESC_RESTORE_RESULTS);
		_importResultsAction.setEnabled(false);

	}

	/**
	 * Each selected job is fetched separately; the result is stored as "<job id>.results" and
	 * shown in the JSON editor.
	 */
	protected void importResults() {
		RestClient client = (RestClient) _treeViewer.getInput();
		Job[] jobs = getSelectedJobs();
		if (jobs != null) {
			for (Job job:jobs) {
				importResult(client, job);
			}
		}
	}

	protected void importResult(RestClient client, Job job) {
		String displayName = job.getId() + ".results"; //$NON-NLS-1$
		importCOSFile("solution.json", //$NON-NLS-1$
				displayName, client, job, WmlUIMessages.Editor_solution,
				"ilog.odms.ide.ui.JsonEditor"); //$NON-NLS-1$
	}

	/**
	 * Same flow as importResults, but it fetches log.txt into "<job id>.log" and uses the text
	 * editor.
	 */
	protected void importLogs() {
		RestClient client = (RestClient) _treeViewer.getInput();
		Job[] jobs = getSelectedJobs();
		if (jobs != null) {
			for (Job job:jobs) {
				importLog(client, job);
			}
		}

	}

	protected void importLog(RestClient client, Job job) {
		String displayName = job.getId() + ".log"; //$NON-NLS-1$
		importCOSFile("log.txt", displayName, client, //$NON-NLS-1$
				job, WmlUIMessages.Editor_log,
				"ilog.odms.ide.ui.TextEditor"); //$NON-NLS-1$
	}

	/**
	 * Contents come from the job's local output or, for remote output, from the reference location
	 * fetched with a COS token, URL and the credentials' bucket. A null location or null contents
	 * ends the call silently. getBytes encodes with the platform default charset. IO and Core
	 * errors go to the plugin's log status handler.
	 */
	protected void importCOSFile(String id, String displayName,
			RestClient client, Job job, String editorTitle, String editorId) {
		try {
			String contents = null;
			if (job.isOutputLocal()) {
				contents = job.getLocalOutputContents(id);
			} else {
				String filename = job.getReferenceOutputLocation(id);
				if (filename == null) {
					return;
				}
				String token = client.getCOSToken();
				contents = client.getCOSFile(client.getCOSUrl(), filename,
						client.getCredentials().getCOSBucket(), token);
			}
			if (contents == null) {
				return;
			}
			InputStream input = new ByteArrayInputStream(contents.getBytes());
			String projectName = job.getProject();
			if (projectName != null) {
				IProject project = ResourcesPlugin.getWorkspace().getRoot()
						.getProject(projectName);
				// If the job's project is not in the workspace, the code falls through to open an
				// editor on the stream instead.
				if (project.exists()) {
					IFile file = project.getFile(displayName);
					if (file.exists()) {
						// FORCE writes even if the resource is out of sync with the file system;
						// an existing file of the same name is overwritten.
						file.setContents(input, IFile.FORCE, null);

					} else {
						file.create(input, IFile.FORCE, null);
					}
					input.close();
					IloUIPlugin.getPlugin().openFileInUIThread(file,
							file.getFullPath().toPortableString(), true);
					// Returning here keeps the stream editor below from also opening.
					return;
				}
			}

			PlatformUI
					.getWorkbench()
					.getActiveWorkbenchWindow()
					.getActivePage()
					.openEditor(
							new StreamEditorInput(job.getId(), editorTitle,
									input), editorId);
			input.close();
		} catch (IOException | CoreException e) {
			WmlUIPlugin.getPlugin().getLogStatusHandler().handle(e);
		}
	}

	public void removeAllJobs() {
		@SuppressWarnings("unused")
		RestClient client = (RestClient) _treeViewer.getInput();

	}

	/**
	 * Fetches one WML token and reuses it for every deletion, then refreshes without invalidating,
	 * so the new client receives the previous one.
	 */
	protected void deleteJobs() {
		Job[] jobs = getSelectedJobs();
		RestClient client = (RestClient) _treeViewer.getInput();
		String wmlToken = client.getWMLToken();
		for (Job job:jobs) {
			deleteJob(client, job, wmlToken);
		}
		refresh(false);
	}

	/**
	 * A null job or null client is skipped without any call.
	 */
	protected void deleteJob(RestClient client, Job job, String token) {
		if (job != null && client != null) {
			client.deleteJob(job, token);
		}
	}

	/**
	 * With remove-all-when-shown, the listener rebuilds the menu each time it opens, using the
	 * same actions as the toolbar.
	 */
	public void createContextMenu() {
		MenuManager menuMgr = new MenuManager();
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager mgr) {
				mgr.add(_refreshJobsAction);
				mgr.add(new Separator());
				mgr.add(_deleteJobsAction);
				mgr.add(_importResultsAction);
				mgr.add(_importLogsAction);
			}
		});

		Menu menu = menuMgr.createContextMenu(getTreeViewer().getControl());
		getTreeViewer().getControl().setMenu(menu);
	}

	@Override
	public void dispose() {
		// Detaches the preference listener first, so later preference changes no longer schedule
		// refreshes on this view.
		setPreferenceStore(null);
		super.dispose();
	}

	public void setFocus() {
		_treeViewer.getTree().setFocus();
	}
}
