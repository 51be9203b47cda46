/*
 * Runs one node of a cluster that hands out numbered id blocks ("pages"), each served by an Apache
 * Ignite node, and settles which node leads. The constructor reads the configuration, registers
 * request handlers on an AdpsPeer and starts a daemon thread whose doCycle loop drives the state:
 * STARTING registers with the configured broker addresses or claims leadership, STARTED sends
 * heartbeats, and STOPPING releases every Ignite node before STOPPED ends the loop. The leader
 * keeps node and page rows in its broker Ignite through IgniteUtils, allocates pageId and id
 * ranges in callCreatePage, and runs two schedules that repair primaries, add backups and close
 * emptied pages. Workers hold a page Ignite and an id counter per page and issue ids through
 * getNextRecordId. close() sets STOPPING and waits for the thread, and awaitReady() blocks until
 * the thread has left STARTING.
 */
package cn.com.drabevia.adps;

import cn.com.drabevia.adps.entity.AdpsEntity;
import cn.com.drabevia.adps.entity.IgniteWrapper;
import cn.com.drabevia.adps.entity.PageEntity;
import cn.com.drabevia.adps.entity.PageIgniteWrapper;
import cn.com.drabevia.adps.entity.PageWorkerInfo;
import cn.com.drabevia.adps.network.AdpsPeer;
import cn.com.drabevia.adps.network.IAdpsConnection;
import cn.com.drabevia.adps.network.IAdpsPeer;

import java.sql.Timestamp;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.ignite.Ignite;
import org.apache.ignite.cache.CachePeekMode;
import org.apache.ignite.cluster.ClusterNode;
import org.apache.ignite.internal.GridKernalState;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ADPS的主要实现类
 *
 */
public class AdpsInstance implements IAdpsConstants {

    private static final Logger adpsInstanceLogger = LoggerFactory.getLogger(AdpsInstance.class);
    // key:pageId, value:AtomicLong
    private static Map<Long, AtomicLong> lastIdAtomicLongMap = new ConcurrentHashMap<Long, AtomicLong>();
    // adps线程只在状态未被close()置为STOPPING时切换状态
    private static final AtomicReferenceFieldUpdater<AdpsInstance, AdpsState> stateUpdater = AtomicReferenceFieldUpdater
            .newUpdater(AdpsInstance.class, AdpsState.class, "state");
    /**
     * Network address of this node's AdpsPeer. It is matched against brokerAddressSet to decide
     * whether this node may be a broker or leader, and it is passed to IgniteUtils when the Ignite
     * discovery and client addresses are worked out.
     */
    private String adpsAddress;
    /**
     * Random per instance, so a process that builds a new AdpsInstance registers under a new id,
     * even at the same address.
     */
    private String adpsId;
    private IAdpsPeer adpsPeer;
    /**
     * Runs doCycle. close() joins it, so the stop request is only complete once this thread has
     * run handleStopping.
     */
    private Thread adpsThread;
    /**
     * Guarded by readyLock. awaitReady sets it before waiting, so notifyReady can skip notifyAll
     * on every STARTED turn unless a caller is actually blocked.
     */
    private boolean blockFlag = false;
    /**
     * Addresses allowed to act as brokers. It starts from the configuration and is replaced as a
     * whole set when the leader's heartbeat arrives. sendRegister, sendClaimLeader and
     * sendDownLine walk it in order, and canBeLeader and tryToAddBroker test membership in it.
     */
    private Set<String> brokerAddressSet;
    /**
     * Ignite node shared by the leader and the brokers, which holds the node and page tables read
     * through IgniteUtils. Workers never create it, and clearBrokerIgniteWrap sets it back to
     * null.
     */
    private IgniteWrapper brokerIgniteWrapper;
    /**
     * Threshold compared with IgniteUtils.getBrokerRatio, used only when useBrokerAsWorker is
     * null.
     */
    private double brokerRatio;
    private int checkBackupsInterval;
    private ScheduledExecutorService checkBackupsService;
    private int checkPageExtinctionInterval;
    private ScheduledExecutorService checkPageExtinctionService;
    private int cycleRetryInterval;
    /**
     * Upper bound of the next id block on the leader. It moves by idBlockSize together with
     * startIdAtomicLong, so with idBlockSize 1000 the pages get 1..1000, then 1001..2000, and so
     * on.
     */
    private AtomicLong endIdAtomicLong;
    private int heartBeatInterval;
    /**
     * Size of each page's id range. It is also the base of the usage threshold in callCreatePage,
     * getPageWorkerInfoById and checkPageExtinction, and of the skip applied when a backup is
     * promoted.
     */
    private long idBlockSize;
    /**
     * Holds at most one started worker Ignite that is waiting to become a page primary.
     * getIdleWorkerIgniteWrapper takes it with compareAndSet and refills it on another thread, so
     * a new page rarely waits for an Ignite start.
     */
    private AtomicReference<IgniteWrapper> idleWorkerIgniteWrapperRef = new AtomicReference<>();
    private long igniteMemSize;
    /**
     * Monitor shared by awaitReady, notifyReady and close.
     */
    private final Object readyLock = new Object();
    /**
     * Target count of UP backup nodes per page, enforced by addBackups and
     * electNewPrimaryAndAddBackups.
     */
    private int numBackups;
    /**
     * Volatile because peer handler threads and public callers read it while the adps thread
     * writes it. The leader has both ofBroker and ofLeader set.
     */
    private volatile boolean ofBroker = false;
    private volatile boolean ofLeader = false;
    /**
     * Next pageId to hand out on the leader. It starts at 1 and is moved past the highest stored
     * page when a running broker takes over as leader.
     */
    private AtomicLong pageAtomicLong;
    /**
     * 管理当前adps下所有的PageIgnite,所有对外的接口引用都使用pageId(Page唯一标示符)获取pageWorkerIgnite
     */
    private Map<Long, PageIgniteWrapper> pageIgniteWrapperMap = new ConcurrentHashMap<>();
    /**
     * Fraction of a block after which a page counts as used up. With startId 1001, idBlockSize
     * 1000 and rate 0.8, the limit is 1001 - 1 + 800 = 1800, so lastId 1799 is still usable and
     * lastId 1800 is not.
     */
    private double pageUsageRate;
    // 对 PageWorker的操作需要加锁保护
    private Map<String, ReentrantLock> pageWorkerOperationLockMap = new ConcurrentHashMap<String, ReentrantLock>();
    private String serverName;
    private AtomicLong startIdAtomicLong;

    // 为了防止出现startTimestamp相同的可能性,startTimestamp加入纳秒
    private Timestamp startTimestamp;
    /**
     * Starts as STARTING. The adps thread writes it directly on failure, close() writes STOPPING,
     * and stateUpdater changes it only with compareAndSet from an expected state.
     */
    private volatile AdpsState state = AdpsState.STARTING;
    /**
     * Three-valued setting: null lets getUpWorkerList choose by broker ratio, while true or false
     * fixes whether broker nodes also serve pages.
     */
    private Boolean useBrokerAsWorker;

    /**
     * The settings are copied and the handlers are registered before startAdpsThread runs last, so
     * doCycle and any incoming request see filled fields. The constructor returns without waiting
     * for a role, and callers use awaitReady for that.
     */
    public AdpsInstance(AdpsConfiguration adpsConfiguration) throws AdpsException {

        // Only adpsAddress and brokerAddresses are checked for null, and a failure throws before
        // any thread or peer exists.
        checkAdpsConfig(adpsConfiguration);

        serverName = adpsConfiguration.getServerName();
        adpsAddress = adpsConfiguration.getAdpsAddress();
        // 随机生成adpsId,(最大概率保证唯一);
        adpsId = UUID.randomUUID().toString();
        pageUsageRate = adpsConfiguration.getPageUseAgeRate();
        useBrokerAsWorker = adpsConfiguration.getUseBrokerAsWorker();
        brokerRatio = adpsConfiguration.getBrokerRatio();
        cycleRetryInterval = adpsConfiguration.getCycleRetryInterval();
        heartBeatInterval = adpsConfiguration.getHeartBeatInterval();
        checkBackupsInterval = adpsConfiguration.getCheckBackupsInterval();
        checkPageExtinctionInterval = adpsConfiguration.getCheckPageExtinctionInterval();
        idBlockSize = adpsConfiguration.getIdBlockSize();
        igniteMemSize = adpsConfiguration.getIgniteMemSize();
        numBackups = adpsConfiguration.getNumBackups();
        // The peer is created here, but the handlers are added right after, so a command sent
        // before addDefaultAdpsPeerFunctions finishes may find no handler yet.
        adpsPeer = new AdpsPeer(adpsConfiguration.getAdpsPort());
        // 加入默认的AdpsPeer处理函数
        addDefaultAdpsPeerFunctions();
        // 加入合法的broker地址集合
        brokerAddressSet = AdpsConfiguration.resolveBrokerAddresses(adpsConfiguration.getBrokerAddresses());

        // Ranks this node in leadership contests. The value is sent in register and claimLeader
        // and compared in canBeLeader.
        startTimestamp = Timestamp.from(Instant.now());
        // setNanos replaces the whole fractional second with a random value from 0 to 999,999,998,
        // so two nodes started in the same millisecond still almost surely get different
        // timestamps.
        startTimestamp.setNanos(new Random().nextInt(999999999));
        // The three leader counters start so that the first page gets pageId 1 with the range
        // 1..idBlockSize. handleStarting resets them when an existing broker table is reused.
        pageAtomicLong = new AtomicLong(1L);
        startIdAtomicLong = new AtomicLong(1L);
        endIdAtomicLong = new AtomicLong(idBlockSize);
        startAdpsThread();
    }

    /**
     * 可以自定义增加消息处理函数，以满足其他功能的需要
     * 
     * @param cmd 函数Id
     * @param function 函数内容
     */
    public void addAdpsPeerFunctions(String cmd, IPeerFunction<JSONObject, JSONObject> function) {
        // Extra handlers go onto the same peer as the defaults from addDefaultAdpsPeerFunctions
        // and reach the node under the given command name.
        adpsPeer.addFunction(cmd, function);
    }

    /**
     * 增加备份adps
     * 
     * @param upPageEntity 当前主worker对应的pageEntity
     * @param primaryAdpsId 主worker的adpsId
     * @param primaryWorker 主worker的ADPS信息
     * @throws JSONException
     * @throws AdpsException
     */
    private void addBackups(PageEntity upPageEntity, String primaryAdpsId, AdpsEntity primaryWorker)
            throws JSONException, AdpsException {
        // 检查当前page是否需要新增backup
        List<String> upBackupAdpsIdList = new ArrayList<String>();
        // The primary goes into the exclusion list first, so startBackups can never choose it as a
        // backup of its own page.
        List<String> excludeAdpsIdList = new ArrayList<String>();
        excludeAdpsIdList.add(primaryAdpsId);
        int numUpBackups = 0;

        // 检查当前的备份节点的状态情况,将UP的adpsId放入upBackupAdpsIdList中
        String oldbackupAdpsIds = upPageEntity.getBackupAdpsIds();
        // An empty stored string means the page has no backups recorded yet, so every backup would
        // be new.
        if (!"".equals(oldbackupAdpsIds)) {
            List<String> oldBackupAdpsIdList = new ArrayList<String>(Arrays.asList(oldbackupAdpsIds.split(",")));
            for (String oldBackupAdpsId : oldBackupAdpsIdList) {
                // Only backups whose node row reads exactly "UP" count, and any other state drops
                // the backup from the page.
                if ("UP".equals(IgniteUtils.getAdpsStateByAdpsId(brokerIgniteWrapper.getIgnite(), oldBackupAdpsId))) {
                    numUpBackups++;
                    upBackupAdpsIdList.add(oldBackupAdpsId);
                }
            }
        }
        // 如果节点数量不够numBackups，则再添加备份节点
        if (numBackups > numUpBackups) {
            // 更新PageEntity
            StringBuilder newBackupAdpsIdsSb = new StringBuilder();
            // Rebuilds the comma-joined list from the UP backups alone. For example, "a,b,c" with
            // b not UP becomes "a,c", with no trailing comma.
            for (int i = 0; i < upBackupAdpsIdList.size(); i++) {
                if (i == upBackupAdpsIdList.size() - 1) {
                    newBackupAdpsIdsSb.append(upBackupAdpsIdList.get(i));
                } else {
                    newBackupAdpsIdsSb.append(upBackupAdpsIdList.get(i) + ",");
                }
            }
            // The trimmed list is stored before new backups start, because startBackups reads the
            // stored value and appends each new backup id to it.
            IgniteUtils.updateBackupAdpsIdsByPageId(brokerIgniteWrapper.getIgnite(), newBackupAdpsIdsSb.toString(),
                    upPageEntity.getPageId());

            // UP backups are excluded as well, so each node holds at most one copy of this page.
            excludeAdpsIdList.addAll(upBackupAdpsIdList);

            // 获取当前pageId下workerIgnite的discoveryAddress
            String primaryWorkerAddress = primaryWorker.getAddress();
            // New backups join the primary's page Ignite through its discovery address, which is
            // fetched from the primary worker's own map. With numBackups 2 and one UP backup, one
            // more is started.
            String primaryWorkerIgniteDiscoveryAddress = this
                    .sendGetPageIgniteDiscoveryAddressTo(primaryWorkerAddress, upPageEntity.getPageId())
                    .getString("pageIgniteDiscoveryAddress");

            // 表明没有达到备份节点的数量要求,需要继续添加备份
            this.startBackups(excludeAdpsIdList, primaryWorkerIgniteDiscoveryAddress, upPageEntity.getPageId(),
                    upPageEntity.getStartId(), upPageEntity.getEndId(), (numBackups - numUpBackups));
        }
    }

