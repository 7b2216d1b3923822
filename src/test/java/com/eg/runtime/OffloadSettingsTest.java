/*
 * Writes config.props through TestConf, parses it with loadOffloadConfigs and reads the results
 * back through BtmSettings' getters. The second test loads two files in turn. Keys missing from
 * the second file do not keep the values the first file set, and values out of range are replaced.
 */
package com.eg.runtime;

import static com.eg.runtime.BtmSettings.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * BtmSettings.loadOffloadConfigs on config.props with some lines changed.
 */
class OffloadSettingsTest {
    @TempDir
    Path dir;

    @Test
    void readsCollectorLinkNamesAndIgnoreLists() throws Exception {
        // External URLs are separated by "~|~". A "#" after a URL is followed by the codes ignored
        // for that URL alone.
        TestConf.load(dir, String.join("\n", "AGENT_IP=127.0.0.2", "AGENT_CONTAINER_IP=127.0.0.2", "AGENT_PORT=23456",
                "AGENT_SOCKET_TIMEOUT=4500", "APPLICATION_NAME=Shop", "TIER_NAME=Web", "NODE_ID=7", "TRANSMIT_WORKERS=2",
                "EVENT_QUEUE_CAPACITY=50", "UUID_CAPACITY=20000",
                "IGNORE_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_RESPONSE_CODE=404, 500-502, 599-598, abc",
                "IGNORE_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_EXTERNAL_URL=http://pay.example/api#503~|~http://cdn.example"));
        // Must follow TestConf.load, because the getters return only what this parse stored.
        loadOffloadConfigs();

        assertEquals("127.0.0.2", getCollectorIp());
        assertEquals(23456, getCollectorPort());
        assertEquals(4500, getSocketTimeout());
        assertEquals("Shop/Web/7", getApplicationName() + "/" + getTierName() + "/" + getNodeId());
        assertEquals(2, getTransmitWorkers());
        assertEquals(50, getOffloadQueueCapacity());
        assertEquals(20000, getUuidCapacity());
        // codes and inclusive ranges; a reversed range and text are skipped
        assertTrue(isStatusCodeIgnored(404) && isStatusCodeIgnored(501));
        // 503 lies outside every range, and 598 appears only in the reversed range 599-598, which
        // is skipped.
        assertFalse(isStatusCodeIgnored(503) || isStatusCodeIgnored(598));
        // an exact URL (query left out) ignores only its own codes, a URL it contains all codes,
        // any other URL the global codes
        assertTrue(isOutboundCallIgnored("http://pay.example/api?id=1", 503));
        // 404 is ignored globally, but not for this exact URL, whose own list holds only 503.
        assertFalse(isOutboundCallIgnored("http://pay.example/api", 404));
        assertTrue(isOutboundCallIgnored("http://cdn.example/img/a.png", 500));
        // Both other.example calls fall back to the global codes: 404 is in them and 503 is not.
        assertTrue(isOutboundCallIgnored("http://other.example/", 404));
        assertFalse(isOutboundCallIgnored("http://other.example/", 503));
    }

    @Test
    void valuesOutOfRangeFallBackWhenTheFileIsLoadedAgain() throws Exception {
        // This first load turns marking of outbound HTTP errors off and ignores 404.
        TestConf.load(dir, "AGENT_PORT=23456\nMARK_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_4XX_ABOVE=false\n"
                + "IGNORE_OUTBOUND_HTTP_CALLS_AS_ERROR_FOR_RESPONSE_CODE=404");
        loadOffloadConfigs();
        assertFalse(isMarkOutboundHttpErrors());

        // The eG_Service_Name property is set only around this load. It takes the place of
        // APPLICATION_NAME=none, giving "Billing", while TIER_NAME=none gives "MyTier".
        System.setProperty("eG_Service_Name", "Billing");
        TestConf.load(dir, String.join("\n", "AGENT_PORT=1024", "AGENT_SOCKET_TIMEOUT=500", "APPLICATION_NAME=none",
                "TIER_NAME=none", "TRANSMIT_WORKERS=0", "EVENT_QUEUE_CAPACITY=-1", "UUID_CAPACITY=5000"));
        loadOffloadConfigs();
        System.clearProperty("eG_Service_Name");
        // Port 1024 is not taken, so the collector port keeps the 23456 the first load set.
        assertEquals(23456, getCollectorPort());
        // A socket timeout of 500 becomes 1000, 0 workers become 5, a capacity of -1 becomes
        // 100000, and a UUID capacity of 5000 becomes 10000.
        assertEquals(1000, getSocketTimeout());
        assertEquals("Billing/MyTier", getApplicationName() + "/" + getTierName());
        assertEquals(5, getTransmitWorkers());
        assertEquals(100000, getOffloadQueueCapacity());
        assertEquals(10000, getUuidCapacity());
        // Both keys are absent from the second file, so marking is on again and 404 is no longer
        // ignored.
        assertTrue(isMarkOutboundHttpErrors());
        assertFalse(isStatusCodeIgnored(404));
    }
}
