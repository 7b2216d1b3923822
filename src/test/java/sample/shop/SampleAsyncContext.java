/*
 * Keeps only the request it was built with; start runs the Runnable at once on the calling thread,
 * so work started "asynchronously" has finished before start returns. Both shorter dispatch
 * overloads end in dispatch(context, path), the no-argument one with path "/", and that method
 * does nothing, as do complete, setTimeout and both addListener overloads.
 */
package sample.shop;

import javax.servlet.AsyncContext;
import javax.servlet.AsyncListener;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

// A container's asynchronous context of a request.
public class SampleAsyncContext implements AsyncContext {
    private final ServletRequest request;

    public SampleAsyncContext(ServletRequest request) {
        this.request = request;
    }

    public ServletRequest getRequest() {
        return request;
    }

    /**
     * No response is kept, so callers get null here, as they do from createListener.
     */
    public ServletResponse getResponse() {
        return null;
    }

    public boolean hasOriginalRequestAndResponse() {
        return true;
    }

    public void dispatch() {
        dispatch(null, "/");
    }

    public void dispatch(String path) {
        dispatch(null, path);
    }

    public void dispatch(ServletContext context, String path) {
    }

    public void complete() {
    }

    public void start(Runnable run) {
        run.run();
    }

    public void addListener(AsyncListener listener) {
    }

    public void addListener(AsyncListener listener, ServletRequest request, ServletResponse response) {
    }

    public <T extends AsyncListener> T createListener(Class<T> type) {
        return null;
    }

    public void setTimeout(long timeout) {
    }

    public long getTimeout() {
        return 0;
    }
}