    /**
     * 添加默认的接口函数
     */
    private void addDefaultAdpsPeerFunctions() {

        // Maps each command name to its call* handler. The send*To methods use the same strings,
        // so renaming one side breaks the exchange between nodes.
        adpsPeer.addFunction("heartBeat", (args) -> {
            return callHeartBeat(args);
        });

        adpsPeer.addFunction("register", (args) -> {
            return callRegister(args);
        });

        adpsPeer.addFunction("claimLeader", (args) -> {
            return callClaimLeader(args);
        });

        adpsPeer.addFunction("downLine", (args) -> {
            return callDownLine(args);
        });

        adpsPeer.addFunction("createPage", (args) -> {
            return callCreatePage(args);
        });
        adpsPeer.addFunction("initPrimaryPageIgnite", (args) -> {
            return callInitPrimaryPageIgnite(args);
        });

        adpsPeer.addFunction("startBackupPageIgnite", (args) -> {
            return callStartBackupPageIgnite(args);
        });

        adpsPeer.addFunction("getPageIgniteDiscoveryAddress", (args) -> {
            return callGetPageIgniteDiscoveryAddress(args);
        });

        adpsPeer.addFunction("getPageIgniteClientAddress", (args) -> {
            return callGetPageIgniteClientAddress(args);
        });

        adpsPeer.addFunction("getDataSum", (args) -> {
            return callGetDataSum(args);
        });

        adpsPeer.addFunction("closePageIgnite", (args) -> {
            return callClosePageIgnite(args);
        });

        adpsPeer.addFunction("getLeaderIgniteClientAddress", (args) -> {
            return callLeaderIgniteClientAddress(args);
        });

        adpsPeer.addFunction("initLastIdAtomicLong", (args) -> {
            return callInitLastIdAtomicLong(args);
        });

    }

    /**
     * 阻塞，直到ADPS服务附加状态已为准备好
     */
    public AdpsInstance awaitReady() throws InterruptedException {

        // The loop re-checks state after each wake-up and exits on STARTED, STOPPING or STOPPED
        // alike. handleStopped and close both notify, so a failed start also releases the caller,
        // who should check getState().
        synchronized (readyLock) {
            while (state == AdpsState.STARTING) {
                blockFlag = true;
                readyLock.wait();
            }
        }

        return this;

    }
    /**
     * 响应Claim为LeaderIgnite请求
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callClaimLeader(JSONObject argsJsonObject) throws AdpsException {

        // A node that is stopping refuses to vote.
        checkStateValidity();
        final String otherAdpsId = checkArgAndReturn(argsJsonObject, "callClaimLeader", "adpsId");
        // Parsed with Timestamp.valueOf from the toString() form that sendClaimLeaderTo sends.
        final Timestamp otherstartTimestamp = Timestamp
                .valueOf(checkArgAndReturn(argsJsonObject, "callClaimLeader", "startTimestamp"));
        final String otherAdpsAddress = checkArgAndReturn(argsJsonObject, "callClaimLeader", "adpsAddress");

        try {

            final JSONObject dataJsonObject = new JSONObject();
            // 若adpsId是自己发送的,则直接返回一个"ACCEPT".
            if (adpsId.equals(otherAdpsId)) {
                // sendClaimLeader walks every broker address, which can include this node's own,
                // so a node asked by itself accepts.
                return dataJsonObject.put("opinion", "ACCEPT");
            }

            // 根据自身的情况,返回决定结果;
            if (canBeLeader(otherAdpsAddress, otherstartTimestamp)) {
                // ACCEPT or REJECT follows the ranking in canBeLeader, and the claimer gives up as
                // soon as any broker answers REJECT.
                return dataJsonObject.put("opinion", "ACCEPT");
            } else {
                return dataJsonObject.put("opinion", "REJECT");
            }

        } catch (final JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callClaimLeader", e.toString());
        }
    }

    /**
     * 响应关闭page对应ignite的请求
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callClosePageIgnite(JSONObject argsJsonObject) throws AdpsException {
        // An unknown pageId does nothing. A known one has its Ignite closed before the map entry
        // is removed, and the reply is null either way.
        checkStateValidity();
        try {
            long pageId = argsJsonObject.getLong("pageId");
            IgniteWrapper pageIgniteWrapper = pageIgniteWrapperMap.get(pageId);
            if (pageIgniteWrapper != null) {
                pageIgniteWrapper.getIgnite().close();
                pageIgniteWrapperMap.remove(pageId);
            }
            return null;
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callClosePageIgnite", e.toString());
        }
    }

    /*
     * 如果可行则会创建一个Page(pageEntity),创建对应的PageWorker,并返回pageId
     * 
     * @return
     * @throws AdpsException
     */
    private JSONObject callCreatePage(JSONObject argsJsonObject) throws AdpsException {
        // 如果当前ADPS不是leader状态的话,不再响应(leaderIgnite已关闭)
        if (!ofLeader || AdpsState.STARTED != state) {
            // Only a leader in STARTED allocates pages, so pageIds and id ranges come from one set
            // of counters.
            throw PeerFunctionResults.F104_非LEADER不能处理.createException();
        }

        // 检查输入参数
        final String primaryWorkerAdpsId = checkArgAndReturn(argsJsonObject, "callCreatePage", "primaryWorkerAdpsId");
        // The primary worker is chosen by the caller, getPageWorkerInfoById, and the leader only
        // checks for an existing page and allocates.
        final String primaryWorkerAddress = checkArgAndReturn(argsJsonObject, "callCreatePage", "primaryWorkerAddress");

        try {

            // 查看当前有无对应primaryWorker的可用page
            if (pageWorkerOperationLockMap.get(primaryWorkerAdpsId).tryLock(10, TimeUnit.SECONDS)) {
                // The check runs inside the per-worker lock, and the new page row is inserted
                // before the lock is released. A second request for the same worker therefore sees
                // that page and reuses it rather than creating another.
                List<PageEntity> pageEntityList = IgniteUtils.getPageListByPrimaryAdpsId(brokerIgniteWrapper.getIgnite(),
                        primaryWorkerAdpsId);
                // 只要找到一个可用的page就直接返回这个page
                for (PageEntity pageEntity : pageEntityList) {
                    // 检查page状态,检查该page是否在使用范围内
                    if (pageEntity != null && "UP".equals(pageEntity.getState())
                            && pageEntity.getLastId() < (pageEntity.getStartId() - 1 + idBlockSize * pageUsageRate)) {
                        // Returns the first stored page that is UP and below the usage limit, so
                        // with pageUsageRate 0.8 and idBlockSize 1000 a page starting at 1 is
                        // reused while its lastId is below 800.
                        return new JSONObject().put("pageId", pageEntity.getPageId());
                    }
                }

                // 创建pageId
                long pageId = pageAtomicLong.getAndIncrement();
                // Each counter moves once per page, so pageId 2 gets startId 1001 and endId 2000
                // when idBlockSize is 1000.
                long startId = startIdAtomicLong.getAndAdd(idBlockSize);
                long endId = endIdAtomicLong.getAndAdd(idBlockSize);
                JSONObject dataJsonObject = null;
                // When the chosen worker is this node, the handler is called directly instead of
                // through the peer.
                if (!adpsAddress.equals(primaryWorkerAddress)) {
                    // 如果primaryWorkerAddress与LeaderAddress不在同一个的ADPS进程中,则发送请求
                    dataJsonObject = sendInitPrimaryPageIgnite(primaryWorkerAddress,
                            new JSONObject().put("pageId", pageId).put("startId", startId).put("endId", endId));
                } else {
                    // 本地直接进行PrimaryPageIgnite的初始化
                    dataJsonObject = callInitPrimaryPageIgnite(
                            new JSONObject().put("pageId", pageId).put("startId", startId).put("endId", endId));
                }

                // 初始化初级(主备份)PageIgnite失败直接抛出异常
                if (dataJsonObject == null || !"SUCCESS".equals(dataJsonObject.optString("initPrimary"))) {
                    // The counters have already moved, so a failed init leaves that pageId and id
                    // range unused.
                    throw new AdpsException("初始化primaryWorkerIgnite失败,对应pageId为:" + pageId);
                }

                // 往Ignite中插入PageEntity
                IgniteUtils.insertPageInfo(brokerIgniteWrapper.getIgnite(), pageId, startId, endId, startId,
                        primaryWorkerAdpsId, "", "UP");

                // The page row starts with lastId equal to startId, no backups and state UP, and
                // the schedules add backups later.
                return new JSONObject().put("pageId", pageId);

            } else {
                // Another createPage or page check held this worker's lock for 10 seconds.
                throw PeerFunctionResults.F105_没有获取锁.createException("callCreatePage");
            }

        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callCreatePage", e.toString());
        }catch (InterruptedException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F103_线程中断.createException("callCreatePage", e.toString());
        } finally {
            // 只有获取到锁时才释放
            if (pageWorkerOperationLockMap.get(primaryWorkerAdpsId).isHeldByCurrentThread()) {
                // Unlocks only when this thread holds the lock, since tryLock may have timed out
                // or thrown before it was taken.
                pageWorkerOperationLockMap.get(primaryWorkerAdpsId).unlock();
            }
        }

    }

    /**
     * 接收客户端发送的downLine请求函数
     * 
     * @param argsJsonObject
     * @return JSONObject
     * @throws AdpsException
     */
    private JSONObject callDownLine(JSONObject argsJsonObject) throws AdpsException {
        // 检查输入参数
        final String adpsId = checkArgAndReturn(argsJsonObject, "callDownLine", "adpsId");

        try {

            // The leader marks the node DOWN itself. A broker answers with the leader's address,
            // which sendDownLine then retries, and any other node falls through to F104.
            if (ofLeader && AdpsState.STARTED == state) {
                // 如果为Leader
                IgniteUtils.downAdpsByAdpsId(brokerIgniteWrapper.getIgnite(), adpsId);
                return new JSONObject().put("downLine", "OK");

            } else if (ofBroker && AdpsState.STARTED == state) {
                // 如果为Broker
                String upLeaderAddress = IgniteUtils.getUpLeaderAddress(brokerIgniteWrapper.getIgnite());
                return new JSONObject().put("leaderAddress", upLeaderAddress);
            }

        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callDownLine", e.toString());
        }

        throw PeerFunctionResults.F104_非LEADER不能处理.createException();
    }

