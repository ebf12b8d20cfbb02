/*
 * Talks to a machine learning service and an object storage service over HTTP through JAX-RS
 * clients, and parses replies with json-simple. Tokens come from an identity endpoint and are
 * cached per service with an expiry time. A new instance can take over the tokens of a previous
 * one. A run goes like this: get a token, upload input files under a unique prefix to a bucket
 * when storage is used, find or create a model and a deployment by name, then post a job whose
 * payload either refers to the uploaded files or carries them inline. Failures go to the plugin's
 * log status handler and come back as null, false or an empty array.
 */
package ilog.odms.ide.wml.ui.client;

import ilog.odms.ide.wml.ui.Credentials;
import ilog.odms.ide.wml.ui.WmlUIPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * REST client for Watson Machine Learning and Cloud Object Storage.
 */
public class RestClient {

    /**
     * Form field names and grant value posted by getToken to the identity endpoint to exchange an
     * API key for an access token.
     */
    private static final String GRANT_PARAM = "grant_type";

    private static final String GRANT_PARAM_VALUE = "urn:ibm:params:oauth:grant-type:apikey";

    private static final String APIKEY_PARAM = "apikey";

    /**
     * Version query parameter and value added to the ml/v4 requests built below: jobs, models and
     * deployments.
     */
    private static final String VERSION_PARAM = "version";

    private static final String VERSION_PARAM_VALUE = "2020-08-07";

    /**
     * Query parameter carrying the space id on listing, job and delete requests; createModel and
     * createDeployment put the space id in the JSON body instead.
     */
    private static final String SPACEID_PARAM = "space_id";

    /**
     * Header carrying the credentials' instance id on each ml/v4 request built here.
     */
    private static final String ML_INSTANCEID_HEADER = "ML-Instance-ID";

    /**
     * Path appended to the auth URL in getToken; the three ml/v4 paths below are appended to the
     * URL passed in or to getUrl().
     */
    private static final String TOKEN_ENDPOINT = "identity/token";

    private static final String JOBS_ENDPOINT_V4 = "ml/v4/deployment_jobs";

    private static String MODELS_ENDPOINT_V4 = "/ml/v4/models";

    private static final String DEPLOY_ENDPOINT_V4 = "ml/v4/deployments";

    /**
     * Supplies every URL, key, bucket, space, instance and connection id used by the requests.
     */
    private Credentials _credentials;

    /**
     * Cache for the machine learning token: the expiry time and the full Authorization value. Both
     * stay null until getToken succeeds, or until they are copied from a previous instance.
     */
    private Date _WMLTokenExpirationDate = null;

    private String _WMLToken = null;

    /**
     * Same cache for the object storage token, filled when getToken runs with isWML false.
     */
    private Date _COSTokenExpirationDate = null;

    private String _COSToken = null;

    /**
     * Runtime type and software spec name pairs; USE_201 picks one pair in createModelJSON.
     */
    private static final String DO_RUNTIME_TYPE_1210 = "do-opl_12.10";

    private static final String DO_SOFTWARE_SPEC_NAME_1210 = "do_12.10";

    private static final String DO_RUNTIME_TYPE_201 = "do-opl_20.1";

    private static final String DO_SOFTWARE_SPEC_NAME_201 = "do_20.1";

    /**
     * Copies all four cache fields from previous, so tokens fetched earlier keep being returned by
     * getCachedToken until their expiry, even when info holds other keys.
     */
    public RestClient(Credentials info, RestClient previous) {
        _credentials = info;
        if (previous != null) {
            _WMLTokenExpirationDate = previous._WMLTokenExpirationDate;
            _WMLToken = previous._WMLToken;
            _COSTokenExpirationDate = previous._COSTokenExpirationDate;
            _COSToken = previous._COSToken;
        }
        // Sets a JVM-wide system property that lets the JDK HTTP connection send restricted
        // headers, such as the Content-Length that putFile sets. It is set again on each
        // construction.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    public Credentials getCredentials() {
        return _credentials;
    }

    public String getUrl() {
        return _credentials.getWmlUrl();
    }

    public String getCOSUrl() {
        return _credentials.getCOSUrl();
    }

