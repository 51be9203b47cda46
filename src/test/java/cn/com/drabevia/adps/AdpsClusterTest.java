/*
 * Runs one leader, one broker and one worker, started once for the whole class, and checks them in
 * @Order order because each step depends on the state the previous one left. The page handed out
 * at order 2 is drawn from at order 3, its ids are run to the end at order 4, looked up at order 5
 * and read through Ignite at order 6. Closing the worker at order 7 must come last. The leader's
 * tables are read through the thin-client address kept in tables.
 */
package cn.com.drabevia.adps;

import static cn.com.drabevia.adps.AdpsTestSupport.addDrawCommand;
import static cn.com.drabevia.adps.AdpsTestSupport.query;
import static cn.com.drabevia.adps.AdpsTestSupport.queryValue;
import static cn.com.drabevia.adps.AdpsTestSupport.startNode;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.com.drabevia.adps.entity.PageWorkerInfo;
import cn.com.drabevia.adps.network.AdpsPeer;
import cn.com.drabevia.adps.network.IAdpsConnection;

import java.util.List;

import org.apache.ignite.Ignition;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 2-7 and 12 on a leader, a broker and a worker in one JVM.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdpsClusterTest {
    /**
     * The space after the comma is allowed because resolveBrokerAddresses trims each entry.
     */
    private static final String BROKERS = "127.0.0.1:8910, 127.0.0.1:8911";
    private AdpsInstance leader;
    private AdpsInstance broker;
    private AdpsInstance worker;
    /**
     * Thin-client address of the leader's Ignite, which holds adps_info and page_info.
     */
    private String tables;

    @BeforeAll
    void startCluster() throws Exception {
        // startNode blocks until each node is ready, so the leader is up before the broker and the
        // worker register.
        leader = startNode("127.0.0.1:8910", BROKERS, c -> { });
        broker = startNode("127.0.0.1:8911", BROKERS, c -> { });
        worker = startNode("127.0.0.1:8912", BROKERS, c -> { });
        // Only the worker gets draw, because pages are placed on workers and page commands are
        // sent there.
        addDrawCommand(worker);
        tables = broker.getLeaderIgniteClientAddress();
    }

    @Test
    @Order(1)
    void rolesComeFromTheBrokerList() {
        assertTrue(leader.isOfLeader() && leader.isOfBroker());
        assertTrue(broker.isOfBroker() && !broker.isOfLeader());
        assertFalse(worker.isOfBroker() || worker.isOfLeader());
        assertEquals(List.of(AdpsState.STARTED, AdpsState.STARTED, AdpsState.STARTED),
                List.of(leader.getState(), broker.getState(), worker.getState()));
        // All three nodes have registered UP rows in adps_info.
        assertEquals(3L, queryValue(tables, "select count(*) from adps_info where STATE_ = 'UP'"));
    }

    @Test
    @Order(1)
    void configurationWithoutAddressesIsRefused() throws Exception {
        AdpsConfiguration noAddress = new AdpsConfiguration();
        noAddress.setBrokerAddresses(BROKERS);
        assertThrows(AdpsException.class, () -> new AdpsInstance(noAddress));
        AdpsConfiguration noBrokers = new AdpsConfiguration();
        noBrokers.setAdpsAddress("127.0.0.1:8919");
        assertThrows(AdpsException.class, () -> new AdpsInstance(noBrokers));
    }

    @Test
    @Order(1)
    void claimLeaderPrefersLegalBrokersThenEarlierStart() throws Exception {
        // A bare peer on 8918, which is not a node, sends claimLeader as a stranger with id
        // "other".
        AdpsPeer peer = new AdpsPeer(8918);
        IAdpsConnection toBroker = peer.getConnection("127.0.0.1:8911");
        IAdpsConnection toWorker = peer.getConnection("127.0.0.1:8912");
        String early = "1970-01-02 00:00:00.0";
        String late = "2999-01-01 00:00:00.0";
        // The broker accepts a listed claimant only if it started earlier than the current leader
        // and refuses an unlisted one even with an early start.
        assertEquals("ACCEPT", claim(toBroker, "127.0.0.1:8910", early));
        assertEquals("REJECT", claim(toBroker, "127.0.0.1:8910", late));
        assertEquals("REJECT", claim(toBroker, "127.0.0.1:8917", early));
        // The worker accepts a listed claimant even with a late start, but weighs an unlisted one
        // by its start time.
        assertEquals("ACCEPT", claim(toWorker, "127.0.0.1:8910", late));
        assertEquals("ACCEPT", claim(toWorker, "127.0.0.1:8917", early));
        assertEquals("REJECT", claim(toWorker, "127.0.0.1:8917", late));
    }

    /**
     * Sends one claimLeader with the given address and start time and returns the opinion string
     * from the answer.
     */
    private static String claim(IAdpsConnection connection, String address, String startTimestamp)
            throws AdpsException {
        JSONObject args = new JSONObject().put("adpsId", "other").put("adpsAddress", address)
                .put("startTimestamp", startTimestamp);
        return connection.send("claimLeader", args).getString("opinion");
    }

    @Test
    @Order(2)
    void pageIsCreatedRecordedAndHandedOutAgain() throws Exception {
        // The first null request creates a page, and it lands on the worker because startNode
        // turns off useBrokerAsWorker.
        PageWorkerInfo info = broker.getPageWorkerInfoById(null);
        assertEquals("127.0.0.1:8912", info.getWorkerAddress());
        List<?> row = query(tables, "select START_ID_, END_ID_, PRIMARY_ADPS_ID_, STATE_ from page_info where PAGE_ID_ = ?",
                info.getPageId()).get(0);
        // The new page covers ids 1 to 10000, the default idBlockSize, and the worker is its
        // primary.
        assertEquals(List.of(1L, 10000L, worker.getAdpsId(), "UP"), row);
        // Repeated requests from the broker or the leader get the same page back instead of
        // creating a new one.
        assertEquals(info.getPageId(), broker.getPageWorkerInfoById(null).getPageId());
        assertEquals(info.getPageId(), leader.getPageWorkerInfoById(null).getPageId());
    }

    @Test
    @Order(3)
    void commandResultMovesLastIdForwardOnly() throws Exception {
        PageWorkerInfo info = broker.getPageWorkerInfoById(null);
        // A count of 5 draws ids 1 to 5, so lastRecordId is 5.
        JSONObject result = broker.sendPageWorker(info, "draw", new JSONObject().put("count", 5));
        assertEquals(5L, result.getLong("lastRecordId"));
        assertEquals(5L, queryValue(tables, "select LAST_ID_ from page_info where PAGE_ID_ = ?", info.getPageId()));
        // A command that answers with a lower lastRecordId, 2, leaves LAST_ID_ at 5, so the stored
        // value only moves forward.
        worker.addAdpsPeerFunctions("stale", args -> new JSONObject().put("lastRecordId", 2));
        // Null args are accepted by sendPageWorker.
        broker.sendPageWorker(info, "stale", null);
        assertEquals(5L, queryValue(tables, "select LAST_ID_ from page_info where PAGE_ID_ = ?", info.getPageId()));
    }

    @Test
    @Order(4)
    void recordIdsRunInOrderUpToTheEndId() throws Exception {
        long pageId = broker.getPageWorkerInfoById(null).getPageId();
        long last = worker.getLastRecordIdByPageId(pageId);
        assertEquals(last + 1, worker.getNextRecordId(pageId));
        assertEquals(last + 2, worker.getNextRecordId(pageId));
        // getLastRecordIdByPageId reports the last id handed out, not the next one.
        assertEquals(last + 2, worker.getLastRecordIdByPageId(pageId));
        // The counter is driven to 9999, after which the next draw throws and the counter stays
        // unchanged.
        while (worker.getLastRecordIdByPageId(pageId) < 9999) {
            worker.getNextRecordId(pageId);
        }
        assertThrows(AdpsException.class, () -> worker.getNextRecordId(pageId));
        assertEquals(9999L, worker.getLastRecordIdByPageId(pageId));
        // a backup taking over at lastId 9800 goes on at 9800 + 5% of idBlockSize, past the endId
        new AdpsPeer(8916).getConnection("127.0.0.1:8912").send("initLastIdAtomicLong",
                new JSONObject().put("pageId", pageId).put("initialValue", 10300));
        assertThrows(AdpsException.class, () -> worker.getNextRecordId(pageId));
        // No page 0 exists, so both the id draw and the Ignite lookup refuse it.
        assertThrows(AdpsException.class, () -> worker.getNextRecordId(0));
        assertThrows(AdpsException.class, () -> worker.getPageIgniteByPageId(0));
        // The record stored under key 5 at order 3 is still in the page's Ignite.
        assertEquals("record 5", worker.getPageIgniteByPageId(pageId).cache("adps").get(5L));
    }

    @Test
    @Order(5)
    void recordIdLeadsToItsPageAndWorker() throws Exception {
        // 10000 is the inclusive end of the page's range, while 0 and 10001 fall outside every
        // page.
        long pageId = broker.getPageWorkerInfoById(5L).getPageId();
        assertEquals(pageId, broker.getPageIdById(10000));
        assertEquals("127.0.0.1:8912", broker.getPageWorkerInfoById(1L).getWorkerAddress());
        assertThrows(AdpsException.class, () -> broker.getPageIdById(0));
        assertThrows(AdpsException.class, () -> broker.getPageIdById(10001));
        assertThrows(AdpsException.class, () -> broker.getPageWorkerInfoById(10001L));
        // Lookups by id are answered on broker nodes only; the worker refuses them.
        assertThrows(AdpsException.class, () -> worker.getPageWorkerInfoById(1L));
    }

    @Test
    @Order(6)
    void igniteClientAddressesReachThePageAndTheTables() throws Exception {
        long pageId = broker.getPageWorkerInfoById(5L).getPageId();
        String pageAddress = broker.getPrimaryPageIgniteClientAddressByPageId(pageId);
        try (IgniteClient client = Ignition.startClient(new ClientConfiguration().setAddresses(pageAddress))) {
            assertEquals("record 5", client.cache("adps").get(5L));
        }
        // OF_LEADER_ marks the leader's row in adps_info.
        assertEquals(leader.getAdpsId(), queryValue(tables, "select ADPS_ID_ from adps_info where OF_LEADER_ = true"));
    }

    @Test
    @Order(7)
    void closedNodeIsStoppedAndDown() throws Exception {
        // Ignition.allGrids counts the Ignite instances of all three nodes in this JVM, so the
        // drop of two isolates what the worker owned.
        int igniteNodes = Ignition.allGrids().size();
        worker.close();
        assertEquals(igniteNodes - 2, Ignition.allGrids().size());
        assertEquals(AdpsState.STOPPED, worker.getState());
        assertEquals("DOWN", queryValue(tables, "select STATE_ from adps_info where ADPS_ID_ = ?", worker.getAdpsId()));
        // With the worker of its only page down, looking up id 1 fails.
        assertThrows(AdpsException.class, () -> broker.getPageWorkerInfoById(1L));
    }
}
