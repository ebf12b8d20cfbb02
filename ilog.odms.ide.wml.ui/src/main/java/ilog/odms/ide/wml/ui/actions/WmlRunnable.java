/*
 * Submits each given run configuration as a job on the machine learning service, reporting
 * progress. It reads the shared Credentials and fetches one service token, plus a storage token
 * when storage is on, for all targets. For each target it gathers the project files and uploads
 * them under a new UUID prefix when storage is used. It then gets or creates a model and a
 * deployment named after the project and creates the job. An upload failure ends the whole run; a
 * model, deployment or job failure only ends that target. Afterwards the jobs view is refreshed on
 * the display thread.
 */
package ilog.odms.ide.wml.ui.actions;

import ilog.odms.ide.core.IloProject;
import ilog.odms.ide.core.IloProjectElement;
import ilog.odms.ide.core.IloProjectModelException;
import ilog.odms.ide.core.IloRunConfig;
import ilog.odms.ide.internal.core.IloProjectElementImpl;
import ilog.odms.ide.ui.IloMessages;
import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;
import ilog.odms.ide.wml.ui.client.RestClient;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.PlatformUI;

public class WmlRunnable implements IRunnableWithProgress {
	
	/**
	 * Kept as passed in and iterated in order by run.
	 */
	private List<IloRunConfig> _targets;
	public  WmlRunnable(List<IloRunConfig> targets) {
		this._targets= targets;
	}
	
	/**
	 * Fills the two lists in step, so files index i is the local file sent under the name at
	 * filenames index i. Typed elements come first, then json, xls and xlsx resources, then the
	 * project descriptor last.
	 */
	private void buildFiles(IloProject project, ArrayList<File> files, ArrayList<String> filenames) throws IloProjectModelException {
		
		// project elements of kinds 4, 7 and 6
		List<IloProjectElement> elements= project.getChildrenOfType(4);
		// Adds to the list returned by getChildrenOfType, so that call must return a modifiable
		// list.
		elements.addAll(project.getChildrenOfType(7));
		elements.addAll(project.getChildrenOfType(6));

		for(IloProjectElement elt : elements) {
			File file= elt.getResource().getLocation().toFile();
			String relname = ((IloProjectElementImpl)elt).getProjectRelativePathName();
			files.add(file);
			filenames.add(relname);
		}
		Object[] children = project.getOtherResources();
		for(Object elt : children) {
			if (elt instanceof IFile) {
				IFile file= (IFile) elt;
				String extension = file.getFileExtension();
				// Matching ignores case, so "data.JSON" is included and "notes.txt" is not; a file
				// with no extension has a null extension and is skipped.
				if (extension != null && 
						("json".equalsIgnoreCase(extension) ||
						"xls".equalsIgnoreCase(extension)||
					    "xlsx".equalsIgnoreCase(extension))) {
					File realFile= file.getRawLocation().toFile();
					String relname= file.getProjectRelativePath().toPortableString();
					files.add(realFile);
					filenames.add(relname);
				}
			}
		}
		
		// The descriptor always travels under the fixed name ".oplproject", whatever its name on
		// disk.
		IFile ifile = project.getDescriptor();
		files.add(ifile.getLocation().toFile());
		filenames.add(".oplproject");
	}

