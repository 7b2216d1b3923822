/*
 * Prepares the agent's settings for a test, captures what a piece of work prints to standard
 * error, and plants MBeans in the platform MBean server. load copies config.props and custom.props
 * from ../conf into the given folder and appends the changes to config.props. It then loads the
 * folder through ConfigUtil and the offload settings through BtmSettings, in that order. stand
 * registers a DynamicMBean whose only working call is getAttribute, answered from a map built from
 * name and value pairs.
 */
package com.eg.runtime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * The agent's settings for a test (the shipped conf folder copied, some values changed), what the
 * agent logs meanwhile, and MBeans that stand in for a server's.
 */
final class Settings {
    private Settings() {
    }

    /**
     * Files.copy is called without REPLACE_EXISTING, so the folder must not already hold either
     * file or a FileAlreadyExistsException is thrown; each change becomes its own line after the
     * shipped ones.
     */
    static void load(Path folder, String... changes) throws IOException {
        for (String name : new String[]{"config.props", "custom.props"}) {
            Files.copy(Path.of("../conf", name), folder.resolve(name));
        }
        Files.write(folder.resolve("config.props"), List.of(changes), StandardOpenOption.APPEND);
        ConfigUtil.load(folder.toString());
        BtmSettings.loadOffloadConfigs();
    }

    /**
     * System.err is process-wide, so output from other threads during work is captured too; the
     * old stream comes back even if work throws, but then the exception propagates and the
     * captured text is not returned.
     */
    static String log(Runnable work) {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true));
        try {
            work.run();
        } finally {
            System.setErr(err);
        }
        return out.toString();
    }

    // an MBean of that name in the platform MBean server, with the given attribute names and values
    static void stand(String name, Object... attributes) throws Exception {
        Map<String, Object> values = new HashMap<>();
        // Arguments alternate name and value, so ("Port", 8080, "Up", true) gives {Port=8080,
        // Up=true}; an odd count throws ArrayIndexOutOfBoundsException, a non-String name throws
        // ClassCastException, and a repeated name keeps its last value.
        for (int i = 0; i < attributes.length; i += 2) {
            values.put((String) attributes[i], attributes[i + 1]);
        }
        ManagementFactory.getPlatformMBeanServer().registerMBean(new DynamicMBean() {
            public Object getAttribute(String attribute) throws AttributeNotFoundException {
                // containsKey rather than a null check, so an attribute given a null value returns
                // null instead of being reported missing.
                if (!values.containsKey(attribute)) {
                    throw new AttributeNotFoundException(attribute);
                }
                return values.get(attribute);
            }

            public void setAttribute(Attribute attribute) {
            }

            public AttributeList getAttributes(String[] attributes) {
                return new AttributeList();
            }

            public AttributeList setAttributes(AttributeList attributes) {
                return attributes;
            }

            public Object invoke(String action, Object[] params, String[] signature) {
                return null;
            }

            public MBeanInfo getMBeanInfo() {
                return new MBeanInfo(name, null, null, null, null, null);
            }
        }, new ObjectName(name));
    }
}