    /**
     * 获取当前PageWorker中的数据数量
     * 
     * @param argsJsonObject 需要对argsJsonObject进行检查
     * @return
     * @throws AdpsException
     */
    private JSONObject callGetDataSum(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();
        try {
            // optLong yields 0 when pageId is missing.
            long pageId = argsJsonObject.optLong("pageId");
            Ignite pageIgnite = pageIgniteWrapperMap.get(pageId).getIgnite();
            List<String> cacheNameList = pageIgnite.cacheNames().stream().collect(Collectors.toList());
            // Stays -1 when the page Ignite has no caches, and checkPageExtinction closes only on
            // exactly 0, so such a page is kept.
            int dataSum = -1;
            if (cacheNameList.size() > 0) {
                // Adds the size of every cache counted with CachePeekMode.ALL, so a page with
                // caches sized 3 and 0 reports 3.
                dataSum = cacheNameList.stream()
                        .map(cacheName -> pageIgnite.cache(cacheName).size(CachePeekMode.ALL))
                        .reduce((x, y) -> x + y).get();
            }
            return new JSONObject().put("dataSum", dataSum);
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callGetDataSum", e.toString());
        }
    }

    /**
     * 获取PageWorker对应PageIgnite的ignite.clientNode.address
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callGetPageIgniteClientAddress(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();

        try {
            long pageId = argsJsonObject.getLong("pageId");
            // Answers from this node's own map, so getPrimaryPageIgniteClientAddressByPageId sends
            // the request to the primary worker's address.
            String pageIgniteClientAddress = pageIgniteWrapperMap.get(pageId).getIgniteClientAddress();
            return new JSONObject().put("pageIgniteClientAddress", pageIgniteClientAddress);
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callGetPageIgniteClientAddress", e.toString());
        }
    }

    /**
     * 获取PageWorker对应ignite的discoveryAddress
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callGetPageIgniteDiscoveryAddress(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();
        try {
            long pageId = argsJsonObject.getLong("pageId");
            // Backups use this address to join the primary's page Ignite in addBackups and after a
            // promotion.
            String pageIgniteDiscoveryAddress = pageIgniteWrapperMap.get(pageId).getIgniteDiscoveryAddress();
            return new JSONObject().put("pageIgniteDiscoveryAddress", pageIgniteDiscoveryAddress);
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callGetPageIgniteDiscoveryAddress", e.toString());
        }
    }

    /**
     * 接收客户端心跳包函数
     * 
     * @param argsJsonObject
     * @return JSONObject
     * @throws AdpsException
     */
    private JSONObject callHeartBeat(JSONObject argsJsonObject) throws AdpsException {

        checkStateValidity();
        // Brokers send heartbeats with null arguments, and only the leader's heartbeat carries
        // brokerAddressArray.
        if (argsJsonObject != null) {
            try {
                JSONArray brokerAddressArray = argsJsonObject.getJSONArray("brokerAddressArray");
                Set<String> newBrokerAddressSet = new HashSet<String>();
                for (int i = 0; i < brokerAddressArray.length(); i++) {
                    newBrokerAddressSet.add(brokerAddressArray.optString(i));
                }
                // A fresh set replaces the reference instead of editing the old one, so a loop
                // already walking the old set goes on over the old addresses.
                this.brokerAddressSet = newBrokerAddressSet;
            } catch (JSONException e) {
                throw PeerFunctionResults.F102_JSON解析错误.createException("callHeartBeat", e.toString());
            }
        }
        return null;
    }

    /**
     * Called on a backup that is being promoted. It puts a new counter at initialValue, replacing
     * any counter already stored for that pageId, and replies null.
     */
    private JSONObject callInitLastIdAtomicLong(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();
        try {
            long pageId = argsJsonObject.getLong("pageId");
            long initialValue = argsJsonObject.getLong("initialValue");
            lastIdAtomicLongMap.put(pageId, new AtomicLong(initialValue));
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callInitLastIdAtomicLong", e.toString());
        }
        return null;
    }

    /**
     * 初始化主备份
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callInitPrimaryPageIgnite(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();
        try {
            long pageId = argsJsonObject.getLong("pageId");
            long startId = argsJsonObject.getLong("startId");
            long endId = argsJsonObject.getLong("endId");
            // Takes the pre-started idle node, which becomes this page's primary Ignite, so the
            // leader does not wait for a new Ignite start.
            IgniteWrapper idleWorkerIgniteWrapper = getIdleWorkerIgniteWrapper();
            if (idleWorkerIgniteWrapper != null) {
                // The counter holds the next id to issue, so the first id from this page is
                // startId.
                lastIdAtomicLongMap.put(pageId, new AtomicLong(startId));
                // 构建PageIgniteWrapper对象并放入MAP中
                PageIgniteWrapper primaryPageIgniteWrapper = new PageIgniteWrapper(idleWorkerIgniteWrapper.getIgnite(),
                        idleWorkerIgniteWrapper.getIgniteId(), idleWorkerIgniteWrapper.getIgniteDiscoveryAddress(),
                        idleWorkerIgniteWrapper.getIgniteClientAddress(), startId, endId);
                // Keeps startId and endId with the node, and getNextRecordId reads endId from
                // here.
                pageIgniteWrapperMap.put(pageId, primaryPageIgniteWrapper);
            } else {
                // All ten tries in getIdleWorkerIgniteWrapper came back empty.
                throw PeerFunctionResults.F108_无法获取一个主备份WORKER.createException();
            }
            return new JSONObject().put("initPrimary", "SUCCESS");
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callInitPrimaryWorkerIgnite", e.toString());
        }
    }

    /**
     * 获取LeaderIgnite的ignite.clientNode.address
     * 
     * @return
     * @throws AdpsException
     */
    private JSONObject callLeaderIgniteClientAddress(JSONObject argsJsonObject) throws AdpsException {
        // Only the leader answers, and getLeaderIgniteClientAddress on a broker forwards here
        // through the peer.
        if (ofLeader && AdpsState.STARTED == state) {
            try {
                String leaderIgniteClientAddress = brokerIgniteWrapper.getIgniteClientAddress();
                return new JSONObject().put("leaderIgniteClientAddress", leaderIgniteClientAddress);
            } catch (JSONException e) {
                throw PeerFunctionResults.F102_JSON解析错误.createException("callLeaderIgniteClientAddress", e.toString());
            }
        } else {
            throw PeerFunctionResults.F104_非LEADER不能处理.createException();
        }
    }

    /**
     * 处理注册请求
     * 
     * @param argsJsonObject 包含adpsId, adpsAddress, serverName, startTimestamp
     * @return 该节点在ADPS集群中所扮角色,或者leader的地址
     */
    private JSONObject callRegister(JSONObject argsJsonObject) throws AdpsException {

        // Requests are refused only while stopping. A node in STARTING has neither role, so it
        // reaches F104 and the sender tries the next address.
        checkStateValidity();
        try {

            // 检查参数
            final String adpsId = checkArgAndReturn(argsJsonObject, "callRegister", "adpsId");
            final String adpsAddress = checkArgAndReturn(argsJsonObject, "callRegister", "adpsAddress");
            final String serverName = checkArgAndReturn(argsJsonObject, "callRegister", "serverName");
            final Timestamp startTimestamp = Timestamp
                    .valueOf(checkArgAndReturn(argsJsonObject, "callRegister", "startTimestamp"));

            final JSONObject dataJsonObject = new JSONObject();

            // 注册由Leader统一管理,broker只返回leader的地址
            if (ofLeader && AdpsState.STARTED == state) {
                // 给注册请求的adps分配对应的锁;
                pageWorkerOperationLockMap.putIfAbsent(adpsId, new ReentrantLock());
                // Inserts or confirms the node row and decides the role from the address alone.
                boolean isBroker = tryToAddBroker(adpsId, adpsAddress, serverName, startTimestamp);
                if (isBroker) {
                    // A broker gets the leader's discovery address to join the broker cluster and
                    // the leader's Ignite node id, which reuseBrokerIgniteWrapper looks for in its
                    // cluster.
                    dataJsonObject.put("role", "BROKER")
                    .put("leaderIgniteDiscoveryAddress", brokerIgniteWrapper.getIgniteDiscoveryAddress())
                    .put("leaderIgniteId", brokerIgniteWrapper.getIgniteId());
                    return dataJsonObject;
                } else {
                    return dataJsonObject.put("role", "WORKER");
                }

            } else if (ofBroker && AdpsState.STARTED == state) {

                // 返回leader的address以提供链接
                String upLeaderAddress = IgniteUtils.getUpLeaderAddress(brokerIgniteWrapper.getIgnite());
                // A broker redirects the caller, and sendRegisterTo follows this address once.
                dataJsonObject.put("leaderAddress", upLeaderAddress);
                return dataJsonObject;
            }
        } catch (final JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callRegister", e.toString());
        }
        // Neither an active leader nor an active broker, so sendRegister moves on to the next
        // broker address.
        throw PeerFunctionResults.F104_非LEADER不能处理.createException();
    }

    /**
     * 启动备份PageIgnite,pageId唯一标示符由leader产生
     * 
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject callStartBackupPageIgnite(JSONObject argsJsonObject) throws AdpsException {
        checkStateValidity();
        try {
            String primaryPageIgniteDiscoveryAddress = checkArgAndReturn(argsJsonObject, "callStartBackupPageIgnite",
                    "primaryPageIgniteDiscoveryAddress");
            long pageId = argsJsonObject.getLong("pageId");
            long startId = argsJsonObject.getLong("startId");
            long endId = argsJsonObject.getLong("endId");
            // Starts a new worker Ignite that joins the primary's page cluster. No id counter is
            // created here; one is set only when initLastIdAtomicLong promotes this node.
            PageIgniteWrapper backupPageIgniteWrapper = createBackupPageIgniteWrapper(primaryPageIgniteDiscoveryAddress,
                    startId, endId);
            // Registered under the primary's pageId, so closePageIgnite and the discovery lookups
            // find the backup by the same key.
            pageIgniteWrapperMap.put(pageId, backupPageIgniteWrapper);
            return new JSONObject().put("startBackup", "SUCCESS");
        } catch (JSONException e) {
            adpsInstanceLogger.error(e.getMessage(), e);
            throw PeerFunctionResults.F102_JSON解析错误.createException("callStartBackupPageIgnite", e.toString());
        }
    }

    /**
     * 决定对方节点是否可以成为leader
     * 
     * @param otherAdpsAddress
     * @param otherstartTimestamp
     * @return
     */
    private boolean canBeLeader(String otherAdpsAddress, Timestamp otherstartTimestamp) {

        // 合法节点优先,同为合法或同为非法节点时比较startTimestamp
        if (brokerAddressSet.contains(otherAdpsAddress)) {
            // 若对方是合法节点,则比较startTimestamp,先启动的优先;
            if (brokerAddressSet.contains(adpsAddress)) {
                // 如果是对方先启动,会返回一个正数int.
                int compareValue = startTimestamp.compareTo(otherstartTimestamp);
                // Broker addresses win over others, and between two nodes of the same kind the
                // earlier start wins. compareTo > 0 means this node started later, so it accepts,
                // and equal timestamps give 0 and a REJECT.
                return compareValue > 0;
            } else {
                // This node is not a listed broker, so it yields to the listed claimer whatever
                // their start times.
                return true;
            }
        } else {
            if (brokerAddressSet.contains(adpsAddress)) {
                // A listed broker rejects a claim from an address that is not listed.
                return false;
            } else {
                // 如果是对方先启动,会返回一个正数int.
                int compareValue = startTimestamp.compareTo(otherstartTimestamp);
                return compareValue > 0;
            }
        }
    }

    /**
     * Only the two fields checked here are required before the constructor uses the configuration.
     */
    private void checkAdpsConfig(AdpsConfiguration adpsConfiguration) throws AdpsException {
        if (adpsConfiguration.getAdpsAddress() == null)
            throw new AdpsException("AdpsConfiguration属性adpsAddress为null!");

        if (adpsConfiguration.getBrokerAddresses() == null)
            throw new AdpsException("AdpsConfiguration属性brokerAddresses为null!");
    }

    /**
     * 检查adps客户端发送来的信息
     * 
     * @param argsJsonObject
     * @param callFunctionName
     * @param argName
     * @return
     * @throws AdpsException
     */
    private String checkArgAndReturn(final JSONObject argsJsonObject, final String callFunctionName,
            final String argName) throws AdpsException {
        // 判空
        if (argsJsonObject == null) {
            // Handlers that take no arguments receive null, so every call through here fails for
            // them with F101.
            throw PeerFunctionResults.F101_入参不合法.createException(callFunctionName, "argsJsonObject为null");
        }

        // optString returns "" for a missing key, so a missing field and an empty string are
        // rejected alike.
        final String fieldValue = argsJsonObject.optString(argName);
        if ("".equals(fieldValue)) {
            throw PeerFunctionResults.F101_入参不合法.createException(callFunctionName, argName + "参数为null");
        }

        return fieldValue;
    }

