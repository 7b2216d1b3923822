/*
 * Two GET calls that each return the HTTP status code: apacheGet through the HttpComponents
 * client, commonsGet through Commons HttpClient.
 */
package sample.web;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

// An application's outbound HTTP calls.
public class OutboundCalls {
    public static int apacheGet(String url) throws Exception {
        // Resources close in reverse order, response before client, even when reading the status
        // throws.
        try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            return response.getStatusLine().getStatusCode();
        }
    }

    public static int commonsGet(String url) throws Exception {
        GetMethod method = new GetMethod(url);
        try {
            return new HttpClient().executeMethod(method);
        } finally {
            // Runs whether executeMethod returned or threw, so the connection is released in both
            // cases.
            method.releaseConnection();
        }
    }
}
