package ilog.odms.ide.wml.ui.views;

import ilog.odms.ide.wml.ui.client.RestClient;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * The jobs of the RestClient that is the viewer's input, none while the WML settings are
 * incomplete; jobs have no children.
 */
public class WmlContentProvider implements ITreeContentProvider {

	@Override
	public Object[] getElements(Object inputElement) {
		// The input must be a RestClient; any other input throws ClassCastException, and a null
		// input throws NullPointerException at getCredentials.
		RestClient client = (RestClient) inputElement;
		if (!client.getCredentials().isWMLValid()) {
			return client.noJobs();
		}
		return client.getJobs(client.getWMLToken());
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		return new Object[0];
	}

	@Override
	public Object getParent(Object element) {
		return null;
	}

	@Override
	public boolean hasChildren(Object element) {
		return false;
	}
}
