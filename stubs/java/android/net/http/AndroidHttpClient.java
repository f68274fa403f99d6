/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the SDK in API 23: the same calls,
 * with Apache HttpClient 4.5's request and response types carried over HttpURLConnection (the
 * Android runtime's own org.apache.http.conn classes clash with HttpClient's connection code).
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public final class AndroidHttpClient {
    private final String mUserAgent;

    private AndroidHttpClient(String userAgent) {
        mUserAgent = userAgent;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) request.getURI().toURL().openConnection();
        connection.setRequestMethod(request.getMethod());
        connection.setRequestProperty("User-Agent", mUserAgent);
        for (Header header : request.getAllHeaders()) {
            connection.addRequestProperty(header.getName(), header.getValue());
        }
        // No request entity is written, so a POST body is dropped; Android's AndroidHttpClient
        // sends it.
        int status = connection.getResponseCode();
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, status, connection.getResponseMessage());
        InputStream content = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        if (content != null) {
            BasicHttpEntity entity = new BasicHttpEntity();
            entity.setContent(content);
            entity.setContentLength(connection.getContentLength());
            response.setEntity(entity);
        }
        return response;
    }

    /**
     * Empty here; Android's close shuts down the client's connection manager.
     */
    public void close() {
    }
}
