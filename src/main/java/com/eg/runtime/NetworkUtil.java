package com.eg.runtime;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the settings and the instrumentation.
 */
public final class NetworkUtil {
    /**
     * Servlet and JSP methods that get RUM injection, by name.
     */
    public static final Map injectMethods = new HashMap();

    private static final Pattern IPV4 = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    /**
     * Any run of hex digits, colons and dots that holds at least one colon, such as "::1".
     */
    private static final Pattern IPV6 = Pattern.compile("[0-9a-fA-F:.]*:[0-9a-fA-F:.]*");

    static {
        String[] names = {"service", "doGet", "doPost", "doPut", "doDelete", "_jspService"};
        for (String name : names) {
            injectMethods.put(name, "RUM");
        }
    }

    private NetworkUtil() {
    }

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    // a literal IPv4 or IPv6 address, not a host name
    public static boolean isValidIp(String ip) {
        if (ip == null) {
            return false;
        }
        String value = ip.trim();
        return IPV4.matcher(value).matches() || IPV6.matcher(value).matches();
    }

    /**
     * Matches a value against a pattern in which '*' stands for any run of characters; for
     * example "/api/*" matches "/api/orders?id=1".
     */
    public static boolean matches(String value, String pattern) {
        if (value == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        // The -1 limit keeps a trailing empty part, so a trailing '*' still adds ".*". Quoting
        // makes every other regex character match literally.
        for (String part : pattern.trim().split("\\*", -1)) {
            if (regex.length() > 0) {
                regex.append(".*");
            }
            regex.append(Pattern.quote(part));
        }
        // DOTALL lets '*' span line breaks. The whole value must match, not just a prefix.
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Name of the static marker field that MethodMarkingClassVisitor adds for a method and that
     * InjectMethodAdapter hands to the tracer.
     */
    public static String toFieldName(String methodName, String desc) {
        // '<' and '>' become '_' because "<init>" and "<clinit>" are not legal field names. The
        // descriptor hash tells overloads apart.
        return "eG$" + methodName.replace('<', '_').replace('>', '_') + "$" + Integer.toHexString(desc.hashCode());
    }
}
