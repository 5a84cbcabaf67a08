/*
 * Wraps HttpURLConnection requests in closeable call objects, each tying one connection to its
 * stream. get() opens a connection, rejects any status other than 200 and returns a GetCall
 * holding the response stream. post() adds Basic authorization and returns a PostCall whose output
 * the caller writes. Closing a PostCall finishes the request, reads the reply into body and
 * disconnects. dispatchResponse then hands the endpoint and body to the registered listener.
 */
package app.engagement;

import android.text.TextUtils;
import android.util.Base64;

import app.engagement.util.IoUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class ApiClient {

    public final HttpConnector connector;
    public final String apiKey;
    /**
     * Optional; dispatchResponse does nothing while it is null.
     */
    public CallbackListener listener;

    public ApiClient(String apiKey, HttpConnector connector) {
        this.apiKey = apiKey;
        this.connector = connector;
    }

    /**
     * Creates a new ApiCall instance with the provided endpoint and path.
     */
    public ApiCall get(String path, ApiCall.Endpoint endpoint) throws IOException {
        HttpURLConnection connection = connector.openConnection(path);
        int responseCode = connection.getResponseCode();
        // The status is checked before returning, so a failed GET never reaches the caller: the
        // connection is disconnected and the code and message go into the IOException.
        if (responseCode != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }

        // The caller owns the returned GetCall and must close it to release the stream and
        // disconnect.
        return new GetCall(endpoint, connection, IoUtils.getStream(connection), null);
    }

    public ApiCall post(String path, ApiCall.Endpoint endpoint) throws IOException {
        HttpURLConnection connection = connector.openConnection(path);
        connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body can be streamed without
        // knowing its length in advance.
        connection.setChunkedStreamingMode(0);
        // The api key is the Basic user name and the password is empty; NO_WRAP keeps the encoded
        // value on one line, as a header value requires.
        String userCredentials = apiKey + ":";
        connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userCredentials.getBytes(), Base64.NO_WRAP));
        // The output is wrapped in gzip only when a Content-Encoding of gzip is already set on the
        // connection; openConnection itself sets only Content-Type.
        OutputStream output = TextUtils.equals("gzip", connection.getRequestProperty("Content-Encoding")) ? new GZIPOutputStream(connection.getOutputStream()) : connection.getOutputStream();
        // Nothing has been read back yet: the status and reply are fetched only when the PostCall
        // is closed.
        return new PostCall(endpoint, connection, null, output);
    }

    public void dispatchResponse(ApiCall data) {
        if (listener != null) {
            // body is null here unless the call was a PostCall that closed with a 2xx reply.
            listener.onResponse(data.endpoint, data.body);
        }
    }

    public void setListener(CallbackListener listener) {
        this.listener = listener;
    }

    public interface CallbackListener {
        void onResponse(ApiCall.Endpoint endpoint, String body);
    }

    public static abstract class ApiCall implements Closeable {

        public final Endpoint endpoint;
        public final HttpURLConnection connection;
        public final InputStream input;
        public final OutputStream output;
        /**
         * Set only by PostCall.close, and only after a 2xx status.
         */
        public String body;

        public ApiCall(Endpoint endpoint, HttpURLConnection connection, InputStream input, OutputStream output) {
            // Every subclass's close() disconnects this connection, so it must be present; input
            // and output may be null.
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }
            this.endpoint = endpoint;
            this.connection = connection;
            this.input = input;
            this.output = output;
            this.body = null;
        }

        @Override
        public abstract void close() throws IOException;

        public enum Endpoint {
            ENGAGEMENT_RENDER_JS,
            SETTINGS,
            FETCH_ENGAGEMENTS,
            SYNC_ENGAGEMENTS,
            UPLOAD_EVENTS,
            EDITOR
        }
    }

    public static class GetCall extends ApiCall {

        public GetCall(Endpoint endpoint, HttpURLConnection connection, InputStream input, OutputStream output) {
            super(endpoint, connection, input, output);
        }

        @Override
        public void close() {
            // A GetCall has no output, so only the input is released before disconnecting.
            IoUtils.close(input);
            connection.disconnect();
        }
    }

    /**
     * Closing sends the request and reads the answer: a 2xx body goes into body, anything else
     * throws HttpStatusException.
     */
    public static class PostCall extends ApiCall {

        public PostCall(Endpoint endpoint, HttpURLConnection connection, InputStream input, OutputStream output) {
            super(endpoint, connection, input, output);
        }

        @Override
        public void close() throws IOException {
            try {
                // the caller may have closed the output already
                IoUtils.close(output);
                // The output was closed just above, which ends the chunked body, so this waits for
                // the server's reply.
                int code = connection.getResponseCode();
                InputStream stream = IoUtils.getStream(connection);
                String text = IoUtils.read(stream);
                IoUtils.close(stream);
                // The reply text is read before the status check, so a failing reply's text ends
                // up in the exception message; a 404, for example, yields "HTTP 404: <message>.
                // Response: <text>".
                if (code < 200 || code >= 300) {
                    throw new HttpStatusException(code, connection.getResponseMessage(), text);
                }
                body = text;
            } finally {
                // Runs on success and on every exception, so the connection is released either
                // way.
                connection.disconnect();
            }
        }
    }

    public static class HttpStatusException extends IOException {
        /**
         * Kept apart from the message so callers can branch on the numeric status.
         */
        public final int statusCode;

        public HttpStatusException(int statusCode, String responseMessage, String body) {
            super("HTTP " + statusCode + ": " + responseMessage + ". Response: " + body);
            this.statusCode = statusCode;
        }
    }
}
