/*
 * Runs a leader, a broker and two workers, with one backup per page and the leader checking
 * backups every second, and checks the steps in order. A registered node that never answers turns
 * DOWN, a page's backup takes over when its primary closes, and the broker leads once the leader
 * closes. Order 3 depends on the page drawn at order 2, its LAST_ID_ of 600, and the
 * already-closed primary.
 */
package cn.com.drabevia.adps;

import static cn.com.drabevia.adps.AdpsTestSupport.addDrawCommand;
import static cn.com.drabevia.adps.AdpsTestSupport.queryValue;
import static cn.com.drabevia.adps.AdpsTestSupport.startNode;
import static cn.com.drabevia.adps.AdpsTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.com.drabevia.adps.entity.PageWorkerInfo;
import cn.com.drabevia.adps.network.AdpsPeer;

import java.sql.Timestamp;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 8-10: heartbeats, page backups with primary failover, and leader failover.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdpsFailoverTest {
    private static final String BROKERS = "127.0.0.1:8920,127.0.0.1:8921";
    private AdpsInstance leader;
    private AdpsInstance broker;
    private AdpsInstance firstWorker;
    private AdpsInstance secondWorker;
    private String tables;

    @BeforeAll
    void startCluster() throws Exception {
        leader = startNode("127.0.0.1:8920", BROKERS, c -> {
            // Both brokers get numBackups 1, but only the leader checks backups every second.
            c.setNumBackups(1);
            c.setCheckBackupsInterval(1);
        });
        broker = startNode("127.0.0.1:8921", BROKERS, c -> c.setNumBackups(1));
        firstWorker = startNode("127.0.0.1:8922", BROKERS, c -> { });
        secondWorker = startNode("127.0.0.1:8923", BROKERS, c -> { });
        addDrawCommand(firstWorker);
        addDrawCommand(secondWorker);
        tables = broker.getLeaderIgniteClientAddress();
    }

    @Test
    @Order(1)
    void nodeThatStopsAnsweringTurnsDown() throws Exception {
        // A bare peer registers a fake node at 8929 that nothing serves, so every heartbeat to it
        // fails.
        JSONObject args = new JSONObject().put("adpsId", "silent").put("adpsAddress", "127.0.0.1:8929")
                .put("serverName", "silent").put("startTimestamp", new Timestamp(System.currentTimeMillis()).toString());
        // An address outside the broker list is registered with the WORKER role.
        assertEquals("WORKER", new AdpsPeer(8928).getConnection("127.0.0.1:8920").send("register", args)
                .getString("role"));
        waitFor("the silent node to turn DOWN", 30,
                () -> "DOWN".equals(queryValue(tables,
                        "select STATE_ from adps_info where ADPS_ID_ = 'silent'")));
    }

    @Test
    @Order(2)
    void backupTakesOverThePageAndGoesOnFromLastIdPlusFivePercent() throws Exception {
        PageWorkerInfo info = broker.getPageWorkerInfoById(null);
        // The cluster chooses which worker is primary, so the test works out both roles from the
        // page's worker address.
        boolean firstIsPrimary = info.getWorkerAddress().equals(firstWorker.getAdpsAddress());
        AdpsInstance primary = firstIsPrimary ? firstWorker : secondWorker;
        AdpsInstance backup = firstIsPrimary ? secondWorker : firstWorker;
        assertEquals(100L, broker.sendPageWorker(info, "draw", new JSONObject().put("count", 100))
                .getLong("lastRecordId"));
        // The equality check expects the backup's id to be the only entry in BACKUP_ADPS_IDS_.
        waitFor("a backup listed in page_info", 60, () -> backup.getAdpsId().equals(queryValue(tables,
                "select BACKUP_ADPS_IDS_ from page_info where PAGE_ID_ = ?", info.getPageId())));

        primary.close();
        waitFor("the backup to become primary", 60, () -> backup.getAdpsId().equals(queryValue(tables,
                "select PRIMARY_ADPS_ID_ from page_info where PAGE_ID_ = ?", info.getPageId())));
        PageWorkerInfo moved = broker.getPageWorkerInfoById(100L);
        assertEquals(backup.getAdpsAddress(), moved.getWorkerAddress());
        assertEquals("record 100", backup.getPageIgniteByPageId(info.getPageId()).cache("adps").get(100L));
        // After the takeover the next id is 600, which is the primary's last id 100 plus 5% of the
        // default idBlockSize 10000.
        assertEquals(600L, broker.sendPageWorker(moved, "draw", null).getLong("lastRecordId"));
    }

    @Test
    @Order(3)
    void brokerTakesOverWhenTheLeaderGoes() throws Exception {
        leader.close();
        waitFor("the broker to lead", 60, () -> broker.isOfLeader() && broker.getState() == AdpsState.STARTED);
        // The tables move with leadership, so their address is fetched again from the new leader.
        tables = broker.getLeaderIgniteClientAddress();
        assertEquals(broker.getAdpsId(), queryValue(tables, "select ADPS_ID_ from adps_info where OF_LEADER_ = true and STATE_ = 'UP'"));
        assertEquals("DOWN", queryValue(tables, "select STATE_ from adps_info where ADPS_ID_ = ?", leader.getAdpsId()));
        // The page's LAST_ID_ of 600 has carried over into the new leader's tables.
        assertEquals(600L, queryValue(tables, "select LAST_ID_ from page_info"));
        PageWorkerInfo info = broker.getPageWorkerInfoById(600L);
        // 600 plus 8000 draws gives 8600.
        assertEquals(8600L, broker.sendPageWorker(info, "draw", new JSONObject().put("count", 8000))
                .getLong("lastRecordId"));

        // page 1 is past pageUseAgeRate: the new leader's page goes on after the pages in page_info
        PageWorkerInfo created = broker.getPageWorkerInfoById(null);
        // The new page follows page 1, so its range starts at 10001 and its first draw returns
        // 10001.
        assertEquals(2L, created.getPageId());
        assertEquals(10001L, broker.sendPageWorker(created, "draw", null).getLong("lastRecordId"));
        // Page 1 still serves id 8600 and goes on from it with 8601.
        assertEquals(8601L, broker.sendPageWorker(broker.getPageWorkerInfoById(8600L), "draw", null)
                .getLong("lastRecordId"));
    }
}