    /**
     * Leader-only schedule. It takes each UP page whose lastId has reached the usage limit, asks
     * one of its nodes for the data count, and when it is 0 marks the page DOWN under the
     * primary's lock and then closes the page Ignite on every node.
     */
    private void checkPageExtinction() {
        List<PageEntity> upPageEntityList = IgniteUtils.getUpPageList(brokerIgniteWrapper.getIgnite());
        for (PageEntity upPageEntity : upPageEntityList) {
            StringBuilder pageAdpsIdSb = new StringBuilder();
            // 如果当前PageEntity的使用量超过了pageUsageRate
            if (upPageEntity.getLastId() >= upPageEntity.getStartId() - 1 + idBlockSize * pageUsageRate) {
                // Joins the primary and the backups. With no backups the result is "p," and the
                // empty parts are removed below.
                pageAdpsIdSb.append(upPageEntity.getPrimaryAdpsId()+",").append(upPageEntity.getBackupAdpsIds());
            }
            
            // A page below the limit leaves the builder empty, so splitting gives only empty
            // parts, the list ends up empty, and the page is skipped.
            List<String> pageAdpsIdList = Arrays.asList(pageAdpsIdSb.toString().trim().split(",")).stream()
                    .filter(pageAdpsId -> !pageAdpsId.equals("")).collect(Collectors.toList());
            if(pageAdpsIdList.size() > 0) {
                // Addresses of all page nodes, which also receive closePageIgnite.
                List<String> pageWorkerAddressList = IgniteUtils.getAddressesByAdpsIdList(brokerIgniteWrapper.getIgnite(),pageAdpsIdList);
                // 发送'getDataSum'请求获取PageWorker对应节点的数据数量
                // 只需要取第一个节点的数据即可,查看该Page中是否有数据
                String pageWorkerAddress = pageWorkerAddressList.get(0);
                try {
                    // Only the first returned address is asked, since every node of the page holds
                    // the same caches.
                    int dataSum = this.sendGetDataSumTo(pageWorkerAddress,upPageEntity.getPageId()).getInt("dataSum");
                    // Only exactly 0 closes the page, so -1 for a page without caches keeps it
                    // open.
                    if(dataSum == 0) {
                        // 都发送关闭PageIgnite的请求
                        boolean downFlag = false;
                        // Uses the same per-worker lock as callCreatePage, so a page cannot be
                        // handed out by createPage while it is being marked DOWN.
                        if (pageWorkerOperationLockMap.get(upPageEntity.getPrimaryAdpsId()).tryLock(10, TimeUnit.SECONDS)) {
                            try {
                                // 数据数量为0,则关闭Page对应ignite并更新Page状态
                                IgniteUtils.downPageByPageId(brokerIgniteWrapper.getIgnite(), upPageEntity.getPageId());
                                // The closes are sent only after the table update succeeds, and
                                // after the lock is released.
                                downFlag = true;
                            } finally {
                                pageWorkerOperationLockMap.get(upPageEntity.getPrimaryAdpsId()).unlock();
                            }
                            
                            if (downFlag) {
                                // Each address is tried once, and failures are logged per address
                                // without stopping the rest.
                                sendClosePageIgnite(pageWorkerAddressList,upPageEntity.getPageId());
                            }
                        } else {
                            // Caught just below, so a page whose lock is busy is logged and
                            // retried on the next run.
                            throw new AdpsException("checkPageExtinction获取锁失败!");
                        }
                    }
                } catch (Exception e) {
                    // An error on one page is logged, and the loop moves on to the next page.
                    adpsInstanceLogger.info("sendGetDataSumTo出现异常,异常原因:{}",e.toString());
                }

            }
        }

    }

    /**
     * STARTING and STARTED both pass, so worker handlers also answer while the node is still
     * starting.
     */
    private void checkStateValidity() throws AdpsException {
        if (state == AdpsState.STOPPING || state == AdpsState.STOPPED) {
            throw PeerFunctionResults.F107_AdpsInstance已关闭.createException();
        }
    }

    /**
     * 清理关闭brokerIgniteWrap
     */
    private void clearBrokerIgniteWrap() {
        // Closes the Ignite before dropping the reference, and handleStarting relies on the null
        // to create a fresh broker node next time.
        brokerIgniteWrapper.getIgnite().close();
        brokerIgniteWrapper = null;
    }

    /**
     * Sets STOPPING directly, and the compareAndSet calls in handleStarting cannot overwrite it.
     * join waits through any running heartbeat sleep or start retry before cleanup finishes.
     */
    public void close() throws InterruptedException {
        state = AdpsState.STOPPING;
        adpsThread.join();

        // 以防阻塞
        synchronized (readyLock) {
            // Wakes a caller still blocked in awaitReady in case the thread ended without reaching
            // notifyReady.
            readyLock.notifyAll();
        }
    }

    /**
     * Builds a backup page node that joins the primary's page cluster through the given discovery
     * address.
     */
    private PageIgniteWrapper createBackupPageIgniteWrapper(String primaryPageIgniteDiscoveryAddress, long startId,
            long endId) {
        // Ignite memory size comes from the configuration, as for the broker and idle nodes.
        Ignite backupWorkerIgnite = IgniteUtils.startWorkerIgnite(primaryPageIgniteDiscoveryAddress, igniteMemSize);
        String backupWorkerIgniteDiscoveryAddress = IgniteUtils.getIgniteDiscoveryAddress(backupWorkerIgnite,
                adpsAddress);
        String backupWorkerIgniteClientAddress = IgniteUtils.getIgniteClientAddress(backupWorkerIgnite, adpsAddress);
        String backupWorkerIgniteId = backupWorkerIgnite.cluster().localNode().id().toString();

        PageIgniteWrapper pageIgniteWrapper = new PageIgniteWrapper(backupWorkerIgnite, backupWorkerIgniteId,
                backupWorkerIgniteDiscoveryAddress, backupWorkerIgniteClientAddress, startId, endId);

        return pageIgniteWrapper;
    }

    /**
     * 创建brokerIgniteWrapper,leaderIgniteDiscoveryAddress不为空时加入leader所在的集群
     * 
     * @param leaderIgniteDiscoveryAddress
     * @return
     */
    private IgniteWrapper createBrokerIgniteWrapper(String leaderIgniteDiscoveryAddress) {

        // 启动BrokerIgnite
        final Ignite brokerIgnite = IgniteUtils.startBrokerIgnite(leaderIgniteDiscoveryAddress, igniteMemSize);
        // The address is sent to registering brokers in callRegister so they can join this
        // cluster.
        final String brokerIgniteDiscoveryAddress = IgniteUtils.getIgniteDiscoveryAddress(brokerIgnite, adpsAddress);
        final String brokerIgniteClientAddress = IgniteUtils.getIgniteClientAddress(brokerIgnite, adpsAddress);
        // This local node id is the leaderIgniteId that callRegister sends and that
        // reuseBrokerIgniteWrapper searches for in the cluster.
        final String brokerIgniteId = brokerIgnite.cluster().localNode().id().toString();

        IgniteWrapper igniteWrapper = new IgniteWrapper(brokerIgnite, brokerIgniteId, brokerIgniteDiscoveryAddress,
                brokerIgniteClientAddress);

        return igniteWrapper;
    }

    /**
     * 创建空闲WORKER
     */
    private void createIdleWorkerIgniteWrapper() {
        // Started with a null discovery address, unlike createBackupPageIgniteWrapper, which joins
        // a primary.
        Ignite idleWorkerIgnite = IgniteUtils.startWorkerIgnite(null, igniteMemSize);
        final String idleWorkerIgniteDiscoveryAddress = IgniteUtils.getIgniteDiscoveryAddress(idleWorkerIgnite,
                adpsAddress);
        final String idleWorkerIgniteClientAddress = IgniteUtils.getIgniteClientAddress(idleWorkerIgnite, adpsAddress);
        final String idleWorkerIgniteId = idleWorkerIgnite.cluster().localNode().id().toString();

        IgniteWrapper idleWorkerIgniteWrapper = new IgniteWrapper(idleWorkerIgnite, idleWorkerIgniteId,
                idleWorkerIgniteDiscoveryAddress, idleWorkerIgniteClientAddress);

        // Only an empty slot takes the new node. If another thread filled it first, the extra node
        // is closed so that at most one idle node stays open.
        if (!idleWorkerIgniteWrapperRef.compareAndSet(null, idleWorkerIgniteWrapper)) {
            adpsInstanceLogger.info("idleWorkerIgniteWrap创建失败!");
            idleWorkerIgniteWrapper.getIgnite().close();
        }
    }

    /**
     * adps线程的主循环,根据当前state处理不同的逻辑
     */
    private void doCycle() {

        // Each pass runs one step for the current state and loops again, and only STOPPED leaves
        // the loop.
        while (true) {

            switch (state) {
                case STARTING: {
                    try {
                        handleStarting();
                    } catch (Exception e) {
                        adpsInstanceLogger.error("handleStarting()出现异常:", e);
                        // Any failure during start moves the node to STOPPING and does not retry,
                        // while an empty registration result only sleeps and retries inside
                        // handleStarting.
                        state = AdpsState.STOPPING;
                    }
                    continue;
                }
                case STARTED: {
                    // Called on every STARTED turn, and it returns at once unless awaitReady set
                    // blockFlag.
                    notifyReady();
                    try {
                        // An exception from a heartbeat step stops the node, but a failed
                        // heartbeat to the leader is caught inside sendBrokerHeartBeat and moves
                        // the node back to STARTING instead.
                        handleStarted();
                    } catch (Exception e) {
                        adpsInstanceLogger.error("handleStarted()出现异常:", e);
                        state = AdpsState.STOPPING;
                    }
                    continue;
                }
                case STOPPING: {
                    // handleStopping sets STOPPED at its end, so it runs once.
                    handleStopping();
                    continue;
                }
                case STOPPED: {
                    handleStopped();
                    // Returning ends the adps thread, which lets close() return from join.
                    return;
                }
                default: {
                    adpsInstanceLogger.error("不支持的state类型:" + state);
                }
            }
        }
    }

