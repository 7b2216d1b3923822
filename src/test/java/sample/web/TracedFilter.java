package sample.web;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.io.IOException;

// An application's filter: the agent makes its doFilter the entry point of each request.
public class TracedFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Passes the request straight on. The chain is the test's work, so it runs inside the
        // entry point.
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
