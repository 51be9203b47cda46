/*
 * Starts Apache Ignite nodes from one shared configuration and keeps cluster bookkeeping in two
 * Ignite SQL tables: adps_info holds one row per node with its role and UP/DOWN state, and
 * page_info maps id ranges to a primary node and backup nodes. A caller first starts a node with
 * startBrokerIgnite or startWorkerIgnite, then calls initTables, and only then uses the other
 * methods. Those methods find the tables by their cache names and run SqlFieldsQuery statements
 * against them. The class keeps no mutable state of its own, so all shared state lives in the
 * replicated tables.
 */
package cn.com.drabevia.adps;

import cn.com.drabevia.adps.entity.AdpsEntity;
import cn.com.drabevia.adps.entity.PageEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.Ignition;
import org.apache.ignite.cache.CacheMode;
import org.apache.ignite.cache.CacheRebalanceMode;
import org.apache.ignite.cache.query.QueryCursor;
import org.apache.ignite.cache.query.SqlFieldsQuery;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.configuration.AtomicConfiguration;
import org.apache.ignite.configuration.BinaryConfiguration;
import org.apache.ignite.configuration.CacheConfiguration;
import org.apache.ignite.configuration.DataPageEvictionMode;
import org.apache.ignite.configuration.DataRegionConfiguration;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.internal.GridKernalGateway;
import org.apache.ignite.internal.GridKernalState;
import org.apache.ignite.internal.IgniteKernal;
import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.spi.communication.tcp.TcpCommunicationSpi;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.internal.TcpDiscoveryNode;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;

/**
 * Holds only static members, so it is never instantiated. Every public method takes the Ignite
 * handle to act on rather than keeping one, which means any started node can be passed in.
 */
public class IgniteUtils {
    /**
     * Replicated mode puts a full copy of the data on every node, and SYNC rebalancing makes a
     * joining node wait until that copy has arrived. startIgnite registers this configuration
     * under the name "adps" after each node starts, so later cache or table creation that names
     * that template reuses these settings.
     */
    private static final CacheConfiguration<?,?> ADPS_CACHE_CONFIGURATION_TEMPLATE = new CacheConfiguration<>("adps")//缓存配置
            .setRebalanceMode(CacheRebalanceMode.SYNC)
            .setCacheMode(CacheMode.REPLICATED)
            .setSqlIndexMaxInlineSize(64);

    //adps信息表缓存名
    public static final String ADPS_INFO_CAHCE_NAME = "SQL_PUBLIC_ADPS_INFO";
    //adps_info表中UP状态的adps数量查询语句
    private static final String countUpAdpsSql = "select count(ADPS_ID_) from adps_info where STATE_ = 'UP'";
    //adps_info表中UP状态的broker数量查询语句
    private static final String countUpBrokerSql = "select count(ADPS_ID_) from adps_info where STATE_ = 'UP' and OF_BROKER_ = true";
    //建表sql资源文件名
    private static final String CREATE_TABLE_SQL_RESOURCENAME = "/create_table/createTables.sql";
    //下线adps节点语句，根据adps节点所在的ip和port，更改adps节点的state为down
    private static final String downAdpsByAddressSql = "update adps_info set STATE_ = 'DOWN' where ADDRESS_ = ? and STATE_ = 'UP'";
    //下线adps节点语句，根据adpsId，更改adps节点的state为down
    private static final String downAdpsByAdpsIdSql = "update adps_info set STATE_ = 'DOWN' where ADPS_ID_ = ? and STATE_ = 'UP'";
    //下线page的语句
    private static final String downPageByPageIdSql = "update page_info set STATE_ = 'DOWN' where PAGE_ID_ = ? and STATE_ = 'UP'";
    //adps信息插入语句
    private static final String insertAdpsInfoSql = "insert into adps_info(ADPS_ID_, SERVER_NAME_, ADDRESS_,  STATE_, OF_BROKER_, OF_LEADER_, START_TIME_) values (?,?,?,?,?,?,?)";
    //page信息插入语句
    private static final String insertPageInfoSql = "insert into page_info(PAGE_ID_, START_ID_, END_ID_, LAST_ID_, PRIMARY_ADPS_ID_, BACKUP_ADPS_IDS_, STATE_) values (?,?,?,?,?,?,?)";
    //主备页表映射
    public static final String PAGE_INFO_CAHCE_NAME = "SQL_PUBLIC_PAGE_INFO";
    //根据adpsId查找ip地址
    private static final String selectAddressesByAdpsIdsSql = "select ADDRESS_ from adps_info where ADPS_ID_ in ";
    //根据adps id查询adps
    private static final String selectAdpsByAdpsIdSql = "select * from adps_info where ADPS_ID_ = ?";
    /**
     * 获取adps_info表的adps_id_信息的查询语句
     */
    private static final String selectAdpsIdSql = "select ADPS_ID_ from adps_info";
    /**
     * 根据adps节点的id获取adps节点状态的查询语句
     */
    private static final String selectAdpsStateByAdpsIdSql = "select STATE_ from adps_info where ADPS_ID_ = ?";
    /**
     * 根据page unique id获取备机id信息的查询语句
     */
    private static final String selectBackupAdpsIdsByPageIdSql = "select BACKUP_ADPS_IDS_ from page_info where PAGE_ID_ = ?";
    /**
     * 根据page unique id获取最新处理id的查询语句
     */
    private static final String selectLastIdSql = "select LAST_ID_ from page_info where PAGE_ID_ = ?";
    /**
     * 返回非leader，状态为up的adps地址
     */
    private static final String selectLeaderHeartBeatAddressesSql = "select ADDRESS_ from adps_info where STATE_ = 'UP' and OF_LEADER_ = false";
    /**
     * 查询所有page(UP或DOWN)中最大的PAGE_ID_和END_ID_
     */
    private static final String selectMaxPageIdAndEndIdSql = "select max(PAGE_ID_), max(END_ID_) from page_info";
    /**
     * 根据主id获取页信息
     */
    private static final String selectPageByPrimaryAdpsIdSql = "select * from page_info where PRIMARY_ADPS_ID_ = ? ";
    /**
     * 根据id获取page unique id的查询语句
     */
    private static final String selectPageIdByIdSql = "select PAGE_ID_ from page_info where ? >= START_ID_ and ? <= END_ID_";
    /**
     * 根据page id查询主worker的地址
     */
    private static final String selectPrimaryWorkerAddressByPageIdSql = "select ADDRESS_ from adps_info a inner join page_info p on a.ADPS_ID_ " +
            "= p.PRIMARY_ADPS_ID_ where p.PAGE_ID_ = ?";
    /**
     * 查询状态为up的adps信息的查询语句
     */
    private static final String selectUpAdpsIdSql = "select * from adps_info where STATE_ = 'UP'";
    /**
     * 查询状态为up且角色为broker的adps的id
     */
    private static final String selectUpBrokerAdpsIdsSql = "select ADPS_ID_ from adps_info where STATE_ = 'UP' and OF_BROKER_ = true";
    /**
     * 查询状态为up leader
     */
    private static final String selectUpLeaderAddressSql = "select ADDRESS_ from adps_info where STATE_ = 'UP' and OF_LEADER_ = true";
    /**
     * 根据id获取状态为up的page信息
     */
    private static final String selectUpPageByIdSql = "select * from page_info where ? >= START_ID_ and ? <= END_ID_ and STATE_ = 'UP'";
    /**
     * 查询状态为up的page信息的查询语句
     */
    private static final String selectUpPageSql = "select * from page_info where STATE_ = 'UP' ";
    /**
     * 查询状态为up且角色为worker的adps id信息的查询语句
     */
    private static final String selectUpWorkerIdSql = "select * from adps_info where STATE_ = 'UP' and OF_BROKER_ = false";