    /**
     * 重新选择主备份节点
     * 
     * @param upPageEntity 当前主worker对应的pageEntity
     * @throws JSONException
     * @throws InterruptedException
     * @throws AdpsException
     * 
     */
    private void electNewPrimaryAndAddBackups(PageEntity upPageEntity, String downPrimaryAdpsId)
            throws JSONException, InterruptedException, AdpsException {

        // 需要锁住downPrimaryAdpsId的锁进行pageEntity操作
        String oldBackupAdpsIds = upPageEntity.getBackupAdpsIds();
        // An empty backup string means the page has no copy left, and it goes to the last branch.
        if (!"".equals(oldBackupAdpsIds)) {
            List<String> oldBackupAdpsIdList = new ArrayList<String>(Arrays.asList(oldBackupAdpsIds.split(",")));
            List<String> excludeAdpsIdList = new ArrayList<String>();
            int numUpBackups = 0;
            for (String oldBackupAdpsId : oldBackupAdpsIdList) {
                // Only backups whose node row reads exactly "UP" can take over.
                if ("UP".equals(IgniteUtils.getAdpsStateByAdpsId(brokerIgniteWrapper.getIgnite(), oldBackupAdpsId))) {
                    numUpBackups++;
                    // The UP backups are both the candidates for primary and the exclusion list
                    // for startBackups.
                    excludeAdpsIdList.add(oldBackupAdpsId);
                }
            }
            if (excludeAdpsIdList.size() > 0) {
                // 从UP的备份节点中随机选取新主节点
                Collections.shuffle(excludeAdpsIdList);
                // A random UP backup becomes primary and the rest stay backups. Afterwards
                // startBackups is asked for numBackups - (numUpBackups - 1) more, so with
                // numBackups 2 and two UP backups it starts 2 - 1 = 1.
                String newPrimaryAdpsId = excludeAdpsIdList.get(0);

                StringBuilder newBackupAdpsIdsSb = new StringBuilder();

                // 去除新选择的newPrimaryAdpsId
                for (int i = 1; i < excludeAdpsIdList.size(); i++) {
                    // Joins the list from index 1, leaving out the new primary, with no trailing
                    // comma. For example, shuffled [b, a, c] becomes "a,c" with b as the new
                    // primary.
                    if (i == excludeAdpsIdList.size() - 1) {
                        newBackupAdpsIdsSb.append(excludeAdpsIdList.get(i));
                    } else {
                        newBackupAdpsIdsSb.append(excludeAdpsIdList.get(i) + ",");
                    }
                }

                // Read before the lock so its address is ready for the counter init and the
                // discovery lookup.
                AdpsEntity newPrimaryWorker = IgniteUtils.getAdpsByAdpsId(brokerIgniteWrapper.getIgnite(),
                        newPrimaryAdpsId);
                // 修改ignite中pageInfo中的新的主备份
                if (pageWorkerOperationLockMap.get(downPrimaryAdpsId).tryLock(10, TimeUnit.SECONDS)) {
                    try {
                        // The failed primary's lock is the one that callCreatePage and
                        // checkPageExtinction use for this page, so the switch cannot interleave
                        // with them.
                        long lastRecordId = IgniteUtils.getLastIdByPageId(brokerIgniteWrapper.getIgnite(),
                                upPageEntity.getPageId());
                        // The stored lastId is written back only when sendPageWorker gets a reply,
                        // so it can trail the old primary's counter. The new counter starts 5% of
                        // a block further, for example 500 + 1000 * 0.05 = 550, with the fraction
                        // cut off by the cast.
                        long initialValue = (long) (lastRecordId + idBlockSize * 0.05);

                        // 初始化newPrimaryAdps对应的pageId的newLastIdAtomicLong
                        JSONObject argsJsonObject = new JSONObject().put("pageId", upPageEntity.getPageId())
                                .put("initialValue", initialValue);
                        // The counter is set on the new primary before the page row names it, so
                        // the node already holds a counter once clients are routed to it.
                        sendInitLastIdAtomicLongTo(newPrimaryWorker.getAddress(), argsJsonObject);

                        // Writes the new primary together with the backup list that leaves it out.
                        IgniteUtils.upgradeBackupToPrimaryByPageId(brokerIgniteWrapper.getIgnite(), newPrimaryAdpsId,
                                newBackupAdpsIdsSb.toString(), upPageEntity.getPageId());
                    } finally {
                        // Released before the discovery lookup and the backup start, which talk to
                        // other nodes and can take long.
                        pageWorkerOperationLockMap.get(downPrimaryAdpsId).unlock();
                    }

                    // 切换完后,获取新主节点对应PageIgnite的discoveryAddress
                    String newPrimaryPageIgniteDiscoveryAddress = this
                            .sendGetPageIgniteDiscoveryAddressTo(newPrimaryWorker.getAddress(), upPageEntity.getPageId())
                            .getString("pageIgniteDiscoveryAddress");

                    // 补足缺少的备份节点
                    this.startBackups(excludeAdpsIdList, newPrimaryPageIgniteDiscoveryAddress,
                            upPageEntity.getPageId(), upPageEntity.getStartId(), upPageEntity.getEndId(),
                            (numBackups - (numUpBackups - 1)));
                } else {
                    // The next scheduled run of tryToAddBackups retries this page.
                    throw new AdpsException("tryToAddBackups获取锁失败!");
                }

            } else {
                if (pageWorkerOperationLockMap.get(downPrimaryAdpsId).tryLock(10, TimeUnit.SECONDS)) {
                    try {
                        // Some backups are recorded but none is UP, so no copy is left and the
                        // page is marked DOWN.
                        IgniteUtils.downPageByPageId(brokerIgniteWrapper.getIgnite(), upPageEntity.getPageId());
                        adpsInstanceLogger.info("pageId = {}的page失效:", upPageEntity.getPageId());
                    } finally {
                        pageWorkerOperationLockMap.get(downPrimaryAdpsId).unlock();
                    }
                } else {
                    throw new AdpsException("tryToAddBackups获取锁失败!");
                }
            }
        } else {
            if (pageWorkerOperationLockMap.get(downPrimaryAdpsId).tryLock(10, TimeUnit.SECONDS)) {
                try {
                    // 没有备份节点的情况
                    IgniteUtils.downPageByPageId(brokerIgniteWrapper.getIgnite(), upPageEntity.getPageId());
                    adpsInstanceLogger.info("pageId = {}的page失效:", upPageEntity.getPageId());
                } finally {
                    pageWorkerOperationLockMap.get(downPrimaryAdpsId).unlock();
                }
            } else {
                throw new AdpsException("tryToAddBackups获取锁失败!");
            }
        }
    }

    /**
     * 返回adpsAddress,不可更变
     * 
     * @return
     */
    public String getAdpsAddress() {
        return this.adpsAddress;
    }

    /**
     * 返回adpsId,不可更变
     * 
     * @return
     */
    public String getAdpsId() {
        return adpsId;
    }

    /**
     * 返回一个当前空闲的IgniteWrapper
     * 
     * @return
     */
    private IgniteWrapper getIdleWorkerIgniteWrapper() {
        // Returns null after ten failed tries. This happens only if another thread empties the
        // slot each time before this one can take it.
        int numRetry = 10;
        for (int i = 0; i < numRetry; i++) {
            IgniteWrapper idleworkerIgniteWrapper = idleWorkerIgniteWrapperRef.get();
            // When the slot is empty, a node is started synchronously and the next try takes it.
            if (idleworkerIgniteWrapper == null) {
                // 创建idleWorkerIgniteWrap
                createIdleWorkerIgniteWrapper();
            } else if (idleWorkerIgniteWrapperRef.compareAndSet(idleworkerIgniteWrapper, null)) {

                // The replacement starts on a separate thread, so the caller gets its node without
                // waiting for another Ignite start.
                Thread createIdleThread = new Thread(() -> {
                    createIdleWorkerIgniteWrapper();
                });
                createIdleThread.setName("createIdleWorkerIgniteWrapper" + UUID.randomUUID().toString());
                createIdleThread.start();
                return idleworkerIgniteWrapper;
            }
        }
        return null;
    }

    /**
     * The counter holds the next id, so one less is the last id issued. Right after init at
     * startId 1001 this gives 1000, meaning no id from this page yet.
     */
    public long getLastRecordIdByPageId(long pageId) throws AdpsException {
        AtomicLong lastIdAtomicLong = lastIdAtomicLongMap.get(pageId);
        if (lastIdAtomicLong != null) {
            return lastIdAtomicLong.get() - 1;
        }
        throw new AdpsException("无法获取当前lastId");
    }

    /**
     * 获取LeaderIgnite的ClientAddress
     * 
     * @return
     * @throws AdpsException
     */
    public String getLeaderIgniteClientAddress() throws AdpsException {
        if (ofBroker && AdpsState.STARTED == state) {
            String upLeaderAddress = IgniteUtils.getUpLeaderAddress(brokerIgniteWrapper.getIgnite());
            JSONObject dataJsonObject = sendGetLeaderIgniteClientAddressTo(upLeaderAddress);
            return dataJsonObject.optString("leaderIgniteClientAddress");
        } else {
            throw new AdpsException("本adps状态不满足调用getLeaderIgniteClientAddress()方法!");
        }
    }

    /**
     * Issues ids only from the counters on this node, so callers must reach the page's primary
     * worker. The lastId of the page row is updated separately by sendPageWorker.
     */
    public long getNextRecordId(long pageId) throws AdpsException {
        // 获取下一个递增nextId(有唯一性约束和单调性),同一个pageId保证顺序递增性;
        if (pageId <= 0l) {
            throw new AdpsException("入参pageId <= 0");
        } else {
            // Backups have no counter until initLastIdAtomicLong promotes them, so they land in
            // the exception branch.
            AtomicLong lastIdAtomicLong = lastIdAtomicLongMap.get(pageId);
            if (lastIdAtomicLong != null) {
                long endId = pageIgniteWrapperMap.get(pageId).getEndId();
                // getAndUpdate returns the old value and adds one only below endId. With endId
                // 1000, lastId 999 returns 999 and stores 1000, and every later call gets 1000 and
                // throws, so ids run from startId to endId - 1.
                long nextId = lastIdAtomicLong.getAndUpdate(lastId -> lastId >= endId ? lastId : lastId + 1);
                if (nextId >= endId) {
                    throw new AdpsException("nextId超过endId,无效!");
                }
                return nextId;
            } else {
                throw new AdpsException("本Adps没有pageId=" + pageId + "对应的lastIdAtomicLong!");
            }
        }
    }

    /**
     * Needs the broker tables, so only brokers and the leader can answer.
     */
    public long getPageIdById(long id) throws AdpsException {
        // 通过id(身份标示符)获取所在PageId;
        if (id <= 0l) {
            throw new AdpsException("入参错误id <= 0");
        } else if (ofBroker && AdpsState.STARTED == state) {

            // A null result means no page row matched the id.
            Long pageId = IgniteUtils.getPageIdById(brokerIgniteWrapper.getIgnite(), id);

            if (pageId == null) {
                throw new AdpsException("没有查到id=" + id + "对应Page!");
            }
            return pageId;

        } else {
            throw new AdpsException("本adps状态不满足调用getPageWorkerById(Long id)方法!");
        }
    }

    /**
     * 返回对应pageId的pageWorkerIgnite
     * 
     * @param pageId
     * @return
     * @throws AdpsException
     */
    public Ignite getPageIgniteByPageId(long pageId) throws AdpsException {
        // Looks only in this node's map, so it works only on nodes that hold a primary or backup
        // Ignite for the page.
        if (pageId <= 0l) {
            throw new AdpsException("入参pageId <= 0");
        } else {
            PageIgniteWrapper pageWorkerIgniteWrapper = pageIgniteWrapperMap.get(pageId);
            if (pageWorkerIgniteWrapper == null) {
                throw new AdpsException("本adps无法找到pageId = " + pageId + "的pageIgnite");
            } else {
                return pageWorkerIgniteWrapper.getIgnite();
            }
        }
    }

    /**
     * 获取id对应的PageWorker信息,id为null时分配一个可用的PageWorker
     * 
     * @param id ,null
     * @return PageWorkerInfo
     * @throws AdpsException
     * @throws JSONException
     */
    public PageWorkerInfo getPageWorkerInfoById(Long id) throws AdpsException, JSONException {

        // 只有leader与broker状态才可以调用此方法;
        if (ofBroker && AdpsState.STARTED == state) {
            // 如果id == null
            if (id == null) {

                // 随机选取一个primaryWorkerAdpsId
                List<AdpsEntity> upWorkerList = getUpWorkerList();
                // The candidates come from getUpWorkerList, so brokers are included or not
                // according to useBrokerAsWorker.
                if (upWorkerList.isEmpty()) {
                    throw new AdpsException("没有UP状态的worker可以分配page!");
                }
                // A random worker spreads new pages across the UP nodes.
                AdpsEntity primaryWorker = upWorkerList.get(new Random().nextInt((upWorkerList.size())));

                // 通过primaryWorkerAdpsId获取PageEntity集合
                List<PageEntity> pageEntityList = IgniteUtils.getPageListByPrimaryAdpsId(brokerIgniteWrapper.getIgnite(),
                        primaryWorker.getAdpsId());

                // 检查当前primaryWorker是否有空闲PageWorker
                for (PageEntity pageEntity : pageEntityList) {
                    // 检查page状态,检查该page是否在使用范围内
                    if (pageEntity != null && "UP".equals(pageEntity.getState())
                            && pageEntity.getLastId() < (pageEntity.getStartId() - 1 + idBlockSize * pageUsageRate)) {
                        // Same usability test as in callCreatePage. This broker-side check runs
                        // without the worker lock, and the leader repeats it under the lock before
                        // allocating.
                        return new PageWorkerInfo(pageEntity.getPageId(), primaryWorker.getAddress());
                    }
                }

                // 没有空闲pageWorker,则需要leader新建pageWorker
                JSONObject argsJsonObject = new JSONObject().put("primaryWorkerAdpsId", primaryWorker.getAdpsId())
                        .put("primaryWorkerAddress", primaryWorker.getAddress());

                // 把请求发送到leader中
                String upLeaderAddress = IgniteUtils.getUpLeaderAddress(brokerIgniteWrapper.getIgnite());

                // The leader may return an existing page for this worker instead of a new one.
                JSONObject dataJsonObject = this.sendCreatePageTo(upLeaderAddress, argsJsonObject);

                // The page was placed on the worker chosen here, so its address goes back with the
                // pageId.
                return new PageWorkerInfo(dataJsonObject.optLong("pageId"), primaryWorker.getAddress());

            } else {

                // 如果id!=null
                PageEntity upPageEntity = IgniteUtils.getUpPageById(brokerIgniteWrapper.getIgnite(), id);
                // A missing row means no UP page covers this id.
                if (upPageEntity == null) {
                    throw new AdpsException("没有查到id=" + id + "对应Page!");
                }

                // 检查主备份的状态,如果主备份为DOWN,则会throw
                AdpsEntity adpsEntity = IgniteUtils.getAdpsByAdpsId(brokerIgniteWrapper.getIgnite(),
                        upPageEntity.getPrimaryAdpsId());
                // Only a primary marked exactly "DOWN" is refused, and any other state returns its
                // address.
                if ("DOWN".equals(adpsEntity.getState())) {
                    throw new AdpsException(
                            "id=" + id + "对应的pageId=" + upPageEntity.getPageId() + "的主备份状态为DOWN!");
                }
                return new PageWorkerInfo(upPageEntity.getPageId(), adpsEntity.getAddress());
            }

        } else {
            throw new AdpsException("本adps状态不满足调用getPageWorkerById(Long id)方法!");
        }
    }