	@Override
	public void run(IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {

		try {
			final Credentials wmlinfo= Credentials.getInstance();
			// Returns without a dialog when the service settings are incomplete; storage settings
			// are not checked. This early return also skips the view refresh at the end.
			if (!wmlinfo.isWMLValid())
				return;
			
			final SubMonitor subMonitor;
			
			monitor.beginTask(WmlUIMessages.monitor,_targets.size());
			// Each target gets 100 units: 10 for building files, 30 for upload, 20 for the model,
			// 20 for the deployment and 20 for the job; without COS the job step takes 50 instead.
			subMonitor= SubMonitor.convert(monitor, 100*_targets.size());
			
			monitor.setTaskName(WmlUIMessages.taskAuthenticating);
			final RestClient client= new RestClient(wmlinfo,null);
			// The token is fetched once and reused for every target in the loop.
			String wmlToken= client.getWMLToken();
			if (wmlToken == null) {
				WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskAuthenticating+ " (Watson Machine Learning)"); 
				return;
			}
			String cosToken= null;
			final boolean isUsingCOS= wmlinfo.isUsingCOS();
			if (isUsingCOS) {
				cosToken= client.getCOSToken();
				if (cosToken == null) {
					WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskAuthenticating+ " (Cloud Object Storage)");
					return;
				}
			}
			
			for (final IloRunConfig config : _targets) {
				IloProject project= config.getProjectElement();
				String projectName= project.getElementName();
				String monitorTaskName= NLS.bind(WmlUIMessages.monitorSubtask, new Object[] {project.getElementName(),config.getElementName()});
				subMonitor.subTask(monitorTaskName);
				// Takes 100 of the parent's units for this target; setWorkRemaining fixes the
				// child scale at 100 for the step amounts below.
				final SubMonitor configMonitor = subMonitor.split(100);
				configMonitor.setWorkRemaining(100);

				configMonitor.setTaskName(WmlUIMessages.taskBuildingFiles);
				ArrayList<File> files = new ArrayList<File>();
				ArrayList<String> filenames = new ArrayList<String>();
				buildFiles(project,files,filenames);
				configMonitor.worked(10);

				// A fresh prefix for each target keeps upload names from colliding between runs.
				// The same prefix is passed to createJob.
				final String uniquePrefix= UUID.randomUUID().toString();

				if (isUsingCOS) {
					configMonitor.setTaskName(WmlUIMessages.taskSendingFiles);
					// Returning here stops all remaining targets and skips the view refresh.
					if (!client.putFiles(uniquePrefix,files,filenames,cosToken)) {
						WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskSendingFiles+ "\n"+client.getCOSError());
						subMonitor.done();
						return;
					}
					configMonitor.worked(30);
				}
				
				configMonitor.setTaskName(WmlUIMessages.taskCreatingModel);
				// create model
				final String modelId= client.getOrCreateModel(wmlinfo.getWmlUrl(),projectName, wmlToken);
				if (modelId != null) {
					configMonitor.worked(20);
					// create deployment
					configMonitor.setTaskName(WmlUIMessages.taskCreatingDeployment);
					final String deploymentId= client.getOrCreateDeployment(wmlinfo.getWmlUrl(),projectName, modelId, wmlToken);
					if (deploymentId != null) {
						//check if job cloud or including content
						configMonitor.worked(20);
						configMonitor.setTaskName(isUsingCOS ? WmlUIMessages.taskCreatingJob : WmlUIMessages.taskCreatingInlineJob);
						// create job
						final String jobId= client.createJob(wmlinfo.getWmlUrl(),projectName,config.getElementName(), uniquePrefix,files,filenames,deploymentId,wmlToken);
						if (jobId == null) {
							WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskCreatingJob); 
						}
						else {
							// Step amounts add up to 100 on both paths: with storage
							// 10+30+20+20+20, and without it 10+20+20+50.
							configMonitor.worked(isUsingCOS ? 20 : 50);
						}
					}
					else {
						WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskCreatingDeployment); 
					}
				}
				else {
					WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(WmlUIMessages.taskCreatingModel);
				}
				// Consumes whatever a failed step left unreported, so the parent still advances by
				// the full 100 for this target.
				configMonitor.done();
			}
			subMonitor.done();
		} 
		catch (IloProjectModelException e) {
			// A project model error stops the loop, but unlike the early returns it falls through
			// to the view refresh.
			WmlUIPlugin.getPlugin().getLogStatusHandler().handle(e);				
			WmlUIPlugin.getPlugin().getErrorDialogStatusHandler().handleError(IloMessages.IloRunRunConfigAction_runConfiguration);
		}
		// refresh the table list
		PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {

	          @Override
	          public void run() {
	    		// Queued with asyncExec so the view is updated on the display thread after run has
	    		// finished with the targets.
	    		WmlUIPlugin.getPlugin().getView().refresh(false);
			} 
		}); 
	}
}
