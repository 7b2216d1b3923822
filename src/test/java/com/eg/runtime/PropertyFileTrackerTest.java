/*
 * Runs PropertyFileTracker's task directly to show that edits to custom.props and config.props
 * take effect on the next run once the files' modification stamps change. A value put only into
 * memory lasts until that happens.
 */
package com.eg.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eg.agent.ExclusionRules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The task that PropertyFileTracker runs every minute, run here by the test at once.
 */
class PropertyFileTrackerTest {
    @TempDir
    Path dir;

    /**
     * Moves the modification time 2 s past its old value, so the task sees the file as changed
     * even where time stamps are coarse.
     */
    private static void append(Path file, String lines) throws Exception {
        long stamp = file.toFile().lastModified();
        Files.writeString(file, Files.readString(file) + lines + "\n");
        file.toFile().setLastModified(stamp + 2000);
    }

    @Test
    void changedFilesAreServedAtTheNextCheck() throws Exception {
        TestConf.load(dir, "");
        BtmSettings.loadOffloadConfigs();
        // The task is read from the tracker's field and run on the test thread, not on the
        // tracker's schedule.
        PropertyFileTask task = PropertyFileTracker.task;
        task.run();
        // a value served from memory only stands while the files keep their time stamps
        ConfigUtil.updatePropsInMemory(new HashMap<>(Map.of("TFT_ENABLED", "true")), false);
        // No file has changed, so this run keeps TFT_ENABLED as set in memory.
        task.run();
        assertTrue(TftSettings.isEnabled());
        assertFalse(ExclusionRules.isExcluded("com/acme/shop/Cart"));

        // The excluded package is given with dots, while isExcluded is asked with a
        // slash-separated class name.
        append(dir.resolve("custom.props"), "TFT_ENABLED=false\nEXCLUDED_PACKAGES=com.acme.\nEXCLUDED_PATTERNS=*.pdf");
        append(dir.resolve("config.props"), "AGENT_SOCKET_TIMEOUT=7000");
        task.run();
        assertFalse(TftSettings.isEnabled());
        assertTrue(ExclusionRules.isExcluded("com/acme/shop/Cart"));
        assertEquals(List.of("*.pdf"), ConfigUtil.excludedPatterns);
        // The value appended to config.props reaches BtmSettings on the same run as the
        // custom.props changes.
        assertEquals(7000, BtmSettings.getSocketTimeout());
    }
}