    /**
     * 根据pageId返回对应的PageIgnite对应clientNode的address
     * 
     * @param pageId
     * @return
     * @throws JSONException
     * @throws AdpsException
     */
    public String getPrimaryPageIgniteClientAddressByPageId(long pageId) throws JSONException, AdpsException {
        if (pageId <= 0l) {
            throw new AdpsException("入参pageId <= 0");
        }

        if (ofBroker && AdpsState.STARTED == state) {

            // Only the primary worker is asked, since a null address means no page row names one.
            String primaryWorkerAddress = IgniteUtils.getPrimaryWorkerAddressByPageId(brokerIgniteWrapper.getIgnite(),
                    pageId);
            if (primaryWorkerAddress != null) {
                JSONObject dataJsonObject = this.sendGetPageIgniteClientAddressTo(primaryWorkerAddress, pageId);
                return dataJsonObject.getString("pageIgniteClientAddress");
            } else {
                throw new AdpsException("入参pageId无效!");
            }
        } else {
            throw new AdpsException("本adps状态不满足调用getPageIgniteClientAddressByPageId(Long id)方法!");
        }
    }

    public AdpsState getState() {
        return state;
    }
    /**
     * 获取可作为PageWorker的UP状态adps列表
     * @return
     */
    private List<AdpsEntity> getUpWorkerList() {
        // With no fixed setting, broker nodes also serve pages once the ratio read from the tables
        // reaches the configured brokerRatio.
        if (useBrokerAsWorker == null) {
            double brokerRatio = IgniteUtils.getBrokerRatio(brokerIgniteWrapper.getIgnite());
            if (brokerRatio >= this.brokerRatio) {
                return IgniteUtils.getUpAdpsIdList(brokerIgniteWrapper.getIgnite());
            } else {
                return IgniteUtils.getUpWorkerAdpsIdList(brokerIgniteWrapper.getIgnite());
            }
        } else {
            if (useBrokerAsWorker) {
                return IgniteUtils.getUpAdpsIdList(brokerIgniteWrapper.getIgnite());
            } else {
                return IgniteUtils.getUpWorkerAdpsIdList(brokerIgniteWrapper.getIgnite());
            }
        }
    }

    /**
     * Broker:发送心跳包给leader;leader发送心跳包给所有注册节点
     * 
     * @throws JSONException
     */
    private void handleStarted() throws InterruptedException, JSONException, AdpsException {

        // The leader sends heartbeats to every registered node, a broker sends one to the leader,
        // and a worker only sleeps.
        if (ofBroker) {
            if (ofLeader) {
                // 发送心跳包给所有注册节点(消息包中自带最新的broker地址集合)
                this.sendLeaderHeartBeat();
            } else {
                // Broker发送心跳包给leader
                this.sendBrokerHeartBeat();
            }
        }
        // The interval is in seconds, so heartBeatInterval 5 sleeps 5000 ms.
        Thread.sleep(heartBeatInterval * 1000);
    }

    /**
     * STARTING状态的处理:先注册,注册没有回应且自身是合法broker节点时申请成为leader,否则等待后重试
     * 
     * @throws InterruptedException
     * @throws AdpsException
     */
    private void handleStarting() throws InterruptedException, AdpsException {

        // A null result means no broker address answered with a role, not even after a redirect.
        JSONObject roleJsonObject = sendRegister();
        if (roleJsonObject != null) {
            if ("BROKER".equals(roleJsonObject.optString("role"))) {
                ofBroker = true;
                ofLeader = false;
                String leaderIgniteId = roleJsonObject.optString("leaderIgniteId");
                // A broker node still running from an earlier pass, for example after a failed
                // heartbeat sent this node back to STARTING, is kept if the leader's node id is in
                // its cluster.
                if (!reuseBrokerIgniteWrapper(leaderIgniteId)) {
                    brokerIgniteWrapper = this
                            .createBrokerIgniteWrapper(roleJsonObject.optString("leaderIgniteDiscoveryAddress"));
                }
                adpsInstanceLogger.info("brokerIgnite已启动,brokerIgnite的发现地址为:{},brokerIgnite的客户端访问地址为:{}",
                        brokerIgniteWrapper.getIgniteDiscoveryAddress(), brokerIgniteWrapper.getIgniteClientAddress());
                // 如果配置项目为null或者为true时,create

                if ((useBrokerAsWorker == null || useBrokerAsWorker) && idleWorkerIgniteWrapperRef.get() == null) {
                    // 提前开启一个空闲的IgniteNode
                    createIdleWorkerIgniteWrapper();
                }
                // The compareAndSet only succeeds from STARTING, so a STOPPING set by close() in
                // the meantime stays in place.
                adpsInstanceLogger.info("本Adps已就绪,成为broker!");
                stateUpdater.compareAndSet(this, AdpsState.STARTING, AdpsState.STARTED);
            } else if ("WORKER".equals(roleJsonObject.optString("role"))) {
                ofLeader = false;
                ofBroker = false;

                // 创建空闲WORKER
                if (idleWorkerIgniteWrapperRef.get() == null) {
                    // A worker always keeps an idle node ready for the next primary page it is
                    // given.
                    createIdleWorkerIgniteWrapper();
                }
                adpsInstanceLogger.info("本Adps已就绪,成为worker!");
                stateUpdater.compareAndSet(this, AdpsState.STARTING, AdpsState.STARTED);
            }

        } else {
            // 注册请求都没有得到回应
            // 如果自身是合法broker节点,则申请成为leader
            if (brokerAddressSet.contains(adpsAddress)) {
                // Both flags are set before the claim, because the handlers that answer other
                // nodes' requests read them.
                ofLeader = true;
                ofBroker = true;

                // 能复用已有的brokerIgnite时,只需将其升级为leader
                boolean updateBrokerToLeaderFlag = false;
                // With a null id any broker node still running is reused, and it already holds the
                // shared tables.
                if (!reuseBrokerIgniteWrapper(null)) {
                    brokerIgniteWrapper = this.createBrokerIgniteWrapper(null);
                } else {
                    updateBrokerToLeaderFlag = true;
                }

                adpsInstanceLogger.info("Leader属性的BrokerIgnite已启动,brokerIgnite的发现地址为:{},brokerIgnite的客户端访问地址为:{}",
                        brokerIgniteWrapper.getIgniteDiscoveryAddress(), brokerIgniteWrapper.getIgniteClientAddress());

                // 发送请求给所有合法Broker申请Leader角色;
                JSONObject opinionJsonObject = sendClaimLeader();
                // A single REJECT is enough to give up, while a broker that does not answer counts
                // as no objection.
                if (opinionJsonObject != null && "REJECT".equals(opinionJsonObject.optString("opinion"))) {
                    ofLeader = false;
                    ofBroker = false;
                    // The broker node started for the claim is closed, so the next try starts from
                    // scratch.
                    clearBrokerIgniteWrap();
                    adpsInstanceLogger.info("claimLeader请求有人反对,已停掉adpsId={}的leader属性brokerIgnite, ***starting_retry***", adpsId);
                    // The retry interval is in seconds, and state stays STARTING so doCycle tries
                    // again.
                    Thread.sleep(cycleRetryInterval * 1000);
                } else {
                    // A reused broker node already holds the tables, so this node's row is
                    // promoted and the counters continue after the pages already stored.
                    if (updateBrokerToLeaderFlag) {
                        IgniteUtils.upgradeBrokerToLeader(brokerIgniteWrapper.getIgnite(), adpsId);
                        // 新leader的page计数接着page_info中已有的page(UP或DOWN)往后分配
                        long[] maxPageIdAndEndId = IgniteUtils.getMaxPageIdAndEndId(brokerIgniteWrapper.getIgnite());
                        if (maxPageIdAndEndId != null) {
                            // With stored pages at most pageId 3 and endId 3000 and an idBlockSize
                            // of 1000, the next page is 4 with ids 3001..4000.
                            pageAtomicLong.set(maxPageIdAndEndId[0] + 1);
                            startIdAtomicLong.set(maxPageIdAndEndId[1] + 1);
                            endIdAtomicLong.set(maxPageIdAndEndId[1] + idBlockSize);
                        }
                    } else {
                        // A fresh cluster gets empty tables and this node's own row, inserted as
                        // UP.
                        IgniteUtils.initTables(brokerIgniteWrapper.getIgnite());
                        IgniteUtils.insertAdpsInfo(brokerIgniteWrapper.getIgnite(), adpsId, serverName, adpsAddress,
                                "UP", true, true, startTimestamp);
                    }

                    // Every known node gets a lock now, so the schedules and callCreatePage can
                    // look up the lock for nodes registered under an earlier leader.
                    IgniteUtils.getAdpsIdSet(brokerIgniteWrapper.getIgnite()).forEach(adpsId -> {
                        pageWorkerOperationLockMap.putIfAbsent(adpsId, new ReentrantLock());
                    });

                    // 根据useBrokerAsWorker属性创建leaderBrokerWrapper的IdleWorkerIgniteWrapper
                    if ((useBrokerAsWorker == null || useBrokerAsWorker) && idleWorkerIgniteWrapperRef.get() == null) {
                        // 提前开启一个空闲的IgniteNode
                        createIdleWorkerIgniteWrapper();
                    }

                    // 开启定时检查备份的调度
                    startCheckBackupsSchedule();

                    // 开启定时检查page是否消亡的调度
                    startCheckPageExtinctionSchedule();

                    adpsInstanceLogger.info("本Adps已就绪,成为leader!");
                    // The schedules started above already run by this point, with their first runs
                    // 10 seconds and 10 minutes later.
                    stateUpdater.compareAndSet(this, AdpsState.STARTING, AdpsState.STARTED);
                }

            } else {
                // Not a listed broker and no one answered, so this node waits and registers again.
                adpsInstanceLogger.info("***starting_retry***");
                Thread.sleep(cycleRetryInterval * 1000);
            }
        }

    }

    /**
     * Runs once, as the last step of the adps thread.
     */
    private void handleStopped() {
        adpsInstanceLogger.info("adpsId={}的adps已停止!", adpsId);
        // 启动失败时也唤醒awaitReady()的等待者
        notifyReady();
    }