    /**
     * Passes the current cache values by value; getToken writes new values into the fields, so the
     * next call sees them.
     */
    public String getWMLToken() {
        return getCachedToken(_WMLTokenExpirationDate, _WMLToken, true);
    }

    public String getCOSToken() {
        return getCachedToken(_COSTokenExpirationDate, _COSToken, false);
    }

    /**
     * Calls getToken if necessary, checking the expiration date first.
     * 
     * @param expirationDate
     * @param cachedtoken
     * @param isWML
     * @return
     */
    public String getCachedToken(Date expirationDate, String cachedtoken, boolean isWML) {
        // The cached token is returned only if an expiry is known, the current time is before it,
        // and a token is stored. For example, a token obtained with expires_in 3600 is reused for
        // one hour, and the next call after that fetches a new one.
        if (expirationDate != null) {
            Date now = new Date();
            if (now.before(expirationDate)) {
                if (cachedtoken != null) {
                    return cachedtoken;
                }
            }
        }
        // Picks the API key that matches the service; getToken then caches the result in that
        // service's fields.
        return getToken(isWML ? _credentials.getWmlApikey() : _credentials.getCOSApiKey(), isWML);
    }

    /**
     * Gets an authentication token for the given API key and caches it.
     * 
     * @param apiKey
     * @return The bearer token, or null if there was an error in getting the token.
     */
    public String getToken(String apiKey, boolean isWML) {
        // Each call builds a new Client and posts a form to <authUrl>/identity/token.
        String authUrl = _credentials.getAuthUrl();

        Client client = ClientBuilder.newClient();
        WebTarget tokenWebTarget = client.target(authUrl).path(TOKEN_ENDPOINT);

        @SuppressWarnings("unchecked")
        MultivaluedMap<String, String> formData = new MultivaluedHashMap();
        formData.add(GRANT_PARAM, GRANT_PARAM_VALUE);
        formData.add(APIKEY_PARAM, apiKey);

        Builder invocationBuilder = tokenWebTarget.request();
        invocationBuilder.header("Content-Type", "application/x-www-form-urlencoded");
        invocationBuilder.header("Accept", "application/json");

        Response response = invocationBuilder.post(Entity.form(formData));

        // The body is read before the status check so that the same text can be logged on failure.
        String responseText = response.readEntity(String.class);
        if (response.getStatus() == Status.OK.getStatusCode()) {
            JSONObject jsonObject = getJSONFromString(responseText);
            // A 200 reply that is not a JSON object was already logged by getJSONFromString; it is
            // logged again in full here.
            if (jsonObject == null) { // error
                WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(responseText);
                return null;
            }
            String expiresIn = jsonObject.get("expires_in").toString();
            // expires_in is in seconds and is converted to milliseconds, for example 3600 becomes
            // 3,600,000. The expiry is then measured from the moment the reply was processed.
            int expiresInMillis = Integer.valueOf(expiresIn).intValue() * 1000;
            Date now = new Date();
            Date expires = new Date(now.getTime() + expiresInMillis);

            String token = jsonObject.get("access_token").toString();
            // The returned value is the whole Authorization header value, scheme included, and
            // callers pass it unchanged. It starts with a space.
            String bearer = " Bearer " + token;
            // The expiry and token are stored only for the service chosen by isWML; the other
            // cache stays as it was.
            if (isWML) {
                _WMLTokenExpirationDate = expires;
                _WMLToken = bearer;
            } else {
                _COSTokenExpirationDate = expires;
                _COSToken = bearer;
            }
            return bearer;
        } else {
            // A status other than 200 logs three entries (a generic message, whether a key was
            // given, and the server text) and returns null without touching the cache.
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError("Authentication error");
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(apiKey == null ? "No API Key" : "API Key rejected");
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(responseText);
        }

        return null;
    }

    /**
     * When true, models use the 20.1 runtime type and software spec; when false, the 12.10 pair.
     */
    private static final Boolean USE_201 = true;

