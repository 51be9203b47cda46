package cn.com.drabevia.adps;

import static cn.com.drabevia.adps.AdpsTestSupport.startNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Jobs 2 and 12 when the start fails or is cut short: awaitReady() and close() return, the node is STOPPED.
 */
class AdpsStartStopTest {

    @Test
    void failedStartEndsTheWait() throws Exception {
        // the brokers' Ignite discovery ports are all taken, so the leader's Ignite cannot start
        List<ServerSocket> taken = new ArrayList<>();
        try {
            for (int port = 47500; port <= 47510; port++) {
                taken.add(new ServerSocket(port));
            }
            AdpsInstance node = assertTimeoutPreemptively(Duration.ofSeconds(60),
                    () -> startNode("127.0.0.1:8950", "127.0.0.1:8950", c -> { }));
            assertEquals(AdpsState.STOPPED, node.getState());
        } finally {
            for (ServerSocket socket : taken) {
                socket.close();
            }
        }
    }

    @Test
    void closeDuringTheStartStops() throws Exception {
        AdpsConfiguration configuration = new AdpsConfiguration();
        configuration.setAdpsAddress("127.0.0.1:8951");
        configuration.setBrokerAddresses("127.0.0.1:8951");
        AdpsInstance node = new AdpsInstance(configuration);
        Thread.sleep(300);
        assertTimeoutPreemptively(Duration.ofSeconds(60), node::close);
        assertEquals(AdpsState.STOPPED, node.getState());
    }
}