    /**
     * 关闭服务 ,进行清理,运行一次
     */
    private void handleStopping() {

        // leader直接在本地置DOWN,否则发送downLine请求
        boolean sendDownLineFlag = true;
        // The leader can mark itself DOWN in its own tables, while others must tell the leader
        // over the peer.
        if (ofLeader && brokerIgniteWrapper != null) {
            // 做一次downLine置Adps对应的状态
            IgniteUtils.downAdpsByAdpsId(brokerIgniteWrapper.getIgnite(), adpsId);
            sendDownLineFlag = false;
        }
        if (sendDownLineFlag) {
            // Sent while the broker node is still open, so the leader's reply can still be acted
            // on.
            sendDownLine();
        }

        ofLeader = false;
        ofBroker = false;
        if (brokerIgniteWrapper != null) {
            // Closing the broker node is done after the down-line step, which may need it.
            clearBrokerIgniteWrap();
        }

        // Closes the primary and backup page nodes this instance holds.
        for (IgniteWrapper pageIgniteWrapper : pageIgniteWrapperMap.values()) {
            pageIgniteWrapper.getIgnite().close();
        }
        // After this, handlers that read the page map fail, but each one already passes
        // checkStateValidity first, and state is STOPPING by now.
        pageIgniteWrapperMap = null;
        // getAndSet empties the slot, so a createIdleWorkerIgniteWrapper still running may put a
        // new node there afterwards.
        IgniteWrapper idleWorkerIgniteWrapper = idleWorkerIgniteWrapperRef.getAndSet(null);
        if (idleWorkerIgniteWrapper != null) {
            idleWorkerIgniteWrapper.getIgnite().close();
        }

        // shutdown() stops further scheduled runs without interrupting a run in progress.
        if (checkBackupsService != null) {
            checkBackupsService.shutdown();
        }

        if (checkPageExtinctionService != null) {
            checkPageExtinctionService.shutdown();
        }
        
        // doCycle sees STOPPED next, calls handleStopped and returns.
        state = AdpsState.STOPPED;
    }

    public boolean isOfBroker() {
        return ofBroker;
    }

    public boolean isOfLeader() {
        return ofLeader;
    }

    /**
     * Clears blockFlag after notifyAll, so later STARTED turns return at once until a new caller
     * waits.
     */
    private void notifyReady() {

        synchronized (readyLock) {

            if (!blockFlag) {
                return;
            }

            readyLock.notifyAll();
            blockFlag = false;
        }
    }

    /**
     * 判断当前状态中的brokerIgniteWrapper是否可以复用,主要是为了消除STARTING和STARTED两状态重启之间的不对称性。 第一次
     * brokerIgnite启动时,存在必须停止的可能性
     * 
     * @param leaderIgniteId
     * @return
     * @throws AdpsException
     */
    private boolean reuseBrokerIgniteWrapper(String leaderIgniteId) throws AdpsException {
        // No earlier broker node, so the caller must create one.
        if (brokerIgniteWrapper == null) {
            return false;
        } else {
            // Only a node whose Ignite kernal state is STARTED can be reused.
            if (GridKernalState.STARTED == IgniteUtils.getIgniteState(brokerIgniteWrapper.getIgnite())) {
                if (leaderIgniteId != null) {
                    // The leader's node id must be a member of this node's broker cluster, or this
                    // node belongs to an old cluster.
                    Collection<ClusterNode> clusterNodes = brokerIgniteWrapper.getIgnite().cluster().nodes();
                    List<String> clusterNodeIdList = clusterNodes.stream().map(node -> {
                        return node.id().toString();
                    }).collect(Collectors.toList());
                    if (clusterNodeIdList.contains(leaderIgniteId)) {
                        return true;
                    } else {
                        return false; // 当前集群中没有该leader节点,不能复用
                    }

                } else {
                    return true; // leaderIgniteId == null说明BrokerIgniteWrapper是本地的重启,直接复用
                }

            } else {
                return false; // 当前brokerIgniteWrapper状态处于非STARTED状态,不能复用
            }
        }
    }

    /**
     * 当是Broker状态,而且不是leader的情况下,发送heartBeat消息给leader
     */
    private void sendBrokerHeartBeat() {
        // The leader's address is read from the shared tables, so after a change of leader the
        // heartbeat follows the new one.
        String upLeaderAddress = IgniteUtils.getUpLeaderAddress(brokerIgniteWrapper.getIgnite());
        try {

            IAdpsConnection iAdpsConnection = adpsPeer.getConnection(upLeaderAddress);
            iAdpsConnection.send("heartBeat", null);

        } catch (Exception e) {

            // Marks the unreachable leader DOWN in the shared tables and returns to STARTING,
            // where handleStarting registers again or claims leadership.
            IgniteUtils.downAdpsByAddress(brokerIgniteWrapper.getIgnite(), upLeaderAddress);
            stateUpdater.compareAndSet(this, AdpsState.STARTED, AdpsState.STARTING);
        }
    }

    /**
     * 供给STATING状态时,向整个维护的合法Adps发送请求claimLeader;
     * 
     * @return 有节点反对时返回其结果,否则返回null
     */
    private JSONObject sendClaimLeader() {

        // Each listed broker is asked, and unreachable ones are logged and skipped. If none
        // answers, null comes back and the claim succeeds.
        for (String brokerAddress : brokerAddressSet) {

            try {

                JSONObject dataJsonObject = sendClaimLeaderTo(brokerAddress);
                // 如果有一个集群节点拒绝了,都不能成为leader;
                if ("REJECT".equals(dataJsonObject.optString("opinion"))) {
                    return dataJsonObject;
                }

            } catch (Exception e) {
                adpsInstanceLogger.info("sendClaimLeader出现异常节点地址:" + brokerAddress + ",失败原因:" + e);
            }
        }

        // 没有节点反对
        return null;
    }

    /**
     * Sends the same startTimestamp string that callClaimLeader parses with Timestamp.valueOf.
     */
    private JSONObject sendClaimLeaderTo(String brokerAddress) throws JSONException, AdpsException {

        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(brokerAddress);
        JSONObject argsJsonObject = new JSONObject().put("startTimestamp", startTimestamp.toString())
                .put("adpsId", adpsId).put("adpsAddress", adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("claimLeader", argsJsonObject);

        return dataJsonObject;
    }

    /**
     * Each address is tried once, and an error on one does not stop the others.
     */
    private void sendClosePageIgnite(List<String> pageWorkerAddressList, long pageId) {
        for (String pageWorkerAddress : pageWorkerAddressList) {
            try {
                this.sendClosePageIgniteTo(pageWorkerAddress,pageId);
            } catch (Exception e) {
                adpsInstanceLogger.info("sendCloseWorkerIgniteTo出现异常节点地址:" + pageWorkerAddress + ",失败原因:" + e);
            }
        }
    }

    private void sendClosePageIgniteTo(String pageWorkerAddress, long pageId) throws JSONException, AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(pageWorkerAddress);
        JSONObject argsJsonObject = new JSONObject().put("pageId",pageId);
        iAdpsConnection.send("closePageIgnite", argsJsonObject);
    }

    /**
     * 向leader索要primaryWorker 对应的pageId
     * 
     * @param leaderAddress
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject sendCreatePageTo(String leaderAddress, JSONObject argsJsonObject) throws AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(leaderAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("createPage", argsJsonObject);
        // A reply without pageId counts as failure, and optString gives "" for the missing key.
        if ("".equals(dataJsonObject.optString("pageId"))) {
            throw new AdpsException("创建Page失败!");
        }
        return dataJsonObject;
    }

    /**
     * 通知leader当前ADPS下线
     */
    private void sendDownLine() {
        // Stops at the first OK. A broker's reply with a leader address gets one resend to that
        // leader, and otherwise the next broker is tried.
        for (String brokerAddress : brokerAddressSet) {
            try {
                JSONObject dataJsonObject = sendDownLineTo(brokerAddress);
                // {"downLine":"OK"} or {"leaderAddress":"host.example:3333"}
                if (!"OK".equals(dataJsonObject.optString("downLine"))) {
                    if (!"".equals(dataJsonObject.optString("leaderAddress"))) {
                        dataJsonObject = sendDownLineTo(dataJsonObject.optString("leaderAddress"));
                        if ("OK".equals(dataJsonObject.optString("downLine"))) {
                            return;
                        }
                    }
                } else {
                    return;
                }

            } catch (Exception e) {
                adpsInstanceLogger.info("sendDownLine出现异常节点地址:" + brokerAddress + ",失败原因:" + e);
            }
        }
    }

    /**
     * Sends this node's own adpsId, which callDownLine marks DOWN.
     */
    private JSONObject sendDownLineTo(String adpsAddress) throws JSONException, AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("downLine", new JSONObject().put("adpsId", this.adpsId));

