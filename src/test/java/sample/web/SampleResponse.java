/*
 * Keeps status, content type and body itself instead of passing them to the wrapped response:
 * status starts at 200, content type at text/html, and the writer fills a StringWriter.
 */
package sample.web;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import java.io.PrintWriter;
import java.io.StringWriter;

// A container's response: the agent reads the status it is given and the writer it hands out.
public class SampleResponse extends HttpServletResponseWrapper {
    private final StringWriter body = new StringWriter();
    private final PrintWriter writer = new PrintWriter(body);
    private int status = 200;
    private String contentType = "text/html";

    public SampleResponse(HttpServletResponse wrapped) {
        super(wrapped);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * The message is dropped and nothing is committed; only the status changes.
     */
    public void sendError(int status, String message) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public PrintWriter getWriter() {
        return writer;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String type) {
        this.contentType = type;
    }

    public String body() {
        // Flushes first so text still buffered in the PrintWriter appears in the result.
        writer.flush();
        return body.toString();
    }
}
