package com.eg.agent.trace.utils;

import com.eg.agent.trace.AsyncDispatchContext;
import com.eg.agent.ux.MeasureDefinition;
import com.eg.agent.ux.VisitorDecorator;
import com.eg.runtime.AgentRefresher;
import com.eg.runtime.BtmSettings;
import com.eg.runtime.ConfigUtil;
import com.eg.runtime.ContainerDetector;
import com.eg.runtime.Log;
import com.eg.runtime.MethodInfo;
import com.eg.runtime.NetworkUtil;
import com.eg.runtime.RedisDetails;
import com.eg.runtime.RumSettings;
import com.eg.runtime.StatusCodes;
import com.eg.runtime.TftSettings;
import com.eg.runtime.TraceRegistry;
import com.eg.runtime.TraceTransaction;
import com.eg.jtm.discovery.DiscoveryContext;
import com.eg.jtm.discovery.DiscoverySettings;
import com.eg.jtm.discovery.MBeanServerDiscovery;
import com.eg.org.objectweb.asm.Opcodes;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds only static members; the private constructor keeps it from being instantiated, so every
 * helper is called as TraceUtils.method and any state lives in the static fields below.
 */
public final class TraceUtils {


    /**
     * Day, month and two-digit year followed by a 12-hour clock with an AM/PM marker, in US locale
     * and the JVM default time zone; requestID values are built as the URI or listener name, " @ "
     * and this time.
     */
    private static final String shortDatePattern = "dd/MM/yy hh:mm:ss a";
    /**
     * SimpleDateFormat is not thread-safe, so each request thread formats with its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> shortDateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat(shortDatePattern, Locale.US));
    /**
     * Keyed by the object returned from getContextPath, so each web context gets one TraceEntry,
     * built from its servlet context by the first request that reaches it and reused afterwards;
     * findEntry reads the same map.
     */
    private static final ConcurrentHashMap<Object, TraceEntry> entryCache = new ConcurrentHashMap<>();
    /**
     * Four-digit year and a 24-hour clock, pinned to UTC so the UTC detail does not depend on the
     * server time zone; kept per thread for the same reason as shortDateFormat.
     */
    private static final ThreadLocal<SimpleDateFormat> utcDateFormat = ThreadLocal.withInitial(() -> {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    });

    /**
     * getRestMessageDetails also appends this to a plain error message, so an exception given as
     * text ends the same way as a captured stack trace.
     */
    public static final String exceptionLineDelimiter = "?\u005e?"; // appended after every captured stack trace line

    /**
     * Passed to addEgGuidToRequestHeader as the name of the two-String method that adds the
     * eG-GUID header; addHeader serves getApacheHttpCallInfo and addRequestHeader serves
     * getApacheHttpCommonCallInfo.
     */
    private static final String addHeaderMethodName = "addHeader";
    private static final String addRequestHeaderMethodName = "addRequestHeader";
    /**
     * Default for getRemoteAddr in getRequestDetails when the getter fails or returns null.
     */
    private static final String unknownHostLabel = "UNKNOWN_HOST";
    private static final String dashPlaceholder = "-";
    /**
     * readStatusAttribute flags any status from 200 up to but not including 600, except 404, which
     * it reports separately.
     */
    private static final int successStatusMin = 200;
    private static final int errorStatusLimit = 600;

    /**
     * Shared zero-length argument array for every reflective getter call; having no elements, it
     * cannot carry state between callers.
     */
    public static final Object[] noArgs = new Object[]{};
    /**
     * Server info text found by discoverContainerName and reported by both discovery methods; once
     * set, discoverContainerName keeps it, and only a configured DiscoverySettings server type
     * replaces it.
     */
    private static String serverName = null;
    /**
     * Set to true by runRequestDiscovery once the configured request limit is reached, and read
     * through isAutoDiscoveryStopped.
     */
    public static boolean discoveryStopped = false;
    /**
     * Counts request discoveries that finished; runRequestDiscovery stops discovering once this
     * reaches ConfigUtil.getMaxDiscoveryRequests().
     */
    private static long requestCount = 0;

    /**
     * Servlet request method names that are looked up by position: 0 request URI, 1 remote
     * address, 2 query string, 3 session id, 4 context path, 5 HTTP method, 6 servlet context, 7
     * getAttribute, 8 parameter map. Reordering the array changes which getter each caller
     * invokes.
     */
    private static final String[] requestGetterNames = new String[]{"getRequestURI", "getRemoteAddr", "getQueryString", "getRequestedSessionId",
            "getContextPath", "getMethod", "getServletContext", "getAttribute", "getParameterMap", "getContentType"};

    /**
     * getCxfCallInfo uses entries 1 to 4 in order to walk from the client to its conduit selector,
     * endpoint, endpoint info and finally the address.
     */
    private static final String[] endpointGetterNames = new String[]{"getName", "getConduitSelector", "getEndpoint", "getEndpointInfo",
            "getAddress", "getService"};

    /**
     * Read by position in the discovery code: 0 requested server name, 1 servlet context, 2 server
     * info, 3 port, 4 scheme.
     */
    private static final String[] serverGetterNames = new String[]{"getServerName", "getServletContext", "getServerInfo", "getServerPort",
            "getScheme"};

    /**
     * Maps an exact Java package name to a provider label; lookups use containsKey on the whole
     * package name, so a class in a subpackage of a listed package gets no label.
     */
    private static final HashMap<String, String> jmsProviderByPackage = new HashMap<>();

    static {
        jmsProviderByPackage.put("org.apache.activemq", "ActiveMQ");
        jmsProviderByPackage.put("org.apache.activemq.artemis.jms.client", "ActiveMQ");
        jmsProviderByPackage.put("org.apache.qpid.jms", "QpidJMS");
        jmsProviderByPackage.put("org.hornetq.jms.client", "HornetQ");
        jmsProviderByPackage.put("org.exolab.jms.client", "OpenJMS");
        jmsProviderByPackage.put("org.solacesystems.jms", "SolJMS");
        jmsProviderByPackage.put("org.wso2.andes.client", "Apache Qpid");
    }

    private TraceUtils() {
    }

    /**
     * Chains four getters; any step that fails yields the String "-", and the next getter is then
     * looked up on String and fails too, so a break anywhere in the chain ends with TargetUrl "-".
     * OperationName is always "-". A null client throws on getClass and lands in the catch, which
     * also fills both keys with "-".
     */
    public static Map getCxfCallInfo(Object client, Object request) {
        HashMap result = new HashMap();

        try {
            Object conduitSelector = invokeGetterOrDefault(client, client.getClass(), endpointGetterNames[1], "-");
            Object endpoint = invokeGetterOrDefault(conduitSelector, conduitSelector.getClass(), endpointGetterNames[2], "-");
            Object endpointInfo = invokeGetterOrDefault(endpoint, endpoint.getClass(), endpointGetterNames[3], "-");
            Object address = invokeGetterOrDefault(endpointInfo, endpointInfo.getClass(), endpointGetterNames[4], "-");
            String targetUrl = address.toString();
            result.put("OperationName", "-");
            result.put("TargetUrl", targetUrl);
            // The TFT key is the same address text as TargetUrl and is added only while TFT is
            // enabled.
            if (TftSettings.isEnabled()) {
                result.put("TFT_KEY", targetUrl);
            }
        } catch (Exception e) {
            result.put("OperationName", "-");
            result.put("TargetUrl", "-");
            Log.agent.error("Exception occured while fetching CXF details {} ", e);
        }

        return result;
    }

    /**
     * The call argument is not read; TargetUrl is the endpoint's text or "-" when it is null, and
     * OperationName is always "-".
     */
    public static HashMap getSoapCallInfo(Object call, Object endpoint) {
        HashMap result = new HashMap();
        Object targetUrl = "-";
        String operationName = "-";
        if (endpoint != null) {
            targetUrl = endpoint;
        }

        // Only a String or URL endpoint becomes a TFT key; another endpoint type still supplies
        // TargetUrl through toString but gets no key.
        if (TftSettings.isEnabled() && (endpoint instanceof String || endpoint instanceof URL)) {
            result.put("TFT_KEY", endpoint.toString());
        }

        result.put("OperationName", operationName.toString());
        result.put("TargetUrl", targetUrl.toString());
        Log.agent.debug(" getSOAPCallInfo :{}", result);
        return result;
    }

    /**
     * Parses the status text and records it on the transaction: 400 or more is an error together
     * with the text from reasonMethodName, 1 to 399 is a plain status, and zero or negative values
     * are ignored. For example "503" with reason "Service Unavailable" calls setHttpError(503,
     * ...), "200" calls setHttpStatus(200). Text that is not a number ends in the logged
     * NumberFormatException.
     */
    private static void applyStatusCode(Object response, String statusText, String reasonMethodName, TraceTransaction transaction) {
        try {
            int statusCode = Integer.parseInt(statusText);
            if (statusCode >= 400) {
                Method reasonMethod = response.getClass().getMethod(reasonMethodName);
                reasonMethod.setAccessible(true);
                Object reason = reasonMethod.invoke(response, noArgs);
                // An error status whose reason comes back null is not recorded at all.
                if (reason != null) {
                    transaction.setHttpError(statusCode, reason.toString());
                }
            } else if (statusCode > 0) {
                transaction.setHttpStatus(statusCode);
            }
        } catch (Exception e) {
            Log.agent.warn("Exception while converting HTTP Status code for the GUID : {} from the {} {}", transaction.getGuid(), statusText, e);
        }
    }

    /**
     * Two reflective response shapes are handled: with useStatusLine the code reads
     * getStatusLine().getStatusCode() and takes the reason from getReasonPhrase on the status
     * line, otherwise it reads getStatusCode() and getStatusText() straight from the response. The
     * remote JVM GUID header is read first in either case, with the matching header getter.
     */
    public static void recordResponseStatus(Object response, TraceTransaction transaction, boolean useStatusLine) {
        Object statusLine = null;
        if (useStatusLine) {
            fetchJvmGuidFromResponse(response, true, transaction);

            try {
                Method getStatusLine = response.getClass().getMethod("getStatusLine");
                getStatusLine.setAccessible(true);
                statusLine = getStatusLine.invoke(response, noArgs);
                if (statusLine != null) {
                    Method getStatusCode = statusLine.getClass().getMethod("getStatusCode");
                    getStatusCode.setAccessible(true);
                    Object statusCode = getStatusCode.invoke(statusLine, noArgs);
                    if (statusCode != null) {
                        // The status line object, not the response, is passed on, because the
                        // reason phrase getter lives on it.
                        applyStatusCode(statusLine, statusCode.toString(), "getReasonPhrase", transaction);
                    }
                }
            } catch (Exception e) {
                Log.agent.warn("Exception while fetching HTTP Status code for the GUID : {} : {} ", transaction.getGuid(), e.getMessage());
                Log.agent.error("Exception for the GUID : {} is {}", transaction.getGuid(), e);
            }
        } else {
            fetchJvmGuidFromResponse(response, false, transaction);

            try {
                Method getStatusCode = response.getClass().getMethod("getStatusCode");
                getStatusCode.setAccessible(true);
                Object statusCode = getStatusCode.invoke(response, noArgs);
                if (statusCode != null) {
                    applyStatusCode(response, statusCode.toString(), "getStatusText", transaction);
                }
            } catch (Exception e) {
                Log.agent.warn("Exception while fetching HTTP Status code for the GUID : {} {} ", transaction.getGuid(), e.getMessage());
                Log.agent.error("Exception for the GUID : {} is {} ", transaction.getGuid(), e);
            }
        }
    }

    public static boolean isHttpUrlConnection(Object call) {
        boolean isConnection = false;
        if (call instanceof HttpURLConnection) {
            isConnection = true;
        }

        return isConnection;
    }

    /**
     * Records the response status and the remote JVM GUID of an HttpURLConnection call.
     **/
    public static void captureUrlConnectionStatus(Object call, TraceTransaction transaction) {
        // Returns at once when the transaction already reports the status as captured, so repeated
        // calls for the same transaction do no work.
        if (transaction.isConnectionStatusCaptured()) {
            return;
        }

        HttpURLConnection connection = null;
        if (call instanceof HttpURLConnection) {
            try {
                connection = (HttpURLConnection) call;
            } catch (Exception e) {
                Log.agent.warn("Exception while casting HTTPCall Object {} ", e);
                return;
            }
        }


        // Status reading and the remote GUID lookup are bracketed by beginConnectionStatusCapture
        // and endConnectionStatusCapture; the catch below only logs, so the end call also runs
        // when the status could not be read.
        transaction.beginConnectionStatusCapture();
        String url = connection.getURL().toString();

        try {
            int responseCode = connection.getResponseCode();
            Log.agent.info("Found status code {} for the GUID : {} & URL : {} ", responseCode, transaction.getGuid(), url);
            // 400 or more is stored as an error with the response message; every other code,
            // including 1xx to 3xx, is stored as a plain status.
            if (responseCode >= 400) {
                transaction.setConnectionError(responseCode, connection.getResponseMessage());
            } else {
                transaction.setConnectionStatus(responseCode);
            }
        } catch (Exception e) {
            Log.agent.warn("Exception while fetching HTTP Status code for the GUID : {} & URL : {} ", transaction.getGuid(), url);
            Log.agent.error("Exception for the GUID : {} & URL : {} {}", transaction.getGuid(), url, e);
        }

        // Runs after getResponseCode so the response headers holding the remote JVM GUID are
        // already available on the connection.
        fetchJvmGuidFromUrlConnection(connection, transaction, url);
        transaction.endConnectionStatusCapture();
    }