    /**
     * Creates the JSON corresponding to an http POST to
     * /ml/v4/models
     * 
     * @param name
     * @param description
     * @param spaceId
     * @return
     */
    @SuppressWarnings("unchecked")
    public JSONObject createModelJSON(String name, String description, String spaceId) {
        // Result shape:
        // {"software_spec":{"name":"do_20.1"},"space_id":...,"name":...,"description":...,"type":"do-opl_20.1"};
        // the 12.10 names are used when USE_201 is false.
        JSONObject result = new JSONObject();

        JSONObject softwarespec = new JSONObject();
        softwarespec.put("name", USE_201 ? DO_SOFTWARE_SPEC_NAME_201 : DO_SOFTWARE_SPEC_NAME_1210);
        result.put("software_spec", softwarespec);
        result.put("space_id", spaceId);
        result.put("name", name);
        result.put("description", description);
        result.put("type", USE_201 ? DO_RUNTIME_TYPE_201 : DO_RUNTIME_TYPE_1210);
        return result;
    }

    /**
     * Sent as true by deleteJob.
     */
    private static final String HardDeleteParam = "hard_delete";

    /**
     * Builds one entry of input_data_references or output_data_references. A missing or empty
     * connection id gives an s3 entry that carries the storage endpoint and access keys. A set
     * connection id gives a connection_asset entry that points at the stored connection. In both
     * forms the object key is prefix + "/" + filename; for example, prefix "run1" and "model.mod"
     * give "run1/model.mod".
     */
    @SuppressWarnings("unchecked")
    public JSONObject buildDataReferenceJSON(String url, String filename, String uniquePrefix) {
        JSONObject result = new JSONObject();
        String connID = getCredentials().getConnectionId();
        // The empty string counts as no connection id.
        if (connID == null || "".equals(connID)) {
            result.put("id", filename);
            result.put("type", "s3");
            JSONObject connection = new JSONObject();
            connection.put("endpoint_url", getCredentials().getCOSUrl());
            connection.put("access_key_id", getCredentials().getCOSSAccessKey());
            connection.put("secret_access_key", getCredentials().getCOSSecretKey());
            JSONObject location = new JSONObject();
            location.put("bucket", getCredentials().getCOSBucket());
            // The s3 form names the object under "path".
            location.put("path", uniquePrefix + "/" + filename);
            result.put("connection", connection);
            result.put("location", location);
        } else {
            result.put("id", filename);
            result.put("type", "connection_asset");
            JSONObject connection = new JSONObject();
            // Gives, for example, "/v2/connections/<connection id>?space_id=<space id>", with the
            // space id written as a query string inside the href.
            connection.put("href", "/v2/connections/" + getCredentials().getConnectionId()
                    + "?space_id=" + getCredentials().getSpaceId());
            JSONObject location = new JSONObject();
            location.put("bucket", getCredentials().getCOSBucket());
            // The connection_asset form names the object under "file_name" rather than "path".
            location.put("file_name", uniquePrefix + "/" + filename);
            result.put("connection", connection);
            result.put("location", location);
        }
        return result;
    }

    /**
     * Builds an inline input data entry holding the base64-encoded contents of the file.
     * 
     * @param file
     * @param filename
     * @return
     */
    @SuppressWarnings("unchecked")
    public JSONObject buildDataInlineJSON(File file, String filename) {
        // If the file cannot be read, getBinaryFileContents logs it and returns zero bytes, so the
        // entry is sent with empty content.
        byte[] bytes = getBinaryFileContents(file);
        // Base64 output is ASCII, so the String built from it holds the same characters whatever
        // the default charset. Three input bytes give four characters.
        byte[] encoded = Base64.getEncoder().encode(bytes);
        JSONObject data = new JSONObject();
        data.put("id", filename);
        data.put("content", new String(encoded));
        return data;
    }

    /**
     * Builds a reference to an output inline asset defined with the name id.
     * 
     * @param id
     * @return
     */
    @SuppressWarnings("unchecked")
    public JSONObject buildOutputInlineDataJSON(String id) {
        // Only an id is given; it names which output, such as "log.txt" or "solution.json", is
        // asked for inline.
        JSONObject data = new JSONObject();
        data.put("id", id);
        return data;
    }

    /**
     * Returns a new zero-length array each time, so callers can iterate without a null check.
     */
    public Job[] noJobs() {
        return new Job[0];
    }

