/*
 * Starts a leader, which is the only broker, and a worker, draws 8000 ids on each of two pages,
 * and empties the cache of the first page. It then waits for the leader's check to set that page
 * DOWN and close its Ignite on the worker, while the page that kept its record stays UP.
 */
package cn.com.drabevia.adps;

import static cn.com.drabevia.adps.AdpsTestSupport.addDrawCommand;
import static cn.com.drabevia.adps.AdpsTestSupport.queryValue;
import static cn.com.drabevia.adps.AdpsTestSupport.startNode;
import static cn.com.drabevia.adps.AdpsTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import cn.com.drabevia.adps.entity.PageWorkerInfo;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 11: the leader's first extinction check runs 10 minutes after it starts, so this test is the long one.
 */
class PageExtinctionTest {
    private static final String BROKERS = "127.0.0.1:8930";

    @Test
    void usedPageWithoutDataIsSetDownAndClosed() throws Exception {
        AdpsInstance leader = startNode("127.0.0.1:8930", BROKERS, c -> { });
        AdpsInstance worker = startNode("127.0.0.1:8931", BROKERS, c -> { });
        addDrawCommand(worker);
        String tables = leader.getLeaderIgniteClientAddress();

        // The first null request creates the first page on the worker.
        PageWorkerInfo emptied = leader.getPageWorkerInfoById(null);
        leader.sendPageWorker(emptied, "draw", new JSONObject().put("count", 8000));
        // draw stored only its last id, so clearing the cache leaves the page with no data.
        worker.getPageIgniteByPageId(emptied.getPageId()).cache("adps").clear();
        // After 8000 of its 10000 ids are used, the first page is no longer handed out, so a
        // second page is created.
        PageWorkerInfo kept = leader.getPageWorkerInfoById(null);
        assertNotEquals(emptied.getPageId(), kept.getPageId());
        leader.sendPageWorker(kept, "draw", new JSONObject().put("count", 8000));

        // 700 seconds covers the first check 10 minutes after start, with some margin.
        waitFor("the emptied page to go DOWN", 700, () -> "DOWN".equals(queryValue(tables,
                "select STATE_ from page_info where PAGE_ID_ = ?", emptied.getPageId())));
        // A closed page Ignite shows up as getPageIgniteByPageId throwing AdpsException.
        waitFor("its Ignite to close", 30, () -> {
            try {
                worker.getPageIgniteByPageId(emptied.getPageId());
                return false;
            } catch (AdpsException e) {
                return true;
            }
        });
        assertEquals("UP", queryValue(tables, "select STATE_ from page_info where PAGE_ID_ = ?", kept.getPageId()));
        // The kept page still holds its one record from the draw.
        assertEquals(1, worker.getPageIgniteByPageId(kept.getPageId()).cache("adps").size());
    }
}