    // get HTTP URL connection related info.
    public static HashMap<String, String> getHttpCallInfo(Object call, TraceTransaction transaction) {
        // Returns null when either argument is null or the call is not an HttpURLConnection;
        // otherwise a map, which stays empty when the connection was already open.
        if (transaction != null && call != null) {
            if (!(call instanceof HttpURLConnection)) {
                return null;
            }

            HttpURLConnection connection = (HttpURLConnection) call;
            URL url = connection.getURL();
            String urlString = url.toString();
            String requestMethod = connection.getRequestMethod();
            HashMap result = new HashMap();
            boolean notConnected = false;
            boolean tftEnabled = TftSettings.isEnabled();
            boolean done = false;
            // Walks up from the runtime class toward Object: on the JDK's internal HTTP connection
            // class it resets a private connecting flag, and on URLConnection (or Object) it reads
            // the connected flag and stops.
            Class currentClass = call.getClass();

            try {
                while (!done) {
                    String className = currentClass.getName();
                    if (className == null) {
                        // superclass is null; Object should have been reached sooner
                        break;
                    }

                    // A true connecting field is set to false through reflection; a class without
                    // that field is passed over silently and other failures are only logged, so
                    // the walk goes on.
                    if (className.equals("sun.net.www.protocol.http.HttpURLConnection")) {
                        try {
                            Field connectingField = currentClass.getDeclaredField("connecting");
                            connectingField.setAccessible(true);
                            if ((Boolean) connectingField.get(call)) {
                                connectingField.setBoolean(call, false);
                                Log.agent.debug(" Successfully modified : {}  field as false for the Class Name {} ", "connecting", className);
                            }
                        } catch (NoSuchFieldException e) {
                        } catch (Exception e) {
                            Log.agent.warn("Exception occured while modifing : {} {} ", "connecting", e.getMessage());
                        }
                    } else if (className.equals("java.net.URLConnection") || className.equals("java.lang.Object")) {
                        // done ends the loop after this class. Reaching Object instead of
                        // URLConnection finds no connected field, the exception jumps to the outer
                        // catch and notConnected stays false, which skips header injection.
                        done = true;
                        Field connectedField = currentClass.getDeclaredField("connected");
                        connectedField.setAccessible(true);
                        Object connected = connectedField.get(call);
                        // notConnected is the inverse of the connected flag: only a connection
                        // that has not yet connected gets a GUID header added below.
                        if ((Boolean) connected) {
                            notConnected = false;
                        } else {
                            notConnected = true;
                        }

                        Log.agent.debug("{} {} for the Arguments : {} {} {}  ", "connected", connected, call, notConnected, transaction);
                    }

                    currentClass = currentClass.getSuperclass();
                }
            } catch (Exception e) {
                Log.agent.warn("Exception occured when retriving {} for the Arguments : {} {} {} {} ", "connected", call, notConnected, transaction, e);
            }

            Log.agent.debug("[TraceUtils - getHttpCallInfo] is already not connected ? {} ", notConnected);
            String guidString;
            if (notConnected) {
                // A GUID already set on this connection as a request property wins over the
                // thread's current GUID, so it serves as the parent tag.
                guidString = connection.getRequestProperty("eG-GUID");
                // A blank value, or any other without the "#~#" separator, is not a GUID of a
                // transaction, and is replaced like a missing one.
                if (guidString == null || guidString.indexOf("#~#") < 0) {
                    guidString = TraceRegistry.currentGuid();
                }

                // With no GUID from either source nothing is tagged; the result carries only
                // EXTURL, METHOD and, with TFT on, TFT_KEY, and no NODE_ORDER.
                if (guidString == null) {
                    result.put("EXTURL", urlString);
                    result.put("METHOD", requestMethod);
                    if (tftEnabled) {
                        result.put("TFT_KEY", url.toString());
                    }

                    Log.agent.debug("[TraceUtils - getHttpCallInfo] guidString is null, returning {} ", result);
                    return result;
                }

                // The incoming GUID has the form prefix "#~#" parent order; the prefix is kept and
                // only the order after the last separator is replaced.
                String guidPrefix = guidString.substring(0, guidString.lastIndexOf("#~#"));
                String parentNodeOrder = guidString.substring(guidString.lastIndexOf("#~#") + 3);
                // Example: with incoming tag "abc#~#1.2" and no node order yet on the transaction,
                // setNodeOrder stores "1.2.1", which becomes this call's order; a later call on
                // the same transaction then takes the else branch.
                String nodeOrder = transaction.getNodeOrder();
                if (nodeOrder == null) {
                    if (parentNodeOrder != null) {
                        transaction.setNodeOrder(parentNodeOrder + ".1", urlString);
                    }

                    nodeOrder = transaction.getNodeOrder();
                    Log.agent.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is null, so assigning : {} ", nodeOrder);
                } else {
                    Log.agent.debug("[TraceUtils - getHttpCallInfo] current nodeOrderString is : {} ", nodeOrder);
                    // Increments the part after the last dot, so "1.2.1" becomes "1.2.2". When
                    // that part is not a number the parse fails, the error is logged and the old
                    // order is reused unchanged.
                    String lastPart = nodeOrder.substring(nodeOrder.lastIndexOf(".") + 1);
                    String basePart = nodeOrder.substring(0, nodeOrder.lastIndexOf("."));

                    try {
                        int sequence = Integer.parseInt(lastPart);
                        ++sequence;
                        nodeOrder = basePart + "." + sequence;
                    } catch (Exception e) {
                        Log.agent.error("[TraceUtils - getHttpCallInfo] Exception Occured {} ", e);
                    }
                }

                try {
                    // The outgoing header keeps the incoming prefix and carries the new order,
                    // e.g. "abc#~#1.2.2"; the transaction stores the same order against this URL.
                    guidString = guidPrefix + "#~#" + nodeOrder;
                    connection.setRequestProperty("eG-GUID", guidString);
                    transaction.setNodeOrder(nodeOrder, urlString);
                    result.put("NODE_ORDER", nodeOrder);
                    Log.agent.debug(" Added Successfully tag and follow header : {} ", guidString);
                    result.put("HTTP", "HTTP");
                    try {
                        if (tftEnabled) {
                            result.put("TFT_KEY", url.toString());
                        }
                    } catch (Exception e) {
                        Log.agent.error("Error occured while adding TFT details on the HTTP Headers !!! {} ", e);
                    }
                } catch (Throwable e) {
                    // HttpURLConnection.setRequestProperty throws IllegalStateException once the
                    // connection is open; that case is reported as CONNECTED=ALREADY and
                    // NODE_ORDER is then added only from the transaction below.
                    if (e.getMessage().equals("Already connected")) {
                        result.put("CONNECTED", "ALREADY");
                    }
                }

                result.put("EXTURL", urlString);
                result.put("METHOD", requestMethod);
                // Fills NODE_ORDER from the transaction when the header step did not put one, for
                // example after the "Already connected" failure.
                if (!result.containsKey("NODE_ORDER") && (transaction != null && transaction.getNodeOrder() != null)) {
                    result.put("NODE_ORDER", transaction.getNodeOrder());
                }
            } else {
                // An already connected call gets no header and returns the empty map; the node
                // order read here is only logged.
                guidString = transaction.getNodeOrder();
                Log.agent.debug("[TraceUtils - getHttpCallInfo] Already HTTP Connection is established !!! {} ", guidString);
            }

            Log.agent.debug("[TraceUtils - getHttpCallInfo] Final Result : {} {} ", result, notConnected);
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns null for a null request. The URI comes from request.getURI() when no host is given,
     * or from host.toURI() otherwise; the GUID is the request's existing eG-GUID header when
     * present, else the thread's current GUID. Without any GUID only EXTURL and METHOD are
     * returned.
     */
    public static Map getApacheHttpCallInfo(Object host, Object request, TraceTransaction transaction) {
        if (request == null) {
            return null;
        } else {
            HashMap result = new HashMap();
            String targetUrl = "-";
            String requestMethod = "-";
            Class requestClass = request.getClass();
            String guidString = null;
            boolean tftEnabled = TftSettings.isEnabled();

            try {
                Method getMethod = requestClass.getMethod("getMethod");
                getMethod.setAccessible(true);
                requestMethod = (String) getMethod.invoke(request, noArgs);
                Method uriMethod;
                Object uri;
                // The two branches differ only in where the URI comes from and which host, port
                // and scheme getters updateHostDetails calls on it.
                if (host == null) {
                    uriMethod = requestClass.getMethod("getURI");
                    uriMethod.setAccessible(true);
                    uri = uriMethod.invoke(request, noArgs);
                    targetUrl = uri.toString();
                    if (tftEnabled) {
                        updateHostDetails(uri, "getHost", "getPort", "getScheme", result);
                    }
                } else {
                    uriMethod = host.getClass().getMethod("toURI");
                    uriMethod.setAccessible(true);
                    uri = uriMethod.invoke(host, noArgs);
                    targetUrl = uri.toString();
                    if (tftEnabled) {
                        updateHostDetails(uri, "getHostName", "getPort", "getSchemeName", result);
                    }
                }

                Method containsHeader = requestClass.getMethod("containsHeader", String.class);
                containsHeader.setAccessible(true);
                // containsHeader is checked first so getEgGuidFromHeader only runs when at least
                // one eG-GUID header exists.
                if ((Boolean) containsHeader.invoke(request, new String("eG-GUID"))) {
                    guidString = getEgGuidFromHeader(request, "eG-GUID");
                } else {
                    guidString = TraceRegistry.currentGuid();
                }
            } catch (Exception e) {
                Log.agent.error("[TraceUtils - getApacheHttpCallInfo] Exception Occured {} ", e);
            }

            if (guidString == null) {
                result.put("EXTURL", targetUrl);
                result.put("METHOD", requestMethod);
                return result;
            } else {
                // The header is added through the request's two-String addHeader method; the node
                // order logic is shared with getApacheHttpCommonCallInfo.
                addEgGuidToRequestHeader(guidString, request, result, noArgs, targetUrl, requestMethod, transaction, requestClass, addHeaderMethodName, tftEnabled);
                result.put("EXTURL", targetUrl);
                result.put("METHOD", requestMethod);
                if (!result.containsKey("NODE_ORDER") && (transaction != null && transaction.getNodeOrder() != null)) {
                    result.put("NODE_ORDER", transaction.getNodeOrder());
                }

                return result;
            }
        }
    }

    private static void updateHostDetails(Object uri, String hostMethodName, String portMethodName, String schemeMethodName, HashMap result) {
        StringBuffer buffer = new StringBuffer();
        Class uriClass = uri.getClass();

        try {
            Method hostMethod = uriClass.getMethod(hostMethodName);
            hostMethod.setAccessible(true);
            String host = (String) hostMethod.invoke(uri, noArgs);
            Method portMethod = uriClass.getMethod(portMethodName);
            portMethod.setAccessible(true);
            int port = (Integer) portMethod.invoke(uri, noArgs);
            Method schemeMethod = uriClass.getMethod(schemeMethodName);
            schemeMethod.setAccessible(true);
            String scheme = (String) schemeMethod.invoke(uri, noArgs);
            if (port < 0) {
                buffer.append(scheme).append("://").append(host);
            } else {
                buffer.append(scheme).append("://").append(host).append(":").append(port);
            }
        } catch (Exception e) {
            Log.agent.error("[TraceUtils - updateHostIpDetails] Exception Occured {} ", e);
        }

        result.put("TFT_KEY", buffer.toString());
    }

    /**
     * Same flow as getApacheHttpCallInfo for request-method objects that expose getName, getURI
     * and getRequestHeaders(String); it returns null when the transaction or method is null and
     * adds the header through addRequestHeader.
     */
    public static Map getApacheHttpCommonCallInfo(Object method, TraceTransaction transaction) {
        if (transaction != null && method != null) {
            HashMap result = new HashMap();
            String targetUrl = "-";
            String requestMethod = "-";
            Class methodClass = method.getClass();
            String guidString = null;
            boolean tftEnabled = TftSettings.isEnabled();

            try {
                Method getName = methodClass.getMethod("getName");
                getName.setAccessible(true);
                requestMethod = (String) getName.invoke(method, noArgs);
                Method getUri = methodClass.getMethod("getURI");
                getUri.setAccessible(true);
                Object uri = getUri.invoke(method, noArgs);
                targetUrl = uri.toString();
                if (tftEnabled) {
                    updateHostDetails(uri, "getHost", "getPort", "getScheme", result);
                }

                Method getRequestHeaders = methodClass.getMethod("getRequestHeaders", String.class);
                getRequestHeaders.setAccessible(true);
                Object[] headers = (Object[]) getRequestHeaders.invoke(method, new String("eG-GUID"));
                // Only the first eG-GUID header's value is used; an empty array leaves guidString
                // null.
                if (headers.length != 0) {
                    Method getValue = headers[0].getClass().getMethod("getValue");
                    getValue.setAccessible(true);
                    guidString = (String) getValue.invoke(headers[0], noArgs);
                }

                // A blank header value counts as missing, and the thread's current GUID is used
                // instead.
                if (guidString == null || guidString.trim().length() == 0) {
                    guidString = TraceRegistry.currentGuid();
                }

                if (guidString == null) {
                    result.put("EXTURL", targetUrl);
                    result.put("METHOD", requestMethod);
                    return result;
                }
            } catch (Exception e) {
                Log.agent.error("[TraceUtils - getApacheHttpCommonCallInfo] Exception Occured {} ", e);
            }

            // guidString can still be null here when the try failed before it was set;
            // addEgGuidToRequestHeader then fails inside its own outer catch, and only EXTURL,
            // METHOD and any existing NODE_ORDER end up in the map.
            addEgGuidToRequestHeader(guidString, method, result, noArgs, targetUrl, requestMethod, transaction, methodClass, addRequestHeaderMethodName, tftEnabled);
            result.put("EXTURL", targetUrl);
            result.put("METHOD", requestMethod);
            if (!result.containsKey("NODE_ORDER") && transaction != null) {
                String nodeOrder = transaction.getNodeOrder();
                if (nodeOrder != null) {
                    result.put("NODE_ORDER", nodeOrder);
                }
            }

            return result;
        } else {
            return null;
        }
    }

    /**
     * Derives the next node order exactly like getHttpCallInfo and adds "prefix#~#order" as an
     * eG-GUID header through the two-String method named by addMethodName. On success the new
     * order goes to the transaction and to NODE_ORDER in the result; args, requestMethod and
     * tftEnabled are not read.
     */
    private static void addEgGuidToRequestHeader(String guidString, Object request, HashMap result, Object[] args, String targetUrl, String requestMethod, TraceTransaction transaction, Class requestClass, String addMethodName, boolean tftEnabled) {
        try {
            // A GUID without "#~#" gives lastIndexOf of -1, substring(0, -1) throws, and the outer
            // catch logs it, so no header is added and the transaction's node order is not
            // changed.
            String guidPrefix = guidString.substring(0, guidString.lastIndexOf("#~#"));
            String parentNodeOrder = guidString.substring(guidString.lastIndexOf("#~#") + 3);
            String nodeOrder = transaction.getNodeOrder();
            // First exit call of the transaction: "abc#~#1.2" stores "1.2.1"; later calls advance
            // the last number, "1.2.1" to "1.2.2".
            if (nodeOrder == null) {
                if (parentNodeOrder != null) {
                    transaction.setNodeOrder(parentNodeOrder + ".1", targetUrl);
                }

                nodeOrder = transaction.getNodeOrder();
            } else {
                String lastPart = nodeOrder.substring(nodeOrder.lastIndexOf(".") + 1);
                String basePart = nodeOrder.substring(0, nodeOrder.lastIndexOf("."));

                try {
                    int sequence = Integer.parseInt(lastPart);
                    ++sequence;
                    nodeOrder = basePart + "." + sequence;
                } catch (Exception e) {
                    Log.agent.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {} ", e);
                }
            }

            // setNodeOrder runs only after the header was added, so a failed add leaves a
            // previously stored order as it was; in the first-call branch above, however, the ".1"
            // order was already stored.
            try {
                String headerValue = guidPrefix + "#~#" + nodeOrder;
                Method addMethod = requestClass.getMethod(addMethodName, String.class, String.class);
                addMethod.setAccessible(true);
                addMethod.invoke(request, new String("eG-GUID"), new String(headerValue));
                transaction.setNodeOrder(nodeOrder, targetUrl);
                result.put("NODE_ORDER", nodeOrder);
                Log.agent.debug(" Added Successfully tag and follow header :{}", headerValue);
            } catch (Throwable e) {
                // A failure whose message is "Already connected" is reported as CONNECTED=ALREADY;
                // any other failure in this block is dropped without a log entry.
                if (e.getMessage().equals("Already connected")) {
                    result.put("CONNECTED", "ALREADY");
                }
            }
        } catch (Exception e) {
            Log.agent.error("[TraceUtils - addEgGuidToRequestheader] Exception Occured {}", e);
        }

    }

    /**
     * Returns the value of the first header with this name through getHeaders(String) and
     * getValue(), or null when the call fails, including when no header is present and indexing
     * the empty array throws.
     */
    private static String getEgGuidFromHeader(Object request, String headerName) {
        Class requestClass = request.getClass();
        String headerValue = null;

        try {
            Method getHeaders = requestClass.getMethod("getHeaders", String.class);
            getHeaders.setAccessible(true);
            Object[] headers = (Object[]) getHeaders.invoke(request, new String(headerName));
            Method getValue = headers[0].getClass().getMethod("getValue");
            getValue.setAccessible(true);
            headerValue = (String) getValue.invoke(headers[0], noArgs);
        } catch (Exception e) {
            Log.agent.error(" [TraceUtils - getEgGuidFromHeader] Exception Occured {} ", e);
        }

        return headerValue;
    }

    /**
     * TargetUrl comes from getTargetEndpointAddress, with "-" when it returns null or fails;
     * OperationName is always "-". The TFT key holds the address object itself, not its text.
     */
    public static HashMap getAxisCallInfo(Object call) {
        HashMap result = new HashMap();
        Object targetUrl = "-";
        String operationName = "-";

        try {
            Method getAddress = call.getClass().getMethod("getTargetEndpointAddress");
            getAddress.setAccessible(true);
            targetUrl = getAddress.invoke(call, noArgs);
            if (targetUrl == null) {
                targetUrl = "-";
            }

            if (TftSettings.isEnabled()) {
                result.put("TFT_KEY", targetUrl);
            }
        } catch (Exception e) {
            Log.agent.error("[TraceUtils - getAxisCallInfo] Exception Occured {} ", e);
        }

        result.put("OperationName", operationName.toString());
        result.put("TargetUrl", targetUrl.toString());
        Log.agent.debug(" getAxisCallInfo :{}", result);
        return result;
    }

    /**
     * Builds the entry details for a servlet request, or returns null when the request is null,
     * its status attribute says 404, or the URI matches an exclusion. The GUID comes from the
     * eG-GUID or eg-guid header, or from an async dispatch context left on the request. Headers,
     * cookies, referer, thread, timing, the match name and the error-page flag are then added. A
     * failure inside the main try returns the map with whatever was put before it.
     */
    public static HashMap getRequestDetails(Object request, Object response) {
        Class requestClass;
        try {
            // A null request throws NullPointerException here, which ends the method with null
            // before any lookup.
            requestClass = request.getClass();
        } catch (Exception e) {
            Log.agent.error("Exception while getting the Class Object using reflection {} ", e);
            return null;
        }

        Object requestUri = invokeGetterOrDefault(request, requestClass, requestGetterNames[0], "-");
        Object contextPath = invokeGetterOrDefault(request, requestClass, requestGetterNames[4], "-");
        // Each context path gets one TraceEntry, built from the servlet context on first sight and
        // reused, so status attribute names and the async dispatch setting are resolved once per
        // context.
        TraceEntry entry = entryCache.get(contextPath);
        if (entry == null) {
            entry = TraceEntry.create(invokeGetterOrDefault(request, requestClass, requestGetterNames[6], "-"));
            entryCache.put(contextPath, entry);
        }

        boolean[] statusFlags = readStatusAttribute(request, requestClass, entry.getStatusAttribute(), true);
        // A 404 is counted in the error statistics and not traced; the thread name and id only go
        // to the warning.
        if (statusFlags[0]) {
            String threadId = Thread.currentThread().getName() + "." + Thread.currentThread().getId();
            Log.agent.warn("Status code 404 Found for the URL :" + requestUri.toString() + "  Thread ID :" + threadId);
            ErrorStats.record(0.0D, 1.0D);
            return null;
        } else if (isExcludedUri(requestUri.toString())) {
            return null;
        } else {
            HashMap details = new HashMap();

            try {
                Object remoteAddress = invokeGetterOrDefault(request, requestClass, requestGetterNames[1], unknownHostLabel);
                Object queryString = invokeGetterOrDefault(request, requestClass, requestGetterNames[2], "-");
                Object sessionId = invokeGetterOrDefault(request, requestClass, requestGetterNames[3], "-");
                Object methodType = invokeGetterOrDefault(request, requestClass, requestGetterNames[5], "-");
                Method getHeader = requestClass.getMethod("getHeader", String.class);
                getHeader.setAccessible(true);
                Object guid = getHeader.invoke(request, "eG-GUID");
                if (guid == null) {
                    guid = getHeader.invoke(request, "eg-guid");
                }

                String threadGuid = "-";
                String matchName = null;
                // Only when no GUID header came in and the context has async dispatch enabled, the
                // context object stored under the eG$auxContext attribute is taken off the
                // request, so the dispatched request joins the original transaction.
                if (guid == null && entry.isAsyncDispatchEnabled()) {
                    Object auxContext = popAttribute(request, requestClass, "eG$auxContext");
                    if (auxContext != null && auxContext instanceof AsyncDispatchContext) {
                        try {
                            AsyncDispatchContext dispatchContext = (AsyncDispatchContext) auxContext;
                            threadGuid = dispatchContext.getThreadGuid();
                            // The GUID is rebuilt as "prefix#~#order" from the dispatch context,
                            // in the same form an HTTP header would carry; the dispatch context's
                            // match name and key-transaction flag are used as well.
                            guid = dispatchContext.getGuidPrefix() + "#~#" + dispatchContext.getNodeOrder();
                            matchName = dispatchContext.getMatchName();
                            if (dispatchContext.isKeyTransaction()) {
                                details.put("KEY_TRANSACTION", "TRUE");
                            }
                        } catch (Exception e) {
                            Log.agent.error("[TraceUtils - requestDetails] Exception Occured when fetching detail from AsyncContext Dispatch {}", e);
                        }
                    }
                }

                Object rumHeader = getHeader.invoke(request, "EGRUM");
                Object referer = null;
                boolean captureHeaders = ConfigUtil.isCaptureHeaders();
                boolean captureCookies = ConfigUtil.isCaptureCookies();
                // With neither headers nor cookies captured, only the referer is read; otherwise a
                // HEADERS table is built and the referer is taken out of it.
                if (!captureHeaders && !captureCookies) {
                    referer = getHeader.invoke(request, "referer");
                } else {
                    Method getHeaderNames = requestClass.getMethod("getHeaderNames");
                    getHeaderNames.setAccessible(true);
                    Object headerNames = getHeaderNames.invoke(request, noArgs);
                    Hashtable headers = new Hashtable();
                    if (headerNames != null) {
                        Enumeration names = (Enumeration) headerNames;
                        String headerName;
                        // The three capture modes: both on keep every header; headers only keep
                        // all but cookie; cookies only keep just cookie and referer. Header names
                        // compare case-insensitively here.
                        if (captureHeaders && captureCookies) {
                            while (names.hasMoreElements()) {
                                headerName = (String) names.nextElement();
                                headers.put(headerName, getHeader.invoke(request, headerName));
                            }
                        } else if (captureHeaders) {
                            while (names.hasMoreElements()) {
                                headerName = (String) names.nextElement();
                                if (!headerName.equalsIgnoreCase("cookie")) {
                                    headers.put(headerName, getHeader.invoke(request, headerName));
                                }
                            }
                        } else {
                            while (names.hasMoreElements()) {
                                headerName = (String) names.nextElement();
                                if (headerName.equalsIgnoreCase("cookie") || headerName.equalsIgnoreCase("referer")) {
                                    headers.put(headerName, getHeader.invoke(request, headerName));
                                }
                            }
                        }

                        // The referer leaves the HEADERS table and becomes the separate REFERER
                        // value; the remove matches the key exactly as "referer".
                        referer = headers.remove("referer");
                    }

                    details.put("HEADERS", headers);
                }

                // Skipped when headers are captured: the remote-address header and user-agent then
                // reach the details only through HEADERS.
                addRemoteAddressHeaders(captureHeaders, details, request);
                if (rumHeader != null && rumHeader.toString().equals("isAjax:true")) {
                    details.put("AJAX", "true");
                }

                // True when the entry's error-page attribute is present on the request, otherwise
                // the status attribute's second flag from the earlier check decides.
                boolean redirectedErrorPage = readStatusAttribute(request, requestClass, entry.getErrorPageAttribute(), false)[1] ? true : statusFlags[1];
                details.put("REDIRECTED_ERROR_PAGE", redirectedErrorPage);
                String guidString;
                if (guid != null) {
                    // A JVM GUID header goes back on the response only for requests that arrived
                    // with a GUID.
                    addJvmGuidHeader(response);
                    guidString = guid.toString();
                    // Example: "abc#~#1.2" on an error-page request becomes "abc#~#1.2.E.1".
                    if (redirectedErrorPage) {
                        guidString = guidString + ".E.1";
                        Log.agent.debug("Given HTTP Request is ErrorPage Redirect Page, So adding GUID with '.E'  {}", guidString);
                    }

                    details.put("eG-GUID", guidString);
                }

                if (referer == null) {
                    referer = dashPlaceholder;
                }

                // Thread names in the details read as "name[id]"; the 404 warning uses "name.id"
                // instead.
                StringBuilder threadBuilder = new StringBuilder();
                threadBuilder.append(Thread.currentThread().getName()).append("[").append(Thread.currentThread().getId()).append("]");
                String threadName = threadBuilder.toString();
                details.put("QUERYSTRING", queryString);
                details.put("THREAD", threadName);
                details.put("SESSIONID", sessionId);
                details.put("CONTEXT", contextPath);
                details.put("REFERER", referer);
                details.put("DEVICE", dashPlaceholder);
                details.put("OS", dashPlaceholder);
                details.put("BROWSER", dashPlaceholder);
                details.put("METHODTYPE", methodType);
                String uri = requestUri.toString();
                // A match name from the async dispatch context wins and is flagged with ChangeType
                // YES; otherwise the URI and query string go through the key transaction patterns.
                if (matchName != null) {
                    details.put("MATCH", matchName);
                    details.put("ChangeType", "YES");
                } else {
                    addTransactionMatch(uri, details, queryString);
                }

                Date now = new Date();
                String requestTime = shortDateFormat.get().format(now);
                String utcTime = formatUtcDate(now);
                StringBuilder requestId = new StringBuilder();
                requestId.append(requestUri.toString()).append(" @ ").append(requestTime);
                details.put("requestID", requestId.toString());
                details.put("Thread_GUID", threadGuid);
                details.put("RequestURI", requestUri.toString());
                details.put("remoteHost", remoteAddress);
                details.put("UTC", utcTime);
            } catch (SecurityException e) {
                Log.agent.error("[TraceUtils - requestDetails] SecurityException Occured {}", e);
            } catch (NoSuchMethodException e) {
                Log.agent.error("[TraceUtils - requestDetails] NoSuchMethodException Occured {}", e);
            } catch (Exception e) {
                Log.agent.error("[TraceUtils - requestDetails] Exception Occured {}", e);
            }

            Log.agent.debug("NEW REQUEST FOUND !!! Details =  :{}", details);
            return details;
        }
    }

    /**
     * Checks three lists in turn: any excluded character contained in the URI, then the excluded
     * patterns, then the key excluded patterns, returning true on the first hit; empty lists fall
     * through to false. Any exception also gives false, so the request is traced.
     */
    private static boolean isExcludedUri(String uri) {
        try {
            Iterator charIterator = ConfigUtil.getExcludedChars().iterator();

            String excludedChar;
            do {
                if (!charIterator.hasNext()) {
                    Iterator patternIterator = ConfigUtil.excludedPatterns.iterator();

                    String excludedPattern;
                    do {
                        if (!patternIterator.hasNext()) {
                            Iterator keyPatternIterator = ConfigUtil.keyExcludedPatterns.iterator();

                            String keyExcludedPattern;
                            do {
                                if (!keyPatternIterator.hasNext()) {
                                    return false;
                                }

                                keyExcludedPattern = (String) keyPatternIterator.next();
                            } while (!NetworkUtil.matches(uri.toString(), keyExcludedPattern));

                            Log.agent.debug("Excluded pattern from Key Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uri.toString(), keyExcludedPattern);
                            return true;
                        }

                        excludedPattern = (String) patternIterator.next();
                    } while (!NetworkUtil.matches(uri.toString(), excludedPattern));

                    Log.agent.debug("Excluded pattern from Business Transaction Test is found in the Request URI, Hence not tracing this request. URI is : {} \t Excluded pattern is {} ", uri.toString(), excludedPattern);
                    return true;
                }

                excludedChar = (String) charIterator.next();
            } while (uri.toString().indexOf(excludedChar) <= -1);

            Log.agent.debug("Excluded character is found in the Request URI, Hence not tracing this request. URI is : {}  \t Excluded charater is {} ", uri.toString(), excludedChar);
            return true;
        } catch (Exception e) {
            Log.agent.error("Exception while exclude pattern and exclude char check {} ", e);
            return false;
        }
    }

    /**
     * Only when headers are not being captured in full, the configured remote-address header and
     * the user-agent header are read one by one; the configured header name is recorded in either
     * case.
     */
    private static void addRemoteAddressHeaders(boolean captureHeaders, HashMap details, Object request) {
        String remoteAddressHeader = ConfigUtil.getRemoteAddressHeader();
        if (!captureHeaders) {
            Object remoteAddress = getRequestHeaderValue(request, remoteAddressHeader);
            if (remoteAddress != null) {
                details.put("REMOTE_ADDRESS_HEADER_VALUE", remoteAddress);
            }

            // Stored under the lowercase key "user-agent".
            String userAgentHeader = "User-Agent".toLowerCase();
            Object userAgent = getRequestHeaderValue(request, userAgentHeader);
            if (userAgent != null) {
                details.put(userAgentHeader, userAgent);
            }
        }

        details.put("REMOTE_ADDRESS_HEADER_NAME", remoteAddressHeader);
    }

    // reads a request attribute and removes it from the request once found
    private static Object popAttribute(Object request, Class requestClass, String attributeName) {
        Object value = null;

        try {
            Method getAttribute = requestClass.getMethod(requestGetterNames[7], String.class);
            getAttribute.setAccessible(true);
            value = getAttribute.invoke(request, new String[]{attributeName});
        } catch (Exception e) {
            ;
        } finally {
            // The attribute is removed only after a non-null value came back, so a second read in
            // the same request returns null; failures of either reflective call are swallowed.
            if (value != null) {
                try {
                    Method removeAttribute = requestClass.getMethod("removeAttribute", String.class);
                    removeAttribute.setAccessible(true);
                    removeAttribute.invoke(request, new String[]{attributeName});
                } catch (Exception e) {
                    ;
                }
            }

        }

        return value;
    }

    // index 0: status 404 found, index 1: error status or error page attribute found
    private static boolean[] readStatusAttribute(Object request, Class requestClass, String attributeName, boolean checkStatusCode) {
        boolean[] flags = new boolean[]{false, false};

        try {
            Method getAttribute = requestClass.getMethod(requestGetterNames[7], String.class);
            getAttribute.setAccessible(true);
            Object value = getAttribute.invoke(request, new String[]{attributeName});
            if (value != null) {
                if (checkStatusCode) {
                    // The attribute must be an Integer; any other type throws ClassCastException
                    // and both flags stay false. Examples: 404 gives [true, false], 500 or 302
                    // gives [false, true], 100 gives [false, false].
                    int statusCode = (Integer) value;
                    if (statusCode == 404) {
                        flags[0] = true;
                    } else if (statusCode >= successStatusMin && statusCode < errorStatusLimit) {
                        flags[1] = true;
                    }
                } else {
                    // Without the status check, the mere presence of the attribute sets the second
                    // flag.
                    flags[1] = true;
                }
            }
        } catch (Exception e) {
            Log.agent.warn("Exception occured while invoking  {} :  with attribute {} ", requestGetterNames[7], attributeName);
            Log.agent.error("", e);
        }

        return flags;
    }

    /**
     * Calls the public no-argument method by name and returns its result, or defaultValue when the
     * method is missing, throws, or returns null; a null default makes every failure come back as
     * null.
     */
    private static Object invokeGetterOrDefault(Object target, Class targetClass, String methodName, String defaultValue) {
        Object value;
        try {
            Method getter = targetClass.getMethod(methodName);
            getter.setAccessible(true);
            value = getter.invoke(target, noArgs);
            if (value == null) {
                value = defaultValue;
            }
        } catch (Exception e) {
            value = defaultValue;
        }

        return value;
    }

    /**
     * Reads a field declared on exactly the given class, not an inherited one, and returns
     * defaultValue on null or any failure.
     */
    private static Object readFieldOrDefault(Object target, Class targetClass, String fieldName, String defaultValue) {
        Object result;
        try {
            Field field = targetClass.getDeclaredField(fieldName);
            field.setAccessible(true);
            Object value = field.get(target);
            if (value == null) {
                value = defaultValue;
            }

            result = value;
            return result;
        } catch (Exception e) {
            result = defaultValue;
            return result;
        }
    }

    /**
     * Returns the response's getContentType result, or an empty string when the call fails.
     */
    public static String getContentType(Object response, String url) {
        String contentType = "";

        try {
            Method getContentType = response.getClass().getMethod("getContentType");
            getContentType.setAccessible(true);
            contentType = (String) getContentType.invoke(response, noArgs);
        } catch (Exception e) {
            Log.agent.warn("Couldn't find ContentType of the URL : {} {} ", url, e);
        }

        return contentType;
    }

    /**
     * Returns whatever getStatus returns, or null after logging when the method is missing or
     * fails.
     */
    public static Object getResponseStatus(Object response) {
        Object status = null;

        try {
            Method getStatus = response.getClass().getMethod("getStatus");
            getStatus.setAccessible(true);
            status = getStatus.invoke(response, noArgs);
        } catch (SecurityException e) {
            Log.agent.error("[TraceUtils - responseDetails] SecurityException Occured {} ", e);
        } catch (NoSuchMethodException e) {
            Log.agent.error("[TraceUtils - responseDetails] NoSuchMethodException Occured {} ", e);
        } catch (Exception e) {
            Log.agent.error("[TraceUtils - responseDetails] Exception Occured {} ", e);
        }

        return status;
    }

    /**
     * Returns the cached TraceEntry for a context path, or null when no request from that context
     * has gone through getRequestDetails yet.
     */
    public static TraceEntry findEntry(Object contextPath) {
        try {
            return entryCache.get(contextPath);
        } catch (IgnoredException e) {
            return null;
        }
    }

    /**
     * Cuts the URI to the configured number of path segments and drops a ";jsessionid=" suffix.
     * Example with depth 2: "/app/orders/42" has three tokens and becomes "/app/orders/";
     * "/app;jsessionid=X" has one token and becomes "/app". Shorter URIs keep their original form,
     * trailing slash or not.
     */
    private static String trimUri(String uri) {
        if (uri != null) {
            StringTokenizer tokenizer = new StringTokenizer(uri, "/");
            int tokenCount = tokenizer.countTokens();
            String trimmed = uri;
            if (tokenCount <= ConfigUtil.getUriDepth()) {
                int sessionIndex = trimmed.indexOf(";jsessionid=");
                // Index 0 is excluded, so text that begins with ";jsessionid=" is left as is.
                if (sessionIndex > 0) {
                    trimmed = trimmed.substring(0, sessionIndex);
                }
            } else {
                StringBuffer buffer = new StringBuffer();
                buffer.append("/");

                for (int i = 0; i < ConfigUtil.getUriDepth(); ++i) {
                    buffer.append(tokenizer.nextToken());
                    buffer.append("/");
                }

                trimmed = buffer.toString();
                int sessionIndex = trimmed.indexOf(";jsessionid=");
                if (sessionIndex > 0) {
                    trimmed = trimmed.substring(0, sessionIndex);
                }
            }

            return trimmed;
        } else {
            return uri;
        }
    }

    /**
     * Takes the invoked method from the invocation context and the remote channel from the
     * receiver's channelAssociations map, keyed by the EJB receiver context. Both method and
     * ejbhost are put only when both are known, so a missing piece leaves the map empty.
     */
    public static HashMap getJbossEjbCallInfo(Object receiver, Object invocationContext, Object receiverContext, TraceTransaction transaction) {
        HashMap result = new HashMap();
        Object channel = null;

        try {
            Class contextClass = invocationContext.getClass();
            Method method = contextClass.getMethod("getInvokedMethod");
            method.setAccessible(true);
            Object invokedMethod = method.invoke(invocationContext, noArgs);
            method = contextClass.getMethod("getContextData");
            method.setAccessible(true);
            method.invoke(invocationContext, noArgs);
            method = receiverContext.getClass().getMethod("getEjbReceiverContext");
            method.setAccessible(true);
            Object ejbReceiverContext = method.invoke(receiverContext, noArgs);
            Field field = receiver.getClass().getDeclaredField("channelAssociations");
            field.setAccessible(true);
            Object associations = field.get(receiver);
            Object association;
            // A non-Map associations value leaves channel null, which yields the empty map.
            if (associations instanceof Map) {
                association = ((Map) associations).get(ejbReceiverContext);
                field = association.getClass().getDeclaredField("channel");
                field.setAccessible(true);
                channel = field.get(association);
            }

            if (invokedMethod != null && channel != null) {
                result.put("method", invokedMethod.toString());
                result.put("ejbhost", channel.toString());
            }
        } catch (Exception e) {
            Log.agent.error("Error occured while getting jboss ejb exit point cut details... {} ", e);
        }

        return result;
    }

    public static HashMap getWeblogicEjbCallInfo(Object remoteRef, Object method, TraceTransaction transaction) {
        HashMap result = null;
        Class refClass = remoteRef.getClass();
        String className = refClass.getName();
        Object channel = null;
        Object port = null;
        Object protocolPrefix = null;
        Object hostAddress = null;
        if (className.equals("weblogic.rmi.internal.BasicRemoteRef") || className.equals("weblogic.rmi.internal.activation.ActivatableRemoteRef") || className.equals("weblogic.rmi.cluster.ClusterableRemoteRef")) {
            try {
                result = new HashMap();
                Method getter = refClass.getMethod("getChannel");
                getter.setAccessible(true);
                channel = getter.invoke(remoteRef, noArgs);
                Class channelClass = channel.getClass();
                getter = channelClass.getMethod("getInetAddress");
                getter.setAccessible(true);
                Object inetAddress = getter.invoke(channel, noArgs);
                getter = channelClass.getMethod("getPublicPort");
                getter.setAccessible(true);
                port = getter.invoke(channel, noArgs);
                getter = channelClass.getMethod("getProtocolPrefix");
                getter.setAccessible(true);
                protocolPrefix = getter.invoke(channel, noArgs);
                getter = inetAddress.getClass().getMethod("getHostAddress");
                getter.setAccessible(true);
                hostAddress = getter.invoke(inetAddress, noArgs);
            } catch (Exception e) {
                Log.agent.error("Error occured while getting weblogic ejb exit point cut details... {} ", e);
            }

            if (protocolPrefix != null && hostAddress != null && port != null) {
                result.put("method", method.toString());
                result.put("ejbhost", protocolPrefix + "://" + hostAddress + ":" + port);
            } else if (channel != null) {
                result.put("method", method.toString());
                result.put("ejbhost", channel.toString());
            }
        }

        return result;
    }

    /**
     * Builds ejbhost as "//ip:port" from the request's connection data and method as
     * "TargetClass.operation()"; any failure leaves the map empty.
     */
    public static HashMap getWebsphereEjbCallInfo(Object delegate, Object request, TraceTransaction transaction) {
        HashMap result = new HashMap();

        try {
            Class requestClass = request.getClass();
            Method getter = requestClass.getMethod("target");
            getter.setAccessible(true);
            Object target = getter.invoke(request, noArgs);
            getter = requestClass.getMethod("operation");
            getter.setAccessible(true);
            Object operation = getter.invoke(request, noArgs);
            getter = requestClass.getMethod("getConnectionData");
            getter.setAccessible(true);
            Object connectionData = getter.invoke(request, noArgs);
            Class connectionClass = connectionData.getClass();
            getter = connectionClass.getMethod("getRemoteHost");
            getter.setAccessible(true);
            Object remoteHost = getter.invoke(connectionData, noArgs);
            // The remote host text is resolved to a numeric address through InetAddress, which may
            // do a DNS lookup; an unknown host throws and leaves the map empty.
            remoteHost = InetAddress.getByName(remoteHost.toString()).getHostAddress();
            getter = connectionClass.getMethod("getRemotePort");
            getter.setAccessible(true);
            Object remotePort = getter.invoke(connectionData, noArgs);
            if (target != null && operation != null && remoteHost != null) {
                result.put("ejbhost", "//" + remoteHost + ":" + remotePort);
                result.put("method", target.getClass().getName().toString() + "." + operation.toString() + "()");
            }
        } catch (Exception e) {
            Log.agent.error("Error occured while getting websphere ejb exit point cut details.. {} ", e);
        }

        return result;
    }

    /**
     * Advances and stores the transaction's node order for a message-based exit, using the part
     * after the last "#~#" of the transaction's GUID as parent. Example: GUID "abc#~#1.2" with no
     * order stores "1.2.1"; an existing "1.2.1" becomes "1.2.2". The url argument is the name
     * stored with the order.
     */
    private static String advanceNodeOrder(TraceTransaction transaction, String url) {
        // getting guid previously saved on the request
        String guid = transaction.getGuid();
        String parentNodeOrder = guid.substring(guid.lastIndexOf("#~#") + 3);
        String nodeOrder = transaction.getNodeOrder();
        if (nodeOrder != null && nodeOrder.length() > 0) {
            String lastPart = nodeOrder.substring(nodeOrder.lastIndexOf(".") + 1);
            String basePart = nodeOrder.substring(0, nodeOrder.lastIndexOf("."));
            try {
                int sequence = Integer.parseInt(lastPart);
                ++sequence;
                nodeOrder = basePart + "." + sequence;
                transaction.setNodeOrder(nodeOrder, url);
            } catch (Exception e) {
                Log.agent.error("[TraceUtils.nodeOrderAndExtraDetails] Exception Occured {} ", e);
            }
        } else {
            if (parentNodeOrder != null) {
                transaction.setNodeOrder(parentNodeOrder + ".1", url);
            }

            nodeOrder = transaction.getNodeOrder();
        }

        return nodeOrder;
    }

    /**
     * Adds the eGGUID string property to the JMS message.
     *
     * @return the node order used for the message, or null when the property could not be added
     */
    public static final String addJmsGuidProperty(Object message, TraceTransaction transaction, String provider, String queueName, String type) {
        // Tags a JMS message for the consumer side: advances the node order under the listener
        // name "Async_Listener_<queue>", builds a five-part "!^!"-separated tag and stores it as
        // the String property eGGUID. Any failure is logged and returns null with the message
        // untouched.
        try {
            Class messageClass = message.getClass();
            String guid = transaction.getGuid();
            String guidPrefix = guid.substring(0, guid.lastIndexOf("#~#"));
            String listenerName = "Async_Listener_" + queueName;
            String nodeOrder = advanceNodeOrder(transaction, listenerName);
            String tag = guidPrefix + "#~#" + nodeOrder;
            StringBuilder builder = new StringBuilder();
            // Example tag for a producer on queue Q with provider ActiveMQ:
            // "abc#~#1.2.1!^!Async_Listener_Q!^!ActiveMQ!^!Q!^!consumer"; getJmsEntryCallInfo
            // splits it back into these five fields.
            builder.append(tag).append("!^!");
            builder.append(listenerName).append("!^!");
            builder.append(provider).append("!^!");
            builder.append(queueName).append("!^!");
            // A type other than "producer", compared case-insensitively, marks the receiving side
            // as subscriber.
            if (type.equalsIgnoreCase("producer")) {
                builder.append("consumer");
            } else {
                builder.append("subscriber");
            }

            tag = builder.toString();
            Method setStringProperty = messageClass.getMethod("setStringProperty", String.class, String.class);
            setStringProperty.setAccessible(true);
            setStringProperty.invoke(message, "eGGUID", tag);
            Log.agent.debug("Added Successfully GUID details to the JMS message property {}", tag);
            return nodeOrder;
        } catch (Exception e) {
            Log.agent.warn("Exception occured while adding GUID details to JMS Message {} ", e);
            return null;
        }
    }

    /**
     * Reads the JMS Tag (eGGUID) property value from the JMS message.
     *
     * @return the JMS Tag value
     */
    private static String readJmsTag(Object message, String provider) {
        // RabbitMQ messages carry the tag in their header map under eGGUID_JMS, as written by
        // addRabbitMqGuidHeader; all others carry it as the JMS String property eGGUID. Returns
        // null when the tag is absent or reading fails.
        String tag = null;

        try {
            Class messageClass = message.getClass();
            if (messageClass != null) {
                // RabbitMQ carries the tag in the message headers
                if (provider.equals("RabbitMQ")) {
                    Object headerValue = ((HashMap) invokeNoArg(message, messageClass, "getHeaders")).get("eGGUID_JMS");
                    if (headerValue != null) {
                        tag = headerValue.toString();
                        Log.agent.debug("Successfully fetched JMS tag from the JMS message : {} ", tag);
                    }
                } else {
                    Class superclass = messageClass.getSuperclass();
                    if (superclass != null) {
                        // getStringProperty is the JMS Message accessor matching the
                        // setStringProperty call in addJmsGuidProperty.
                        Method getStringProperty = messageClass.getMethod("getStringProperty", String.class);
                        getStringProperty.setAccessible(true);
                        Object property = getStringProperty.invoke(message, new String("eGGUID"));
                        tag = (String) property;
                        Log.agent.debug("Successfully fetched JMS tag from the JMS message : {} ", tag);
                    }
                }
            }

            return tag;
        } catch (Exception e) {
            Log.agent.error("Exception Occured while fetching JMS tag from the JMS message {}", e);
            return tag;
        }
    }

    /**
     * This method populates the JMS entry transaction details
     */
    public static HashMap getJmsEntryCallInfo(Object listener, Object message, String provider) {
        // With a tag, the entry details come from its five fields; without one, the destination's
        // text serves as queue, its type comes from jmsDestinationType, and no eG-GUID is added,
        // so the message starts a new transaction rather than joining one.
        String tag = readJmsTag(message, provider);
        HashMap details = new HashMap();
        Log.agent.debug("JMS Entry  - JMS tag details : {}", tag);
        if (tag != null) {
            // getting the JMS Tag details from the JMS Message and populating it to the HashMap
            // the fields are split on the whole "!^!", as a GUID or queue name may hold '!' or '^'
            String[] fields = tag.split("!\\^!", 5);
            // Field order is guid, listener name, provider, queue and type; the type here is the
            // lowercase "consumer" or "subscriber" written by the sender.
            fillJmsEntryDetails(details, fields[0], fields[1], fields[2], fields[3], fields[4]);
        } else {
            try {
                Object destination = invokeGetterOrDefault(message, message.getClass(), "getJMSDestination", "-");
                Log.agent.info("JMS Entry  - JMS tag details not found for Destination : {} ", destination);
                String type = jmsDestinationType(destination);
                String queueName = destination.toString();
                String listenerName = "Async_Listener_" + queueName;
                String messageClassName = message.getClass().getName();
                String destinationProvider = "-";
                // Without a tag the provider is known only when the message class name contains
                // "activemq"; otherwise it stays "-".
                if (messageClassName != null && messageClassName.indexOf("activemq") >= 0) {
                    destinationProvider = "ActiveMQ";
                }
                fillJmsEntryDetails(details, null, listenerName, destinationProvider, queueName, type);
            } catch (Exception e) {
                Log.agent.error(" Exception Occured while retrieving JMS destination {} ", e);
            }
        }

        return details;
    }

    /**
     * This method returns the Type value from the JMS destination object. Type will be either SUBSCRIBER/CONSUMER
     *
     * @param destination
     */
    private static final String jmsDestinationType(Object destination) {
        // Defaults to CONSUMER and turns into SUBSCRIBER only when the destination is a Topic of
        // the JMS API its class loader sees; a null destination or a lookup failure keeps
        // CONSUMER.
        String type = "CONSUMER";
        if (destination != null) {
            ClassLoader classLoader = destination.getClass().getClassLoader();

            try {
                // Topic is loaded through the destination's own class loader, so the check matches
                // the JMS API (javax or jakarta) that loader sees. Without it the type stays CONSUMER.
                Class topicClass = classLoader.loadClass(jmsApiPackage(classLoader, destination) + "Topic");
                if (topicClass.isInstance(destination)) {
                    type = "SUBSCRIBER";
                }
            } catch (Throwable e) {
                Log.agent.error(" Exception occured while finding JMS Type for the Destination Obj {} - {}", destination, e);
            }
        }

        return type;
    }

    /**
     * This method fills the JMS Entry details to the HashMap. This HashMap will be passed to the AGENT.
     *
     * @param details
     * @param guid
     * @param listenerName
     * @param provider
     * @param queueName
     * @param type
     */
    private static void fillJmsEntryDetails(HashMap details, String guid, String listenerName, String provider, String queueName, String type) {
        // Fills the entry details for a received message: an eG-GUID built from the sender's tag
        // plus this node's id and a random suffix, then request id, UTC time, thread, listener
        // name as both RequestURI and MATCH, provider, queue, type and the JMS default
        // placeholders.
        try {
            if (guid != null) {
                boolean bracketed = false;
                String nodeId = BtmSettings.getNodeId();
                // The node id is wrapped in brackets unless it already ends with "]", so it is
                // never bracketed twice.
                if (nodeId.endsWith("]")) {
                    bracketed = true;
                }

                // Example: guid "abc#~#1.2.1" and node id "N1" give "abc#~#1.2.1.[N1]!~!" followed
                // by five random letters or digits.
                StringBuilder guidBuilder = new StringBuilder();
                guidBuilder.append(guid).append(".");
                if (bracketed) {
                    guidBuilder.append(nodeId);
                } else {
                    guidBuilder.append("[").append(nodeId).append("]");
                }

                guidBuilder.append("!~!");
                guidBuilder.append(generateRandomString(5));
                details.put("eG-GUID", guidBuilder.toString());
            }

            String threadName = Thread.currentThread().getName() + "[" + Thread.currentThread().getId() + "]";
            Date now = new Date();
            String requestTime = shortDateFormat.get().format(now);
            String utcTime = formatUtcDate(now);
            StringBuilder requestId = new StringBuilder();
            // Message entries have no URI, so the request id is " -  @ " followed by the short
            // time.
            requestId.append(" - ").append(" @ ").append(requestTime);
            details.put("requestID", requestId.toString());
            details.put("UTC", utcTime);
            details.put("THREAD", threadName);
            details.put("RequestURI", listenerName);
            details.put("JMS-PROVIDER", provider);
            details.put("JMS-QUEUE", queueName);
            details.put("TYPE", type);
            details.put("MATCH", listenerName);
            fillDefaultDetails(details, "JMS_ENTRY");
        } catch (IgnoredException e) {
            return;
        }
    }

    /**
     * Stores the temporary token in the eGJMSTempToken field of the Queue/Topic object.
     * The token is later used to associate MessageProducer and MessageConsumer objects with the Queue/Topic.
     *
     * @param destination
     * @param token
     */
    public static final void setJmsTempToken(Object destination, String token) {
        // Writes the token into the destination's public eGJMSTempToken field; getField finds only
        // public fields, inherited ones included, so a class without such a field just logs a
        // warning.
        try {
            Field tokenField = destination.getClass().getField("eGJMSTempToken");
            tokenField.setAccessible(true);
            tokenField.set(destination, token);
        } catch (Exception e) {
            Log.agent.warn("Exception occured in the method setJMSTempToken {} ", e);
        }

    }

    /**
     * Returns the destination's eGJMSTempToken value, or null for a null destination or a class
     * without that public field.
     */
    private static final Object getJmsTempToken(Object destination) {
        Object token = null;
        if (destination != null) {
            try {
                Field tokenField = destination.getClass().getField("eGJMSTempToken");
                tokenField.setAccessible(true);
                token = tokenField.get(destination);
            } catch (NoSuchFieldException e) {
                ;
            } catch (Exception e) {
                Log.agent.warn("Exception occured in the method checkTempDestination {} ", e);
            }
        }

        return token;
    }

    /**
     * Sets the JMS Token of the Queue/Topic on the given object, preferring the temporary token
     * of the destination when one is present.
     */
    public static final void setJmsToken(Object target, Object destination) {
        // The target's public eGJMSToken field gets the destination's temporary token when one is
        // set, otherwise the destination object itself; getJmsConsumerDetails later reads this
        // field back.
        Object tempToken = getJmsTempToken(destination);

        try {
            Field tokenField = target.getClass().getField("eGJMSToken");
            tokenField.setAccessible(true);
            if (tempToken != null) {
                tokenField.set(target, tempToken);
            } else {
                tokenField.set(target, destination);
            }
        } catch (Exception e) {
            Log.agent.warn("Exception occured in the method setJMSToken {} ", e);
        }

    }

    /**
     * This method populates the JMS Producer exit call details
     */
    public static final String[] getJmsProducerDetails(Object producer) {
        // Returns {destination name, "PRODUCER", provider}, or null for a null producer or an
        // unexpected failure. The destination name is the temporary token when the destination has
        // one, its toString otherwise, and "-" when no destination was found.
        String destinationName = "-";
        String[] details = null;
        if (producer != null) {
            try {
                Class producerClass = producer.getClass();
                if (producerClass != null) {
                    String provider = getJmsProviderName(producer, producerClass);
                    Object destination = null;

                    try {
                        // getDeclaredMethod finds a getDestination declared on the producer's own
                        // class even when not public; when that class does not declare one,
                        // getMethod looks for a public one, inherited ones included.
                        Method getDestination = producerClass.getDeclaredMethod("getDestination");
                        getDestination.setAccessible(true);
                        destination = getDestination.invoke(producer, noArgs);
                    } catch (NoSuchMethodException e) {
                        try {
                            Method getDestination = producerClass.getMethod("getDestination");
                            getDestination.setAccessible(true);
                            destination = getDestination.invoke(producer, noArgs);
                        } catch (Exception inner) {
                            Log.agent.warn(" Exception occured while getting Destination from JMS Producer Object ", e);
                        }
                    } catch (Exception e) {
                        Log.agent.warn(" Exception occured while fetching Destination from JMS Producer Object ", e);
                    }

                    if (destination != null) {
                        Object tempToken = getJmsTempToken(destination);
                        if (tempToken != null) {
                            destinationName = tempToken.toString();
                        } else {
                            destinationName = destination.toString();
                        }
                    }

                    details = new String[3];
                    details[0] = destinationName;
                    details[1] = "PRODUCER";
                    details[2] = provider;
                }
            } catch (Exception e) {
                Log.agent.error(" Exception occured while getting details from JMS Producer Object ", e);
            }
        }

        return details;
    }

    /**
     * Looks the producer's exact package up in jmsProviderByPackage. For Spring JMS classes it
     * reads the wrapped object from the private target field and looks up that object's package
     * instead; anything unmatched stays "-".
     */
    private static String getJmsProviderName(Object producer, Class<?> producerClass) {
        String provider = "-";
        String packageName = producerClass.getPackage().getName();
        if (packageName != null) {
            if (jmsProviderByPackage.containsKey(packageName)) {
                provider = jmsProviderByPackage.get(packageName);
            } else if (packageName.startsWith("org.springframework.jms")) {
                try {
                    Field targetField = producerClass.getDeclaredField("target");
                    targetField.setAccessible(true);
                    Object target = targetField.get(producer);
                    if (target != null) {
                        Class targetClass = target.getClass();
                        packageName = targetClass.getPackage().getName();
                        if (packageName != null && jmsProviderByPackage.containsKey(packageName)) {
                            provider = jmsProviderByPackage.get(packageName);
                        }
                    }
                } catch (Exception e) {
                    Log.agent.error(" Exception occured while getting Spring JMS Provider {} ", e);
                }
            }
        }

        return provider;
    }

    /**
     * This method returns the JMS details based on the producer and Destination objects
     *
     * @param producer
     * @param destination
     * @return
     */
    public static final String[] getJmsProducerDetailsForDestination(Object producer, Object destination) {
        // Same result shape as getJmsProducerDetails, but the destination is supplied by the
        // caller rather than read from the producer.
        String destinationName = "-";
        String[] details = null;
        if (producer != null) {
            try {
                Class producerClass = producer.getClass();
                if (producerClass != null) {
                    String provider = getJmsProviderName(producer, producerClass);
                    if (destination != null) {
                        Object tempToken = getJmsTempToken(destination);
                        if (tempToken != null) {
                            destinationName = tempToken.toString();
                        } else {
                            destinationName = destination.toString();
                        }
                    }

                    details = new String[3];
                    details[0] = destinationName;
                    details[1] = "PRODUCER";
                    details[2] = provider;
                }
            } catch (Exception e) {
                Log.agent.error(" Exception occured while getting details from JMS Producer Object {} ", e);
            }
        }

        return details;
    }

    /**
     * This method populates the JMS Consumer exit call details
     */
    public static final String[] getJmsConsumerDetails(Object consumer, boolean flag) {
        // Returns {token, "CONSUMER", provider} only when the consumer's public eGJMSToken field
        // holds a value, typically set through setJmsToken; otherwise null.
        String token = "-";
        String[] details = null;
        if (consumer != null) {
            try {
                Class consumerClass = consumer.getClass();
                if (consumerClass != null) {
                    Field tokenField = consumerClass.getField("eGJMSToken");
                    tokenField.setAccessible(true);
                    Object tokenValue = tokenField.get(consumer);
                    if (tokenValue != null) {
                        token = tokenValue.toString();
                        String provider = getJmsProviderName(consumer, consumerClass);
                        details = new String[3];
                        details[0] = token;
                        details[1] = "CONSUMER";
                        details[2] = provider;
                    }
                }
            } catch (Exception e) {
                Log.agent.error(" Exception occured while getting details from JMS Producer Object {} ", e);
            }
        }

        return details;
    }

    /**
     * This method returns the JMS details based on the session and Destination objects
     *
     * @param session
     * @param destination
     * @return
     */
    public static final String[] getJmsDestinationDetails(Object session, Object destination, String provider, boolean producer) {
        // Classifies the destination through the session's class loader: a Queue gives PRODUCER or
        // CONSUMER and a Topic gives PUBLISHER or SUBSCRIBER, depending on the producer flag.
        // Temporary queues and topics report a fixed name, TEMP-QUEUE or TEMP-TOPIC, instead of
        // their text. A destination of neither kind, or a failed lookup, keeps type "-".
        ClassLoader classLoader = session.getClass().getClassLoader();
        String type = "-";
        String destinationName = "-";
        if (destination != null) {
            destinationName = destination.toString();
        }

        try {
            // The javax or jakarta package is picked first so the Queue and Topic checks match the
            // API the destination actually implements.
            String api = jmsApiPackage(classLoader, destination);
            Class jmsClass = classLoader.loadClass(api + "Queue");
            if (jmsClass.isInstance(destination)) {
                type = producer ? "PRODUCER" : "CONSUMER";
                jmsClass = classLoader.loadClass(api + "TemporaryQueue");
                if (jmsClass.isInstance(destination)) {
                    destinationName = "TEMP-QUEUE";
                }
            } else {
                jmsClass = classLoader.loadClass(api + "Topic");
                if (jmsClass.isInstance(destination)) {
                    type = producer ? "PUBLISHER" : "SUBSCRIBER";
                    jmsClass = classLoader.loadClass(api + "TemporaryTopic");
                    if (jmsClass.isInstance(destination)) {
                        destinationName = "TEMP-TOPIC";
                    }
                }
            }
        } catch (Throwable e) {
            Log.agent.error(" Exception occured while finding JMS Type {} ", e);
        }

        return new String[]{destinationName, type, provider};
    }

    // the package of the JMS API the destination implements: javax.jms, else jakarta.jms
    private static String jmsApiPackage(ClassLoader classLoader, Object destination) {
        // javax.jms is chosen only when the loader has javax.jms.Destination and the object is
        // one; a missing class or a non-matching object gives jakarta.jms. Other errors from
        // loadClass propagate to the callers, which catch Throwable.
        try {
            if (classLoader.loadClass("javax.jms.Destination").isInstance(destination)) {
                return "javax.jms.";
            }
        } catch (ClassNotFoundException e) {
        }
        return "jakarta.jms.";
    }

    /**
     * Every source gets "-" for session id, referer, device, OS and browser; the JMS_ENTRY source
     * also gets "-" for query string, method type, remote host and context. Synapse entries reuse
     * the JMS_ENTRY set.
     */
    private static void fillDefaultDetails(Map details, String source) {
        if ("JMS_ENTRY".equals(source)) {
            details.put("QUERYSTRING", dashPlaceholder);
            details.put("METHODTYPE", dashPlaceholder);
            details.put("remoteHost", dashPlaceholder);
            details.put("CONTEXT", dashPlaceholder);
        }

        details.put("SESSIONID", dashPlaceholder);
        details.put("REFERER", dashPlaceholder);
        details.put("DEVICE", dashPlaceholder);
        details.put("OS", dashPlaceholder);
        details.put("BROWSER", dashPlaceholder);
    }

    /**
     * Reads HTTP details from the Mule event's message through getInboundProperty. Unlike the
     * servlet path, any failure discards the whole map and returns null.
     */
    public static HashMap getMuleRequestDetails(Object event) {
        Class eventClass = event.getClass();
        HashMap details = new HashMap();

        try {
            Method method = eventClass.getMethod("getMessage");
            method.setAccessible(true);
            Object message = method.invoke(event, noArgs);
            method = message.getClass().getMethod("getInboundProperty", String.class);
            method.setAccessible(true);
            Object guid = method.invoke(message, new String("eG-GUID"));
            Object contextPath = method.invoke(message, new String("http.context.path"));
            Object httpMethod = method.invoke(message, new String("http.method"));
            Object remoteAddress = method.invoke(message, new String("MULE_REMOTE_CLIENT_ADDRESS"));
            Object queryString = method.invoke(message, new String("http.query.string"));
            Object queryParams = method.invoke(message, new String("http.query.params"));
            Object requestPath = method.invoke(message, new String("http.request.path"));
            if (ConfigUtil.isCaptureHeaders()) {
                Object headers = method.invoke(message, new String("http.headers"));
                details.put("HEADERS", headers == null ? dashPlaceholder : (HashMap) headers);
            }

            String params = queryParams == null ? dashPlaceholder : queryParams.toString();
            if (guid != null) {
                details.put("eG-GUID", guid);
            }

            details.put("CONTEXT", contextPath);
            details.put("METHODTYPE", httpMethod);
            details.put("remoteHost", remoteAddress);
            // POST requests report the query parameter map's text as QUERYSTRING, or "-" when
            // absent; other methods report the raw query string. A null method throws here and the
            // whole result becomes null.
            details.put("QUERYSTRING", httpMethod.equals("POST") ? params : queryString);
            String threadName = (new StringBuilder(Thread.currentThread().getName())).append("[").append(Thread.currentThread().getId()).append("]").toString();
            String uri = requestPath.toString();
            Date now = new Date();
            String requestTime = shortDateFormat.get().format(now);
            String utcTime = formatUtcDate(now);
            StringBuilder requestId = new StringBuilder();
            requestId.append(uri).append(" @ ").append(requestTime);
            details.put("UTC", utcTime);
            details.put("requestID", requestId.toString());
            details.put("RequestURI", uri);
            details.put("THREAD", threadName);
            addTransactionMatch(uri, details, queryString);
            fillDefaultDetails(details, "MULE");
            Log.agent.debug("NEW MULE REQUEST FOUND !!! Details =  : {} ", details);
        } catch (Exception e) {
            Log.agent.error("Exception occured when collecting details from MULE Request {} ", e);
            details = null;
        }

        return details;
    }

    /**
     * Sets MATCH and possibly KEY_TRANSACTION. The URI, with "?query" appended when a query string
     * exists, is tested against each key transaction pattern until the first match, whose key
     * becomes MATCH. Without a match, MATCH is the trimmed URI and BtNaming still decides on the
     * full URI whether it is a key transaction.
     */
    private static void addTransactionMatch(String uri, HashMap details, Object queryString) {
        boolean hasKeyPatterns = ConfigUtil.keyTransactionPatterns.size() > 0;
        boolean matched = false;
        String fullUri = uri;
        if (queryString != null && !dashPlaceholder.equals(queryString)) {
            // Without a query string (null, or "-" from a servlet request) the URI is matched
            // alone. Synapse passes "" and so matches on "uri?".
            fullUri = uri + "?" + queryString;
        }

        if (hasKeyPatterns) {
            Enumeration keys = ConfigUtil.keyTransactionPatterns.keys();
            if (keys.hasMoreElements()) {
                // Enumeration order of the pattern table decides which key wins when several
                // patterns match.
                do {
                    if (!keys.hasMoreElements()) {
                        break;
                    }

                    String key = (String) keys.nextElement();
                    if (NetworkUtil.matches(fullUri, ConfigUtil.keyTransactionPatterns.get(key))) {
                        matched = true;
                        details.put("MATCH", key);
                    }
                } while (!matched);
            }
        }

        if (matched) {
            details.put("KEY_TRANSACTION", "TRUE");
        } else {
            details.put("MATCH", trimUri(uri));
            boolean keyTransaction = BtNaming.isKeyTransaction(fullUri);
            if (keyTransaction) {
                details.put("KEY_TRANSACTION", "TRUE");
            }
        }

    }

    /**
     * Returns the mail service's getURLName text, or null after logging when it cannot be read.
     */
    public static String getEmailServerAddress(Object service) {
        Class serviceClass = service.getClass();

        try {
            Method getUrlName = serviceClass.getMethod("getURLName");
            getUrlName.setAccessible(true);
            Object urlName = getUrlName.invoke(service, noArgs);
            return urlName.toString();
        } catch (Exception e) {
            Log.agent.error("Exception Occured in [TraceUtils.getEmailServerAddress] {} ", e);
            return null;
        }
    }

    // limits the captured stack trace to the configured number of lines
    public static String getStackTraceLines(Throwable throwable, int maxLines) {
        // Keeps up to maxLines non-blank lines of the printed stack trace, each trimmed and
        // followed by exceptionLineDelimiter; returns an empty string when nothing qualifies.
        try {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            String trace = writer.toString();
            trace = trace.trim();
            StringTokenizer tokenizer = new StringTokenizer(trace, "\n");
            String line;
            StringBuilder lines = new StringBuilder();
            int tokenCount = tokenizer.countTokens();
            // A limit below 1 or above the line count means all lines.
            if (maxLines < 1 || maxLines > tokenCount) {
                maxLines = tokenCount;
            }

            String message = throwable.getMessage();

            // Example: a trace with lines "java.io.IOException: boom", "at A.run", "at B.call" and
            // maxLines 2 gives the first two lines, each with the delimiter after it.
            while (tokenizer.hasMoreTokens() && maxLines > 0) {
                line = tokenizer.nextToken();
                // Lines containing "..." are skipped, such as the "... 5 more" tail lines, unless
                // the exception message itself contains "...", in which case they are kept so the
                // first line holding the message is not lost.
                if (line.indexOf("...") <= -1 || (message != null && message.indexOf("...") > -1)) {
                    String trimmed = line.trim();
                    if (trimmed.length() > 0) {
                        lines.append(trimmed);
                        lines.append(exceptionLineDelimiter);
                        --maxLines;
                    }
                }
            }

            return lines.toString();
        } catch (IgnoredException e) {
            return null;
        }
    }

    // reads the host and port of the REDIS client
    public static String[] getRedisHostPortDetails(Object client, TraceTransaction transaction) {
        // Reads host and port from the client into a two-element array and caches it on the
        // transaction against this client; returns null when either getter fails or gives null.
        Class clientClass = client.getClass();
        String[] details = null;

        try {
            Method getter = clientClass.getMethod("getHost");
            getter.setAccessible(true);
            Object host = getter.invoke(client, noArgs);
            getter = clientClass.getMethod("getPort");
            getter.setAccessible(true);
            Object port = getter.invoke(client, noArgs);
            details = new String[2];
            details[0] = host.toString();
            details[1] = port.toString();
            transaction.cacheServerDetails(client, details);
        } catch (Exception e) {
            Log.agent.error("Exception Occured in [TraceUtils.getRedisHostPortDetails] {} ", e);
        }

        return details;
    }

    // adds the host, port and db details of the REDIS client to the transaction
    public static void updateRedisDetails(Object client, String[] hostPort, String command, TraceTransaction transaction) {
        // Uses the host and port from getRedisHostPortDetails together with the client's current
        // database and the command to record a RedisDetails entry on the transaction.
        Class clientClass = client.getClass();

        try {
            Method getDb = clientClass.getMethod("getDB");
            getDb.setAccessible(true);
            Object db = getDb.invoke(client, noArgs);
            String dbName = db.toString();
            transaction.setRedisDetails(new RedisDetails(hostPort[0], hostPort[1], dbName, command));
        } catch (Exception e) {
            Log.agent.error("Exception Occured in [TraceUtils.updateRedisDetails] {} ", e);
        }

    }

    // reads the server address of the Mongo collection
    public static String[] getMongoHostPortDetails(Object collection, TraceTransaction transaction) {
        // Follows collection, getDB, getMongo and getAddress, and caches the address text as a
        // one-element array on the transaction against this collection; returns null on failure.
        Class collectionClass = collection.getClass();
        String[] details = null;

        try {
            Method getter = collectionClass.getMethod("getDB");
            getter.setAccessible(true);
            Object db = getter.invoke(collection, noArgs);
            getter = db.getClass().getMethod("getMongo");
            getter.setAccessible(true);
            Object mongo = getter.invoke(db, noArgs);
            getter = mongo.getClass().getMethod("getAddress");
            getter.setAccessible(true);
            Object address = getter.invoke(mongo, noArgs);
            details = new String[1];
            details[0] = address.toString();
            transaction.cacheServerDetails(collection, details);
        } catch (Exception e) {
            Log.agent.error("Exception Occured in [TraceUtils.getMongoHostPortDetails] ", e);
        }

        return details;
    }

    /**
     * Returns the server, database, collection, method and query text for a Mongo call, or null
     * when anything fails, including a serverDetails array without an element.
     */
    public static Map getMongoDBDetails(Object collection, Object query, String[] serverDetails, String methodName) {
        Class collectionClass = collection.getClass();
        String queryText = "-";
        String dbName = "-";
        String tableName = "-";
        Map details = new HashMap();

        try {
            Method method = collectionClass.getMethod("getFullName");
            method.setAccessible(true);
            String fullName = (String) method.invoke(collection, noArgs);
            // Splits at the first dot only: "shop.orders" gives database "shop" and table
            // "orders", "shop.orders.archive" gives table "orders.archive"; a name without a dot
            // keeps both as "-".
            int dotIndex = fullName.indexOf(".");
            if (dotIndex > -1) {
                dbName = fullName.substring(0, dotIndex);
                tableName = fullName.substring(dotIndex + 1);
            }

            if (query != null) {
                Class queryClass = query.getClass();
                String queryClassName = queryClass.getName();
                // Only these query classes produce text: BasicDBObject through toJson, String and
                // the list returned by Arrays.asList through toString; any other type stays "-".
                if (queryClassName.equals("com.mongodb.BasicDBObject")) {
                    method = queryClass.getMethod("toJson");
                    method.setAccessible(true);
                    queryText = (String) method.invoke(query, noArgs);
                } else if (queryClassName.equals("java.lang.String") || queryClassName.equals("java.util.Arrays$ArrayList")) {
                    method = queryClass.getMethod("toString");
                    method.setAccessible(true);
                    queryText = (String) method.invoke(query, noArgs);
                }

                int maxLength = ConfigUtil.getMaxQueryLength();
                // Longer text is cut so the result, with the "..." suffix, is exactly the limit:
                // with a limit of 10, a 15-character query keeps 7 characters plus "...".
                if (queryText.length() > maxLength) {
                    queryText = queryText.substring(0, maxLength - 3) + "...";
                }
            }

            details.put("mongoServerDetails", serverDetails[0]);
            details.put("mongoDBName", dbName);
            details.put("mongoTableName", tableName);
            details.put("mongoMethodName", methodName);
            details.put("mongoQuery", queryText);
        } catch (Exception e) {
            Log.agent.error("Exception Occured in [TraceUtils.getMongoDBDetails] {} ", e);
            details = null;
        }

        return details;
    }

    /**
     * Finds the private homeCtx field within the enumeration class and up to two superclasses,
     * then calls that context's own getURL; "-" when either step finds nothing.
     */
    public static String getLdapNamingEnumerationUrl(Object enumeration) {
        Object url = null;

        Object homeContext = getFieldFromSuperclasses(enumeration.getClass(), "homeCtx", enumeration);
        if (homeContext != null) {
            Class contextClass = homeContext.getClass();

            try {
                Method getUrl = contextClass.getDeclaredMethod("getURL");
                getUrl.setAccessible(true);
                url = getUrl.invoke(homeContext, noArgs);
                Log.agent.trace("TraceUtils.ldapNamingEnumerationURL()  ====> {} ", url);
            } catch (Exception ignored) {
            }
        }

        if (url == null) {
            url = "-";
        }

        return url.toString();
    }

    public static Object getFieldFromSuperclasses(Class<?> startClass, String fieldName, Object target) {
        Object value = null;
        int level = 0;
        Class currentClass = startClass;

        // At most the start class and two superclasses are searched, and null is returned when
        // none declares the field.
        while (level <= 2 && currentClass != null) {
            try {
                Field field = currentClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                // The field value is returned even when null, so callers cannot tell a null field
                // from a missing one.
                value = field.get(target);
                return value;
            } catch (Exception e) {
                ++level;
                Log.agent.warn("Warnning field '{}' is not available in current class '{}' looking in super class {}", fieldName, currentClass.getName(), currentClass.getSuperclass());
                currentClass = currentClass.getSuperclass();
            }
        }

        return value;
    }

    /**
     * Reads host and port from the client's private conn field and returns "host:port"; an empty
     * string when any part is missing or unreadable.
     */
    public static String getLdapHostNameFromClientUrl(Object client) {
        Class clientClass = client.getClass();
        StringBuilder hostName = new StringBuilder();

        try {
            Field connField = clientClass.getDeclaredField("conn");
            connField.setAccessible(true);
            Object connection = connField.get(client);
            Class connectionClass = connection.getClass();
            Field hostField = connectionClass.getDeclaredField("host");
            hostField.setAccessible(true);
            Object host = hostField.get(connection);
            if (host != null) {
                Field portField = connectionClass.getDeclaredField("port");
                portField.setAccessible(true);
                Object port = portField.get(connection);
                if (port != null) {
                    hostName.append(host).append(":").append(port);
                }
            }
        } catch (Exception e) {
            Log.agent.error("Exception occured while getting LDAP HostName from the ldapClientURL {} ", e);
        }

        Log.agent.debug("LDAP HostName from the ldapClientURL() : {} ", hostName);
        return hostName.toString();
    }

    /**
     * The provider URL is cached on the transaction per context, so later lookups for the same
     * context skip reflection; "-" is cached too, so a failed lookup is not retried in this
     * transaction.
     */
    public static String getInitialLdapContextUrl(Object context, TraceTransaction transaction) {
        String url = transaction.getCachedLdapUrl(context);
        if (url != null) {
            Log.agent.debug("LDAP HostName from the initialLdapContextURL() : {}", url);
            return url;
        } else {
            try {
                Method getEnvironment = context.getClass().getMethod("getEnvironment");
                getEnvironment.setAccessible(true);
                Object environment = getEnvironment.invoke(context, noArgs);
                if (environment != null) {
                    // The key is the standard JNDI environment property for the provider URL.
                    url = ((Hashtable) environment).get("java.naming.provider.url").toString();
                } else {
                    Log.agent.error("LDAP Details provided by getEnvironment is null");
                }
            } catch (Exception e) {
                Log.agent.error("Exception Occured in [TraceUtils.initialLdapContextURL] {}", e);
            }

            if (url == null) {
                url = "-";
            }

            transaction.cacheLdapUrl(context, url);
            Log.agent.debug("LDAP HostName from the initialLdapContextURL() : {}", url);
            return url;
        }
    }

    /**
     * Runs only when offloaded discovery is enabled, and only until the configured number of
     * requests has been discovered. It reads the requested host, port and scheme, applies any
     * configured port and server type, and merges the CONTAINER_* values into AgentRefresher's
     * discovery properties. Once the limit is reached, a later call sets discoveryStopped.
     */
    public static void runRequestDiscovery(Object request, Map rootProperties) {
        if (BtmSettings.isOffloadDiscovery()) {
            Log.agent.info("Request Discovery Stage 1/" + MBeanServerDiscovery.totalStepCount + " Discovery has been started ");
            if (getRequestCount() < ConfigUtil.getMaxDiscoveryRequests() && request != null) {
                try {
                    Class requestClass = request.getClass();
                    Object requestedHost = invokeGetterOrDefault(request, requestClass, serverGetterNames[0], "-");
                    if (requestedHost != null) {
                        String hostName = requestedHost.toString();
                        // A loopback name such as localhost, 127.x or the IPv6 loopback is
                        // replaced by this host's address so the reported IP is reachable from
                        // outside.
                        if (hostName.equalsIgnoreCase("localhost") || hostName.startsWith("127.") || hostName.equals("0:0:0:0:0:0:0:1")) {
                            requestedHost = InetAddress.getLocalHost().getHostAddress();
                        }
                    }

                    Object port = invokeGetterOrDefault(request, requestClass, serverGetterNames[3], "-");
                    Object scheme = invokeGetterOrDefault(request, requestClass, serverGetterNames[4], "-");

                    // The server name is found once from the request's servlet context and then
                    // reused by every later discovery.
                    if (serverName == null) {
                        discoverContainerName(null, request);
                    }

                    DiscoverySettings settings = DiscoverySettings.getInstance();
                    // When port discovery through MBeans is off and settings are configured, the
                    // configured port replaces the request's port; the same rule at the next step
                    // applies to the server type.
                    if (!settings.isMbeanPortDiscoveryEnabled() && settings.isConfigured()) {
                        port = settings.getServerPort();
                    }

                    if (!settings.isMbeanTypeDiscoveryEnabled() && settings.isConfigured()) {
                        serverName = settings.getServerType();
                    }

                    String containerName = AgentRefresher.getProperty("CONTAINER_NAME");
                    rootProperties.put("CONTAINER_NAME", containerName.toString());

                    Hashtable discovered = new Hashtable();
                    discovered.put("CONTAINER_REQUESTED_IP", requestedHost.toString());
                    String hostAddress = ContainerDetector.getInstance().getHostAddress();
                    discovered.put("CONTAINER_IP", hostAddress);
                    Log.agent.info("Request Discovery Stage 2/" + MBeanServerDiscovery.totalStepCount + " Discovered IP address/hostname={}", hostAddress);
                    // The host name key gets the same address as CONTAINER_IP.
                    discovered.put("CONTAINER_HOST_NAME", hostAddress);
                    discovered.put("CONTAINER_SCHEME", scheme.toString());
                    discovered.put("CONTAINER_PORT", port.toString());
                    Log.agent.info("Request Discovery Stage 3/" + MBeanServerDiscovery.totalStepCount + " Discovered port number={}", port.toString());
                    discovered.put("CONTAINER_REQUESTED_PORT", port.toString());
                    discovered.put("CONTAINER_NAME", containerName.toString());
                    discovered.put("CONTAINER_ID", containerName.toString());
                    discovered.put("CONTAINER_SERVER_NAME", serverName + "");
                    Log.agent.info("Request Discovery Stage 4/" + MBeanServerDiscovery.totalStepCount + " Discovered server type name and version={}", serverName);
                    discovered.put("CONTAINER_SERVER_VERSION_NAME", serverName + "");
                    discovered.put("DISCOVERED", "DISCOVERED");

                    //http/https port list
                    if (DiscoveryContext.getInstance().hasPortList() && DiscoveryContext.getInstance().getPortList().size() >= 1) {
                        discovered.put("CONTAINER_HTTP_HTTPS_PORT_LIST", DiscoveryContext.getInstance().getPortList());
                    }

                    // The count grows only after the properties were merged, so failed attempts do
                    // not use up the request limit.
                    AgentRefresher.getDiscoveryProperties().putAll(discovered);
                    incrementRequestCount();
                    Log.agent.debug("Auto discovery has been completed for request number : {}, rootProps {}", getRequestCount(), rootProperties);
                } catch (Exception e) {
                    Log.agent.error("Exception while getting the Server details using reflection...", e);
                }
            } else if (request == null) {
                Log.agent.error("Request object is null auto discovery not done for this request...");
            } else {
                Log.agent.error("Auto discovery has been stopped, because request reached max limit : {} ", ConfigUtil.getMaxDiscoveryRequests());
                setDiscoveryStopped(true);
            }
        }
    }

    private static boolean hasSystemProperty(String name) {
        return System.getProperty(name) != null;
    }

    /**
     * Returns at once when the server name is known and startup properties already exist.
     * Otherwise it takes the server info from the request's servlet context as serverName and
     * merges IP, port, server name and a DISCOVERED marker into AgentRefresher's startup
     * properties. The servletConfig argument is not read.
     */
    public static void discoverContainerName(Object servletConfig, Object request) {
        try {
            // nothing to do when the server name was already discovered
            if (serverName != null && !AgentRefresher.getStartupProperties().isEmpty()) {
                Log.agent.debug("Auto discovery has already discovered server Name using init method and send the startup discovery details to agent  : serverName : {} ", serverName);
                return;
            }

            // The null default makes a missing servlet context come back as null, which takes the
            // error branch below.
            Object servletContext = invokeGetterOrDefault(request, request.getClass(), serverGetterNames[1], null);
            if (servletContext != null) {

                Object serverInfo = invokeGetterOrDefault(servletContext, servletContext.getClass(), serverGetterNames[2], null);
                if (serverInfo != null) {
                    if (serverName == null) {
                        serverName = serverInfo.toString();
                    }
                }

                try {
                    String hostAddress = ContainerDetector.getInstance().getHostAddress();
                    Log.agent.debug("Hostname as IP address : {}", hostAddress);
                    Hashtable discovered = new Hashtable();
                    discovered.put("CONTAINER_IP", hostAddress);
                    discovered.put("CONTAINER_HOST_NAME", hostAddress);
                    boolean portDiscovered = false;
                    // When the startup port is "0000" and a port list exists, the first listed
                    // port, or the configured port when MBean port discovery is off, replaces it
                    // and counts as discovered; when no port is set yet, "0000" is stored, so a
                    // later call takes the first branch.
                    String containerPort = (String) AgentRefresher.getStartupProperties().get("CONTAINER_PORT");
                    if (containerPort != null && containerPort.equalsIgnoreCase("0000")) {
                        if (DiscoveryContext.getInstance().hasPortList()) {
                            DiscoverySettings settings = DiscoverySettings.getInstance();
                            ArrayList ports = (ArrayList) DiscoveryContext.getInstance().getPortList();
                            if (!settings.isMbeanPortDiscoveryEnabled() && settings.isConfigured()) {
                                ports = new ArrayList();
                                ports.add(settings.getServerPort());
                            }

                            if (ports != null && ports.size() > 0) {
                                discovered.put("CONTAINER_PORT", ports.get(0));
                                portDiscovered = true;
                            } else {
                                discovered.put("CONTAINER_PORT", settings.getServerPort());
                                portDiscovered = true;
                            }
                        }
                    } else if (containerPort == null) {
                        discovered.put("CONTAINER_PORT", "0000");
                    }

                    boolean containerDiscovered = ContainerDetector.getInstance().isContainerDiscovered();
                    // DISCOVERED is added only with container startup discovery on, and then when
                    // the container was detected or a port was filled in above.
                    if (BtmSettings.isContainerStartupDiscovery() && containerDiscovered) {
                        discovered.put("DISCOVERED", "DISCOVERED");
                    } else if (BtmSettings.isContainerStartupDiscovery() && portDiscovered) {
                        discovered.put("DISCOVERED", "DISCOVERED");
                    }

                    if (!DiscoverySettings.getInstance().isMbeanTypeDiscoveryEnabled() && DiscoverySettings.getInstance().isConfigured()) {
                        serverName = DiscoverySettings.getInstance().getServerType();
                    }

                    discovered.put("CONTAINER_SERVER_NAME", serverName + "");
                    discovered.put("CONTAINER_SERVER_VERSION_NAME", serverName + "");

                    AgentRefresher.getStartupProperties().putAll(discovered);
                } catch (Exception e) {
                    Log.agent.error("[Discovery] Exception occurs during container name discovery ", e);
                }

                Log.agent.debug("[Discovery] Found container : {}", serverName);
            } else {
                Log.agent.error("[Discovery] Unable to find container details due to ServletConfig object is null");
            }
        } catch (Exception e) {
            Log.agent.error("[Discovery] Exception occurs during container name discovery ", e);
        }

    }

    /**
     * getSession(false) returns null rather than creating a session, so requests without a session
     * are left alone; an existing session's id is put as SESSIONID into the method's properties.
     */
    public static void updateSessionId(Object request, MethodInfo methodInfo, String guid, String url) {
        Object session = null;

        try {
            Method method = request.getClass().getMethod("getSession", boolean.class);
            method.setAccessible(true);
            session = method.invoke(request, false);
            if (session != null) {
                method = session.getClass().getMethod("getId");
                method.setAccessible(true);
                Object sessionId = method.invoke(session, noArgs);
                if (sessionId != null && methodInfo.getProperties() != null) {
                    methodInfo.getProperties().put("SESSIONID", sessionId);
                    Log.agent.info("[updateSessionID] is updated : {}  for the GUID : {} URL : {} ", sessionId, guid, url);
                }
            }
        } catch (Exception e) {
            Log.agent.error("Exception in the method updateSessionID {} ", e);
        }

    }

    /**
     * Picks the business transaction name: key transactions use key-transaction naming and others
     * use auto naming, each fed the URI, query string, request parameter map and captured headers.
     * An empty or null result, or naming being off, keeps the given pattern; a null request also
     * returns the pattern unchanged.
     */
    public static String updateCpcPattern(Object request, Map details, String pattern, String guid) {
        Class requestClass = null;
        try {
            requestClass = request.getClass();
        } catch (Exception e) {
            ;
        }

        if (requestClass == null) {
            return pattern;
        } else {
            String btName = null;
            if (details.containsKey("KEY_TRANSACTION")) {
                if (BtNaming.isKeyTransactionNaming()) {
                    // For key transaction, do pattern matching to get name.
                    Log.agent.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", guid);
                    Map parameters = (Map) invokeGetterOrDefault(request, requestClass, requestGetterNames[8], null);
                    btName = BtNaming.resolveKeyTransactionName((String) details.get("RequestURI"), (String) details.get("QUERYSTRING"), parameters, (Hashtable) details.get("HEADERS"), pattern);
                    Log.agent.info("[UpdateCPCPattern] - for the GUID : {} - {} & Final Key BT is {} ", guid, pattern, btName);
                }
            } else if (BtNaming.isAutoNaming()) {
                Log.agent.debug("[UpdateCPCPattern] - Trying to get BTName for the GUID : {}", guid);
                Map parameters = (Map) invokeGetterOrDefault(request, requestClass, requestGetterNames[8], null);
                btName = BtNaming.resolveTransactionName((String) details.get("RequestURI"), (String) details.get("QUERYSTRING"), parameters, (Hashtable) details.get("HEADERS"));
                Log.agent.info("[UpdateCPCPattern] - for the GUID : {} - {} & Result BT is {} ", guid, pattern, btName);
            }

            if (btName == null || btName.length() == 0) {
                btName = pattern;
            }

            Log.agent.info("[UpdateCPCPattern] - for the GUID : {} & Decided Pattern is {} ", guid, btName);
            return btName;
        }
    }

    public static boolean isAutoDiscoveryStopped() {
        return discoveryStopped;
    }

    private static void setDiscoveryStopped(boolean stopped) {
        discoveryStopped = stopped;
    }

    private static long getRequestCount() {
        return requestCount;
    }

    private static void incrementRequestCount() {
        try {
            ++requestCount;
        } catch (IgnoredException e) {
            ;
        }

    }

    /**
     * Puts this JVM's GUID into the UNIQUE_JVM_GUID response header; the calling side reads that
     * header back in fetchJvmGuidFromResponse or fetchJvmGuidFromUrlConnection.
     */
    private static void addJvmGuidHeader(Object response) {
        try {
            if (response != null) {
                Method setHeader = response.getClass().getMethod("setHeader", String.class, String.class);
                setHeader.setAccessible(true);
                setHeader.invoke(response, "UNIQUE_JVM_GUID", ConfigUtil.getJvmGuid());
                Log.agent.info("Successfully added JVM GUID {} into Response Header for TFT", ConfigUtil.getJvmGuid());
            } else {
                Log.agent.warn("ServletResponse Object is null. So not adding JVM GUID to Response Header.");
            }
        } catch (Exception e) {
            Log.agent.error("Exception while adding JVM GUID into Response Header {} ", e);
        }

    }

    private static Object getRequestHeaderValue(Object request, String headerName) {
        Object headerValue = null;
        // A null header name or "None", in any case, turns the lookup off and returns null.
        if (headerName != null && !headerName.equalsIgnoreCase("None")) {
            try {
                if (request != null) {
                    Method getHeader = request.getClass().getMethod("getHeader", String.class);
                    if (getHeader != null) {
                        getHeader.setAccessible(true);
                        Object value = getHeader.invoke(request, headerName);
                        if (value != null) {
                            headerValue = value;
                        }
                    }
                }
            } catch (Exception e) {
                Log.agent.warn("[TraceUtils - getRequestHeaderValue] Exception while getting request header {} {} ", headerName, e);
            }

            return headerValue;
        } else {
            return headerValue;
        }
    }

    /**
     * Looks for the UNIQUE_JVM_GUID header through getFirstHeader or getResponseHeader and stores
     * its value as the transaction's remote JVM GUID; a missing header is only logged and a null
     * response is passed over.
     */
    public static void fetchJvmGuidFromResponse(Object response, boolean useFirstHeader, TraceTransaction transaction) {
        Object header = null;
        String headerMethodName;
        if (useFirstHeader) {
            headerMethodName = "getFirstHeader";
        } else {
            headerMethodName = "getResponseHeader";
        }

        if (response != null) {
            try {
                Method method = response.getClass().getMethod(headerMethodName, String.class);
                method.setAccessible(true);
                header = method.invoke(response, "UNIQUE_JVM_GUID");
                if (header != null) {
                    method = header.getClass().getMethod("getValue");
                    method.setAccessible(true);
                    String jvmGuid = (String) method.invoke(header, noArgs);
                    transaction.setRemoteJvmGuid(jvmGuid);
                } else {
                    Log.agent.info("UNIQUE_JVM_GUID from Apache HTTP client is NULL by looking the header {}", headerMethodName);
                }
            } catch (Exception e) {
                Log.agent.warn("Exception while fetching JVM GUID from Apache HTTP client :", e);
            }
        }

    }

    /**
     * Skipped once the transaction has a remote JVM GUID. Otherwise reads the connection's
     * response header store from its responses field and looks up UNIQUE_JVM_GUID; when the callee
     * sent none, the URL stands in, so the callee is at least identified by address.
     */
    private static void fetchJvmGuidFromUrlConnection(HttpURLConnection connection, TraceTransaction transaction, String url) {
        try {
            if (transaction.hasRemoteJvmGuid()) {
                return;
            }

            Class connectionClass = connection.getClass();
            Object responses = getFieldFromSuperclasses(connectionClass, "responses", connection);
            Method findValue = responses.getClass().getMethod("findValue", String.class);
            findValue.setAccessible(true);
            Object jvmGuid = findValue.invoke(responses, "UNIQUE_JVM_GUID");
            if (jvmGuid == null) {
                jvmGuid = url;
            }

            String jvmGuidString = jvmGuid.toString();
            transaction.setRemoteJvmGuid(jvmGuidString);
            transaction.setCalleeJvmGuid(jvmGuidString);
        } catch (Exception e) {
            Log.agent.warn("Exception while fetching JVM GUID from HTTP UrlConnection Object : {} ", e);
        }

    }

    /**
     * Applies a configured measure to the first argument of the instrumented method. A type 1
     * measure is skipped when the primary value is already set, and a type 2 measure when the
     * secondary value is set. The root URL must match the measure's pattern; numeric measures then
     * set the primary value and others the secondary one. An empty argument list throws and is
     * only logged.
     */
    public static final void applyMethodArgumentMeasure(ArrayList arguments, String methodName, String className, TraceTransaction transaction) {
        try {
            MeasureDefinition measure = VisitorDecorator.findMeasure(className, methodName);
            if (measure != null) {
                int measureType = measure.getMeasureType();
                boolean measureSet = transaction.isMeasureValueSet();
                boolean secondaryMeasureSet = transaction.isSecondaryMeasureValueSet();
                boolean apply = true;
                if (measureSet && measureType == 1) {
                    apply = false;
                } else if (secondaryMeasureSet && measureType == 2) {
                    apply = false;
                }

                if (apply && VisitorDecorator.matchesUrl(VisitorDecorator.normalizeUrl(transaction.getRootMethod().getRawURL()), measure.getUrlPattern())) {
                    String value = String.valueOf(arguments.get(0));
                    if (value != null) {
                        if (measure.isNumeric()) {
                            transaction.setMeasureValue(value);
                        } else {
                            transaction.setSecondaryMeasureValue(value);
                        }

                        Log.agent.debug("[IC_For_APM] Measured value set successfully; [Measure id = {}] ; Value = {} ", measure.getId(), value);
                    }
                }
            }
        } catch (Exception e) {
            Log.agent.warn("[IC_For_APM] Exception occured while setting Method Argument Measure values... {} ", e);
        }

    }

    // It will give a random string of given length.
    static String generateRandomString(int length) {
        // Builds the string one character at a time from 62 letters and digits; nextFloat is below
        // 1, so the index ranges from 0 to 61.
        try {
            String characters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
            StringBuilder builder = new StringBuilder();
            Random random = new Random();
            while (builder.length() < length) { // length of the random string.
                int index = (int) (random.nextFloat() * characters.length());
                builder.append(characters.charAt(index));
            }

            return builder.toString();
        } catch (IgnoredException e) {
            return null;
        }
    }

    // it will format the given date as short date.
    static String formatShortDate(java.util.Date date) {
        // Formats with the calling thread's short date format; used for the same text as requestID
        // times.
        try {
            return shortDateFormat.get().format(date);
        } catch (IgnoredException e) {
            return null;
        }
    }

    /**
     * Formats the date in UTC; when that throws, the current time is formatted instead, so a UTC
     * string is always returned.
     */
    static String formatUtcDate(Date date) {
        try {
            String utcDate = utcDateFormat.get().format(date);
            Log.agent.debug("UTC Date for the Request Time - {} is {} ", date, utcDate);
            return utcDate;
        } catch (Exception e) {
            Log.agent.warn("Exception during converting UTC Date from {} {} ", date, e);
        }

        long currentTimeMillis = System.currentTimeMillis();
        date = new Date(currentTimeMillis);
        String utcDate = utcDateFormat.get().format(date);
        Log.agent.debug("UTC Date for the Request Time - {} is {} ", date, utcDate);
        return utcDate;
    }

    /**
     * Records the first servlet seen in the current transaction as "className_servletName"; later
     * servlets in the same transaction are ignored, as is a call with no current transaction.
     */
    public static void markFirstServlet(Object servlet, String className, String servletName) {
        TraceTransaction transaction = TraceRegistry.currentTransaction();
        try {

            if (transaction == null || transaction.getFirstServlet() != null) {
                return;
            }

            String servletKey = className + "_" + servletName;
            Log.agent.debug("[AUTO-RUM] [injectMethodBegin] Identifying the  FirstServlet to inject RUMScript : {} ", servletKey);
            transaction.setFirstServlet(servletKey, servlet);

        } catch (Exception e) {
            Log.agent.warn("[AUTO-RUM] [injectMethodBegin] Unable to identify the FirstServlet to inject RUMScript due to ", e);
        }
    }

    public static void autoInstrumentationStart(TraceTransaction transaction, Object request, Object response, String servletName, String className, String methodName, String descriptor, int event) {
        // A throw (ATHROW) skips RUM injection, and only the first servlet of a transaction completes the
        // injection.
        if (servletName.length() > 0 && RumSettings.isAutoInjectEnabled() && event != Opcodes.ATHROW) {
            String requestUri = (String) transaction.getRootMethod().getProperties().get("RequestURI");
            // Injection proceeds when the URI is explicitly included or not excluded, so an
            // included URI wins even when it also matches an exclusion.
            if (RumSettings.isIncluded(requestUri) || !RumSettings.isExcluded(requestUri)) {
                autoInstrumentationEnd(request, response, className, methodName, descriptor, servletName, transaction);
            }
        }

    }

    /**
     * Completes RUM injection only when this servlet's "className_servletName" key equals the one
     * stored by markFirstServlet; it marks injection pending, then hands the transaction to
     * TraceRegistry.completeRum.
     */
    private static boolean autoInstrumentationEnd(Object request, Object response, String className, String methodName, String descriptor, String servletName, TraceTransaction transaction) {
        Log.agent.debug("[AUTO-RUM][autoInstrumentationEnd] CLASS_NAME : {} \t METHOD_NAME : {} \t DESC: {} ", className, methodName, descriptor);

        try {
            String thisServlet = className + "_" + servletName;
            String firstServlet = transaction.getFirstServlet();
            Log.agent.debug("[AUTO-RUM][autoInstrumentationEnd] THIS_Servlet : {}  FIRST_Servlet : {} ", thisServlet, firstServlet);
            if (!thisServlet.equals(firstServlet)) {
                Log.agent.debug("[AUTO-RUM] [autoInstrumentationEnd]  RETURN : This is not the First Servlet.");
                return false;
            }

            transaction.setRumInjectionPending(true);
            TraceRegistry.completeRum(transaction, false);
            return true;
        } catch (Exception e) {
            Log.agent.warn("[AUTO-RUM][autoInstrumentationEnd]Exception occured {}", e.getMessage());
            Log.agent.trace("Exception : {} ", e);
            return true;
        }
    }

    /**
     * Looks for the typeHandlerRegistry and configuration fields on the executor's class, or on
     * its direct superclass when the class does not declare the registry field. Missing fields
     * come back as null entries; the array always has two elements.
     */
    private static Field[] getMyBatisRegistryFields(Object executor, Object parameterObject) {
        Field registryField = null;
        Field configurationField = null;
        String registryFieldName = "typeHandlerRegistry";
        String configurationFieldName = "configuration";

        try {
            Class executorClass = executor.getClass();
            try {
                registryField = executorClass.getDeclaredField(registryFieldName);
                if (registryField != null)
                    configurationField = executorClass.getDeclaredField(configurationFieldName);
            } catch (NoSuchFieldException e) {
                try {
                    executorClass = executor.getClass().getSuperclass();
                    if (executorClass != null) {
                        registryField = executorClass.getDeclaredField(registryFieldName);
                        configurationField = executorClass.getDeclaredField(configurationFieldName);
                    }

                } catch (NoSuchFieldException inner) {
                    Log.agent.warn("[getRequiredFields] - Fields {} or {} are not found in the super class {} ", registryFieldName, configurationFieldName, inner);
                }
            }
        } catch (Exception e) {
            Log.agent.warn("[getRequiredFields] - Field {} not found {} ", registryFieldName, e);
        }
        return new Field[]{registryField, configurationField};
    }

    /**
     * True when the executor's type handler registry has a handler for the parameter's class, in
     * which case getBindValues uses the parameter itself as the value; false when the field is
     * missing or the call fails.
     */
    private static boolean hasTypeHandler(Field registryField, Object executor, Object parameterObject) {

        boolean hasHandler = false;
        if (registryField != null) {

            try {
                registryField.setAccessible(true);
                Object registry = registryField.get(executor);
                Class[] parameterTypes = new Class[]{Class.class};
                Object[] args = new Object[]{parameterObject.getClass()};
                Boolean result = (Boolean) invokeWithArgs(registry, registry.getClass(), "hasTypeHandler", parameterTypes, args);
                if (result != null)
                    hasHandler = result.booleanValue();
            } catch (Exception e) {
                Log.agent.warn("[isTypeHandlerRegistryContains] - Exception due to {} ", e);
            }
        }
        return hasHandler;
    }

    /**
     * Asks the executor's configuration for a meta object wrapping the parameter, used by
     * getBindValues to read named properties; null when the field is missing, the parameter is
     * null or the call fails.
     */
    private static Object getMetaObject(Field configurationField, Object executor, Object parameterObject) {
        Object metaObject = null;
        try {
            if (configurationField != null) {
                configurationField.setAccessible(true);
                Object configuration = configurationField.get(executor);
                Log.agent.debug("[getMetaObject] - configurationObject {} ", configuration);
                if (parameterObject != null) {
                    Class[] parameterTypes = new Class[]{Object.class};
                    Object[] args = new Object[]{parameterObject};
                    metaObject = invokeWithArgs(configuration, configuration.getClass(), "newMetaObject", parameterTypes, args);
                    Log.agent.debug("[getMetaObject] - metaObject {} ", metaObject);
                }
            }
        } catch (Exception e) {
            Log.agent.warn("[getMetaObject] - Exception due to {} ", e);
        }
        return metaObject;
    }

    /**
     * Collects {property, value} pairs for IN and INOUT parameter mappings, whose mode text starts
     * with "IN"; other modes are left out. A mapping that fails is logged and skipped, so the list
     * can be shorter than the mappings.
     */
    private static ArrayList getBindValues(List<Object> mappings, Object parameterObject, Object boundSql, boolean simpleType, Object metaObject) {
        int size = mappings.size();
        ArrayList bindValues = new ArrayList();
        for (int i = 0; i < size; i++) {
            Object mapping;
            mapping = mappings.get(i);
            Log.agent.debug("[getBindValues] - parameterMappingObj : {} - {}", i, mapping);
            try {
                Class mappingClass = mapping.getClass();
                Object mode = invokeNoArg(mapping, mappingClass, "getMode");
                if (mode != null && mode.toString().startsWith("IN")) {
                    String propertyName = (String) invokeNoArg(mapping, mappingClass, "getProperty");
                    Log.agent.debug("[getBindValues] - propertyName is {}", propertyName);
                    Class boundSqlClass = boundSql.getClass();
                    Class[] parameterTypes = new Class[]{String.class};
                    Object[] args = new Object[]{propertyName};
                    Object value = null;
                    Boolean hasAdditional = (Boolean) invokeWithArgs(boundSql, boundSqlClass, "hasAdditionalParameter", parameterTypes, args);
                    Log.agent.debug("[getBindValues] - hasAdditionalParameter result {} - resultObj.booleanValue() {} ", hasAdditional, hasAdditional);
                    // Value sources in order: an additional parameter of the bound SQL, null for a
                    // null parameter object, the parameter itself when it has a type handler, then
                    // the meta object's property value; when none applies the value stays null.
                    if (hasAdditional != null && hasAdditional.booleanValue()) {

                        value = invokeWithArgs(boundSql, boundSqlClass, "getAdditionalParameter", parameterTypes, args);
                    } else if (parameterObject == null) {
                        value = null;
                    } else if (simpleType) {
                        value = parameterObject;
                    } else if (metaObject != null) {
                        value = invokeWithArgs(metaObject, metaObject.getClass(), "getValue", parameterTypes, args);
                    }

                    Log.agent.info("[getBindValues] - [{}]:{} - {}", i, propertyName, value);
                    bindValues.add(new Object[]{propertyName, value});
                }
            } catch (Exception e) {
                Log.agent.warn("[getBindValues] - Exception due to {} ", e);
            }
        }

        return bindValues;
    }

    /**
     * Logs the current method's SQL text and bind values when bindParam is set; a method that
     * ended by a throw logs at warn level, others at info level.
     */
    public static void logBindValues(TraceTransaction transaction, int event, long endTime) {
        try {
            Map properties = transaction.getCurrentMethod().getProperties();
            Object bindParams = properties.get("bindParam");
            String sqlStatement = (String) properties.get("sqlStmt");
            // The elapsed time is the given end time minus the current method's start time, in
            // milliseconds as the log text says.
            long executionTime = endTime - transaction.getCurrentMethod().getStartTime();
            if (bindParams != null) {
                String guid = transaction.getGuid();
                String rawUrl = transaction.getRootMethod().getRawURL();
                StringBuilder bindValues = formatBindValues(bindParams);
                if (event == Opcodes.ATHROW) {
                    Log.sql.warn("GUID :{}, URL:{}, QUERY:{}, EXE.TIME:{} ms , BIND_VALUES:{}", guid, rawUrl, sqlStatement, executionTime, bindValues.toString());
                } else {
                    Log.sql.info("GUID : {}, URL:{}, QUERY:{}, EXE.TIME:{} ms , BIND_VALUES:{}", guid, rawUrl, sqlStatement, executionTime, bindValues.toString());
                }
            }
        } catch (Exception e) {
            Log.agent.warn("Exception occured when printing bind values due to {} ", e);
        }
    }

    /**
     * A list of pairs becomes "[id=7 , name=bob]"; any other value, such as "NO BIND PARAMETER",
     * becomes "[" + its text + "]".
     */
    private static StringBuilder formatBindValues(Object bindParams) {
        try {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            int i;
            if (bindParams instanceof ArrayList) {
                ArrayList values = (ArrayList) bindParams;
                Object[] first = (Object[]) values.get(0);
                builder.append(first[0].toString()).append("=").append(first[1]);

                for (i = 1; i < values.size(); ++i) {
                    Object[] entry = (Object[]) values.get(i);
                    builder.append(" , ");
                    builder.append(entry[0].toString()).append("=").append(entry[1]);
                }
            } else {
                builder.append(bindParams.toString());
            }

            builder.append("]");
            return builder;
        } catch (IgnoredException e) {
            return null;
        }
    }

    /**
     * Returns {sql, binds}: sql is the bound SQL text or "-", binds is the list from
     * getBindValues, "NO BIND PARAMETER" when there are no mappings, or null when the parameter
     * object is null or lookup fails.
     */
    public static Object[] getMyBatisQuery(Object executor, TraceTransaction transaction) {
        Object boundSql = null;
        Object[] query = new Object[2];
        if (executor != null) {
            try {
                boundSql = invokeNoArg(executor, executor.getClass(), "getBoundSql");
                if (boundSql != null) {
                    Class boundSqlClass = boundSql.getClass();
                    String sql = (String) invokeNoArg(boundSql, boundSqlClass, "getSql");
                    Log.agent.info("[MyBatis - getSql] - QUERY {} ", sql);
                    if (sql == null)
                        sql = "-";
                    query[0] = sql;
                    List mappings = (List) invokeNoArg(boundSql, boundSqlClass, "getParameterMappings");
                    Log.agent.debug("[MyBatis - getParameterMappings] - mappingList {} ", mappings);
                    if (mappings != null && !mappings.isEmpty()) {
                        Object parameterObject = invokeNoArg(boundSql, boundSqlClass, "getParameterObject");
                        Log.agent.debug("[MyBatis - getParameterObject] - parameterObject {} & Class is {}", parameterObject, parameterObject == null ? null : parameterObject.getClass());
                        Field[] fields = getMyBatisRegistryFields(executor, parameterObject);
                        if (fields != null && fields.length == 2 && parameterObject != null)
                            query[1] = getBindValues(mappings, parameterObject, boundSql, hasTypeHandler(fields[0], executor, parameterObject), getMetaObject(fields[1], executor, parameterObject));
                    } else {
                        Log.agent.debug("[MyBatis - getParameterMappings] is null or empty");
                        query[1] = "NO BIND PARAMETER";
                    }
                } else {
                    Log.agent.info("[MyBatis] - boundSqlObj is NULL");
                }
            } catch (Exception e) {
                Log.agent.warn("[MyBatis] - Exception while getting Query Object {}", e);
            }
        }

        return query;
    }

    /**
     * Calls the public no-argument method by name and returns its result, or null after a warning
     * when the method is missing or throws.
     */
    private static Object invokeNoArg(Object target, Class<?> targetClass, String methodName) {
        Object result = null;

        try {
            Method method = targetClass.getMethod(methodName);
            method.setAccessible(true);
            result = method.invoke(target);
        } catch (Exception e) {
            Log.agent.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, target, e);
        }

        return result;
    }

    /**
     * Same as invokeNoArg for a method with the given parameter types and arguments.
     */
    private static Object invokeWithArgs(Object target, Class<?> targetClass, String methodName, Class<?>[] parameterTypes, Object[] args) {
        Object result = null;

        try {
            Method method = targetClass.getMethod(methodName, parameterTypes);
            method.setAccessible(true);
            result = method.invoke(target, args);
        } catch (Exception e) {
            Log.agent.warn("[getInvokedObject] - Exception when invoking {} on the {} due to {} ", methodName, target, e);
        }

        return result;
    }

    /**
     * Tags an outgoing RabbitMQ publish: advances the node order under a listener name built from
     * exchange and routing key, returns the exit details, and writes the five-part tag into the
     * message headers under eGGUID_JMS for readJmsTag on the consuming side. A null connection
     * returns null without tagging; any failure also returns null.
     */
    public static HashMap transmitRabbitMqDetails(Object channel, Object command, TraceTransaction transaction) {
        try {
            HashMap details = null;
            Object contentHeader = invokeNoArg(command, command.getClass(), "getContentHeader");
            Object method = invokeNoArg(command, command.getClass(), "getMethod");
            Object exchange = invokeNoArg(method, method.getClass(), "getExchange");
            Object routingKey = invokeNoArg(method, method.getClass(), "getRoutingKey");
            Object connection = invokeNoArg(channel, channel.getClass(), "getConnection");
            if (connection != null) {
                String connectionName = connection.toString();
                String tftKey = "RabbitMQ::" + connectionName;
                String queueName;
                String listenerName;
                if (exchange != null) {
                    // Example: connection text "conn", exchange "orders" and routing key "new"
                    // give queue "connorders/new" and listener "Async_Listener_orders_new";
                    // without an exchange they are "connnew" and "Async_Listener_new".
                    queueName = connectionName + exchange + "/" + routingKey;
                    listenerName = "Async_Listener_" + exchange + "_" + routingKey;
                } else {
                    queueName = connectionName + routingKey;
                    listenerName = "Async_Listener_" + routingKey;
                }

                String nodeOrder = advanceNodeOrder(transaction, listenerName);
                details = new HashMap();
                details.put("TFT_KEY", tftKey);
                details.put("NODE_ORDER", nodeOrder);
                details.put("JMS-PROVIDER", "RabbitMQ");
                details.put("JMS-QUEUE", queueName);
                details.put("TYPE", "PRODUCER");
                if (contentHeader != null) {
                    Class headerClass = contentHeader.getClass();
                    Object headers = invokeNoArg(contentHeader, headerClass, "getHeaders");
                    // With no header map yet, a fresh map is set into the content header's private
                    // headers field and read back, and the tag is added only while that map is
                    // still empty.
                    if (headers == null) {
                        Field headersField = headerClass.getDeclaredField("headers");
                        headersField.setAccessible(true);
                        headersField.set(contentHeader, new HashMap());
                        Map headerMap = (Map) invokeNoArg(contentHeader, headerClass, "getHeaders");
                        if (headerMap != null && headerMap.isEmpty()) {
                            addRabbitMqGuidHeader(headerMap, transaction, nodeOrder, listenerName, queueName, false, null);
                        }
                    } else {

                        // With existing headers, the map is taken from the command's assembler
                        // content header, copied with the tag added, and the copy is written back
                        // into that header's headers field.
                        Field assemblerField = command.getClass().getDeclaredField("assembler");
                        assemblerField.setAccessible(true);
                        Object assembler = assemblerField.get(command);
                        Object assemblerHeader = invokeNoArg(assembler, assembler.getClass(), "getContentHeader");
                        Object existingHeaders = invokeNoArg(assemblerHeader, assemblerHeader.getClass(), "getHeaders");
                        HashMap headerMap = new HashMap();
                        headerMap.putAll((Map) existingHeaders);
                        addRabbitMqGuidHeader(headerMap, transaction, nodeOrder, listenerName, queueName, true, assemblerHeader);
                    }
                }
            }

            return details;
        } catch (Exception e) {
            Log.agent.warn("[transmitRabbitMQDetails] Exception occured when pushing rabbit mq details due to {} ", e);
            return null;
        }
    }

    /**
     * Builds "prefix#~#order!^!listener!^!RabbitMQ!^!queue!^!consumer" from the transaction GUID
     * and puts it under eGGUID_JMS; with replaceHeaders the map is also stored into the given
     * content header's headers field.
     */
    private static void addRabbitMqGuidHeader(Map headers, TraceTransaction transaction, String nodeOrder, String listenerName, String queueName, boolean replaceHeaders, Object contentHeader) {
        try {
            String guid = transaction.getGuid();
            String guidPrefix = guid.substring(0, guid.lastIndexOf("#~#"));
            String tagGuid = guidPrefix + "#~#" + nodeOrder;
            StringBuilder builder = new StringBuilder();
            builder.append(tagGuid).append("!^!");
            builder.append(listenerName).append("!^!");
            builder.append("RabbitMQ").append("!^!");
            builder.append(queueName).append("!^!");
            builder.append("consumer");
            headers.put("eGGUID_JMS", builder.toString());
            if (replaceHeaders) {
                Field headersField = contentHeader.getClass().getDeclaredField("headers");
                headersField.setAccessible(true);
                headersField.set(contentHeader, headers);
            }

            Log.agent.trace("Added Successfully GUID details to the JMS message property {}", headers);
        } catch (Exception e) {
            Log.agent.warn("Exception occured while adding GUID details to JMS Message {} ", e);
        }

    }

    /**
     * Reads the REST properties of a message context into the transaction: CONTEXT and METHODTYPE
     * on the root method, the response status, and any error. Returns a map with the EXCEPTION
     * text when an error exists, null otherwise or when either argument is null.
     */
    public static Map getRestMessageDetails(Object messageContext, TraceTransaction transaction) {
        Map errorDetails = null;
        if (messageContext != null && transaction != null) {
            Class contextClass = messageContext.getClass();

            try {
                Method getProperties = contextClass.getDeclaredMethod("getProperties");
                getProperties.setAccessible(true);
                Object propertiesObject = getProperties.invoke(messageContext);
                Map rootProperties = transaction.getRootMethod().getProperties();
                if (propertiesObject != null && rootProperties != null) {
                    Map properties = (Map) propertiesObject;
                    Object restMethod = properties.get("REST_METHOD");
                    Object restContext = properties.get("REST_API_CONTEXT");
                    Object errorMessage = properties.get("ERROR_MESSAGE");
                    Object statusCode = properties.get("HTTP_RESPONSE_STATUS_CODE");
                    Object error = properties.get("ERROR_EXCEPTION");
                    if (restContext != null) {
                        rootProperties.put("CONTEXT", restContext.toString());
                    }

                    if (restMethod != null) {
                        rootProperties.put("METHODTYPE", restMethod.toString());
                    }

                    if (statusCode != null) {
                        try {
                            // A status that is not a number is ignored; an error status also marks
                            // the root URL as an error.
                            int status = Integer.parseInt(statusCode.toString());
                            transaction.setStatusCode(status);
                            if (StatusCodes.isError(status)) {
                                transaction.getRootMethod().setErrorURL(true);
                            }
                        } catch (Exception e) {
                            ;
                        }
                    }

                    // ERROR_EXCEPTION wins; ERROR_MESSAGE is used only when no exception object is
                    // present.
                    if (error == null) {
                        error = errorMessage;
                    }

                    if (error != null) {
                        errorDetails = new HashMap();
                        // An Exception yields its stack trace lines up to the configured depth;
                        // any other error value is its text plus the line delimiter.
                        if (error instanceof Exception) {
                            errorDetails.put("EXCEPTION", getStackTraceLines((Exception) error, ConfigUtil.getStackTraceDepth()));
                        } else {
                            errorDetails.put("EXCEPTION", error.toString() + exceptionLineDelimiter);
                        }

                        transaction.setErrorMessage(error.toString());
                        transaction.getRootMethod().setErrorURL(true);
                        transaction.setErrorTransaction(true);
                    }
                }
            } catch (Exception e) {
                Log.agent.warn("Exception occured while getting properties from message context", e);
            }

            return errorDetails;
        } else {
            return null;
        }
    }

    /**
     * Fills OperationName and TargetUrl for a Synapse endpoint call, then, when a message context
     * and transaction are given, names the operation after the API and version and adds an eg-guid
     * header to the Axis2 transport headers. NODE_ORDER is reported only when the header was
     * placed.
     */
    public static HashMap getSynapseCallInfo(Object endpoint, Object messageContext, TraceTransaction transaction) {
        HashMap details = new HashMap();
        Object address = "-";
        String operationName = "-";

        try {
            Class endpointClass = endpoint.getClass();
            Method getAddress = endpointClass.getDeclaredMethod("getAddress");
            getAddress.setAccessible(true);
            address = getAddress.invoke(endpoint);
            Log.agent.debug("getSynapseCallInfo -- getAddress() - {} ", address);
        } catch (Exception e) {
            Log.agent.warn("Exception occured while getting Endpoint Address ", e);
        } finally {
            // The finally block fills both keys even when getAddress failed; a null address is
            // reported as "[unknown endpoint]".
            if (address == null) {
                address = "[unknown endpoint]";
            }

            details.put("OperationName", operationName.toString());
            details.put("TargetUrl", address.toString());
            Log.agent.info("[TraceUtils.getSynapseExitCallInfo] - {}", details);
        }

        if (messageContext != null && transaction != null) {
            Class contextClass = messageContext.getClass();

            try {
                Method getProperties = contextClass.getDeclaredMethod("getProperties");
                getProperties.setAccessible(true);
                Object propertiesObject = getProperties.invoke(messageContext);
                if (propertiesObject != null) {
                    Map properties = (Map) propertiesObject;
                    Object api = properties.get("api.ut.api");
                    Object version = properties.get("api.ut.version");
                    // Example: API "Orders" at version "1.0" gives OperationName "Orders & v.1.0".
                    if (api != null && version != null) {
                        StringBuilder builder = new StringBuilder();
                        builder.append(api.toString()).append(" & v.").append(version.toString());
                        details.put("OperationName", builder.toString());
                    }
                }
            } catch (Exception e) {
                Log.agent.warn("Exception occured while getting properties from message context", e);
            }

            try {
                Method getAxis2Context = contextClass.getDeclaredMethod("getAxis2MessageContext");
                getAxis2Context.setAccessible(true);
                Object axis2Context = getAxis2Context.invoke(messageContext);
                Log.agent.debug("[TraceUtils.getSynapseExitCallInfo] -- getAxis2MessageContext() - {}", axis2Context);
                if (axis2Context != null) {
                    Class axis2Class = axis2Context.getClass();
                    String headersProperty = "TRANSPORT_HEADERS";
                    Object transportHeaders = null;

                    try {
                        Method getProperty = axis2Class.getDeclaredMethod("getProperty", String.class);
                        getProperty.setAccessible(true);
                        transportHeaders = getProperty.invoke(axis2Context, headersProperty);
                        Log.agent.debug("[TraceUtils.getSynapseExitCallInfo] -- {} - {} ", headersProperty, transportHeaders);
                    } catch (Exception e) {
                        Log.agent.warn("Exception occured while getting TRANSPORT_HEADERS ", e);
                    }

                    // The transaction's GUID is the parent here, as in advanceNodeOrder;
                    // "abc#~#1.2" with no order stores "1.2.1" against the endpoint address.
                    String guid = transaction.getGuid();
                    String guidPrefix = guid.substring(0, guid.lastIndexOf("#~#"));
                    String parentNodeOrder = guid.substring(guid.lastIndexOf("#~#") + 3);
                    String nodeOrder = transaction.getNodeOrder();
                    if (nodeOrder == null) {
                        if (parentNodeOrder != null) {
                            transaction.setNodeOrder(parentNodeOrder + ".1", address.toString());
                        }

                        nodeOrder = transaction.getNodeOrder();
                        Log.agent.debug("[TraceUtils.getSynapseExitCallInfo] current nodeOrderString is null, so assigning : {} ", nodeOrder);
                    } else {
                        Log.agent.debug("[TraceUtils.getSynapseExitCallInfo] current nodeOrderString is : {} ", nodeOrder);
                        String lastPart = nodeOrder.substring(nodeOrder.lastIndexOf(".") + 1);
                        String basePart = nodeOrder.substring(0, nodeOrder.lastIndexOf("."));

                        try {
                            int sequence = Integer.parseInt(lastPart);
                            ++sequence;
                            nodeOrder = basePart + "." + sequence;
                        } catch (Exception e) {
                            Log.agent.error("[TraceUtils.getSynapseExitCallInfo] Exception Occured ", e);
                        }
                    }

                    StringBuilder guidBuilder = new StringBuilder();
                    guidBuilder.append(guidPrefix).append("#~#").append(nodeOrder);
                    String headerValue = guidBuilder.toString();
                    // Without a transport header map a new one holding only eg-guid is set as
                    // TRANSPORT_HEADERS; an existing map gets eg-guid put into it directly.
                    if (transportHeaders == null) {
                        Map headers = new HashMap();
                        headers.put("eg-guid", headerValue);

                        try {
                            Method setProperty = axis2Class.getMethod("setProperty", String.class, Object.class);
                            setProperty.setAccessible(true);
                            Object setResult = setProperty.invoke(axis2Context, new String(headersProperty), headers);
                            Log.agent.debug("getSynapseCallInfo -- axis2MsgCtx.setProperty() - {} ", setResult);
                            Log.agent.debug(" Added Successfully tag and follow header on the Synapse Call : {} ", headerValue);
                            details.put("NODE_ORDER", nodeOrder);
                        } catch (Exception e) {
                            Log.agent.warn("Exception occured while adding header on the Synapse Call", e);
                        }
                    } else {
                        ((Map) transportHeaders).put("eg-guid", headerValue);
                        Log.agent.debug(" Added Successfully tag and follow header on the Synapse Call : {} ", headerValue);
                        details.put("NODE_ORDER", nodeOrder);
                    }
                }
            } catch (Exception e) {
                Log.agent.error("[TraceUtils.getSynapseExitCallInfo] Exception due to ", e);
            }
        }

        return details;
    }

    /**
     * Entry point kept for callers; it only delegates to buildSynapseRequestDetails.
     */
    public static HashMap getSynapseRequestDetails(Object messageContext) {
        return buildSynapseRequestDetails(messageContext);
    }

    /**
     * Collects the incoming GUID, operation name, service name and To address from a Synapse
     * message context, then builds the entry details in the finally block. The result is null when
     * either name is missing or the request is one of the two skipped kinds.
     */
    public static HashMap buildSynapseRequestDetails(Object messageContext) {
        HashMap details = null;
        Object serviceName = null;
        Object operationName = null;
        Object toAddress = null;
        Object guid = null;
        Map transportHeaderMap = null;

        try {
            try {
                Class contextClass = messageContext.getClass();
                Log.agent.debug("getSynapseEntryRequestDetails - clazz :{}", contextClass.getName());
                String headersProperty = "TRANSPORT_HEADERS";
                Object transportHeaders = null;

                try {
                    Method getProperty = contextClass.getDeclaredMethod("getProperty", String.class);
                    getProperty.setAccessible(true);
                    transportHeaders = getProperty.invoke(messageContext, headersProperty);
                    Log.agent.debug("getSynapseEntryRequestDetails - TRANSPORT_HEADERS - {} ", transportHeaders);
                } catch (Exception e) {
                    Log.agent.warn("Exception occured while getting TRANSPORT_HEADERS ", e);
                }

                if (transportHeaders != null) {
                    transportHeaderMap = (Map) transportHeaders;
                    // eG-GUID is tried before eg-guid, the header name getSynapseCallInfo writes
                    // on outgoing calls.
                    guid = transportHeaderMap.get("eG-GUID");
                    if (guid == null) {
                        guid = transportHeaderMap.get("eg-guid");
                    }

                    Log.agent.debug("getSynapseEntryRequestDetails - guidString from header - {} ", guid);
                }

                Method getOperationContext = contextClass.getDeclaredMethod("getOperationContext");
                getOperationContext.setAccessible(true);
                Object operationContext = getOperationContext.invoke(messageContext);
                Log.agent.debug("getSynapseEntryRequestDetails - getOperationContext :{}", operationContext);
                if (operationContext != null) {
                    Class operationClass = operationContext.getClass();

                    try {
                        Method getOperationName = operationClass.getMethod("getOperationName");
                        getOperationName.setAccessible(true);
                        operationName = getOperationName.invoke(operationContext);
                        Log.agent.debug("getSynapseEntryRequestDetails - getOperationName - {}", operationName);
                    } catch (Exception e) {
                        Log.agent.warn("Unable to get Synapse-OperationName due to the exception ", e);
                    }

                    try {
                        Method getServiceName = operationClass.getMethod("getServiceName");
                        getServiceName.setAccessible(true);
                        serviceName = getServiceName.invoke(operationContext);
                        Log.agent.debug("getSynapseEntryRequestDetails - getServiceName - {}", serviceName);
                    } catch (Exception e) {
                        Log.agent.warn("Unable to get Synapse-ServiceName due to the exception ", e);
                    }
                }

                try {
                    Method getTo = contextClass.getDeclaredMethod("getTo");
                    getTo.setAccessible(true);
                    Object to = getTo.invoke(messageContext);
                    Log.agent.debug("getSynapseEntryRequestDetails - getTo() :{}", to);
                    if (to != null) {
                        Class toClass = to.getClass();

                        try {
                            Method getAddress = toClass.getDeclaredMethod("getAddress");
                            getAddress.setAccessible(true);
                            toAddress = getAddress.invoke(to);
                            Log.agent.debug("getSynapseEntryRequestDetails -- getTo().getAddress() {} ", toAddress);
                        } catch (Exception e) {
                            Log.agent.warn("Unable to get Synapse-getTo().getAddress() due to the exception ", e);
                        }
                    }
                } catch (Exception e) {
                    Log.agent.warn("Unable to get Synapse-getTo() due to the exception ", e);
                }
            } catch (Exception e) {
                Log.agent.warn("Exception occured while getting Synapse details {} ", e);
            }
        } finally {
            // Runs even when the lookups above threw, so a partly read context still produces
            // details as long as both names were found.
            if (serviceName != null && operationName != null) {
                details = new HashMap();
                if (toAddress == null) {
                    toAddress = "-";
                }

                String operation = operationName.toString();
                String service = serviceName.toString();
                Boolean ignored = false;
                // An operation named anonOutInOp or a service named __NONE__ is dropped, and the
                // method returns null.
                if (operation.equals("anonOutInOp") || service.equals("__NONE__")) {
                    ignored = true;
                }

                if (!ignored) {
                    if (guid != null) {
                        details.put("eG-GUID", guid.toString());
                    }

                    String requestUri = toAddress.toString();
                    // With service naming enabled, or without a To address, MATCH is
                    // "service.operation"; otherwise the address is matched against the key
                    // transaction patterns with an empty query string.
                    if (BtmSettings.isEnableServiceName() || requestUri.equals("-")) {
                        details.put("MATCH", serviceName.toString().concat(".").concat(operationName.toString()));
                    } else {
                        addTransactionMatch(requestUri, details, "");
                    }

                    String threadName = Thread.currentThread().getName() + "[" + Thread.currentThread().getId() + "]";
                    Date now = new Date();
                    String requestTime = shortDateFormat.get().format(now);
                    String utcTime = formatUtcDate(now);
                    StringBuilder requestId = new StringBuilder();
                    requestId.append(toAddress.toString()).append(" @ ").append(requestTime);
                    details.put("requestID", requestId.toString());
                    details.put("UTC", utcTime);
                    details.put("THREAD", threadName);
                    details.put("RequestURI", requestUri);
                    // Transport headers are copied into a Hashtable for HEADERS; "-" when there
                    // were none.
                    if (transportHeaderMap != null) {
                        details.put("HEADERS", new Hashtable(transportHeaderMap));
                    } else {
                        details.put("HEADERS", "-");
                    }

                    // JMS_ENTRY defaults fill query string, method type, remote host, context and
                    // the other placeholders with "-".
                    fillDefaultDetails(details, "JMS_ENTRY");
                    Log.agent.info("NEW Apache Synapse REQUEST FOUND !!! Details =  : {} ", details);
                } else {
                    details = null;
                    Log.agent.warn("Ignoring the transaction as either Invalid serviceName {} or Operation Name {}", service, operation);
                }
            } else {
                Log.agent.warn("Not able to get Service Name-{} / Operation Name-{}", serviceName, operationName);
            }
        }

        return details;
    }
}
