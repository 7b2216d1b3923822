/*
 * Loads two property files from one folder into memory and serves their values through typed
 * getters with defaults. Derived lists (excluded characters and patterns, key transaction
 * patterns) live in static fields and are recomputed when custom.props values change. load must
 * run before the getters return configured values. writeProps and updatePropsInMemory change
 * values at runtime, writing the file first and then memory. Missing files or bad numbers fall
 * back to empty properties or defaults rather than failing.
 */
package com.eg.runtime;

import com.eg.agent.ExclusionRules;
import com.eg.agent.ux.VisitorDecorator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Holds the values of conf/config.props (collector link and naming) and conf/custom.props
 * (tracing options) and the settings derived from them. The folder comes from the agent
 * argument, else it is the conf folder beside the agent jar.
 */
public final class ConfigUtil {
    public static final String CONFIG_PROPS = "config.props";
    public static final String CUSTOM_PROPS = "custom.props";

    // URI patterns that are never traced, from EXCLUDED_PATTERNS and KEY_EXCLUDED_PATTERNS.
    public static List excludedPatterns = new ArrayList();
    /**
     * applyCustomSettings replaces these fields with new objects rather than editing them.
     */
    public static List keyExcludedPatterns = new ArrayList();
    // Key business transaction name -> URI pattern, from KEY_TRANSACTION_PATTERNS (name:pattern).
    public static Hashtable<String, String> keyTransactionPatterns = new Hashtable<String, String>();

    /**
     * Each Properties object is also the lock that load and updatePropsInMemory hold while
     * refilling it.
     */
    private static final Properties configProps = new Properties();
    private static final Properties customProps = new Properties();
    /**
     * Relative until load stores the absolute path of the chosen folder.
     */
    private static String confDir = "conf";
    private static List excludedChars = new ArrayList();
    private static volatile boolean agentReachable = false;
    private static volatile boolean unInitialize = false;

    private ConfigUtil() {
    }

    /**
     * Reads both files from the given folder, or from the conf folder beside the agent jar when
     * none is given.
     */
    public static void load(String folder) {
        // A null, empty or blank agent argument means no folder was given.
        if (folder == null || folder.trim().length() == 0) {
            folder = defaultConfDir();
        }
        confDir = new File(folder.trim()).getAbsolutePath();
        synchronized (configProps) {
            // Clearing first means a key deleted from the file is gone after a reload.
            configProps.clear();
            configProps.putAll(readProps(getConfigPropsPath()));
        }
        synchronized (customProps) {
            customProps.clear();
            customProps.putAll(readProps(getCustomPropsPath()));
        }
        // Derived settings are worked out only after both files are in, since getProperty looks in
        // both.
        applyCustomSettings();
        Log.logger.info("Loaded {} and {} from {}", CONFIG_PROPS, CUSTOM_PROPS, confDir);
    }

    private static String defaultConfDir() {
        try {
            // When the class comes from a jar, the URL is like
            // jar:file:/opt/agent/eg-agent.jar!/com/eg/runtime/ConfigUtil.class. The text between
            // the 9-character prefix and "!/" is URL-decoded (%20 becomes a space), giving
            // /opt/agent/conf here.
            URL url = ClassLoader.getSystemResource(ConfigUtil.class.getName().replace('.', '/') + ".class");
            String location = url == null ? null : url.toString();
            if (location != null && location.startsWith("jar:file:")) {
                String jarPath = URLDecoder.decode(location.substring(9, location.indexOf("!/")), "UTF-8");
                return new File(new File(jarPath).getParentFile(), "conf").getPath();
            }
        } catch (Exception e) {
            Log.logger.warn("Unable to find the folder of the agent jar {}", e);
        }
        // Reached when the class is not in a jar or the lookup fails; this path is relative to the
        // working directory.
        return "conf";
    }

    /**
     * A missing or unreadable file is logged and yields empty, or partly loaded, properties. The
     * stream is closed in either case.
     */
    static Properties readProps(String path) {
        Properties props = new Properties();
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            props.load(in);
        } catch (IOException e) {
            Log.logger.warn("Unable to read the properties file {} : {}", path, e.toString());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
        return props;
    }

