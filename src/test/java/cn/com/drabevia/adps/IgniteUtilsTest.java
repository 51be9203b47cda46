/*
 * Starts one broker Ignite, creates the tables once for the class and calls the IgniteUtils
 * queries directly. One test writes only page_info and the other only adps_info, so the two tests
 * do not see each other's rows.
 */
package cn.com.drabevia.adps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.com.drabevia.adps.entity.AdpsEntity;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL rules that the jobs rest on, on one broker Ignite with the tables created.
 */
class IgniteUtilsTest {
    private static Ignite ignite;

    @BeforeAll
    static void startIgnite() throws AdpsException {
        ignite = IgniteUtils.startBrokerIgnite(null, 64);
        IgniteUtils.initTables(ignite);
    }

    @AfterAll
    static void stopIgnite() {
        ignite.close();
    }

    @Test
    void idRangesAreInclusiveAndOnlyUpPagesServe() {
        // Page 1 spans ids 1 to 10000 and page 2 spans 10001 to 20000, as the lookups below show.
        IgniteUtils.insertPageInfo(ignite, 1, 1, 10000, 1, "w1", "", "UP");
        IgniteUtils.insertPageInfo(ignite, 2, 10001, 20000, 10001, "w1", "", "UP");
        IgniteUtils.downPageByPageId(ignite, 2);
        assertEquals(1L, IgniteUtils.getPageIdById(ignite, 1));
        assertEquals(1L, IgniteUtils.getPageIdById(ignite, 10000));
        // getPageIdById still finds page 2 after it is set DOWN, while getUpPageById and
        // getUpPageList skip it.
        assertEquals(2L, IgniteUtils.getPageIdById(ignite, 10001));
        // 20001 lies outside both ranges, so the lookup gives null.
        assertNull(IgniteUtils.getPageIdById(ignite, 20001));
        assertEquals(1L, IgniteUtils.getUpPageById(ignite, 10000).getPageId());
        assertNull(IgniteUtils.getUpPageById(ignite, 10001));
        assertEquals(List.of(1L), IgniteUtils.getUpPageList(ignite).stream().map(p -> p.getPageId())
                .collect(Collectors.toList()));
    }

    @Test
    void rolesAndStatesFollowTheUpRows() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Row a is leader and broker, b is a broker and c to e are workers, so 2 brokers among 5
        // UP rows gives a ratio of 0.4.
        IgniteUtils.insertAdpsInfo(ignite, "a", "s", "h:1", "UP", true, true, now);
        IgniteUtils.insertAdpsInfo(ignite, "b", "s", "h:2", "UP", true, false, now);
        IgniteUtils.insertAdpsInfo(ignite, "c", "s", "h:3", "UP", false, false, now);
        IgniteUtils.insertAdpsInfo(ignite, "d", "s", "h:4", "UP", false, false, now);
        IgniteUtils.insertAdpsInfo(ignite, "e", "s", "h:5", "UP", false, false, now);
        assertEquals(0.4, IgniteUtils.getBrokerRatio(ignite));
        // The leader's own address h:1 is left out of the heartbeat set.
        assertEquals(Set.of("h:2", "h:3", "h:4", "h:5"), IgniteUtils.getHeartBeatAddressSetForLeader(ignite));

        IgniteUtils.downAdpsByAddress(ignite, "h:3");
        // With c DOWN, 2 brokers among 4 UP rows gives 0.5.
        assertEquals(0.5, IgniteUtils.getBrokerRatio(ignite));
        assertEquals(List.of("d", "e"), IgniteUtils.getUpWorkerAdpsIdList(ignite).stream().map(AdpsEntity::getAdpsId)
                .sorted().collect(Collectors.toList()));
        // Address lookup by id still returns c's address after c is DOWN.
        assertEquals(Set.of("h:1", "h:2", "h:3"), Set.copyOf(IgniteUtils.getAddressesByAdpsIdList(ignite,
                List.of("a", "b", "c"))));

        IgniteUtils.downAdpsByAdpsId(ignite, "a");
        assertNull(IgniteUtils.getUpLeaderAddress(ignite));
        IgniteUtils.upgradeBrokerToLeader(ignite, "b");
        assertEquals("h:2", IgniteUtils.getUpLeaderAddress(ignite));
        // Only b remains, because a is DOWN.
        assertEquals(Set.of("b"), IgniteUtils.getUpBrokerAdpsIdSet(ignite));
    }
}
