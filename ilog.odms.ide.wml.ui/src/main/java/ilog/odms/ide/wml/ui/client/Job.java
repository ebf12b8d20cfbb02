/*
 * Wraps one job record, a JSON object from the remote decision service, together with its id, and
 * reads values out of its nested "entity.decision_optimization" object. Most getters start from
 * getDecisionObject and step down into "status", "solve_state", "solve_parameters" or the output
 * lists, returning null (or true for the locality checks) when a step along the way is absent. A
 * pretty-printed copy of the whole JSON is built on first request and cached. The Eclipse
 * properties view reads that copy through the IPropertySource methods, which expose one read-only
 * property.
 */
package ilog.odms.ide.wml.ui.client;

import com.google.gson.GsonBuilder;

import ilog.odms.ide.wml.ui.WmlUIMessages;

import java.io.UnsupportedEncodingException;
import java.util.Base64;
import java.util.Iterator;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Job implements IPropertySource {

	private String _id;
	/**
	 * Set only from outside through setInputs; nothing in this class reads it.
	 */
	private String _inputs;
	private JSONObject _json;
	/**
	 * Null until the first getJsonString call, then reused on every later call without being
	 * rebuilt.
	 */
	private String _cachedPrettyJSon;

	public Job(String id, JSONObject json) {
		super();
		_id = id;
		_json = json;
		_cachedPrettyJSon = null;
	}

	public JSONObject getJSON() {
		return _json;
	}

	public String getId() {
		return _id;
	}

	public String getJsonString() {
		if (_cachedPrettyJSon == null) {
			// Gson serializes the JSONObject as a map, with indentation and line breaks.
			_cachedPrettyJSon = new GsonBuilder().setPrettyPrinting().create().toJson(_json);
		}
		return _cachedPrettyJSon != null ? _cachedPrettyJSon : ""; //$NON-NLS-1$
	}

	/**
	 * Reads decision_optimization.status.<which> as a String; for example getRunnedAt passes
	 * "running_at". Returns null if the decision or status object is missing.
	 */
	public String getDecisionDate(String which) {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject jobstatus = (JSONObject) decision.get("status"); //$NON-NLS-1$
			if (jobstatus != null) {
				return (String) jobstatus.get(which);
			}
		}
		return null;
	}

	public String getCreatedAt() {
		// Unlike the other dates, the creation time sits under the top-level "metadata" object,
		// not under the decision status.
		JSONObject metadata = (JSONObject) _json.get("metadata"); //$NON-NLS-1$
		if (metadata != null) {
			return (String) metadata.get("created_at"); //$NON-NLS-1$
		}
		return null;
	}

	public String getRunnedAt() {
		return getDecisionDate("running_at"); //$NON-NLS-1$
	}

	public String getCompletedAt() {
		return getDecisionDate("completed_at"); //$NON-NLS-1$
	}

	public JSONObject getDecisionObject() {
		JSONObject entity = (JSONObject) _json.get("entity"); //$NON-NLS-1$
		if (entity != null) {
			return (JSONObject) entity.get("decision_optimization"); //$NON-NLS-1$
		}
		return null;
	}

	public String getJobStatus() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject jobstatus = (JSONObject) decision.get("status"); //$NON-NLS-1$
			// The "state" value is turned into text with toString, so it need not be a String in
			// the JSON.
			return jobstatus.get("state").toString(); //$NON-NLS-1$
		}
		return null;
	}

	public String getDecisionStatus() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject solve_state = (JSONObject) decision.get("solve_state"); //$NON-NLS-1$
			if (solve_state != null)
				return solve_state.get("solve_status").toString(); //$NON-NLS-1$
		}
		return null;
	}

	public String getFailureMessage() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject jobstatus = (JSONObject) decision.get("status"); //$NON-NLS-1$
			if (jobstatus != null) {
				JSONObject failure = (JSONObject) jobstatus.get("failure"); //$NON-NLS-1$
				if (failure != null) {
					JSONArray errors = (JSONArray) failure.get("errors"); //$NON-NLS-1$
					// Only the message of the first entry in failure.errors is returned; any later
					// errors are ignored.
					if (!errors.isEmpty()) {
						JSONObject firsterror = (JSONObject) errors.get(0);
						return firsterror.get("message").toString(); //$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}

	public String getInterruptionStatus() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject solve_state = (JSONObject) decision.get("solve_state"); //$NON-NLS-1$
			if (solve_state != null)
				return (String) solve_state.get("interruption_status"); //$NON-NLS-1$
		}
		return null;
	}

	public void setInputs(String inputs) {
		_inputs = inputs;
	}

	public String getInputs() {
		return _inputs;
	}

	public String getDecisionParameter(String which) {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONObject solveparams = (JSONObject) decision.get("solve_parameters"); //$NON-NLS-1$
			if (solveparams != null) {
				return (String) solveparams.get(which);
			}
		}
		return null;
	}

	public String getRunConfig() {
		return getDecisionParameter(RestClient.RUNCONFIG_PARAM);
	}

	public String getProject() {
		return getDecisionParameter(RestClient.OPLPROJECT_PARAM);
	}

	public String getResultFormat() {
		return getDecisionParameter(RestClient.RESULTFORMAT_PARAM);
	}

	/**
	 * Returns true when there is no decision object, no "output_data_references" list, or an empty
	 * list, so false means at least one remote reference exists.
	 */
	public boolean isOutputLocal() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONArray outputs = (JSONArray) decision.get("output_data_references"); //$NON-NLS-1$
			if (outputs != null) {
				return outputs.isEmpty();
			}
		}
		return true;
	}

	/**
	 * Same rule as isOutputLocal, applied to "input_data_references".
	 */
	public boolean isInputLocal() {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONArray outputs = (JSONArray) decision.get("input_data_references"); //$NON-NLS-1$
			if (outputs != null) {
				return outputs.isEmpty();
			}
		}
		return true;
	}

	/**
	 * Scans the inline "output_data" list for the entry whose "id" equals id, compared as text. It
	 * returns "{}" when the list is empty and null when no entry matches.
	 */
	public String getLocalOutputContents(String id) {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONArray outputs = (JSONArray) decision.get("output_data"); //$NON-NLS-1$
			if (outputs.isEmpty())
				return "{}"; //$NON-NLS-1$

			Iterator<JSONObject> iterator = outputs.iterator();
			JSONObject resource = null;
			String resId;
			while (iterator.hasNext()) {
				resource = iterator.next();
				resId = resource.get("id").toString(); //$NON-NLS-1$
				if (id.equals(resId)) {
					// Content is stored base64-encoded
					byte[] encoded = new byte[0];
					try {
						encoded = resource.get("content").toString().getBytes("UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
						// The base64 text is decoded to bytes, and those bytes are read back as
						// UTF-8.
						byte[] decoded = Base64.getDecoder().decode(encoded);
						return new String(decoded, "UTF-8"); //$NON-NLS-1$
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						return null;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Looks up the entry with this id in "output_data_references" and returns the file name or
	 * path from its "location" object, or null when there is no match.
	 */
	public String getReferenceOutputLocation(String id) {
		JSONObject decision = getDecisionObject();
		if (decision != null) {
			JSONArray outputs = (JSONArray) decision.get("output_data_references"); //$NON-NLS-1$
			if (outputs != null) {
				// After the loop, resource holds the matching entry, or null when none matched.
				Iterator<JSONObject> iterator = outputs.iterator();
				JSONObject resource = null;
				while (iterator.hasNext()) {
					resource = iterator.next();
					String resId = resource.get("id").toString(); //$NON-NLS-1$
					if (id.equals(resId))
						break;
					resource = null;
				}
				if (resource != null) {
					// Connection assets return location.file_name, the others (S3 references, whose
					// "connection" holds the keys) return location.path.
					if ("connection_asset".equals(resource.get("type"))) { //$NON-NLS-1$ //$NON-NLS-2$
						JSONObject location = (JSONObject) resource.get("location"); //$NON-NLS-1$
						return location.get("file_name").toString(); //$NON-NLS-1$
					} else {
						JSONObject location = (JSONObject) resource.get("location"); //$NON-NLS-1$
						return location.get("path").toString(); //$NON-NLS-1$
					}
				}
			}
		}
		return null;
	}

	// IPropertySource interface
	static String PROPERTY_JSON_JOB = "job.property.json"; //$NON-NLS-1$

	/**
	 * The JSON text is the only property shown in the properties view.
	 */
	protected static IPropertyDescriptor[] _propertyDescriptors = {
			new PropertyDescriptor(PROPERTY_JSON_JOB, WmlUIMessages.job_json), };

	@Override
	public Object getEditableValue() {
		// Returns null, so the view has no editable value behind this source.
		return null;
	}

	@Override
	public IPropertyDescriptor[] getPropertyDescriptors() {
		return _propertyDescriptors;
	}

	@Override
	public Object getPropertyValue(Object id) {
		if (id instanceof String) {
			String property = (String) id;
			// The property id is matched without regard to case; any other id yields null.
			if (PROPERTY_JSON_JOB.equalsIgnoreCase(property))
				return getJsonString();
		}
		return null;
	}

	@Override
	public boolean isPropertySet(Object id) {
		// Always false; the reset and set methods below do nothing, so the property is read-only.
		return false;
	}

	@Override
	public void resetPropertyValue(Object id) {
	}

	@Override
	public void setPropertyValue(Object id, Object value) {
	}

}