    /**
     * 更新页备机信息
     */
    private static final String updateBackupAdpsIdsByPageIdSql = "update page_info set BACKUP_ADPS_IDS_ = ? where PAGE_ID_ =?";
    /**
     * 更新最大处理id
     */
    private static final String updateLastIdByPageIdSql = "update page_info set LAST_ID_ = ? where ? > LAST_ID_ and _key = ?";

    /**
     * 将备机升级为主机并更新备机id
     */
    private static final String upgradeBackUpToPrimaryByPageIdSql = "update page_info set PRIMARY_ADPS_ID_ = ?, BACKUP_ADPS_IDS_ = ? " +
            "where PAGE_ID_ =?";
    /**
     * 将broker升级为leader的更新语句
     */
    private static final String upgradeBrokerToLeaderSql = "update adps_info set OF_LEADER_ = true where ADPS_ID_ = ? and " +
            "OF_LEADER_ = false";

    /**
     * 创建adps信息表和页信息表(如已存在不做任何操作)
     *
     * @param ignite Ignite实例
     */
    private static void createAdpsTablesIfNotExists(Ignite ignite) throws IOException {
        // The script is loaded from the classpath as one UTF-8 string. If the resource is missing
        // or unreadable, the failure propagates out as an exception, and initTables wraps it in an
        // AdpsException.
        String createTableSqls = getCreateTableSqls(CREATE_TABLE_SQL_RESOURCENAME);
        //初始化adps_info和page_info表,这个缓存配置对象的name是PUBLIC
        //下面的create table通过PUBLIC缓存执行
        CacheConfiguration<?,?> cacheConfiguration = new CacheConfiguration<>("PUBLIC");
        // Splits the script into statements on every semicolon. A semicolon inside a statement,
        // for example in a string literal, would therefore cut that statement in two.
        String[] sqlArray = createTableSqls.split(";");
        // DDL in Ignite has to be issued through some cache handle, so this creates (or reuses) a
        // plain cache named PUBLIC just to carry the statements.
        IgniteCache<?,?> cache = ignite.getOrCreateCache(cacheConfiguration);

        for (int i = 0; i < sqlArray.length; i++) {
            // Statements run one at a time in file order, so a statement may rely on tables
            // created earlier in the script. Trimming removes the line breaks left around each
            // piece by the split.
            cache.query(new SqlFieldsQuery(sqlArray[i].trim()));
        }
    }

