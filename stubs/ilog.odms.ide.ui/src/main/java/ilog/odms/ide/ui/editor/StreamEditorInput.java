/*
 * Stand-in for the host IDE (see README): an editor input holding contents read from a stream,
 * that a text editor shows as a read-only document.
 */
package ilog.odms.ide.ui.editor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IPersistableElement;
import org.eclipse.ui.IStorageEditorInput;

public class StreamEditorInput extends PlatformObject implements IStorageEditorInput, IStorage {

	private final String _name;
	private final String _title;
	private final byte[] _contents;

	public StreamEditorInput(String name, String title, InputStream input) throws IOException {
		_name = name;
		_title = title;
		_contents = input.readAllBytes();
	}

	@Override
	public IStorage getStorage() {
		return this;
	}

	@Override
	public InputStream getContents() {
		return new ByteArrayInputStream(_contents);
	}

	@Override
	public IPath getFullPath() {
		return null;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return _name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _title;
	}
}
