package sample.shop;

import java.io.IOException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// An application's servlet writing an HTML page, and including another servlet when it has one.
public class PageServlet extends HttpServlet {
    private final HttpServlet included;

    public PageServlet(HttpServlet included) {
        this.included = included;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The page is written before the include, so the included servlet's output follows it.
        response.getWriter().write("<html>page</html>");
        // A null included servlet means the page alone is written.
        if (included != null) {
            included.service(request, response);
        }
    }
}