    /**
     * config.props wins over custom.props for a key that both hold.
     */
    public static String getProperty(String key) {
        // Example: with X=1 in config.props and X=2 in custom.props, getProperty("X") returns "1".
        String value = configProps.getProperty(key);
        return value != null ? value : customProps.getProperty(key);
    }

    private static boolean getBoolean(String key) {
        String value = getProperty(key);
        // "true" or "yes" count in any case and with spaces around them; anything else, or a
        // missing key, is false.
        return value != null && (value.trim().equalsIgnoreCase("true") || value.trim().equalsIgnoreCase("yes"));
    }

    private static int getInt(String key, int defaultValue) {
        try {
            // A missing key (trim on null throws) or a non-number such as "abc" both give the
            // default.
            return Integer.parseInt(getProperty(key).trim());
        } catch (Exception e) {
            return defaultValue;
        }
    }

    // comma separated list of a key, entries trimmed and empty ones left out
    public static List<String> getList(String key) {
        List<String> list = new ArrayList<String>();
        String value = getProperty(key);
        if (value != null) {
            // Example: " a, ,b,,c " yields [a, b, c]. StringTokenizer skips adjacent commas and
            // the length check drops the blank entry.
            StringTokenizer tokens = new StringTokenizer(value, ",");
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();
                if (token.length() > 0) {
                    list.add(token);
                }
            }
        }
        return list;
    }

    private static void applyCustomSettings() {
        excludedChars = getList("EXCLUDED_CHARS");
        excludedPatterns = getList("EXCLUDED_PATTERNS");
        keyExcludedPatterns = getList("KEY_EXCLUDED_PATTERNS");
        Hashtable<String, String> patterns = new Hashtable<String, String>();
        // Entries without a colon, or starting with one, are dropped. Only the first colon splits,
        // so "Pay:/a:b" maps Pay to /a:b.
        for (String entry : getList("KEY_TRANSACTION_PATTERNS")) {
            int index = entry.indexOf(':');
            if (index > 0) {
                patterns.put(entry.substring(0, index).trim(), entry.substring(index + 1).trim());
            }
        }
        // The map is built aside and swapped in whole, so readers get either the old map or the
        // full new one.
        keyTransactionPatterns = patterns;
        ExclusionRules.reload();
        VisitorDecorator.reload();
    }

    /**
     * The JVM GUID that the collector gave this JVM: the eG_Component_GUID system property, else
     * COMPONENT_GUID of config.props.
     */
    public static String getJvmGuid() {
        // The system property wins. If it is empty, config.props is used, and a blank result from
        // either is returned as null.
        String guid = System.getProperty(ConfigKeys.COMPONENT_GUID_PROPERTY);
        if (guid == null || guid.length() == 0) {
            guid = getProperty(ConfigKeys.COMPONENT_GUID_KEY);
        }
        return guid == null || guid.trim().length() == 0 ? null : guid.trim();
    }

    public static String getComponentGuid() {
        return getJvmGuid();
    }

    public static ConfigMode getConfigMode() {
        try {
            // Matching ignores case, so "one" selects ONE; a missing key or unknown name gives
            // NONE.
            return ConfigMode.valueOf(getProperty("CONFIG_MODE").trim().toUpperCase());
        } catch (Exception e) {
            return ConfigMode.NONE;
        }
    }

    public static String getConfigPropsPath() {
        return new File(confDir, CONFIG_PROPS).getPath();
    }

    public static String getCustomPropsPath() {
        return new File(confDir, CUSTOM_PROPS).getPath();
    }

    public static List<String> getTrackedPropertyFiles() {
        return Arrays.asList(getConfigPropsPath(), getCustomPropsPath());
    }

    public static boolean isWritable(String path) {
        File file = new File(path);
        // A file not yet present counts as writable when its folder is. getAbsoluteFile gives a
        // bare file name the working directory as its parent instead of null.
        return file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile().canWrite();
    }

    /**
     * Sets the given keys in the file, keeping its other lines, and serves the new values at
     * once. Keys not yet in the file are appended under the comment, when there is one.
     */
    public static void writeProps(String path, HashMap props, String comment, boolean custom) {
        // The file is read and written in ISO-8859-1, the encoding Properties.load uses for
        // streams. A line whose key is pending becomes key=value; comments and other lines stay as
        // they are. Example: setting A=2 and B=5 in a file holding "A = 1" and "#A=0" gives "A=2"
        // and "#A=0", then "# comment" and "B=5".
        List<String> lines = new ArrayList<String>();
        HashMap pending = new HashMap(props);
        try {
            File file = new File(path);
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.ISO_8859_1));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String trimmed = line.trim();
                        int index = trimmed.indexOf('=');
                        // A line that starts with '=' or has none gets no key. Once a key is
                        // replaced it leaves pending, so later duplicate lines of it keep their
                        // old text.
                        String key = index > 0 ? trimmed.substring(0, index).trim() : null;
                        if (key != null && !trimmed.startsWith("#") && pending.containsKey(key)) {
                            line = key + "=" + pending.remove(key);
                        }
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            }
            if (!pending.isEmpty() && comment != null) {
                lines.add("# " + comment);
            }
            for (Iterator it = pending.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                lines.add(entry.getKey() + "=" + entry.getValue());
            }
            // The whole file is written back (created if absent), each line ending with the
            // platform separator.
            Writer writer = new OutputStreamWriter(new java.io.FileOutputStream(file), StandardCharsets.ISO_8859_1);
            try {
                for (String line : lines) {
                    writer.write(line);
                    writer.write(System.getProperty("line.separator"));
                }
            } finally {
                writer.close();
            }
            Log.logger.info("Updated {} with {}", path, props);
        } catch (IOException e) {
            Log.logger.warn("Unable to update the properties file {} {}", path, e);
        }
        // Memory is updated even when writing failed, so the new values apply to this run either
        // way; custom=true targets custom.props.
        updatePropsInMemory(props, !custom);
    }

    /**
     * Serves the given values without touching the files: config.props values when configFile is
     * true, else custom.props values, whose derived settings are worked out again.
     */
    public static void updatePropsInMemory(HashMap props, boolean configFile) {
        Properties target = configFile ? configProps : customProps;
        synchronized (target) {
            for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                // Null keys or values are skipped, since a HashMap allows them but Properties, a
                // Hashtable, rejects them.
                if (entry.getKey() != null && entry.getValue() != null) {
                    target.put(entry.getKey().toString(), entry.getValue().toString());
                }
            }
        }
        if (!configFile) {
            applyCustomSettings();
        }
    }

    public static void setAgentReachable(boolean reachable) {
        agentReachable = reachable;
    }

    public static void setOffloadConnected(boolean connected) {
        OffloadState.getInstance().setOffloadConnected(connected);
    }

    public static void setUnInitialize(boolean value) {
        unInitialize = value;
    }

    public static List getExcludedChars() {
        return excludedChars;
    }

    public static boolean isCaptureHeaders() {
        return getBoolean("CAPTURE_HEADERS");
    }

    public static boolean isCaptureCookies() {
        return getBoolean("CAPTURE_COOKIES");
    }

    public static String getRemoteAddressHeader() {
        String header = getProperty("REMOTE_ADDRESS_HEADER");
        // A missing or blank header setting yields the string "None".
        return header == null || header.trim().length() == 0 ? "None" : header.trim();
    }

    public static int getUriDepth() {
        return getInt("URI_DEPTH", 3);
    }

    public static int getMaxQueryLength() {
        return getInt("MAX_QUERY_LENGTH", 1000);
    }

    public static int getStackTraceDepth() {
        return getInt("STACK_TRACE_DEPTH", 10);
    }

    public static int getMaxDiscoveryRequests() {
        return getInt("MAX_DISCOVERY_REQUESTS", 10);
    }
}