        return dataJsonObject;

    }

    /**
     * 发送'getDataSum'请求获取PageWorker对应节点的数据数量
     */
    private JSONObject sendGetDataSumTo(String pageWorkerAddress,long pageId) throws JSONException, AdpsException {
        // Used by checkPageExtinction, and the reply's dataSum is -1 when the page Ignite has no
        // caches.
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(pageWorkerAddress);
        JSONObject argsJsonObject = new JSONObject().put("pageId", pageId);
        return iAdpsConnection.send("getDataSum", argsJsonObject);
    }

    /**
     * 获取Leader的ClientAddress
     * 
     * @param upLeaderAddress
     * @return
     * @throws AdpsException
     */
    private JSONObject sendGetLeaderIgniteClientAddressTo(String upLeaderAddress) throws AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(upLeaderAddress);
        // Null arguments, since callLeaderIgniteClientAddress reads none.
        JSONObject dataJsonObject = iAdpsConnection.send("getLeaderIgniteClientAddress", null);
        return dataJsonObject;
    }

    /**
     * 在对应adpsAddress节点上返回对应pageId对应的ignite节点的clientNodeAddress
     * 
     * @param adpsAddress
     * @param pageId
     * @return
     * @throws JSONException
     * @throws AdpsException
     */
    private JSONObject sendGetPageIgniteClientAddressTo(String adpsAddress, long pageId)
            throws JSONException, AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("getPageIgniteClientAddress",
                new JSONObject().put("pageId", pageId));
        return dataJsonObject;
    }

    private JSONObject sendGetPageIgniteDiscoveryAddressTo(String adpsAddress, long pageId)
            throws JSONException, AdpsException {
        // Answered from the target node's own page map, so the target must hold the page.
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("getPageIgniteDiscoveryAddress",
                new JSONObject().put("pageId", pageId));
        return dataJsonObject;
    }

    /**
     * The reply is ignored and only a transport error reaches the caller.
     */
    private void sendInitLastIdAtomicLongTo(String newPrimaryWorkerAddress, JSONObject argsJsonObject)
            throws AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(newPrimaryWorkerAddress);

        iAdpsConnection.send("initLastIdAtomicLong", argsJsonObject);

    }

    /**
     * 必须保证同一time只有一个sendInitPrimaryPageIgniteTo发送给adpsAddress
     */
    private JSONObject sendInitPrimaryPageIgnite(String adpsAddress, JSONObject argsJsonObject) throws AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("initPrimaryPageIgnite", argsJsonObject);
        return dataJsonObject;

    }

    /**
     * leader心跳包需要带有最新的broker地址集合
     * 
     * @throws JSONException
     */
    private void sendLeaderHeartBeat() throws JSONException {
        // The array is built once and the same arguments go to every node, and each receiver
        // replaces its brokerAddressSet with it.
        JSONObject argsJsonObject = new JSONObject().put("brokerAddressArray", new JSONArray(brokerAddressSet));
        // The set of addresses to contact comes from the shared tables.
        Set<String> heartBeatAddressSet = IgniteUtils.getHeartBeatAddressSetForLeader(brokerIgniteWrapper.getIgnite());
        for (String heartBeatAddress : heartBeatAddressSet) {
            try {
                IAdpsConnection iAdpsConnection = adpsPeer.getConnection(heartBeatAddress);
                iAdpsConnection.send("heartBeat", argsJsonObject);

            } catch (Exception e) {
                adpsInstanceLogger.info("sendLeaderHeartBeat出现异常节点地址:" + heartBeatAddress + ",失败原因:" + e);
                // An unreachable node is marked DOWN, so tryToAddBackups treats pages it held as
                // lost or short of copies.
                IgniteUtils.downAdpsByAddress(brokerIgniteWrapper.getIgnite(), heartBeatAddress);
            }
        }
    }

    /**
     * 客户端通过此方法发送消息给PageWorker,并更新对应page的lastId
     * 
     * @param pageWorkerInfo
     * @param cmd PageWorker对应ignite中的接口函数名
     * @param argsJsonObject
     * @return
     * @throws JSONException
     * @throws AdpsException
     */
    public JSONObject sendPageWorker(PageWorkerInfo pageWorkerInfo, String cmd, JSONObject argsJsonObject)
            throws JSONException, AdpsException {

        // A null argsJsonObject is allowed and replaced by an object holding only the pageId.
        if (pageWorkerInfo == null || cmd == null) {
            throw new AdpsException("sendPageWorker入参不合法!");
        }

        // The address should be the page's primary, as returned by getPageWorkerInfoById, since
        // only a primary holds the id counter.
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(pageWorkerInfo.getWorkerAddress());

        if (argsJsonObject == null) {
            JSONObject dataJsonObject = iAdpsConnection.send(cmd,
                    new JSONObject().put("pageId", pageWorkerInfo.getPageId()));
            // The reply must carry lastRecordId, or getLong throws JSONException. That value
            // becomes the page row's lastId, which the usage limit and promotion use.
            IgniteUtils.updateLastIdByPageId(brokerIgniteWrapper.getIgnite(), dataJsonObject.getLong("lastRecordId"),
                    pageWorkerInfo.getPageId());
            return dataJsonObject;

        } else {
            // put adds pageId to the caller's own object and returns it, so the caller sees pageId
            // in its arguments afterwards.
            JSONObject dataJsonObject = iAdpsConnection.send(cmd, argsJsonObject.put("pageId", pageWorkerInfo.getPageId()));
            IgniteUtils.updateLastIdByPageId(brokerIgniteWrapper.getIgnite(), dataJsonObject.getLong("lastRecordId"),
                    pageWorkerInfo.getPageId());
            return dataJsonObject;
        }

    }

    /**
     * 发送给合法的Adps申请注册节点的请求;
     */
    private JSONObject sendRegister() {

        // Walks the broker addresses in set order and returns the first reply that names a role.
        for (String brokerAddress : brokerAddressSet) {
            try {

                // {"role":"BROKER",...}or{"role":"WORKER"}
                JSONObject dataJsonObject = sendRegisterTo(brokerAddress);
                // A reply with no role is skipped, as when a redirected leader answered without
                // one.
                if (dataJsonObject == null || "".equals(dataJsonObject.optString("role"))) {
                    continue;
                }
                return dataJsonObject;

            } catch (Exception e) {
                adpsInstanceLogger.info("sendRegister出现异常节点地址:" + brokerAddress + ",失败原因:" + e);
            }

        }

        // No address gave a role, which lets handleStarting claim leadership if this node is a
        // listed broker.
        return null;

    }

    private JSONObject sendRegisterTo(String brokerAddress) throws JSONException, AdpsException {

        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(brokerAddress);
        JSONObject argsJsonObject = new JSONObject().put("adpsId", adpsId).put("adpsAddress", adpsAddress)
                .put("serverName", serverName).put("startTimestamp", startTimestamp.toString());
        JSONObject dataJsonObject = iAdpsConnection.send("register", argsJsonObject);
        // {"leaderAddress":"localhost:port"} or {"role":"BROKER",...} or {"role":"WORKER"}
        if (!"".equals(dataJsonObject.optString("leaderAddress"))) {
            // 如果返回的结果带有Adps的leaderAddress,说明本次注册请求需要重定向到leader
            String leaderAddress = dataJsonObject.getString("leaderAddress");
            // The redirect is followed only once, and the leader's answer is returned whatever it
            // holds.
            dataJsonObject = adpsPeer.getConnection(leaderAddress).send("register", argsJsonObject);
        }
        return dataJsonObject;
    }

    /**
     * 向adpsAddress发送startBackupPageIgnite请求
     * 
     * @param adpsAddress
     * @param argsJsonObject
     * @return
     * @throws AdpsException
     */
    private JSONObject sendStartBackupPageIgniteTo(String adpsAddress, JSONObject argsJsonObject) throws AdpsException {
        IAdpsConnection iAdpsConnection = adpsPeer.getConnection(adpsAddress);
        JSONObject dataJsonObject = iAdpsConnection.send("startBackupPageIgnite", argsJsonObject);
        return dataJsonObject;
    }

    /**
     * 初始化adps线程对象
     */
    private void startAdpsThread() {
        adpsThread = new Thread(() -> {
            doCycle();
        });
        adpsThread.setName("adps-thread-" + adpsId);
        // As a daemon, this thread does not keep the JVM running, so the process must stay alive
        // some other way.
        adpsThread.setDaemon(true);
        adpsThread.start();
    }

    
    /**
     * 为pageId的page启动numBackups个备份节点
     * 
     * @param excludeAdpsIdList 已经存在的primary节点以及备份节点列表
     * @param primaryPageIgniteDiscoveryAddress 发现地址用于构建备份节点的IgniteInstance
     * @param pageId 主节点id,备份节点id保持一致
     * @param numBackups 备份节点数量
     */
    private void startBackups(List<String> excludeAdpsIdList, String primaryPageIgniteDiscoveryAddress, long pageId,
            long startId, long endId, int numBackups) {
        try {
            // 发送请求保存备份
            if (numBackups > 0) {
                // Candidates are the UP nodes from getUpWorkerList minus the exclusion list, in
                // random order.
                List<AdpsEntity> upWorkerEntityList = getUpWorkerList();
                List<AdpsEntity> candidateBackupList = upWorkerEntityList.stream()
                        .filter((adpsEntity) -> (!excludeAdpsIdList.contains(adpsEntity.getAdpsId())))
                        .collect(Collectors.toList());
                Collections.shuffle(candidateBackupList); // Random
                int countSuccess = 0;
                for (int i = 0; i < candidateBackupList.size(); i++) {
                    // Stops once the requested count is reached or the candidates run out, so
                    // fewer backups may start. The next scheduled check tries again.
                    if (countSuccess == numBackups) {
                        break;
                    }
                    JSONObject argsJsonObject = new JSONObject()
                            .put("primaryPageIgniteDiscoveryAddress", primaryPageIgniteDiscoveryAddress)
                            .put("pageId", pageId).put("startId", startId).put("endId", endId);
                    JSONObject dataJsonObject = this
                            .sendStartBackupPageIgniteTo(candidateBackupList.get(i).getAddress(), argsJsonObject);
                    // Only a reply of exactly "SUCCESS" counts, and the node id is then added to
                    // the page row.
                    if ("SUCCESS".equals(dataJsonObject.opt("startBackup"))) {
                        // 更新ADPS_PAGE
                        // 0.获取旧值backupAdpsIds
                        String oldBackupAdpsIds = IgniteUtils.getBackupAdpsIdsByPageId(brokerIgniteWrapper.getIgnite(),
                                pageId);
                        String newBackupAdpsIds = null;
                        // Re-reads the stored list for each success and appends to it, so earlier
                        // additions in this loop are kept.
                        if ("".equals(oldBackupAdpsIds)) {
                            // 1.从candidateBackupList中取出adpsId,作为backupAdpsIds
                            newBackupAdpsIds = candidateBackupList.get(i).getAdpsId();
                        } else {
                            // 在oldBackupAdpsIds后追加新的备份节点
                            newBackupAdpsIds = oldBackupAdpsIds + "," + candidateBackupList.get(i).getAdpsId();
                        }

                        IgniteUtils.updateBackupAdpsIdsByPageId(brokerIgniteWrapper.getIgnite(), newBackupAdpsIds,
                                pageId);
                        // The stored list grows by one id per success, so the next run of
                        // addBackups counts the new backup.
                        countSuccess++;
                    }
                }
            } else {
                adpsInstanceLogger.info("要启动的备份数量numBackups = {},不启动备份!", numBackups);
            }
        } catch (Exception e) {
            // Any error, including one failed send, ends the loop, and the missing backups wait
            // for the next scheduled run.
            adpsInstanceLogger.error("启动pageId = {}的备份节点出现异常,异常原因:{}", pageId, e.toString());
        }
    }

    /**
     * 定时检查每个page的备份
     */
    private void startCheckBackupsSchedule() {
        // A single thread, so check runs never overlap one another.
        checkBackupsService = Executors.newScheduledThreadPool(1, r -> new Thread(r, "checkBackups"));
        // First run after 10 seconds, then every checkBackupsInterval seconds. Exceptions are
        // caught here because a run that throws would stop scheduleAtFixedRate from running the
        // task again.
        checkBackupsService.scheduleAtFixedRate(() -> {
            try {
                tryToAddBackups();
            } catch (Exception e) {
                adpsInstanceLogger.info("***checkBackups出现异常,异常原因:{}***" + e.toString());
            }
        } , 10,checkBackupsInterval, TimeUnit.SECONDS);
    }

    /**
     * 定时检查每个page的容量
     */
    private void startCheckPageExtinctionSchedule() {
        // First run after 10 * 60 = 600 seconds, then every checkPageExtinctionInterval seconds,
        // with exceptions caught so the schedule keeps running.
        checkPageExtinctionService = Executors.newScheduledThreadPool(1, r -> new Thread(r, "checkPageExtinction"));
        checkPageExtinctionService.scheduleAtFixedRate(() -> {
            try {
                checkPageExtinction();
            } catch (Exception e) {
                adpsInstanceLogger.info("***checkPageExtinction出现异常,异常原因:{}***" + e.toString());
            }
        } ,10*60, checkPageExtinctionInterval, TimeUnit.SECONDS);
    }

    /**
     * 检查每个UP状态page的主备份:主节点UP则补足备份,否则重新选择主节点
     * 
     * @throws JSONException
     * @throws InterruptedException
     * @throws AdpsException
     * 
     */
    private void tryToAddBackups() throws InterruptedException, JSONException, AdpsException {
        // Each UP page is handled in turn, and an exception on one page ends the whole run until
        // the next schedule.
        List<PageEntity> upPageEntityList = IgniteUtils.getUpPageList(brokerIgniteWrapper.getIgnite());
        for (PageEntity upPageEntity : upPageEntityList) {
            String primaryAdpsId = upPageEntity.getPrimaryAdpsId();
            // The primary's node row decides the branch, and only the exact state "UP" counts as
            // healthy.
            AdpsEntity primaryWorker = IgniteUtils.getAdpsByAdpsId(brokerIgniteWrapper.getIgnite(), primaryAdpsId);
            // 如果主备份失效,需要从备份节点列表中选出一个新的主节点
            if ("UP".equals(primaryWorker.getState())) {
                // 主备份完好,进行addBackup()操作
                this.addBackups(upPageEntity, primaryAdpsId, primaryWorker);
            } else {
                // 主备份OFF,新选定主备份
                this.electNewPrimaryAndAddBackups(upPageEntity, primaryAdpsId);
            }
        }

    }

    /**
     * callRegister()的供应函数
     * 
     * @param adpsId
     * @param adpsAddress
     * @param startTimestamp
     * @return 注册请求的节点是否成为broker节点
     */
    private boolean tryToAddBroker(String adpsId, String adpsAddress, String serverName, Timestamp startTimestamp) {
        // The role depends only on whether the address is listed, so any node at a listed address
        // becomes a broker.
        if (brokerAddressSet.contains(adpsAddress)) {
            Set<String> upBrokerAdpsIdSet = IgniteUtils.getUpBrokerAdpsIdSet(brokerIgniteWrapper.getIgnite());
            // A node already recorded as an UP broker is not inserted again, which keeps a
            // re-registering broker from getting a duplicate row.
            if (upBrokerAdpsIdSet.contains(adpsId)) {
                return true;
            }

            IgniteUtils.insertAdpsInfo(brokerIgniteWrapper.getIgnite(), adpsId, serverName, adpsAddress, "UP", true,
                    false, startTimestamp);
            return true;
        }

        // Unlisted addresses are stored with both flags false, the pattern tryToAddBroker uses for
        // every node outside brokerAddressSet.
        IgniteUtils.insertAdpsInfo(brokerIgniteWrapper.getIgnite(), adpsId, serverName, adpsAddress, "UP", false, false,
                startTimestamp);
        return false;
    }

}
