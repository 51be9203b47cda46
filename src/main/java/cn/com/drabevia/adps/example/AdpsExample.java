package cn.com.drabevia.adps.example;

import cn.com.drabevia.adps.AdpsConfiguration;
import cn.com.drabevia.adps.AdpsInstance;
import cn.com.drabevia.adps.entity.PageWorkerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.ignite.Ignition;
import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.configuration.ClientConfiguration;
import org.json.JSONObject;

/**
 * 示例: 在127.0.0.1上启动leader, broker和worker, 把命令行给出的文本存入page的Ignite, 再按id找回
 */
public class AdpsExample {
    /**
     * Only 8890 and 8891 are listed here, so the node at 8892 starts with neither the broker nor
     * the leader role.
     */
    private static final String BROKER_ADDRESSES = "127.0.0.1:8890,127.0.0.1:8891";

    public static void main(String[] args) throws Exception {
        // With no arguments, three sample texts are stored.
        List<String> texts = args.length > 0 ? Arrays.asList(args) : Arrays.asList("alpha", "beta", "gamma");
        List<AdpsInstance> nodes = new ArrayList<>();
        for (String address : new String[] { "127.0.0.1:8890", "127.0.0.1:8891", "127.0.0.1:8892" }) {
            AdpsConfiguration configuration = new AdpsConfiguration();
            configuration.setAdpsAddress(address);
            configuration.setBrokerAddresses(BROKER_ADDRESSES);
            // awaitReady also returns when the start fails and leaves the node STOPPED, which is
            // why the state is printed below.
            AdpsInstance node = new AdpsInstance(configuration).awaitReady();
            // 应用自己的命令: 取一个id, 把文本存入该page的Ignite, 返回lastRecordId
            node.addAdpsPeerFunctions("saveText", saveArgs -> {
                // The args built in the sending loop carry only "text", so the pageId read here is
                // added on the way to the worker; getLong would throw if it were absent.
                long pageId = saveArgs.getLong("pageId");
                // Ids come out in order within the page's range, and a draw past the range end
                // throws.
                long id = node.getNextRecordId(pageId);
                node.getPageIgniteByPageId(pageId).getOrCreateCache("adps").put(id, saveArgs.getString("text"));
                // The lastRecordId in the answer is what moves the page's LAST_ID_ forward in the
                // leader's page_info.
                return new JSONObject().put("lastRecordId", id);
            });
            nodes.add(node);
            System.out.println(address + ": " + node.getState() + (node.isOfLeader() ? " leader"
                    : node.isOfBroker() ? " broker" : " worker"));
        }
        AdpsInstance broker = nodes.get(1);
        // A null id asks for a page to write into, not for the page that holds a given id.
        PageWorkerInfo pageWorkerInfo = broker.getPageWorkerInfoById(null);
        System.out.println("page " + pageWorkerInfo.getPageId() + " on " + pageWorkerInfo.getWorkerAddress());
        long lastId = 0;
        for (String text : texts) {
            lastId = broker.sendPageWorker(pageWorkerInfo, "saveText", new JSONObject().put("text", text))
                    .getLong("lastRecordId");
            System.out.println("id " + lastId + ": " + text);
        }
        // Looking up the last id finds the page whose id range contains it, and that page's
        // worker.
        PageWorkerInfo found = broker.getPageWorkerInfoById(lastId);
        String clientAddress = broker.getPrimaryPageIgniteClientAddressByPageId(found.getPageId());
        try (IgniteClient client = Ignition.startClient(new ClientConfiguration().setAddresses(clientAddress))) {
            System.out.println("found id " + lastId + " in page " + found.getPageId() + " on "
                    + found.getWorkerAddress() + ": " + client.cache("adps").get(lastId));
        }
        // Closing in reverse order stops the worker first and the leader last.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            nodes.get(i).close();
        }
        System.exit(0);
    }
}