    /**
     * 下线adps节点
     *
     * @param ignite     Ignite实例
     * @param adpsAddress 该adps地址(ip:port)
     */
    public static void downAdpsByAddress(Ignite ignite, String adpsAddress) {
        // Every row with this address that is currently UP becomes DOWN. Rows already DOWN are
        // untouched, so repeating the call changes nothing further.
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);
        SqlFieldsQuery query = new SqlFieldsQuery(downAdpsByAddressSql);
        query.setArgs(adpsAddress);
        cache.query(query);
    }

    /**
     * 下线adps节点
     *
     * @param ignite  Ignite实例
     * @param adpsId adps id
     */
    public static void downAdpsByAdpsId(Ignite ignite, String adpsId) {
        // Only a row that is still UP changes, so this is a no-op for an unknown or already-DOWN
        // id.
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);
        SqlFieldsQuery query = new SqlFieldsQuery(downAdpsByAdpsIdSql);
        query.setArgs(adpsId);
        cache.query(query);
    }

    /**
     * 将page_info表中的page状态置为DOWN
     *
     * @param ignite Ignite实例
     * @param pageId 页id
     */
    public static void downPageByPageId(Ignite ignite, long pageId) {
        // Like the node variants, this only flips a page that is currently UP. pageId is bound as
        // a long to match PAGE_ID_.
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(downPageByPageIdSql);
        query.setArgs(pageId);
        cache.query(query);
    }

    /**
     * 通过adpsId从adps_info表获取adps节点的地址(ip:port)
     *
     * @param ignite 实例
     * @param adpsIdList adpsId的列表
     * @return adpsIdList对应的地址(ip:port)
     */
    public static List<String> getAddressesByAdpsIdList(Ignite ignite, Collection<String> adpsIdList) {
        // Without this guard, getPlaceHolderSql(0) would still emit "(?)" while no argument is
        // bound.
        if (adpsIdList.isEmpty()) {
            return new ArrayList<>();
        }
        // For three ids this produces "select ADDRESS_ from adps_info where ADPS_ID_ in (?,?,?)",
        // with one placeholder per element.
        String sql = selectAddressesByAdpsIdsSql + getPlaceHolderSql(adpsIdList.size());
        //获取ADPS_INFO_CAHCE_NAME这个缓存(注意这是一个临时的表，如果集群中的机器都重启了，这个表不保证数据的完整性)
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);
        SqlFieldsQuery query = new SqlFieldsQuery(sql);
        // Arguments bind in the collection's iteration order. The result follows the query's row
        // order, not the input order, and ids with no row are simply absent, so the list can be
        // shorter than the input.
        query.setArgs(adpsIdList.toArray());
        List<String> addressList = new ArrayList<>();
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                String address = (String)row.get(0);
                addressList.add(address);
            }
        }
        return addressList;
    }

    /**
     * 通过adps id从adps_info表获取该adps节点的信息
     *
     * @param ignite 实例
     * @param adpsId adps id
     * @return adpsId对应的AdpsEntity信息
     */
    public static AdpsEntity getAdpsByAdpsId(Ignite ignite, String adpsId) {
        //获取page_info缓存执行查询(注意这是一个临时的表，如果集群中的机器都重启了，这个表不保证数据的完整性)
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        // The statement names adps_info itself, so it reads that table even though the query is
        // sent through the page_info cache handle.
        SqlFieldsQuery query = new SqlFieldsQuery(selectAdpsByAdpsIdSql);
        query.setArgs(adpsId);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            // Only the first matching row is parsed into an entity. If there is no row the loop
            // never runs and the method falls through to null.
            for (List<?> row : cursor) {
                //解析成Adps实例
                AdpsEntity adpsEntity = parseRowToAdps(row);
                return adpsEntity;
            }
        }
        //return null说明当前adps_id_没有对应的Adps实例，这里不抛异常
        return null;
    }

    /**
     * 获取adps_info中已有的adps_id_的值
     *
     * @param ignite 实例
     * @return adps_id_值
     */
    public static Set<String> getAdpsIdSet(Ignite ignite) {
        // Collects ids from every row regardless of state, so DOWN nodes are included.
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectAdpsIdSql);
        //使用Set而不使用List是避免重复的值出现
        Set<String> adpsIdSet = new HashSet<>();
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                String adpsId = (String)row.get(0);
                adpsIdSet.add(adpsId);
            }
        }
        return adpsIdSet;
    }

    /**
     * 通过adps_id_获取adps节点的状态
     *
     * @param ignite 实例
     * @param adpsId id
     * @return 状态
     */
    public static String getAdpsStateByAdpsId(Ignite ignite, String adpsId) {
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectAdpsStateByAdpsIdSql);
        //注意这里的循环基本上只执行一次
        query.setArgs(adpsId);
        // Returns the STATE_ text of the first row found, such as 'UP' or 'DOWN'. If no row
        // matches, it returns null.
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                String adpsState = (String)row.get(0);
                return adpsState;
            }
        }
        //return null说明当前adps_id_没有对应的状态信息，这里不抛异常
        return null;
    }

    /**
     * 根据page unique id获取备机id信息
     *
     * @param ignite 实例
     * @param pageId unique id
     * @return 备机id
     */
    public static String getBackupAdpsIdsByPageId(Ignite ignite, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectBackupAdpsIdsByPageIdSql);
        //注意这里的循环基本上只执行一次
        query.setArgs(pageId);
        // There are two ways to get null here: no page row at all, or a row whose BACKUP_ADPS_IDS_
        // column is null. Callers cannot tell these apart.
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                String backUpAdpsIds = (String)row.get(0);
                //如果没有备机id,返回BACKUP_ADPS_IDS_的值是null，这里不抛异常
                return backUpAdpsIds;
            }
        }
        return null;
    }

    /**
     * 获取Broker/全部 Adps的数量的比值
     *
     * @param ignite 实例
     * @return 比值
     */
    public static double getBrokerRatio(Ignite ignite) {
        // Computes UP brokers divided by all UP nodes with two count queries. For example, 5 UP
        // nodes of which 2 are brokers gives 2 / 5 = 0.4.
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(countUpAdpsSql);
        long numAdps = 0;
        long numBroker = 0;
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // A count aggregate always yields exactly one row, read here as a long.
                numAdps = (long)row.get(0);
            }
        }
        // The same query object is reused by swapping in the broker count statement. No arguments
        // are bound for either statement.
        query.setSql(countUpBrokerSql);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                numBroker = (long)row.get(0);
            }
        }
        double brokerRatio = 0;
        // With no UP nodes the division is skipped and the ratio stays 0 instead of NaN.
        if (numAdps != 0) {
            brokerRatio = (double) numBroker / numAdps;
        }
        return brokerRatio;
    }

    /**
     * 创建adps_info表和page_info表等表的建表语句sqls
     *
     * @return 创建adps_info表和page_info表等表的建表语句sqls
     * @throws IOException io异常
     */
    private static String getCreateTableSqls(String resourceName) throws IOException {

        byte[] bytes;
        // The leading slash makes the name absolute on the classpath. try-with-resources closes
        // the stream once it has been fully read.
        try (InputStream input = IgniteUtils.class.getResourceAsStream(resourceName)) {
            bytes = toByteArray(input);
        }

        // The bytes are decoded as UTF-8, so the script may contain non-ASCII text such as
        // comments.
        String createTableSqls = new String(bytes, "utf8");

        return createTableSqls;
    }

    /**
     * 获取leader发送心跳的目标地址，即状态为up的非leader adps地址
     *
     * @param ignite 实例
     * @return 状态为up的非leader adps地址
     */
    public static Set<String> getHeartBeatAddressSetForLeader(Ignite ignite) {
        // The set holds the addresses of UP nodes that are not the leader. The leader itself is
        // excluded because it is the sender of the heartbeats.
        Set<String> heartBeatAddressSet = new HashSet<>();

        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectLeaderHeartBeatAddressesSql);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                heartBeatAddressSet.add((String)row.get(0));
            }
        }
        return heartBeatAddressSet;
    }

    /**
     * 获取ignite客户端连接地址(adps节点ip:clientListenerPort)
     *
     * @param ignite     实例
     * @param adpsAddress adps节点地址(ip:port)
     * @return ignite客户端连接地址
     */
    public static String getIgniteClientAddress(Ignite ignite, String adpsAddress) {
        // Takes the host part of adpsAddress and combines it with this local node's
        // clientListenerPort attribute. For example, "h:9000" with attribute 7000 gives "h:7000".
        // The address must contain a colon for the substring call to work.
        ClusterNode localNode = ignite.cluster().localNode();
        Object clientListenerPort = localNode.attribute("clientListenerPort");
        String adpsIp = null;
        if (adpsAddress != null) {
            adpsIp = adpsAddress.substring(0, adpsAddress.indexOf(":"));
        }

        return adpsIp + ":" + clientListenerPort;
    }

    /**
     * 获取ignite的discovery地址
     *
     * @param ignite     实例
     * @param adpsAddress adps节点地址(ip:port)
     * @return ignite的discovery地址(ip:discoveryPort)
     */
    public static String getIgniteDiscoveryAddress(Ignite ignite, String adpsAddress) {

        ClusterNode localNode = ignite.cluster().localNode();
        // The cast holds because initConfigurationTemplate always installs TcpDiscoverySpi, whose
        // nodes carry their own discovery port.
        int discoveryPort = ((TcpDiscoveryNode)localNode).discoveryPort();

        String adpsIp = null;
        if (adpsAddress != null) {
            // Everything before the first colon is kept. For "h:9000" this is "h", and the
            // discovery port then replaces 9000.
            adpsIp = adpsAddress.substring(0, adpsAddress.indexOf(":"));
        }

        return adpsIp + ":" + discoveryPort;
    }

    /**
     * Reads the node's kernel state through reflection, by fetching the private "gw" field of
     * IgniteKernal and asking the gateway it holds for its state. Any failure along the way
     * becomes an AdpsException with a fixed message and no cause attached. That includes a handle
     * that is not an IgniteKernal, a missing field, or an empty reference.
     */
    public static GridKernalState getIgniteState(Ignite ignite) throws AdpsException {
        GridKernalState gridState = null;
        try {
            IgniteKernal igniteKernal = (IgniteKernal)ignite;
            Field gwField = igniteKernal.getClass().getDeclaredField("gw");
            // The field is private, so access has to be forced before get can read it.
            gwField.setAccessible(true);

            @SuppressWarnings("unchecked")
            AtomicReference<GridKernalGateway> gw = (AtomicReference<GridKernalGateway>)gwField.get(igniteKernal);
            gridState = gw.get().getState();
        } catch (Exception e) {
            throw new AdpsException("Ignite获取状态失败!");
        }
        return gridState;
    }

    /**
     * 根据page unique id获取最新处理id
     *
     * @param ignite 实例
     * @param pageId unique id
     * @return 最新处理id
     */
    public static long getLastIdByPageId(Ignite ignite, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectLastIdSql);
        //注意这里的循环基本上只执行一次
        query.setArgs(pageId);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // LAST_ID_ is unboxed straight to long. The first matching row decides the result.
                long lastId = (long)row.get(0);
                return lastId;
            }
        }
        //如果没有该page信息,返回-1，这里不抛异常
        return -1;
    }

    /**
     * 获取page_info表中最大的PAGE_ID_和END_ID_
     *
     * @param ignite 实例
     * @return {最大PAGE_ID_, 最大END_ID_},page_info表没有数据时返回null
     */
    public static long[] getMaxPageIdAndEndId(Ignite ignite) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectMaxPageIdAndEndIdSql);
        // An aggregate over an empty table still returns one row, with nulls in both columns. The
        // null check therefore turns "no pages yet" into a null return rather than an unboxing
        // error.
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                if (row.get(0) != null) {
                    // The two maxima are taken independently, so the largest END_ID_ may belong to
                    // a different page than the largest PAGE_ID_.
                    return new long[] {(long)row.get(0), (long)row.get(1)};
                }
            }
        }
        return null;
    }

    /**
     * 根据id获取page unique id
     *
     * @param ignite 实例
     * @param id     消息id
     * @return page unique id
     */
    public static Long getPageIdById(Ignite ignite, long id) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectPageIdByIdSql);
        //注意这里的循环基本上只执行一次
        query.setArgs(id, id);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                long pageId = (long)row.get(0);
                // The result is boxed to Long so that a missing page can be reported as null.
                // Pages of any state can match, not just UP ones.
                return pageId;
            }
        }
        //如果不存在该页信息,返回null，这里不需要抛异常处理
        return null;
    }

    /**
     * 根据主id获取页信息
     *
     * @param ignite         实例
     * @param primaryAdpsId 主adps的id
     * @return 页信息
     */
    public static List<PageEntity> getPageListByPrimaryAdpsId(Ignite ignite, String primaryAdpsId) {
        //获取page_info缓存(注意这是一个临时的表，如果集群中的机器都重启了，这个表不保证数据的完整性)
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectPageByPrimaryAdpsIdSql);
        // Returns every page whose primary is this node, in any state. If there are none, the list
        // is empty rather than null.
        query.setArgs(primaryAdpsId);
        List<PageEntity> pageList = new ArrayList<PageEntity>();
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                //解析成Page实例
                PageEntity page = parseRowToPage(row);
                pageList.add(page);
            }
        }
        return pageList;
    }

    /**
     * Builds an SQL IN list with one placeholder per value. For example, size 3 gives "(?,?,?)".
     */
    private static String getPlaceHolderSql(int size) {
        StringBuilder inSql = new StringBuilder();
        inSql.append("(");
        // The loop writes size - 1 placeholders followed by commas, and the last placeholder is
        // appended below without a comma.
        for (int i = 0; i < size - 1; i++) {
            inSql.append("?,");
        }
        inSql.append("?)");
        return inSql.toString();
    }

    /**
     * 根据page id，查询主worker的地址信息
     *
     * @param ignite 实例
     * @param pageId page id
     * @return 主worker的地址
     */
    public static String getPrimaryWorkerAddressByPageId(Ignite ignite, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        // Joins page_info to adps_info on the primary id, so the result is the primary's ADDRESS_.
        // The result is null when the page does not exist or its primary has no adps_info row.
        SqlFieldsQuery query = new SqlFieldsQuery(selectPrimaryWorkerAddressByPageIdSql);
        query.setArgs(pageId);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                String primaryWorkerAddress = (String)row.get(0);
                //没有主机则返回就为空
                return primaryWorkerAddress;
            }
        }
        return null;
    }

    /**
     * 获取adps_info表中存在的状态为up的adps id信息
     *
     * @param ignite 实例
     * @return 状态为up的adps
     */
    public static List<AdpsEntity> getUpAdpsIdList(Ignite ignite) {
        List<AdpsEntity> adpsList = new ArrayList<>();
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpAdpsIdSql);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // Each UP row is turned into a full AdpsEntity, despite the method name suggesting
                // only ids.
                adpsList.add(parseRowToAdps(row));
            }
        }
        return adpsList;
    }

    /**
     * 获取adps_info表中状态为up且角色为broker的adps id的Set
     *
     * @param ignite 实例
     * @return 状态为up且角色为broker的adps id
     */
    public static Set<String> getUpBrokerAdpsIdSet(Ignite ignite) {
        Set<String> upBrokerAdpsIdSet = new HashSet<>();

        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpBrokerAdpsIdsSql);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // Holds only the ids of UP broker rows. Worker rows and DOWN rows are left out.
                upBrokerAdpsIdSet.add((String)row.get(0));
            }
        }
        return upBrokerAdpsIdSet;
    }

    /**
     * 获取当前集群leader的地址
     *
     * @param ignite 实例
     * @return 当前集群leader的地址
     */
    public static String getUpLeaderAddress(Ignite ignite) {

        String leaderAddress = null;
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpLeaderAddressSql);
        //注意这里的循环基本上只执行一次
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            // Unlike the single-row lookups, this loop keeps overwriting, so with several UP
            // leaders the last row returned wins. With none the result is null.
            for (List<?> row : cursor) {
                leaderAddress = (String)row.get(0);
            }
        }
        return leaderAddress;
    }

    /**
     * 根据id获取状态为up的page信息
     *
     * @param ignite 实例
     * @param id     消息id
     * @return 状态为up的page信息
     */
    public static PageEntity getUpPageById(Ignite ignite, long id) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpPageByIdSql);
        // The same id fills both range bounds. Only a page that covers the id and is UP matches,
        // and the first such row is returned, or null if there is none.
        query.setArgs(id, id);

        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                PageEntity page = parseRowToPage(row);
                //取第一条
                return page;
            }
        }
        return null;
    }

    /**
     * 获取page_info表中存在的状态为up的page信息
     *
     * @param ignite 实例
     * @return 状态为up的page
     */
    public static List<PageEntity> getUpPageList(Ignite ignite) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpPageSql);
        List<PageEntity> pageList = new ArrayList<PageEntity>();
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // Each UP page row is converted in query order into a PageEntity.
                PageEntity page = parseRowToPage(row);
                pageList.add(page);
            }
        }
        return pageList;
    }

    /**
     * 获取adps_info表中状态为up且角色为worker的adps id信息
     *
     * @param ignite 实例
     * @return 状态为up且角色为worker的adps id
     */
    public static List<AdpsEntity> getUpWorkerAdpsIdList(Ignite ignite) {
        List<AdpsEntity> workerList = new ArrayList<>();

        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(selectUpWorkerIdSql);
        try (QueryCursor<List<?>> cursor = cache.query(query)) {
            for (List<?> row : cursor) {
                // A worker here is any UP row whose OF_BROKER_ is false.
                workerList.add(parseRowToAdps(row));
            }
        }
        return workerList;
    }

    /**
     * 初始化ignite配置
     *
     * @param joinClusterAddressCollection 集群地址
     * @param localPort                    discovery本地端口
     * @param localPortRange               端口数量范围
     * @param igniteMemSize                ignite内存大小(MB)
     * @return ignite配置
     */
    private static IgniteConfiguration initConfigurationTemplate(Collection<String> joinClusterAddressCollection,
                                                                 int localPort,
                                                                 int localPortRange, long igniteMemSize) {
        // Builds the node configuration shared by brokers and workers. Only the join addresses,
        // discovery port, port range and memory size differ between the callers.
        IgniteConfiguration igniteConfiguration = new IgniteConfiguration();
        // A fresh random instance name per call means several nodes started in the same JVM do not
        // collide on the name Ignition uses to tell them apart.
        igniteConfiguration.setIgniteInstanceName(UUID.randomUUID().toString());
        // Setting the cluster active on start lets caches and SQL be used right away, without a
        // separate activation step.
        igniteConfiguration.setActiveOnStart(true);

        igniteConfiguration.setRebalanceThreadPoolSize(4);
        //Ignite集群地址
        Collection<String> addressCollection = new HashSet<>();
        addressCollection.add("localhost");
        if (!F.isEmpty(joinClusterAddressCollection)) {
            addressCollection = joinClusterAddressCollection;
        }
        TcpDiscoveryVmIpFinder tcpIpFinder = new TcpDiscoveryVmIpFinder();
        tcpIpFinder.setAddresses(addressCollection);

        TcpDiscoverySpi spi = new TcpDiscoverySpi();

        // Values of 1023 or below are ignored and the discovery SPI keeps its default port.
        // startBrokerIgnite relies on this by passing 0.
        if (localPort > 1023) {
            spi.setLocalPort(localPort);
        }
        // A negative range leaves the SPI default. The range lets discovery move to a later port
        // when the base port is already taken.
        if (localPortRange >= 0) {
            spi.setLocalPortRange(localPortRange);
        }
        //网络超时时间为10秒
        int networkTimeout = 10000; //milliseconds
        // The same 10000 ms figure is reused below for communication connect time, half of it
        // (5000 ms) for socket writes, and twice it (20000 ms) for failure detection.
        spi.setNetworkTimeout(networkTimeout);

        spi.setIpFinder(tcpIpFinder);
        igniteConfiguration.setDiscoverySpi(spi);

        TcpCommunicationSpi tcpCommunicationSpi = new TcpCommunicationSpi();
        tcpCommunicationSpi.setDirectSendBuffer(true);
        // At most 64 outgoing messages may wait in a connection's queue.
        tcpCommunicationSpi.setMessageQueueLimit(64);
        tcpCommunicationSpi.setConnectTimeout(networkTimeout);
        tcpCommunicationSpi.setSocketWriteTimeout(networkTimeout / 2);
        igniteConfiguration.setCommunicationSpi(tcpCommunicationSpi);

        AtomicConfiguration atomicCfg = new AtomicConfiguration();
        // Atomic data structures get a copy on every node, matching the replicated table cache
        // template.
        atomicCfg.setCacheMode(CacheMode.REPLICATED);
        igniteConfiguration.setAtomicConfiguration(atomicCfg);

        DataRegionConfiguration dataRegionConfiguration = new DataRegionConfiguration();
        // The value is in megabytes. For example, 512 gives 512 * 1024 * 1024 = 536870912 bytes,
        // and because igniteMemSize is a long the product does not overflow int.
        dataRegionConfiguration.setInitialSize(igniteMemSize * 1024 * 1024);
        // Initial and maximum size are equal, so the region is fully reserved at start and never
        // grows.
        dataRegionConfiguration.setMaxSize(igniteMemSize * 1024 * 1024);
        // When the region is full, RANDOM_LRU evicts data pages, so entries can disappear from
        // memory instead of the node failing on out-of-memory.
        dataRegionConfiguration.setPageEvictionMode(DataPageEvictionMode.RANDOM_LRU);

        DataStorageConfiguration dataStorageConfiguration = new DataStorageConfiguration();
        dataStorageConfiguration.setDefaultDataRegionConfiguration(dataRegionConfiguration);

        igniteConfiguration.setDataStorageConfiguration(dataStorageConfiguration);

        // Node metrics are exchanged once a minute, and a client node is declared failed after
        // 60000 ms of silence.
        igniteConfiguration.setMetricsUpdateFrequency(60_000);
        igniteConfiguration.setClientFailureDetectionTimeout(60_000);

        igniteConfiguration.setCacheSanityCheckEnabled(false);

        BinaryConfiguration binaryConfiguration = new BinaryConfiguration();
        // With compact footers off, each binary object carries its full field schema.
        binaryConfiguration.setCompactFooter(false);
        igniteConfiguration.setBinaryConfiguration(binaryConfiguration);
        igniteConfiguration.setNetworkTimeout(networkTimeout);
        // This is 20000 ms, twice the network timeout set above.
        igniteConfiguration.setFailureDetectionTimeout(2 * networkTimeout);
        return igniteConfiguration;
    }

    /**
     * 初始化adps_info表和page_info表
     *
     * @param ignite Ignite实例
     */
    public static void initTables(Ignite ignite) throws AdpsException {
        //创建表
        try {
            // Any failure, whether I/O while reading the script or an SQL error, surfaces as
            // AdpsException with the cause's text appended.
            createAdpsTablesIfNotExists(ignite);
        } catch (Exception e) {
            throw new AdpsException("创建adps_info和page_info表失败,失败原因" + e.toString());
        }
    }

    /**
     * 在ADPS_INFO表中插入信息
     *
     * @param ignite 实例
     * @param adpsId adps节点的id
     * @param serverName 服务名
     * @param address adps地址(ip:port)
     * @param state 状态
     * @param ofBroker 是否为broker
     * @param ofLeader 是否为leader
     * @param startingTimestamp 开始时间
     */
    public static void insertAdpsInfo(Ignite ignite, String adpsId, String serverName, String address,
                                      String state, boolean ofBroker, boolean ofLeader,
                                      Timestamp startingTimestamp) {
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);

        SqlFieldsQuery sqlFieldQuery = new SqlFieldsQuery(insertAdpsInfoSql);
        // Arguments must follow the column order in insertAdpsInfoSql: id, server name, address,
        // state, broker flag, leader flag, start time.
        sqlFieldQuery.setArgs(adpsId, serverName, address, state, ofBroker, ofLeader,
                startingTimestamp);
        cache.query(sqlFieldQuery);

    }

    /**
     * 在PAGE_INFO表中插入信息
     *
     * @param ignite 实例
     * @param pageId 页唯一id
     * @param startId 起始id
     * @param endId 结束id
     * @param lastId 最大处理id
     * @param primaryAdpsId 主adps的id
     * @param backupAdpsIds 备adps的id
     * @param state 页状态
     */
    public static void insertPageInfo(Ignite ignite, long pageId, long startId, long endId, long lastId,
                                      String primaryAdpsId, String backupAdpsIds, String state) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery sqlFieldQuery = new SqlFieldsQuery(insertPageInfoSql);
        // Arguments follow the column order in insertPageInfoSql. backupAdpsIds is stored as one
        // string, in whatever format the caller chose.
        sqlFieldQuery.setArgs(pageId, startId, endId, lastId, primaryAdpsId,
                backupAdpsIds, state);
        cache.query(sqlFieldQuery);

    }

    /**
     * 将adps_info表的记录行解析成Adps实例
     *
     * @param rowList 行
     * @return Adps实例
     */
    private static AdpsEntity parseRowToAdps(List<?> rowList) {
        // Expects a select * row in the column order used by insertAdpsInfoSql. Positions 0 to 6
        // map to id, server name, address, state, broker flag, leader flag and start time.
        String adpsId = (String)rowList.get(0);
        String serverName = (String)rowList.get(1);
        String address = (String)rowList.get(2);
        String state = (String)rowList.get(3);
        // The two flags are unboxed from Boolean column values.
        boolean ofBroker = (boolean)rowList.get(4);
        boolean ofLeader = (boolean)rowList.get(5);
        Timestamp startTime = (Timestamp)rowList.get(6);
        AdpsEntity adpsEntity = new AdpsEntity(adpsId, serverName, address, state, ofBroker, ofLeader,
                startTime);
        return adpsEntity;
    }

    /**
     * 将page_info表的记录行解析成Page实例
     *
     * @param rowList 行
     * @return Page实例
     */
    private static PageEntity parseRowToPage(List<?> rowList) {
        // Expects a select * row in the column order used by insertPageInfoSql. The four id
        // columns are unboxed to long.
        long pageId = (long)rowList.get(0);
        long startId = (long)rowList.get(1);
        long endId = (long)rowList.get(2);
        long lastId = (long)rowList.get(3);
        String primaryAdpsId = (String)rowList.get(4);
        String backupAdpsIds = (String)rowList.get(5);
        String state = (String)rowList.get(6);
        PageEntity pageEntity = new PageEntity(pageId, startId, endId, lastId, primaryAdpsId,
                backupAdpsIds, state);
        return pageEntity;
    }

    /**
     * Starts a broker node that discovers peers through the given comma-separated address list, or
     * through localhost when the list is null.
     */
    public static Ignite startBrokerIgnite(String joinClusterAddress, long igniteMemSize) {
        //localPort不大于1023时不设置，使用discovery默认端口
        Set<String> clusterAddressSet = null;
        if (joinClusterAddress != null) {
            // Whitespace around commas is dropped. For example, "a:1 , b:2" becomes the set
            // {"a:1", "b:2"}, so repeated addresses collapse to one entry.
            clusterAddressSet = new HashSet<String>(Arrays.asList(joinClusterAddress.trim().split("\\s*,\\s*")));
        }
        // Port 0 is below the 1024 threshold, so the discovery default port is kept, with a range
        // of 10.
        Ignite ignite = startIgnite(clusterAddressSet, 0, 10, igniteMemSize);
        return ignite;
    }

    private static Ignite startIgnite(Collection<String> joinClusterAddressCollection,
                                      int localPort, int localPortRange, long igniteMemSize) {
        //ignite配置
        IgniteConfiguration igniteConfiguration = initConfigurationTemplate(joinClusterAddressCollection,
                localPort, localPortRange, igniteMemSize);

        // The template is registered after the node has started, so it applies only to caches
        // created afterwards.
        Ignite ignite = Ignition.start(igniteConfiguration);

        //统一对cache进行配置
        ignite.addCacheConfiguration(ADPS_CACHE_CONFIGURATION_TEMPLATE);

        return ignite;
    }

    /**
     * Starts a worker node; join addresses are parsed the same way as for a broker.
     */
    public static Ignite startWorkerIgnite(String joinClusterAddress, long igniteMemSize) {
        Set<String> clusterAddressSet = null;
        if (joinClusterAddress != null) {
            clusterAddressSet = new HashSet<String>(Arrays.asList(joinClusterAddress.trim().split("\\s*,\\s*")));
        }
        // Workers bind discovery to 19200 with a port range of 100, which lets several workers
        // share one host.
        Ignite ignite = startIgnite(clusterAddressSet, 19200, 100, igniteMemSize);
        return ignite;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks. Each read writes only the n bytes it
     * actually returned.
     */
    private static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024 * 4];

        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }

        return output.toByteArray();
    }

    /**
     * Replaces the whole BACKUP_ADPS_IDS_ value of the page, whatever its state. A page id with no
     * row makes this a no-op.
     */
    public static void updateBackupAdpsIdsByPageId(Ignite ignite, String newBackupAdpsIds, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(updateBackupAdpsIdsByPageIdSql);
        query.setArgs(newBackupAdpsIds, pageId);
        cache.query(query);

    }

    /**
     * 根据page unique id更新最新处理id
     *
     * @param ignite 实例
     * @param lastId 消息id
     * @param pageId unique id
     */
    public static void updateLastIdByPageId(Ignite ignite, long lastId, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(updateLastIdByPageIdSql);
        // lastId fills two placeholders and pageId the third. The update only moves LAST_ID_
        // forward: with a stored value of 100, passing 120 stores 120, while passing 90 or 100
        // changes nothing.
        query.setArgs(lastId, lastId, pageId);
        // Any exception from the update is dropped, so the caller gets no signal whether LAST_ID_
        // changed.
        try {
            cache.query(query);
        } catch (Exception e) {
            //更新失败时忽略异常
        }
    }

    /**
     * 将备机在表中升级为主机并更新备机id信息
     *
     * @param ignite 实例
     * @param newPrimaryAdpsId 新主机id
     * @param newBackupAdpsIds 新备机id
     * @param pageId 页信息
     */
    public static void upgradeBackupToPrimaryByPageId(Ignite ignite, String newPrimaryAdpsId,
                                                      String newBackupAdpsIds, long pageId) {
        IgniteCache<Object, Object> cache = ignite.cache(PAGE_INFO_CAHCE_NAME);

        SqlFieldsQuery query = new SqlFieldsQuery(upgradeBackUpToPrimaryByPageIdSql);
        // The new primary and the new backup list are written together in one statement, so
        // readers never see the primary changed while the old backup list is still in place.
        query.setArgs(newPrimaryAdpsId, newBackupAdpsIds, pageId);
        cache.query(query);
    }

    /**
     * 将adps_info表中的ADPS节点升级为leader
     *
     * @param ignite 实例
     * @param adpsId adps id
     */
    public static void upgradeBrokerToLeader(Ignite ignite, String adpsId) {
        IgniteCache<Object, Object> cache = ignite.cache(ADPS_INFO_CAHCE_NAME);
        // Only a row whose OF_LEADER_ is still false is changed, so calling this for a node that
        // is already leader has no effect. Neither the node's state nor its broker flag is
        // checked.
        SqlFieldsQuery query = new SqlFieldsQuery(upgradeBrokerToLeaderSql);
        query.setArgs(adpsId);

        cache.query(query);

    }
}
