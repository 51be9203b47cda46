/*
 * Helpers shared by the cluster tests. startNode builds a configuration with a 1-second heartbeat
 * and retry and brokers kept off worker duty, lets the test adjust it, then blocks until the node
 * is ready. addDrawCommand registers the draw command that tests send through sendPageWorker.
 * query and queryValue open a fresh thin client for each call, and waitFor polls a condition until
 * its deadline.
 */
package cn.com.drabevia.adps;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.ignite.Ignition;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;
import org.json.JSONObject;

/**
 * Starts nodes on 127.0.0.1 and reads the leader's tables with an Ignite thin client.
 */
final class AdpsTestSupport {
    private AdpsTestSupport() {
    }

    static AdpsInstance startNode(String adpsAddress, String brokerAddresses, Consumer<AdpsConfiguration> settings)
            throws Exception {
        AdpsConfiguration configuration = new AdpsConfiguration();
        configuration.setAdpsAddress(adpsAddress);
        configuration.setBrokerAddresses(brokerAddresses);
        configuration.setHeartBeatInterval(1);
        configuration.setCycleRetryInterval(1);
        // Keeps pages off broker nodes, so they are placed on workers.
        configuration.setUseBrokerAsWorker(false);
        // The test's own settings are applied last, so they override these defaults.
        settings.accept(configuration);
        return new AdpsInstance(configuration).awaitReady();
    }

    /** The application's command: draws "count" ids, keeps the last in cache "adps" and returns it. */
    static void addDrawCommand(AdpsInstance node) {
        node.addAdpsPeerFunctions("draw", args -> {
            long pageId = args.getLong("pageId");
            long id = 0;
            // A missing count draws one id; with a count of 0 or less no id is drawn and the
            // record is stored under key 0.
            for (int i = 0; i < args.optInt("count", 1); i++) {
                id = node.getNextRecordId(pageId);
            }
            // Only the last drawn id is stored, so a draw of 8000 leaves a single cache entry.
            node.getPageIgniteByPageId(pageId).getOrCreateCache("adps").put(id, "record " + id);
            return new JSONObject().put("lastRecordId", id);
        });
    }

    static List<List<?>> query(String igniteClientAddress, String sql, Object... args) {
        // getAll reads every row before the try block closes the client.
        try (IgniteClient client = Ignition.startClient(new ClientConfiguration().setAddresses(igniteClientAddress))) {
            return client.query(new SqlFieldsQuery(sql).setArgs(args)).getAll();
        }
    }

    static Object queryValue(String igniteClientAddress, String sql, Object... args) {
        List<List<?>> rows = query(igniteClientAddress, sql, args);
        // A missing row gives null, so checks such as "DOWN".equals(...) stay false until the row
        // appears.
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // Multiplying by 1000L keeps the product in long arithmetic.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            // The condition is tested before the deadline, so it returns at once if already true,
            // and the last test can run up to 500 ms past the deadline.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(500);
        }
    }
}