    /**
     * A null token, a status other than 200 or an unparsable body all give an empty array.
     * Failures are not sent to the log handler here.
     */
    public Job[] getJobs(String token) {
        if (token == null) {
            return noJobs();
        }
        String instanceid = _credentials.getInstanceId();

        Client client = ClientBuilder.newClient();
        WebTarget jobsWebTarget = client.target(getUrl()).path(JOBS_ENDPOINT_V4);
        // Jobs are listed for the credentials' space.
        jobsWebTarget = jobsWebTarget.queryParam(VERSION_PARAM, VERSION_PARAM_VALUE).queryParam(SPACEID_PARAM, _credentials.getSpaceId());

        Builder invocationBuilder = jobsWebTarget.request();
        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Content-Type", "application/json");
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, instanceid);

        Response response = invocationBuilder.get();

        if (response.getStatus() == Status.OK.getStatusCode()) {
            String responseText = response.readEntity(String.class);
            JSONParser parser = new JSONParser();
            JSONObject jsonObject = null;

            try {
                jsonObject = (JSONObject) parser.parse(responseText);
                JSONArray resources = (JSONArray) jsonObject.get("resources");
                // The array is sized from the resources list, and each slot is filled in order
                // with a Job built from the resource and its metadata id.
                Job[] result = new Job[resources.size()];

                int idx = 0;
                // idx is advanced in the loop's update clause, so it stays in step with the
                // iterator.
                for (Iterator<JSONObject> iterator = resources.iterator(); iterator.hasNext(); idx++) {
                    JSONObject resource = iterator.next();
                    JSONObject metadata = (JSONObject) resource.get("metadata");
                    String jobid = metadata.get("id").toString();
                    result[idx] = new Job(jobid, resource);
                }
                return result;
            } catch (ParseException e) {
                e.printStackTrace();
                return noJobs();
            }
        } else {
            return noJobs();
        }
    }

    public void deleteJob(Job job, String token) {

        Client client = ClientBuilder.newClient();
        // The job id becomes a path segment, and hard_delete=true is sent with the space and
        // version.
        WebTarget jobsDeleteWebTarget = client.target(getUrl()).path(JOBS_ENDPOINT_V4).path(job.getId())
                .queryParam(HardDeleteParam, "true").queryParam(SPACEID_PARAM, _credentials.getSpaceId())
                .queryParam(VERSION_PARAM, VERSION_PARAM_VALUE);

        Builder invocationBuilder = jobsDeleteWebTarget.request();
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, _credentials.getInstanceId());

        // The response is not read or checked, so a failed delete goes unreported.
        invocationBuilder.delete();
    }

    /**
     * Sends a GET to the storage root URL with the given token, then reads and drops the body;
     * nothing is returned to the caller.
     */
    public void listBuckets(String cosToken) {
        Client client = ClientBuilder.newClient();
        WebTarget listBucketsTarget = client.target(getCredentials().getCOSUrl());

        Builder invocationBuilder = listBucketsTarget.request();
        invocationBuilder.header("Authorization", cosToken);

        Response response = invocationBuilder.get();
        response.readEntity(String.class);
    }

    /**
     * An IOException is logged and an empty array returned, so an unreadable file is sent as an
     * empty one.
     */
    public byte[] getBinaryFileContents(File file) {
        byte[] encoded = new byte[0];
        try {
            // The whole file is read into memory, so the size of the request body matches the file
            // size.
            encoded = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(e);
        }
        return encoded;
    }

    /*
     * Reads [url]/[bucket]/[filename].
     */
    // status 200 if the file is there.
    public String getCOSFile(String url, String filename, String bucket, String costoken) {
        Client client = ClientBuilder.newClient();
        // bucket and filename are added as path segments; filename may already contain "/" from a
        // unique prefix, for example "run1/model.mod".
        WebTarget getFileTarget = client.target(url).path(bucket).path(filename);

        Builder invocationBuilder = getFileTarget.request();
        invocationBuilder.header("Authorization", costoken);
        invocationBuilder.header("Content-Type", MediaType.TEXT_PLAIN_TYPE);

        Response response = invocationBuilder.get();
        String responseText = response.readEntity(String.class);
        // A status other than 200 logs the server text and returns null, so callers cannot tell a
        // missing object from other errors.
        if (response.getStatus() != Status.OK.getStatusCode()) {
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError("getCOSFile " + responseText);
            return null;
        } else {
            return responseText;
        }
    }

    /**
     * Uploads each file under uniquePrefix + "/" + its name in the credentials' bucket. The loop
     * runs over files, so filenames needs at least as many entries.
     */
    public boolean putFiles(String uniquePrefix, ArrayList<File> files, ArrayList<String> filenames, String cosToken) {
        try {
            File[] filesArray = files.toArray(new File[files.size()]);
            String[] filenamesArray = filenames.toArray(new String[filenames.size()]);

            for (int idx = 0; idx < filesArray.length; idx++) {
                // For example, prefix "run1" and name "data.dat" give the key "run1/data.dat".
                String realFilename = uniquePrefix + "/" + filenamesArray[idx];
                // Upload the file, fail fast
                if (!putFile(getCredentials().getCOSUrl(), realFilename, filesArray[idx], getCredentials().getCOSBucket(), cosToken)) {
                    return false;
                }
            }
            return true;
        } catch (ProcessingException e) {
            _cosError = e.getLocalizedMessage();
            return false;
        }
    }

    /**
     * Holds the last storage failure as text. It is never reset on success, so it can still
     * describe an earlier failure.
     */
    private String _cosError = "";

    public String getCOSError() {
        return _cosError;
    }

    /**
     * Sends a PUT with the file bytes as application/octet-stream and an explicit Content-Length.
     * Only status 200 counts as success; any other status records and logs the URL, bucket, key
     * and server text.
     */
    private boolean putFile(String url, String filename, File file, String bucket, String cosToken) {

        Client client = ClientBuilder.newClient();
        WebTarget putFileTarget = client.target(url).path(bucket).path(filename);

        Builder invocationBuilder = putFileTarget.request(MediaType.APPLICATION_OCTET_STREAM_TYPE);
        invocationBuilder.header("Authorization", cosToken);
        // An unreadable file gives zero bytes, so an empty object is uploaded with Content-Length
        // 0.
        byte[] bytes = getBinaryFileContents(file);
        invocationBuilder.header("Content-Length", Integer.toString(bytes.length));
        Response response = invocationBuilder.put(Entity.entity(bytes, MediaType.APPLICATION_OCTET_STREAM_TYPE));

        if (response.getStatus() != Status.OK.getStatusCode()) {
            String responseText = response.readEntity(String.class);
            _cosError = url + " " + bucket + " " + filename + "\n" + responseText;
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(_cosError);
            return false;
        }
        return true;
    }

    /**
     * A model with this name is looked up first. Because the lookup also gives null when listing
     * fails, a failed listing leads to a create call as well.
     */
    public String getOrCreateModel(String url, String name, String token) {
        String existingModelId = getModelIdByName(url, name, token);
        if (existingModelId != null) {
            return existingModelId;
        } else {
            return createModel(url, name, token);
        }
    }

    /**
     * Same lookup-then-create order for deployments; modelId is used only when a new deployment is
     * created.
     */
    public String getOrCreateDeployment(String url, String name, String modelId, String token) {
        String existingDeploymentId = getDeploymentIdByName(url, name, token);
        if (existingDeploymentId != null) {
            return existingDeploymentId;
        } else {
            return createDeployment(url, name, modelId, token);
        }
    }

    /**
     * Creates a model in watson machine learning.
     * 
     * @param url
     * @param name
     * @param wmlToken
     * @return The id of the created model, or null if there was an error.
     */

    public String createModel(String url, String name, String wmlToken) {

        // Posts the model JSON to the models endpoint; the space goes in the body, not the query
        // string.
        Client client = ClientBuilder.newClient();
        WebTarget modelsWebTarget = client.target(url).path(MODELS_ENDPOINT_V4).queryParam(VERSION_PARAM, VERSION_PARAM_VALUE);

        Builder invocationBuilder = modelsWebTarget.request();
        invocationBuilder.header("Content-Type", "application/json");
        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Authorization", wmlToken);
        invocationBuilder.header(ML_INSTANCEID_HEADER, getCredentials().getInstanceId());

        String jsonModel = createModelJSON(name, "", getCredentials().getSpaceId()).toJSONString();
        Response response = invocationBuilder.post(Entity.json(jsonModel));
        String responseText = response.readEntity(String.class);

        // Only 201 Created counts as success; the new id is read from metadata.id.
        if (response.getStatus() == Status.CREATED.getStatusCode()) {
            JSONObject jsonObject = getJSONFromString(responseText);
            if (jsonObject == null) { // Error, error should be already logged
                return null;
            }

            JSONObject metadata = (JSONObject) jsonObject.get("metadata");
            return (String) metadata.get("id");
        } else {
            // On failure both the request payload and the server reply are logged.
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(jsonModel);
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(responseText);
            return null;
        }
    }

    /**
     * Parses text into a JSON object; a parse error is logged with the full text and null is
     * returned.
     */
    private static JSONObject getJSONFromString(String jsonText) {
        JSONParser parser = new JSONParser();
        JSONObject jsonObject = null;
        try {
            jsonObject = (JSONObject) parser.parse(jsonText);
        } catch (ParseException e) {
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError("JSON Parsing faied " + jsonText);
        }
        return jsonObject;
    }

    /**
     * Creates the JSON corresponding to an http POST to
     * / ml/v4/deployments
     * 
     * @param modelId
     * @param spaceId
     * @param name
     * @return
     */
    @SuppressWarnings("unchecked")
    public JSONObject createDeploymentJSON(String modelId, String spaceId, String name) {
        // Result shape: {"name":...,"space_id":...,"asset":{"id":<model
        // id>},"hardware_spec":{"name":"S","num_nodes":1},"batch":{}}.
        JSONObject result = new JSONObject();
        result.put("name", name);
        result.put("space_id", spaceId);
        JSONObject asset = new JSONObject();
        asset.put("id", modelId);
        JSONObject hardware_spec = new JSONObject();
        hardware_spec.put("name", "S");
        hardware_spec.put("num_nodes", 1);
        result.put("hardware_spec", hardware_spec);
        result.put("asset", asset);
        result.put("batch", new JSONObject());
        return result;
    }

    /**
     * Gets the models from WML.
     * 
     * @param url
     * @param token
     * @return JSONObject parsed from the JSON response or null if there was an error.
     */
    public JSONObject getModels(String url, String token) {

        // Lists models in the credentials' space. A status other than 200 returns null without
        // logging; a parse error prints a stack trace and returns null.
        Client client = ClientBuilder.newClient();

        WebTarget getModelsWebTarget = client.target(url).path(MODELS_ENDPOINT_V4);
        getModelsWebTarget = getModelsWebTarget.queryParam(SPACEID_PARAM, getCredentials().getSpaceId()).queryParam(VERSION_PARAM, VERSION_PARAM_VALUE);

        Builder invocationBuilder = getModelsWebTarget.request();
        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, getCredentials().getInstanceId());

        Response response = invocationBuilder.get();

        String responseText = response.readEntity(String.class);
        if (response.getStatus() == Status.OK.getStatusCode()) {
            try {
                return (JSONObject) new JSONParser().parse(responseText);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * If there are models with the same name, the first one will be the one that is chosen.
     * 
     * @param url
     * @param modelName
     * @param token
     * @return The model id of the first model with the specified modelName, or
     *         null if there is none.
     */
    public String getModelIdByName(String url, String modelName, String token) {
        // getModels returns null on any error, which gives a null id.
        JSONObject json = getModels(url, token);
        if (json == null) {
            return null;
        }
        // Resources are scanned in the order the listing returns them, and the first exact,
        // case-sensitive name match wins.
        JSONArray resources = (JSONArray) json.get("resources");
        int len = resources.size();
        for (int i = 0; i < len; i++) {
            JSONObject metadata = (JSONObject) ((JSONObject) resources.get(i)).get("metadata");
            if (metadata.get("name").toString().equals(modelName)) {
                return (String) metadata.get("id");
            }
        }
        return null;
    }

    /**
     * Gets the deployments from WML.
     * 
     * @param url
     * @param token
     * @return JSONObject parsed from the JSON response or null if there was an error.
     */
    public JSONObject getDeployments(String url, String token) {

        // Lists deployments in the credentials' space and treats errors the same way as getModels.
        Client client = ClientBuilder.newClient();

        WebTarget getDeploymentsWebTarget = client.target(url).path(DEPLOY_ENDPOINT_V4);
        getDeploymentsWebTarget = getDeploymentsWebTarget.queryParam(SPACEID_PARAM, getCredentials().getSpaceId()).queryParam(VERSION_PARAM,
                VERSION_PARAM_VALUE);

        Builder invocationBuilder = getDeploymentsWebTarget.request();
        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, getCredentials().getInstanceId());

        Response response = invocationBuilder.get();

        String responseText = response.readEntity(String.class);
        if (response.getStatus() == Status.OK.getStatusCode()) {
            try {
                return (JSONObject) new JSONParser().parse(responseText);
            } catch (ParseException e) {
                e.printStackTrace();
                return null;
            }

        }
        return null;
    }

    /**
     * If there are deployments with the same name, the first one will be the one that is chosen.
     * 
     * @param url
     * @param deployment_name
     * @param token
     * @return The deployment id of the first deployment with the specified deployment_name, or
     *         null if there is none.
     */
    public String getDeploymentIdByName(String url, String deployment_name, String token) {
        // Same as for models: a failed listing yields a null json and a null id.
        JSONObject json = getDeployments(url, token);
        if (json == null) {
            return null;
        }
        // First exact name match in listing order, as in getModelIdByName.
        JSONArray resources = (JSONArray) json.get("resources");
        int len = resources.size();
        for (int i = 0; i < len; i++) {
            JSONObject metadata = (JSONObject) ((JSONObject) resources.get(i)).get("metadata");
            if (metadata.get("name").toString().equals(deployment_name)) {
                return (String) metadata.get("id");
            }
        }
        return null;
    }

    /**
     * Posts a deployment that references modelId. Unlike createModel, success here is 202
     * Accepted, and the id is read from metadata.id.
     */
    public String createDeployment(String url, String name, String modelId, String token) {
        Client client = ClientBuilder.newClient();
        WebTarget deployWebTarget = client.target(url).path(DEPLOY_ENDPOINT_V4).queryParam(VERSION_PARAM, VERSION_PARAM_VALUE);

        Builder invocationBuilder = deployWebTarget.request();

        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Content-Type", "application/json");
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, getCredentials().getInstanceId());

        String jsonDeploy = createDeploymentJSON(modelId, getCredentials().getSpaceId(), name).toJSONString();
        Response response = invocationBuilder.post(Entity.json(jsonDeploy));

        String responseText = response.readEntity(String.class);
        if (response.getStatus() == Status.ACCEPTED.getStatusCode()) {
            JSONObject jsonObject = getJSONFromString(responseText);
            if (jsonObject == null) {
                return null;
            }

            JSONObject metadata = (JSONObject) jsonObject.get("metadata");
            return (String) metadata.get("id");
        } else {
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(jsonDeploy);
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(responseText);
            return null;
        }

    }

    /**
     * Solve parameter keys, public so that other code can read the same names.
     */
    public static final String RUNCONFIG_PARAM = "oaas.oplRunConfig";

    public static final String OPLPROJECT_PARAM = "opl.project";

    public static final String RESULTFORMAT_PARAM = "oaas.resultsFormat";

    /**
     * files and filenames are walked in step, driven by filenames. If files is shorter,
     * fileIterator.next throws NoSuchElementException; extra files are ignored.
     */
    JSONObject createJobJSON(String cosUrl, String project, String runConfig, String uniquePrefix, ArrayList<File> files, ArrayList<String> filenames, String deploymentId, String spaceId) {
        // isUsingCOS picks whether inputs and outputs are storage references or inline content.
        boolean useExternalData = getCredentials().isUsingCOS();
        JSONObject payload = new JSONObject();
        // The job name is the project and run configuration joined by a space, for example
        // "myProject Configuration1".
        payload.put("name", project + " " + runConfig);
        payload.put("space_id", spaceId);
        JSONObject deployment = new JSONObject();
        deployment.put("id", deploymentId);
        JSONObject params = new JSONObject();
        // Asks for the log as the "log.txt" attachment with log tailing, JSON results, no echo of
        // input data, and the given run configuration and project.
        params.put("oaas.logAttachmentName", "log.txt");
        params.put("oaas.logTailEnabled", "true");
        params.put(RESULTFORMAT_PARAM, "JSON");
        params.put("oaas.includeInputData", "false");
        params.put(RUNCONFIG_PARAM, runConfig);
        params.put(OPLPROJECT_PARAM, project);

        payload.put("deployment", deployment);
        JSONObject decisionopt = new JSONObject();

        decisionopt.put("solve_parameters", params);

        JSONArray inputs = new JSONArray();
        Iterator<File> fileIterator = files.iterator();
        // Each name gives one input entry. In storage mode the File is taken from the iterator but
        // not read, since the entry only points at prefix/name; in inline mode the file content is
        // embedded.
        for (Iterator<String> iterator = filenames.iterator(); iterator.hasNext();) {
            String filename = iterator.next();
            File file = fileIterator.next();
            if (useExternalData) {
                inputs.add(buildDataReferenceJSON(cosUrl, filename, uniquePrefix));
            } else {
                inputs.add(buildDataInlineJSON(file, filename));
            }
        }
        // The same list is stored under a key that depends on the mode: input_data_references or
        // input_data.
        if (useExternalData) {
            decisionopt.put("input_data_references", inputs);
        } else {
            decisionopt.put("input_data", inputs);
        }
        // Outputs always ask for log.txt and solution.json, in the same mode as the inputs. In
        // storage mode they point at prefix/log.txt and prefix/solution.json.
        JSONArray outputs = new JSONArray();
        if (useExternalData) {
            outputs.add(buildDataReferenceJSON(cosUrl, "log.txt", uniquePrefix));
            outputs.add(buildDataReferenceJSON(cosUrl, "solution.json", uniquePrefix));
            decisionopt.put("output_data_references", outputs);
        } else {
            outputs.add(buildOutputInlineDataJSON("log.txt"));
            outputs.add(buildOutputInlineDataJSON("solution.json"));
            decisionopt.put("output_data", outputs);
        }
        payload.put("decision_optimization", decisionopt);
        return payload;
    }

    /**
     * Builds the job payload before opening the client, then posts it with the version and space
     * query parameters. The storage URL passed to createJobJSON is the url argument, which
     * createJobJSON does not read further.
     */
    public String createJob(String url, String project, String runConfig, String uniquePrefix, ArrayList<File> files, ArrayList<String> filenames, String deploymentId, String token) {
        String spaceId = getCredentials().getSpaceId();
        String instanceId = getCredentials().getInstanceId();
        String jsonJob = createJobJSON(url, project, runConfig, uniquePrefix, files, filenames, deploymentId, spaceId).toJSONString();
        Client client = ClientBuilder.newClient();
        WebTarget jobWebTarget = client.target(url).path(JOBS_ENDPOINT_V4);
        jobWebTarget = jobWebTarget.queryParam(VERSION_PARAM, VERSION_PARAM_VALUE).queryParam(SPACEID_PARAM, spaceId);
        Builder invocationBuilder = jobWebTarget.request();
        invocationBuilder.header("Accept", "application/json");
        invocationBuilder.header("Content-Type", "application/json");
        invocationBuilder.header("Authorization", token);
        invocationBuilder.header(ML_INSTANCEID_HEADER, instanceId);
        Response response = invocationBuilder.post(Entity.json(jsonJob));

        String responseText = response.readEntity(String.class);
        // Only 202 Accepted counts as success; the job id is metadata.id turned into a String.
        if (response.getStatus() == Status.ACCEPTED.getStatusCode()) {
            JSONObject jsonObject = getJSONFromString(responseText);
            if (jsonObject == null) {
                return null;
            }

            JSONObject metadata = (JSONObject) jsonObject.get("metadata");
            return metadata.get("id").toString();
        } else {
            // The storage keys that S3 references carry are masked in the logged payload.
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(jsonJob.replaceAll("(\"(access_key_id|secret_access_key)\":)\"(\\\\.|[^\"\\\\])*\"", "$1\"****\"")); //$NON-NLS-1$ //$NON-NLS-2$
            WmlUIPlugin.getPlugin().getLogStatusHandler().handleError(responseText);
            return null;
        }
    }
}
