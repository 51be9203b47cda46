/*
 * Checks AdpsConfiguration alone, without starting any node. Each setter given an out-of-range
 * value reads back at its bound, a broker address list resolves into a set of host:port strings,
 * and setting the node address also sets its port.
 */
package cn.com.drabevia.adps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Job 1: settings are clamped into their ranges and addresses resolve with the default port.
 */
class AdpsConfigurationTest {

    @Test
    void settersClampIntoTheirRanges() {
        AdpsConfiguration low = new AdpsConfiguration();
        // Lower bounds: 0.05 becomes 0.1, 0 becomes 1, 10 becomes 30, 500 becomes 10000, 10
        // becomes 64 and -1 becomes 0.
        low.setBrokerRatio(0.05);
        low.setHeartBeatInterval(0);
        low.setCheckPageExtinctionInterval(10);
        low.setIdBlockSize(500);
        low.setIgniteMemSize(10);
        low.setNumBackups(-1);
        low.setPageUseAgeRate(0.5);
        assertEquals(0.1, low.getBrokerRatio());
        assertEquals(1, low.getHeartBeatInterval());
        assertEquals(30, low.getCheckPageExtinctionInterval());
        assertEquals(10000, low.getIdBlockSize());
        assertEquals(64, low.getIgniteMemSize());
        assertEquals(0, low.getNumBackups());
        // The raised pageUseAgeRate is checked against a band rather than an exact value.
        assertTrue(low.getPageUseAgeRate() > 0.7 && low.getPageUseAgeRate() < 0.71);

        AdpsConfiguration high = new AdpsConfiguration();
        high.setBrokerRatio(0.5);
        // Upper bounds: 11 and 99 both become 10, 200 becomes 120, 2048 becomes 1024, 0.5 becomes
        // 0.4 and 0.95 becomes 0.9; idBlockSize keeps 50000.
        high.setCheckBackupsInterval(11);
        high.setCycleRetryInterval(99);
        high.setCheckPageExtinctionInterval(200);
        high.setIdBlockSize(50000);
        high.setIgniteMemSize(2048);
        high.setPageUseAgeRate(0.95);
        assertEquals(0.4, high.getBrokerRatio());
        assertEquals(10, high.getCheckBackupsInterval());
        assertEquals(10, high.getCycleRetryInterval());
        assertEquals(120, high.getCheckPageExtinctionInterval());
        assertEquals(50000, high.getIdBlockSize());
        assertEquals(1024, high.getIgniteMemSize());
        assertEquals(0.9, high.getPageUseAgeRate());
    }

    @Test
    void brokerAddressesTakeTheDefaultPortAndRefuseBadInput() throws AdpsException {
        // Entries are trimmed, a missing or empty port becomes 8890, and the result is a set.
        assertEquals(Set.of("a:8890", "b:9", "c:8890"), AdpsConfiguration.resolveBrokerAddresses(" a, b:9 ,c: "));
        // One bad entry, here with two colons, refuses the whole list.
        assertThrows(AdpsException.class, () -> AdpsConfiguration.resolveBrokerAddresses("a, a:b:c"));
        assertThrows(AdpsException.class, () -> AdpsConfiguration.resolveBrokerAddresses(null));
    }

    @Test
    void adpsAddressSetsThePort() {
        AdpsConfiguration configuration = new AdpsConfiguration();
        configuration.setAdpsAddress("127.0.0.1:9001");
        assertEquals("127.0.0.1:9001", configuration.getAdpsAddress());
        assertEquals(9001, configuration.getAdpsPort());
        // resolveAdpsAddress adds the default port to a bare host without changing the configured
        // port.
        assertEquals("host:8890", configuration.resolveAdpsAddress("host"));
        assertEquals(9001, configuration.getAdpsPort());
        configuration.setAdpsAddress(null);
        assertNull(configuration.getAdpsAddress());
    }
}
