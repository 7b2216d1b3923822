/*
 * A timer task that, on each run, compares every tracked property file's modification time with
 * the one it saw on the previous run and reads a changed file back into the in-memory properties;
 * a change to the main config file also reloads the offload settings.
 */
package com.eg.runtime;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

/**
 * Reloads each tracked property file whose time stamp changed since the last run.
 */
public class PropertyFileTask extends TimerTask {
    private final Map<String, Long> stamps = new HashMap<String, Long>();

    public void run() {
        try {
            for (String path : ConfigUtil.getTrackedPropertyFiles()) {
                long modified = new File(path).lastModified();
                Long known = stamps.put(path, modified);
                // The first run only records each stamp, so a file is reloaded only when a later
                // run sees a different value; for a deleted file lastModified gives 0, which
                // counts as one change.
                if (known == null || known.longValue() == modified) {
                    continue;
                }
                Log.LOGGER.info("Property file {} changed, reloading it", path);
                boolean configFile = path.equals(ConfigUtil.getConfigPropsPath());
                ConfigUtil.updatePropsInMemory(new HashMap(ConfigUtil.readProps(path)), configFile);
                if (configFile) {
                    BtmSettings.loadOffloadConfigs();
                }
            }
        } catch (Exception e) {
            Log.LOGGER.warn("Exception while checking the tracked property files {}", e);
        }
    }
}
