/*
 * Sends authenticated HTTP requests to a JSON API and uploads files, storing each request's
 * outcome in instance fields that callers read afterwards through the getters. JSON and form calls
 * run on HttpURLConnection, most of them opened through InsecureHttps, with Basic authorization
 * built by encodeBase64. The three upload methods build a new OkHttp client with 60-second
 * timeouts on every attempt. The retrying methods share one loop shape: a timeout-type exception
 * counts as an attempt only when a listener is set, and the static AppBase.retryOnTimeout flag
 * decides whether to try again or stop. responseCode, responseBody, responseMessage and errorInfo
 * are overwritten by later calls and never cleared, so read them right after the call they belong
 * to.
 */
package app.net.http;

import android.util.Base64;
import android.util.Log;

import app.model.ApiError;
import app.model.UploadForm;
import app.util.RetryListener;

import com.dalmevik.candidate.application.AppBase;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CandidateClient {
    /**
     * Upper bound on counted timeout attempts per call. The retry loops stop once attempt reaches
     * it, and only then is onRetriesExhausted fired.
     */
    private int maxRetries = 3;
    /**
     * While this is null there is no retrying at all: every retry loop rethrows a timeout at once.
     */
    private RetryListener listener;
    /**
     * Raw error body from the last 422 handled by parseErrorBody. Success bodies are never stored
     * here.
     */
    private String responseBody;
    /**
     * Status text of the last postString response. No other method sets it.
     */
    private String responseMessage;
    /**
     * Status of the last response any method read. A method that returns it after its retries run
     * out hands back whatever an earlier call left, or 0 on a fresh instance.
     */
    private int responseCode;
    /**
     * Built from the last 422 body that carried the error array. It stays until another such body
     * replaces it.
     */
    private ApiError errorInfo;
    /**
     * Substring searched for in ConnectException messages to class them as timeouts. A
     * ConnectException without it is rethrown.
     */
    private String timeoutMessage = "timed out";
    /**
     * Content type sent for the file in uploadFileForm and uploadBlob.
     */
    private static final MediaType MEDIA_TYPE_MP4 = MediaType.parse("video/mp4");
    /**
     * When set, postString copies the named response header into it after each response.
     */
    private HeaderCapture headerCapture;
    /**
     * Builds the Basic authorization value from the UTF-8 bytes, without line breaks, so a long
     * credential stays on one header line. For example, "k:p" becomes "azpw".
     */
    private static String encodeBase64(String message) {
        return Base64.encodeToString(message.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Reads a 422 error stream into responseBody and, when the JSON has the namespaced error
     * array, fills a new errorInfo. Every item writes the same four fields, so with two items the
     * second item's values remain. IO and JSON failures are only logged: a JSON failure still
     * leaves responseBody set, and a read failure changes neither field.
     */
    private void parseErrorBody ( InputStream errorStream){
        try {
            responseBody = readStream(errorStream);
            Log.e("Candidate Response: ", responseBody);
            JSONObject jsonResponse = new JSONObject(responseBody);
            // optJSONArray yields null when the key is missing or is not an array, so such bodies
            // leave errorInfo as it was.
            JSONArray errorArray = jsonResponse.optJSONArray("dalmevik:error");
            if (errorArray != null) {
                errorInfo = new ApiError();
                for (int i = 0; i < errorArray.length(); i++) {
                    JSONObject item = errorArray.getJSONObject(i);
                    // optString gives an empty string for a missing key, so absent fields end up
                    // empty rather than null.
                    errorInfo.setAttributeKey(item.optString("attribute_key"));
                    errorInfo.setErrorCode(item.optString("error_code"));
                    errorInfo.setMessage(item.optString("message"));
                    errorInfo.setAttribute(item.optString("attribute"));
                }
                Log.e("Candidate error:", errorInfo.toString());
            }
        } catch (IOException e) {
            Log.e("Candidate IO: ", e.getMessage());
        } catch (JSONException e) {
            Log.e("Candidate JSON: ", e.getMessage());
        }
    }

    /**
     * Appends '\n' after every line, so CRLF becomes LF and a body without a final newline gains
     * one: "a\r\nb" gives "a\nb\n". Decodes with the default charset and does not close the
     * stream.
     */
    private String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder out = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            out.append(line);
            out.append('\n');
        }

        return out.toString();
    }

    /**
     * Writes data as a JSON body, with Basic authorization built from candidateKey alone (no
     * colon, no password). Returns the connection with the body already sent, ready for
     * getResponseCode. It opens through URL directly, so HTTPS uses whichever default socket
     * factory is installed at that moment.
     */
    private HttpURLConnection openPostConnection(String stringUrl, JSONObject data, String candidateKey) throws IOException {
        URL url = new URL(stringUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        configureConnection(connection, true);
        connection.setRequestProperty("Authorization", "Basic " + encodeBase64(candidateKey));
        // Content-Type and Accept become application/json here.
        applyHeaders(connection, true);
        // Getting the output stream while doOutput is on and the method is still the default GET
        // makes HttpURLConnection send a POST.
        OutputStream os = connection.getOutputStream();
        os.write(data.toString().getBytes(StandardCharsets.UTF_8));
        os.close();
        return connection;
    }

    /**
     * Turns off caching, caps the connect phase at 10 seconds and sets doOutput. No read timeout
     * is set here.
     */
    private void configureConnection(HttpURLConnection connection, boolean shouldWrite) {
        connection.setUseCaches(false);
        connection.setConnectTimeout(10000);
        connection.setDoOutput(shouldWrite);
    }

    /**
     * GETs url with key:password Basic auth and returns the body text for statuses below 400. It
     * returns null for 400 and above, for a null connection, or when timeout retries run out. The
     * loop runs until a body is read or attempt reaches maxRetries. Checked exceptions escape
     * unchecked through sneakyThrow, since the method declares none.
     */
    private String fetchRawResponse(String apiKey, String apiPassword, String url) {
        String responseString = null;
        int attempt = 0;
        try {
            // A response below 400 with an empty body yields "", which is non-null and still ends
            // the loop.
            while (responseString == null && attempt < maxRetries) {
                try {
                    HttpURLConnection connection = InsecureHttps.openConnection(url);
                    if (connection == null) {
                        return null;
                    }
                    configureConnection(connection, false);
                    String authString = apiKey + ":" + apiPassword;
                    connection.setRequestProperty("Authorization", "Basic " + encodeBase64(authString));
                    // responseCode is stored before the branch, so callers can see the status even
                    // when null comes back.
                    responseCode = connection.getResponseCode();
                    if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                        InputStream is = connection.getInputStream();
                        responseString = org.apache.commons.io.IOUtils.toString(is, StandardCharsets.UTF_8.name());
                    }
                    connection.disconnect();
                    // Error statuses are never retried; only exceptions reach the retry logic
                    // below.
                    if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        return null;
                    }
                } catch (Exception e) {
                    // An exception counts as a timeout only when a listener is set and it is a
                    // SocketTimeoutException, an SSLException, a ConnectTimeoutException, or a
                    // ConnectException whose message contains timeoutMessage. Anything else is
                    // rethrown. The other retry loops in this class use the same test.
                    if (listener != null
                            && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                            || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                        attempt++;
                        // With retryOnTimeout false the loop stops after the first timeout.
                        // attempt is then 1, not maxRetries (3), so the exhaustion callback below
                        // does not fire.
                        if (AppBase.retryOnTimeout) {
                            continue;
                        } else {
                            break;
                        }
                    } else {
                        throw e;
                    }
                }
            }
            // Fires only when every attempt timed out, for example three timeouts in a row with
            // retryOnTimeout on. The method then returns null.
            if (attempt == maxRetries && listener != null) {
                listener.onRetriesExhausted();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
        return responseString;
    }

    /**
     * Prepares a JSON request with Basic key:password auth, the default locale as Accept-Language
     * (Locale.toString form, such as en_US) and JSON Accept and Content-Type. Callers set the
     * method and write any body themselves.
     */
    private HttpURLConnection openJsonConnection(String apiKey, String apiPassword, String stringUrl)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection connection = InsecureHttps.openConnection(stringUrl);
        configureConnection(connection, true);
        String authString = apiKey + ":" + apiPassword;
        connection.setRequestProperty("Authorization", "Basic " + encodeBase64(authString));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.disconnect();
        return connection;
    }

    /**
     * POSTs params as a JSON or form body and returns the status. A 422 body is parsed into
     * errorInfo, and responseMessage and any captured header are recorded. params is sent as UTF-8
     * bytes unchanged, so it must already be encoded for the chosen content type.
     */
    public int postString(String apiKey, String apiPassword, String stringUrl, String params, boolean jsonType)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                HttpURLConnection connection = InsecureHttps.openConnection(stringUrl);
                configureConnection(connection, true);
                String authString = apiKey + ":" + apiPassword;
                connection.setRequestProperty("Authorization", "Basic " + encodeBase64(authString));
                applyHeaders(connection, jsonType);
                OutputStream os = connection.getOutputStream();
                os.write(params.getBytes(StandardCharsets.UTF_8));
                os.close();
                Log.e("candidate params:", params);
                responseCode = connection.getResponseCode();
                // Only 422 reads the error stream. Other 4xx and 5xx statuses are returned with
                // responseBody and errorInfo left from earlier calls.
                if (responseCode == 422) {
                    parseErrorBody(connection.getErrorStream());
                }
                // getHeaderField returns null when the header is absent, so the capture's value is
                // then overwritten with null rather than kept.
                if (headerCapture != null) {
                    headerCapture.setHeaderValue(connection.getHeaderField(headerCapture.getHeaderName()));
                }
                responseMessage = connection.getResponseMessage();
                connection.disconnect();
                return responseCode;
            } catch (Exception e) {
                if (listener != null
                        && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                        || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                    attempt++;
                    if (AppBase.retryOnTimeout) {
                        continue;
                    }
                    break;
                } else {
                    throw e;
                }
            }
        }

        // Reaching this line means no response was read in this call, so the returned responseCode
        // is the previous request's status, or 0.
        if (attempt == maxRetries && listener != null) {
            listener.onRetriesExhausted();
        }

        return responseCode;
    }

    /**
     * Sends DELETE with an optional JSON body; a null payload sends no body. Returns the status
     * and parses a 422 body like the other JSON calls, with the same retry rules.
     */
    public int deleteJson(String apiKey, String apiPassword, String stringUrl, JSONObject payload)
            throws IOException, KeyManagementException, NoSuchAlgorithmException {
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                HttpURLConnection connection = openJsonConnection(apiKey, apiPassword, stringUrl);
                configureConnection(connection, true);
                // The method has to be set before getOutputStream, because it cannot change once
                // the request has started.
                connection.setRequestMethod("DELETE");
                if (payload != null) {
                    OutputStream os = connection.getOutputStream();
                    os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                    os.close();
                }
                responseCode = connection.getResponseCode();
                if (responseCode == 422) {
                    parseErrorBody(connection.getErrorStream());
                }
                connection.disconnect();
                return responseCode;
            } catch (Exception e) {
                if (listener != null
                        && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                        || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                    attempt++;
                    if (AppBase.retryOnTimeout) {
                        continue;
                    }
                    break;
                } else {
                    throw e;
                }
            }
        }
        if (attempt == maxRetries && listener != null) {
            listener.onRetriesExhausted();
        }
        return responseCode;
    }

    /**
     * Parses the GET body as a JSONObject, or returns null when fetchRawResponse gave null. A body
     * that is not a JSON object, such as a top-level array, throws JSONException unchecked.
     */
    public JSONObject getJsonResponse(String apiKey, String apiPassword, String url) {
        String responseString = fetchRawResponse(apiKey, apiPassword, url);
        if (responseString != null && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
            try {
                return new JSONObject(responseString);
            } catch (JSONException e) {
                throw sneakyThrow(e);
            }
        }
        return null;
    }

    /**
     * POSTs data with key-only auth and parses the body only for exactly 200. A 201, a 204 or an
     * error status returns null with responseCode set. There is no retry loop: any failure,
     * including a timeout or bad JSON, is rethrown unchecked.
     */
    public JSONObject postJson(String stringUrl, JSONObject data, String candidateKey) {
        try {
            HttpURLConnection connection = openPostConnection(stringUrl, data, candidateKey);
            responseCode = connection.getResponseCode();

            JSONObject responseJson = null;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(connection.getInputStream());
                responseJson = new JSONObject(response);
            }
            connection.disconnect();
            return responseJson;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Only postString reads the capture; pass null to stop capturing.
     */
    public void setHeaderCapture(HeaderCapture headerCapture) {
        this.headerCapture = headerCapture;
    }

    /**
     * Posts every uploadForm field plus the file as a multipart form to the form's upload URL,
     * reporting written byte counts to progressListener. A non-2xx reply becomes an IOException
     * that carries the status and body. That is not a timeout type, so it is rethrown, not
     * retried.
     */
    public void uploadFileForm(ProgressRequestBody.ProgressListener progressListener, File file, UploadForm uploadForm) {
        try {
            int attempt = 0;
            while (attempt < maxRetries) {
                try {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(60, TimeUnit.SECONDS);
                    builder.readTimeout(60, TimeUnit.SECONDS);
                    builder.writeTimeout(60, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();
                    MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                    bodyBuilder.setType(MultipartBody.FORM);
                    HashMap<String, String> map = uploadForm.getFields();
                    // HashMap iteration decides the order of the field parts, and all of them come
                    // before the file part.
                    for (String key : uploadForm.getFields().keySet()) {
                        bodyBuilder.addFormDataPart(key, map.get(key));
                    }
                    bodyBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MEDIA_TYPE_MP4, file));
                    MultipartBody body = bodyBuilder.build();
                    // The wrapper covers the whole multipart body, so the listener also counts
                    // boundaries and field parts, not just file bytes.
                    ProgressRequestBody progressBody = new ProgressRequestBody(body, progressListener);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(uploadForm.getUploadUrl());
                    requestBuilder.post(progressBody);
                    Request request = requestBuilder.build();
                    Response response = client.newCall(request).execute();
                    // The body is read in full only so it can go into the error message.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    reader.close();
                    response.close();
                    // isSuccessful covers 200 to 299 and only reads the stored code, so it still
                    // works after close.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response + "\n\n" + sb.toString());
                    }
                    break;
                } catch (Exception e) {
                    // A timed-out attempt builds a new request and resends the whole body, so
                    // progress reporting starts again from the first byte.
                    if (listener != null
                            && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                            || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                        attempt++;
                        if (AppBase.retryOnTimeout) {
                            continue;
                        }
                        break;
                    } else {
                        throw e;
                    }
                }
            }

            if (attempt == maxRetries && listener != null) {
                listener.onRetriesExhausted();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Setting a listener both turns on timeout retries in every retrying method and makes it the
     * target of onRetriesExhausted.
     */
    public void setListener(RetryListener listener) {
        this.listener = listener;
    }

    /**
     * Uploads file as a multipart form to url. The name goes both into a text part and into the
     * file part's filename, and the file part has no content type. Non-2xx replies surface as the
     * declared checked IOException.
     */
    public void uploadDocument(String url, File file, String documentName) throws IOException {
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(60, TimeUnit.SECONDS);
                builder.readTimeout(60, TimeUnit.SECONDS);
                builder.writeTimeout(60, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
                bodyBuilder.setType(MultipartBody.FORM);
                // Undoes UTF-8 text that was read as ISO-8859-1, so "Ã©" becomes "é". A real
                // Latin-1 "é" is the single byte E9, which is not valid UTF-8, and turns into
                // U+FFFD. Characters outside Latin-1 become '?' before decoding.
                final String filename = new String(documentName.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                bodyBuilder.addFormDataPart("_document[document]", filename);
                // With a null media type, OkHttp writes the part without a Content-Type header.
                bodyBuilder.addFormDataPart("document[document]", filename, RequestBody.create(null, file));
                MultipartBody body = bodyBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.post(body);
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                reader.close();
                response.close();
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response + "\n\n" + sb.toString());
                }
                break;
            } catch (Exception e) {
                if (listener != null
                        && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                        || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                    attempt++;
                    if (AppBase.retryOnTimeout) {
                        continue;
                    }
                    break;
                } else {
                    throw e;
                }
            }
        }
        if (attempt == maxRetries && listener != null) {
            listener.onRetriesExhausted();
        }
    }

    /**
     * Sets Accept-Language to the Locale.toString form, such as en_US. JSON requests get a JSON
     * Content-Type and Accept. Form requests get form-urlencoded and ask for text/html.
     */
    public void applyHeaders(HttpURLConnection connection, boolean isJson) {
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        String type;
        if (isJson) {
            connection.setRequestProperty("Accept", "application/json");
            type = "application/json";
        } else {
            type = "application/x-www-form-urlencoded";
            connection.setRequestProperty("Accept", "text/html");
        }
        connection.setRequestProperty("Content-Type", type);
    }

    /**
     * POSTs payload as JSON and returns the status, since writing output turns the default GET
     * into POST. payload must be non-null: a null one throws NullPointerException, which is
     * rethrown, not retried.
     */
    public int postJsonResource(String apiKey, String apiPassword, String stringUrl, JSONObject payload) throws IOException, KeyManagementException,
            NoSuchAlgorithmException {
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                HttpURLConnection connection = openJsonConnection(apiKey, apiPassword, stringUrl);
                configureConnection(connection, true);
                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                responseCode = connection.getResponseCode();
                if (responseCode == 422) {
                    parseErrorBody(connection.getErrorStream());
                }
                connection.disconnect();
                return responseCode;
            } catch (Exception e) {
                if (listener != null
                        && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                        || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                    attempt++;
                    if (AppBase.retryOnTimeout) {
                        continue;
                    }
                    break;
                } else {
                    throw e;
                }
            }
        }

        if (attempt == maxRetries && listener != null) {
            listener.onRetriesExhausted();
        }
        return responseCode;
    }

    /**
     * Holds only the last 422 body read by parseErrorBody, with each line ending in '\n'. It is
     * null until such a body has been read.
     */
    public String getResponseBody() {
        return this.responseBody;
    }

    /**
     * Public access to fetchRawResponse, for bodies that are not JSON objects.
     */
    public String getRawResponse(String apiKey, String apiPassword, String url) {
        return fetchRawResponse(apiKey, apiPassword, url);
    }

    /**
     * PUTs the raw file as video/mp4 to the upload URL with block blob headers, reporting byte
     * counts as it goes. Unlike uploadFileForm, the listener counts file bytes only, because the
     * wrapped body is the file itself. Retry and error rules match uploadFileForm.
     */
    public void uploadBlob(ProgressRequestBody.ProgressListener progressListener, File file, UploadForm uploadForm) {
        try {
            int attempt = 0;
            while (attempt < maxRetries) {
                try {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder();
                    builder.connectTimeout(60, TimeUnit.SECONDS);
                    builder.readTimeout(60, TimeUnit.SECONDS);
                    builder.writeTimeout(60, TimeUnit.SECONDS);
                    OkHttpClient client = builder.build();
                    RequestBody fileBody = RequestBody.create(MEDIA_TYPE_MP4, file);
                    ProgressRequestBody progressBody = new ProgressRequestBody(fileBody, progressListener);
                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(uploadForm.getUploadUrl());
                    // Built on every attempt, so each retry carries the time it was sent, in RFC
                    // 1123 form in GMT. Locale.US keeps the day and month names in English
                    // whatever the device locale.
                    SimpleDateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    rfc1123.setTimeZone(TimeZone.getTimeZone("GMT"));
                    requestBuilder.addHeader("x-ms-date", rfc1123.format(new Date()));
                    requestBuilder.addHeader("x-ms-version", "2019-02-02");
                    requestBuilder.addHeader("x-ms-blob-type", "BlockBlob");
                    requestBuilder.addHeader("Content-Length", String.valueOf(file.length()));
                    requestBuilder.put(progressBody);
                    Request request = requestBuilder.build();
                    Response response = client.newCall(request).execute();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    reader.close();
                    response.close();
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected code " + response + "\n\n" + sb.toString());
                    }
                    break;
                } catch (Exception e) {
                    if (listener != null
                            && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                            || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                        attempt++;
                        if (AppBase.retryOnTimeout) {
                            continue;
                        }
                        break;
                    } else {
                        throw e;
                    }
                }
            }
            if (attempt == maxRetries && listener != null) {
                listener.onRetriesExhausted();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns the status of a request opened through openJsonConnection with no body written.
     * There is no retry loop, so any failure propagates.
     */
    public int fetchStatusCode(String apiKey, String apiPassword, String stringUrl) throws IOException, KeyManagementException,
            NoSuchAlgorithmException {
        HttpURLConnection connection = openJsonConnection(apiKey, apiPassword, stringUrl);
        connection.setDoOutput(true);
        responseCode = connection.getResponseCode();
        connection.disconnect();
        return responseCode;
    }

    /**
     * PUTs payload as JSON and returns the status, with the same 422 handling and retry rules as
     * postJsonResource.
     */
    public int putJson(String apiKey, String apiPassword, String stringUrl, JSONObject payload) throws IOException, KeyManagementException,
            NoSuchAlgorithmException {
        int attempt = 0;
        while (attempt < maxRetries) {
            try {
                HttpURLConnection connection = openJsonConnection(apiKey, apiPassword, stringUrl);
                configureConnection(connection, true);
                connection.setRequestMethod("PUT");
                OutputStream os = connection.getOutputStream();
                os.write(payload.toString().getBytes(StandardCharsets.UTF_8));
                os.close();
                responseCode = connection.getResponseCode();
                if (responseCode == 422) {
                    parseErrorBody(connection.getErrorStream());
                }
                connection.disconnect();
                return responseCode;
            } catch (Exception e) {
                if (listener != null
                        && (e instanceof SocketTimeoutException || e instanceof SSLException || e instanceof ConnectTimeoutException
                        || (e instanceof ConnectException && e.getMessage().contains(timeoutMessage)))) {
                    attempt++;
                    if (AppBase.retryOnTimeout) {
                        continue;
                    }
                    break;
                } else {
                    throw e;
                }
            }
        }

        if (attempt == maxRetries && listener != null) {
            listener.onRetriesExhausted();
        }
        return responseCode;
    }

    /**
     * Set only by postString; other calls leave the previous text.
     */
    public String getResponseMessage() {
        return this.responseMessage;
    }

    /**
     * Status from the most recent call that read one, error statuses such as 422 included.
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Null until a 422 body containing the error array has been parsed.
     */
    public ApiError getErrorInfo() {
        return errorInfo;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast erases to Throwable, so nothing is checked at run time. The RuntimeException
        // return type only lets callers write throw sneakyThrow(e) where the compiler needs a
        // throw or return.
        throw (T) thrown;
    }
}
