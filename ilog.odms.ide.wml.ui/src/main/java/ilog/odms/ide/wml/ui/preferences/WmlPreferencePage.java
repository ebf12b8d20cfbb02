/*
 * Builds a preferences page that edits service connection settings: authentication URL and API
 * key, service URL, instance and space ids, and an optional object-storage block of connection id,
 * URL, bucket and keys. Each value is a field editor bound to a key in the plugin's preference
 * store, and the object-storage editors are enabled only while the "use COS" checkbox is ticked.
 * Two links under the page fill the editors in other ways. One reads credential JSON from the
 * clipboard. The other opens a dialog that fetches or reads an endpoints JSON document and lists
 * its endpoints, and the chosen URL is written into the S3 URL editor.
 */
package ilog.odms.ide.wml.ui.preferences;

import ilog.odms.ide.ui.IloUIPlugin;
import ilog.odms.ide.wml.ui.WmlUIDebugOptions;
import ilog.odms.ide.wml.ui.WmlUIMessages;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.dialogs.ListDialog;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class WmlPreferencePage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	private StringFieldEditor _urlAuthEditor;
	private StringFieldEditor _apiKeyEditor;
	private StringFieldEditor _urlEditor;
	private StringFieldEditor _instanceIdEditor;
	private StringFieldEditor _spaceIdEditor;
	private StringFieldEditor _connEditor;
	private StringFieldEditor _cosUrlEditor;
	private StringFieldEditor _cosAccessKeyEditor;
	private StringFieldEditor _cosSecretKeyEditor;
	private StringFieldEditor _cosBucketEditor;
	private StringFieldEditor _cosKeyEditor;
	private BooleanFieldEditor _isUsingCOSEditor;
	/**
	 * Stays null until object-storage credentials with an "endpoints" entry are pasted from the
	 * clipboard; the endpoints dialog then starts from this URL instead of the default.
	 */
	private String _cosEndpointsUrl;
	/**
	 * Kept as fields because toggleCOSUsage needs _cosSpacer as the parent argument of setEnabled
	 * for each object-storage editor.
	 */
	private Group _cosGroup;
	private Composite _cosSpacer;

	/**
	 * Starting source for the endpoints dialog when nothing has set _cosEndpointsUrl.
	 */
	private static final String DEFAULT_ENDPOINTS_URL = "https://control.cloud-object-storage.cloud.ibm.com/v2/endpoints";

	public WmlPreferencePage() {
		// FLAT lays the editors out in the single parent composite from getFieldEditorParent.
		super(FieldEditorPreferencePage.FLAT);

		// Every editor added with addField loads from and stores to this store, so the page and
		// the plugin share the same keys.
		setPreferenceStore(WmlUIPlugin.getPlugin().getPreferenceStore());
		setTitle(WmlUIMessages.WmlPreferencePage_title);
		setDescription(WmlUIMessages.WmlPreferencePage_info);
	}

	/**
	 * @see IWorkbenchPreferencePage#init(IWorkbench)
	 */
	@Override
	public void init(final IWorkbench workbench) {
	}

	/**
	 * Adds an empty label that fills the given number of grid columns, so a blank row separates
	 * the groups above and below it.
	 */
	public static void createHorizontalSpacer(final Composite comp,
			final int numlines) {
		final Label lbl = new Label(comp, SWT.NONE);
		final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = numlines;
		lbl.setLayoutData(gd);
	}

	/**
	 * Makes a titled group with its own grid of the given column count, using the parent's font,
	 * spanning hspan columns of the parent with the given GridData fill style.
	 */
	public static Group createGroup(final Composite parent, final String text,
			final int columns, final int hspan, final int fill) {
		final Group group = new Group(parent, SWT.NONE);
		group.setLayout(new GridLayout(columns, false));
		group.setText(text);
		group.setFont(parent.getFont());
		final GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		group.setLayoutData(gd);
		return group;
	}

	/**
	 * Same layout as createGroup but without a border or title; used as the direct parent of the
	 * field editors inside each group.
	 */
	public static Composite createComposite(final Composite parent,
			final int columns, final int hspan, final int fill) {
		final Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(columns, false));
		composite.setFont(parent.getFont());
		final GridData gd = new GridData(fill);
		gd.horizontalSpan = hspan;
		composite.setLayoutData(gd);
		return composite;
	}

	class MyBooleanEditor extends BooleanFieldEditor {

		public MyBooleanEditor(final String name, final String label,
				final Composite parent) {
			super(name, label, SWT.NONE, parent);
		}
	}

	/**
	 * The page receives change events from all its editors, so whichever field changed, enablement
	 * is re-synced to the checkbox's current, unsaved value; ticking the box enables the
	 * object-storage fields at once.
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent event) {
		super.propertyChange(event);
		toggleCOSUsage(_isUsingCOSEditor.getBooleanValue());
	}

	@Override
	protected void createFieldEditors() {

		final boolean USE_SECURE = !WmlUIDebugOptions.NOSECURE;

		final Composite composite = getFieldEditorParent();

		final Group ibmGroup = createGroup(composite,
				WmlUIMessages.pref_groupIbm, 1, 1, GridData.FILL_HORIZONTAL);
		final Composite ibmSpacer = createComposite(ibmGroup, 1, 1,
				GridData.FILL_HORIZONTAL);

		// Each editor is created inside a spacer composite and re-filled into two columns, so its
		// label and text sit side by side within its group.
		_urlAuthEditor = new StringFieldEditor(WmlPreferenceConstants.P_AUTHURL,
				WmlUIMessages.pref_authurl, ibmSpacer);
		_urlAuthEditor.fillIntoGrid(ibmSpacer, 2);
		addField(_urlAuthEditor);
		_apiKeyEditor = USE_SECURE ? new SecureStringFieldEditor(
				WmlPreferenceConstants.P_APIKEY, WmlUIMessages.pref_apikey,
				ibmSpacer) : new StringFieldEditor(WmlPreferenceConstants.P_APIKEY,
				WmlUIMessages.pref_apikey, ibmSpacer);
		_apiKeyEditor.fillIntoGrid(ibmSpacer, 2);
		addField(_apiKeyEditor);

		// Adds a blank row to the page between the first group and the service group.
		createHorizontalSpacer(getFieldEditorParent(), 1);

		final Group wmlGroup = createGroup(composite,
				WmlUIMessages.pref_groupWml, 1, 1, GridData.FILL_HORIZONTAL);
		final Composite wmlSpacer = createComposite(wmlGroup, 1, 1,
				GridData.FILL_HORIZONTAL);
		_urlEditor = new StringFieldEditor(WmlPreferenceConstants.P_WMLURL,
				WmlUIMessages.pref_url, wmlSpacer);
		_urlEditor.fillIntoGrid(wmlSpacer, 2);
		addField(_urlEditor);

		_instanceIdEditor = new StringFieldEditor(
				WmlPreferenceConstants.P_INSTID, WmlUIMessages.pref_instanceid,
				wmlSpacer);
		_instanceIdEditor.fillIntoGrid(wmlSpacer, 2);
		addField(_instanceIdEditor);

		_spaceIdEditor = new StringFieldEditor(WmlPreferenceConstants.P_SPACEID,
				WmlUIMessages.pref_spaceid, wmlSpacer);
		_spaceIdEditor.fillIntoGrid(wmlSpacer, 2);
		addField(_spaceIdEditor);

		createHorizontalSpacer(getFieldEditorParent(), 1);

		// The checkbox sits directly on the page, outside _cosGroup, so it stays usable while the
		// fields it controls are disabled.
		_isUsingCOSEditor = new BooleanFieldEditor(
				WmlPreferenceConstants.P_ISUSINGCOS, WmlUIMessages.pref_usecos,
				composite);
		_isUsingCOSEditor.fillIntoGrid(composite, 2);
		addField(_isUsingCOSEditor);

		_cosGroup = createGroup(composite, "", 1, 1, GridData.FILL_HORIZONTAL);
		_cosSpacer = createComposite(_cosGroup, 1, 1, GridData.FILL_HORIZONTAL);

		_connEditor = new StringFieldEditor(WmlPreferenceConstants.P_CONNID,
				WmlUIMessages.pref_connid, _cosSpacer);
		_connEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_connEditor);

		_cosUrlEditor = new StringFieldEditor(
				WmlPreferenceConstants.P_S3URL, WmlUIMessages.pref_s3url, _cosSpacer);
		_cosUrlEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_cosUrlEditor);

		_cosBucketEditor = new StringFieldEditor(
				WmlPreferenceConstants.P_BUCKET, WmlUIMessages.pref_bucket,
				_cosSpacer);
		_cosBucketEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_cosBucketEditor);

		_cosKeyEditor = USE_SECURE ? new SecureStringFieldEditor(
				WmlPreferenceConstants.P_COSKEY, WmlUIMessages.pref_coskey,
				_cosSpacer) : new StringFieldEditor(WmlPreferenceConstants.P_COSKEY,
				WmlUIMessages.pref_coskey, _cosSpacer);
		_cosKeyEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_cosKeyEditor);

		_cosAccessKeyEditor = USE_SECURE ? new SecureStringFieldEditor(
				WmlPreferenceConstants.P_S3KEY, WmlUIMessages.pref_s3apikey,
				_cosSpacer) : new StringFieldEditor(WmlPreferenceConstants.P_S3KEY,
				WmlUIMessages.pref_s3apikey, _cosSpacer);
		_cosAccessKeyEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_cosAccessKeyEditor);

		_cosSecretKeyEditor = USE_SECURE ? new SecureStringFieldEditor(
				WmlPreferenceConstants.P_S3SECRETKEY,
				WmlUIMessages.pref_s3secretkey, _cosSpacer)
				: new StringFieldEditor(WmlPreferenceConstants.P_S3SECRETKEY,
						WmlUIMessages.pref_s3secretkey, _cosSpacer);
		_cosSecretKeyEditor.fillIntoGrid(_cosSpacer, 2);
		addField(_cosSecretKeyEditor);

		// propertyChange fires only on edits, so the initial enabled state comes from the stored
		// value of the checkbox key.
		toggleCOSUsage(WmlUIPlugin.getPlugin().getPreferenceStore()
				.getBoolean(WmlPreferenceConstants.P_ISUSINGCOS));
	}

	/**
	 * Enables or disables all six editors in _cosSpacer, including the connection id. The checkbox
	 * itself is not touched.
	 */
	void toggleCOSUsage(final boolean value) {
		_cosUrlEditor.setEnabled(value, _cosSpacer);
		_cosBucketEditor.setEnabled(value, _cosSpacer);
		_cosKeyEditor.setEnabled(value, _cosSpacer);
		_cosSecretKeyEditor.setEnabled(value, _cosSpacer);
		_cosAccessKeyEditor.setEnabled(value, _cosSpacer);
		_connEditor.setEnabled(value, _cosSpacer);
	}

	/**
	 * List dialog with an editable source text (URL or file path) above a two-column region/URL
	 * table. Editing the text re-queries the content provider, so the table follows the text as it
	 * changes.
	 */
	class EndPointsDialog extends ListDialog {

		private String _url;

		public EndPointsDialog(final Shell parent, final String url) {
			super(parent);
			_url = url;
		}

		public String getUrl() {
			return _url;
		}

		/**
		 * Runs inside ListDialog's own dialog-area creation, so the table viewer already exists
		 * when its columns and providers are set here.
		 */
		@Override
		protected Control createDialogArea(final Composite container) {
			final Composite composite = (Composite) super
					.createDialogArea(container);
			// Supplies the table's column text: column 0 is the region and column 1 the URL. Any
			// other column or non-EndPoint element gets null, and no column has an image.
			final ITableLabelProvider labelProvider = new ITableLabelProvider() {

				@Override
				public void removeListener(final ILabelProviderListener listener) {
				}

				@Override
				public boolean isLabelProperty(final Object element,
						final String property) {
					return false;
				}

				@Override
				public void dispose() {
				}

				@Override
				public void addListener(final ILabelProviderListener listener) {
				}

				@Override
				public String getColumnText(final Object element,
						final int columnIndex) {
					if (element instanceof EndPoint) {
						final EndPoint endpoint = (EndPoint) element;
						switch (columnIndex) {
						case 0:
							return endpoint.getRegion();
						case 1:
							return endpoint.getUrl();
						default:
							return null;
						}
					}
					return null;
				}

				@Override
				public Image getColumnImage(final Object element,
						final int columnIndex) {
					return null;
				}
			};
			final Label label = new Label(composite, SWT.NONE);
			label.setText(WmlUIMessages.dialog_endpoints_message);
			label.setFont(composite.getFont());
			final Text text = new Text(composite, SWT.BORDER);
			text.setText(getUrl());
			// Every keystroke updates the dialog input and re-sets the viewer input; through the
			// content provider this calls buildEndPoints again, so a network request or file read
			// runs for each change.
			text.addModifyListener(new ModifyListener() {

				@Override
				public void modifyText(final ModifyEvent e) {
					final String newUrl = text.getText();
					setInput(newUrl);
					getTableViewer().setInput(newUrl);
				}
			});
			final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			text.setLayoutData(gd);
			// Adding two TableColumns to ListDialog's table turns the single-column list into the
			// region/URL table.
			final Table table = getTableViewer().getTable();
			final TableColumn columnRegion = new TableColumn(table, SWT.LEFT);
			columnRegion.setText(WmlUIMessages.pref_s3region);
			columnRegion.setWidth(90);
			final TableColumn columnUrl = new TableColumn(table, SWT.LEFT);
			columnUrl.setText(WmlUIMessages.pref_s3url);
			columnUrl.setWidth(500);
			table.setHeaderVisible(true);
			table.setLinesVisible(true);
			getTableViewer().setLabelProvider(labelProvider);
			// Sorts rows by region name, ignoring case; the casts assume every element is an
			// EndPoint, which buildEndPoints guarantees.
			getTableViewer().setComparator(new ViewerComparator() {
				public int compare(final Viewer v, final Object e1,
						final Object e2) {
					final EndPoint ep1 = (EndPoint) e1;
					final EndPoint ep2 = (EndPoint) e2;
					return ep1.getRegion().compareToIgnoreCase(ep2.getRegion());
				}
			});
			return composite;
		}
	}

	/**
	 * Pairs the full https URL with the JSON key it was found under, which is shown as the region.
	 */
	class EndPoint {

		private String _url;
		private String _region;

		public EndPoint(final String url, final String region) {
			_url = url;
			_region = region;
		}

		public String getUrl() {
			return _url;
		}

		public String getRegion() {
			return _region;
		}
	}

	// Walks the nested JSON and adds every string value as an endpoint named by its key.
	public void addEndPoints(final ArrayList<Object> items,
			final JSONObject allendpoints) {
		final Iterator<?> keys = allendpoints.keySet().iterator();
		while (keys.hasNext()) {
			final String key = (String) keys.next();
			final Object value = allendpoints.get(key);
			if (value instanceof JSONObject) {
				addEndPoints(items, (JSONObject) value);
				continue;
			}
			if (value instanceof String) {
				final String realUrl = "https://" + value;
				items.add(new EndPoint(realUrl, key));
			}
		}
	}

	/**
	 * Turns the dialog's source text into an array of EndPoint objects. Any failure to fetch, read
	 * or parse leaves the list empty, and the method returns an empty array rather than null.
	 */
	public Object[] buildEndPoints(final String endpoints) {
		final ArrayList<Object> items = new ArrayList<Object>();
		String jsonContents = null;
		// Text starting with "http" (which also covers https) is fetched over the network; any
		// other text is treated as a local file path.
		if (endpoints.startsWith("http")) {
			final Client client = ClientBuilder.newClient();
			try {
				final WebTarget endpointsWebTarget = client.target(endpoints);
				final Invocation.Builder invocationBuilder = endpointsWebTarget
						.request();
				invocationBuilder.header("Accept", MediaType.APPLICATION_JSON);
				final Response response = invocationBuilder.get();
				final int status = response.getStatus();
				// Only a 200 response's body is read; any other status leaves jsonContents null,
				// so the list comes out empty.
				if (status == 200) {
					jsonContents = response.readEntity(String.class);
				}
				// The response is closed whether or not its body was read.
				response.close();
			} catch (final RuntimeException e) {
				// A URL that is malformed, as while it is typed, or that cannot be reached
			} finally {
				// The client is built for each text typed, so it is released each time.
				client.close();
			}
		} else {
			try {
				// Text typed partway through a path can be invalid or missing; both exceptions are
				// ignored and give an empty list.
				final Path jsonPath = Paths.get(endpoints);
				final byte[] jsonBytes = Files.readAllBytes(jsonPath);
				jsonContents = new String(jsonBytes, StandardCharsets.US_ASCII);
			} catch (final InvalidPathException e) {
			} catch (final IOException e) {
			}
		}
		if (jsonContents != null) {
			final JSONParser parser = new JSONParser();
			JSONObject jsonObject = null;
			try {
				jsonObject = (JSONObject) parser
						.parse(jsonContents);
				if (jsonObject != null) {
					// Endpoints are taken only from the top-level "service-endpoints" object;
					// documents without it produce no rows.
					final JSONObject allendpoints = (JSONObject) jsonObject
							.get("service-endpoints");
					if (allendpoints != null) {
						addEndPoints(items, allendpoints);
					}
				}
			} catch (final ParseException ex) {
				// A parse error is only printed, and the method still returns whatever was
				// collected, which is nothing.
				ex.printStackTrace();
			}
		}
		return items.toArray();
	}

	@Override
	public Control createContents(Composite parent) {
		// super.createContents runs createFieldEditors first, so every editor field is set before
		// the link listeners below can use them.
		final Control control = super.createContents(parent);

		// Both links are added to the outer parent, so they appear below the field editors rather
		// than inside the flat editor area.
		final Link link_wml = new Link(parent, SWT.NONE);
		link_wml.setText(WmlUIMessages.paste_hint);
		final Link link_regions = new Link(parent, SWT.NONE);
		link_regions.setText(WmlUIMessages.endpoints_hint);
		link_regions.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(final SelectionEvent e) {
				final String url = _cosEndpointsUrl != null ? _cosEndpointsUrl
						: DEFAULT_ENDPOINTS_URL;
				final EndPointsDialog dialog = new EndPointsDialog(
						parent.getShell(), url);
				// The dialog input is a source string, and each time it is set this provider maps
				// it to EndPoint rows through buildEndPoints.
				dialog.setContentProvider(new ArrayContentProvider() {
					@Override
					public Object[] getElements(final Object inputElement) {
						return buildEndPoints((String) inputElement);
					}
				});
				dialog.setLabelProvider(new LabelProvider());
				dialog.setBlockOnOpen(true);
				// Setting the input before open makes the first fetch or read run as the dialog is
				// built.
				dialog.setInput(url);
				dialog.setTitle(WmlUIMessages.dialog_endpoints_title);
				final int result = dialog.open();
				// Only an OK with a selection changes anything, and only the first selected
				// endpoint's URL is used. The value goes into the editor and is stored only when
				// the page itself is applied.
				if (result == ListDialog.OK) {
					final Object[] selections = dialog.getResult();
					if (selections != null && selections.length > 0) {
						final EndPoint selectedEndPoint = (EndPoint) selections[0];
						_cosUrlEditor.setStringValue(selectedEndPoint.getUrl());
					}
				}
			}
		});
		link_wml.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// A new Clipboard is made on each click and disposed at the end of the handler.
				final Clipboard cb = new Clipboard(link_wml.getDisplay());
				final TextTransfer transfer = TextTransfer.getInstance();
				// Only plain text content is read; if the clipboard holds no text, nothing
				// changes.
				final String dataJSON = (String) cb.getContents(transfer);
				if (dataJSON != null) {
					final JSONParser parser = new JSONParser();
					try {
						final JSONObject object = (JSONObject) parser
								.parse(dataJSON);
						// The presence of "cos_hmac_keys" decides the kind of credentials: with
						// it, only the three object-storage key fields and the endpoints URL
						// change. Without it, the service, auth and connection fields change.
						final JSONObject cosHMac = (JSONObject) object
								.get("cos_hmac_keys");
						if (cosHMac != null) {
							// Remembered for the endpoints link, which then opens on this URL
							// instead of the default.
							_cosEndpointsUrl = (String) object.get("endpoints");
							final String cosAccessKey = (String) cosHMac
									.get("access_key_id");
							final String cosSecretKey = (String) cosHMac
									.get("secret_access_key");
							final String cosApiKey = (String) object
									.get("apikey");
							_cosKeyEditor.setStringValue(cosApiKey);
							_cosAccessKeyEditor.setStringValue(cosAccessKey);
							_cosSecretKeyEditor.setStringValue(cosSecretKey);
						} else {
							final String url = (String) object.get("url");
							final String apiKey = (String) object.get("apikey");
							final String instanceId = (String) object
									.get("instance_id");
							final String spaceId = (String) object
									.get("space_id");
							final String authUrl = (String) object
									.get("auth_url");
							final String connectionId = (String) object
									.get("connection_id");
							_urlEditor.setStringValue(url);
							_apiKeyEditor.setStringValue(apiKey);
							_instanceIdEditor.setStringValue(instanceId);
							_spaceIdEditor.setStringValue(spaceId);
							_urlAuthEditor.setStringValue(authUrl);
							_connEditor.setStringValue(connectionId);
						}
					} catch (final ParseException | ClassCastException parseException) {
					}
				}
				cb.dispose();
			}
		});
		return control;
	}

	/**
	 * Shows this page alone in its own preference dialog, outside the workbench preferences tree,
	 * using a manager with a single root node.
	 */
	static public void openWmlPreferencePage(final Shell shell) {
		final IWorkbenchPreferencePage page = new WmlPreferencePage();
		page.init(IloUIPlugin.getActiveWorkbenchWindow().getWorkbench());
		final PreferenceManager mgr = new PreferenceManager();
		// The page is the only node, so the dialog opens straight onto it.
		final IPreferenceNode node = new PreferenceNode("1", // id
				page);
		mgr.addToRoot(node);
		final PreferenceDialog dialog = new PreferenceDialog(shell, mgr);
		// create builds the dialog's controls, and open then shows it and waits until the user
		// closes it.
		dialog.create();
		dialog.open();
	}
}
