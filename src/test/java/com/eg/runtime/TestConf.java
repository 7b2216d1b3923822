/*
 * Writes the shipped config.props with the given text appended, and a copy of the shipped
 * custom.props, into dir, then loads dir through ConfigUtil; both writes replace files already
 * there.
 */
package com.eg.runtime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the shipped custom.props and config.props with lines added (a later line wins).
 */
public final class TestConf {
    /**
     * The conf folder beside the working directory, read again on each load.
     */
    public static final Path SHIPPED = Path.of(System.getProperty("user.dir")).resolveSibling("conf");

    private TestConf() {
    }

    public static void load(Path dir, String configLines) throws IOException {
        Files.writeString(dir.resolve("config.props"), Files.readString(SHIPPED.resolve("config.props")) + configLines + "\n");
        Files.write(dir.resolve("custom.props"), Files.readAllBytes(SHIPPED.resolve("custom.props")));
        ConfigUtil.load(dir.toString());
    }
}
