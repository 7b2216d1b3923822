/*
 * Runs once at JVM start as the agent entry point and does startup in a fixed order. It loads the
 * configuration folder, starts file tracking and server discovery, and starts the daemon
 * connection checker in discovery state. It then opens JDK networking packages and registers a
 * retransforming class transformer. JDK classes loaded before the transformer existed are
 * retransformed so they get hooks too. Any failure is logged and swallowed, so the application
 * itself still starts.
 */
package com.eg.runtime;

import com.eg.agent.AgentTransformer;
import com.eg.jtm.discovery.DiscoveryHelper;
import com.eg.jtm.discovery.DiscoverySettings;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Starts the agent: java -javaagent:eg-agent.jar[=conf folder] ...
 */
public final class AgentPremain {
    private AgentPremain() {
    }

    public static void premain(String args, Instrumentation inst) {
        try {
            // These defaults are set before anything logs, because the SLF4J simple logger reads
            // its system properties when it starts; a value given with -D is kept.
            setDefault("org.slf4j.simpleLogger.log.eG.BTM.instrument", "warn");
            setDefault("org.slf4j.simpleLogger.showDateTime", "true");
            setDefault("org.slf4j.simpleLogger.dateTimeFormat", "yyyy-MM-dd HH:mm:ss.SSS");
            // This must come first: the discovery.props path below is built from the folder this
            // call settles.
            ConfigUtil.load(args);
            BtmSettings.loadOffloadConfigs();
            PropertyFileTracker.start();
            UuidPool.getInstance();

            DiscoverySettings settings = DiscoverySettings.getInstance();
            settings.readInstanceProperties();
            settings.readDiscoveryFlags();
            settings.logSettings();
            // a configured port and type stand unless server discovery is turned on
            if (settings.isConfigured() && !settings.isDiscoveryEnabled()) {
                settings.forceManualDiscovery();
            }
            // discovery.props sits beside config.props. A missing file gives empty properties, so
            // nothing is stored. Every pair is handed to DiscoveryHelper before its thread starts.
            Properties serverTypes = ConfigUtil.readProps(new File(new File(ConfigUtil.getConfigPropsPath()).getParentFile(), "discovery.props").getPath());
            for (String key : serverTypes.stringPropertyNames()) {
                DiscoveryHelper.storeDiscoveryDetails(key, serverTypes.getProperty(key));
            }
            new DiscoveryHelper().start();

            // requests fill the discovery details until the collector accepts this JVM
            BtmSettings.setOffloadMode(OffLoadMode.OFFLOAD_DISCOVERY);
            AgentConnectionChecker checker = AgentConnectionChecker.getInstance();
            checker.setState(AgentState.DISCOVERY);
            Thread checkerThread = new Thread(checker, "eGBTM_Connection_Checker");
            checkerThread.setDaemon(true);
            checkerThread.start();

            openModules(inst);
            inst.addTransformer(new AgentTransformer(), true);
            List<Class<?>> loaded = new ArrayList<Class<?>>();
            // Only classes listed in JDK_CLASSES that the JVM allows to modify are gathered. They
            // were loaded before the transformer was added and would otherwise keep their unhooked
            // bytecode.
            for (Class<?> type : inst.getAllLoadedClasses()) {
                if (AgentTransformer.JDK_CLASSES.contains(type.getName()) && inst.isModifiableClass(type)) {
                    loaded.add(type);
                }
            }
            if (!loaded.isEmpty()) {
                inst.retransformClasses(loaded.toArray(new Class<?>[loaded.size()]));
            }
            Log.logger.info("eG BTM agent started with {}, JDK classes instrumented again: {}", ConfigUtil.getConfigPropsPath(), loaded);
        } catch (Throwable t) {
            // Throwable, errors included, ends here, so a startup failure is only logged and the
            // JVM goes on.
            Log.logger.error("eG BTM agent failed to start {}", t);
        }
    }

    /**
     * Values given on the command line win over these defaults.
     */
    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) {
            System.setProperty(key, value);
        }
    }

    /**
     * On Java 9 and later, lets the tracer read the JDK's URL connection internals (the GUID
     * header goes on before the request is sent).
     */
    private static void openModules(Instrumentation inst) {
        // The module API is reached by reflection so the agent still loads on Java 8. On later
        // versions it opens java.net and the two sun.net.www packages of java.base (the module of
        // Object) to the agent's module.
        try {
            Class<?> moduleClass = Class.forName("java.lang.Module");
            Method getModule = Class.class.getMethod("getModule");
            Set<Object> agent = Collections.singleton(getModule.invoke(AgentPremain.class));
            Map<String, Set<Object>> opens = new HashMap<String, Set<Object>>();
            for (String name : new String[]{"java.net", "sun.net.www", "sun.net.www.protocol.http"}) {
                opens.put(name, agent);
            }
            Method redefineModule = Instrumentation.class.getMethod("redefineModule", moduleClass, Set.class, Map.class, Map.class, Set.class, Map.class);
            redefineModule.invoke(inst, getModule.invoke(Object.class), Collections.emptySet(), Collections.emptyMap(), opens,
                    Collections.emptySet(), Collections.emptyMap());
        } catch (ClassNotFoundException e) {
            // Java 8 has no modules
        } catch (Exception e) {
            Log.logger.warn("Unable to open the JDK's URL connection classes to the agent {}", e.toString());
        }
    }
}
