/*
 * Holds one adps node's settings, each starting at a class default, plus static helpers that
 * normalise address strings. Every numeric setter clamps its argument into a fixed range, so
 * out-of-range input is adjusted rather than rejected. Addresses take two paths: the broker list
 * is stored raw by its setter and only becomes a set of host:port strings through
 * resolveBrokerAddresses, while setAdpsAddress normalises at once through resolveAdpsAddress,
 * which may also overwrite adpsPort.
 */
package cn.com.drabevia.adps;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class AdpsConfiguration {
	/**
	 * adps默认服务端口
	 */
	public static final int DEFAULT_ADPS_PORT = 8890;

	/**
	 * 缓存持有的内存默认大小, 单位: M
	 */
	public static final long DEFAULT_IGNITE_MEM_SIZE = 256;
	/**
	 * id区间, 分段序列的最小取值
	 */
	public static final long DEFAULT_MIN_ID_BLOCKSIZE = 10000;
	/**
	 * 备份的数量
	 */
	public static final int DEFAULT_NUM_BACKUPS = 0;

	/**
	 * 缓存使用率默认上限
	 */
	public static final double DEFAULT_PAGE_URSAGERATE = 0.8;

	/**
	 * 重试间隔默认值
	 */
	public static final int DEFAULT_RETRY_INTERVAL = 5;
	public static final double DEFAULT_BROKER_RATIO = 0.2;
	private static String resolve(String resolveAddress) throws AdpsException {
		resolveAddress = resolveAddress.trim();
		if(resolveAddress.endsWith(":")){
			resolveAddress = resolveAddress.substring(0, resolveAddress.length() - 1);
		}else if (resolveAddress.indexOf(':') >= 0){
			return resolveIpAndPort(resolveAddress, "\\:");
		}
		return resolveAddress + ":" + DEFAULT_ADPS_PORT;
	}
	/**
	 * Splits on commas, absorbing whitespace around each one, and resolves each entry; because the
	 * result is a set, "a, a:8890" yields the single entry "a:8890". A null argument throws
	 * instead of giving an empty set.
	 */
	public static Set<String> resolveBrokerAddresses(String brokerAddresses) throws AdpsException{
		Set<String> newAddrsSet = new HashSet<String>();
		if(brokerAddresses!=null){
			List<String> resolveAddressList = Arrays.asList(brokerAddresses.trim().split("\\s*,\\s*"));
			for(String resolveAddress:resolveAddressList){
				newAddrsSet.add(resolve(resolveAddress));
			}
			return newAddrsSet;
		}
		throw new AdpsException("入参resolveAddresses为null");
	}

	/**
	 * Requires exactly two tokens after the split, so "h:9000" comes back as "h:9000" and "h:1:2"
	 * throws AdpsException; the port text is returned as given.
	 */
	private static String resolveIpAndPort(String resolveAddress, String regexDelim)
            throws AdpsException {
        String[] tokens = resolveAddress.split(regexDelim);
        if (tokens.length == 2) {
            String ipStr=tokens[0];
            String portStr=tokens[1];
            return ipStr+":"+portStr;
        }
        throw new AdpsException("入参resolveAddresses不合法,不能解析该地址:" + resolveAddress);
    }

	/**
	 * adps自身的地址(ip:port)
	 */
	private String adpsAddress;
	/**
	 * adps自身的服务端口
	 */
	private int adpsPort = DEFAULT_ADPS_PORT;
	/**
	 * adps的broker列表(ip1:port1,ip2:port2,...)
	 */
	private String brokerAddresses;

	
	/**
	 * Default 0.2; setBrokerRatio keeps it within 0.1 to 0.4.
	 */
	private double brokerRatio = DEFAULT_BROKER_RATIO;
	/**
	 * 检查缓存备份状态的间隔
	 */
	private int checkBackupsInterval = 5;
	/**
	 * 缓存使用时间：60分钟
	 */
	private int checkPageExtinctionInterval = 60;
	/**
	 * 缓存读写异常后下次重试间隔，缺省5s
	 */
	private int cycleRetryInterval = DEFAULT_RETRY_INTERVAL;

	/**
	 * 心跳间隔时间：5秒
	 */
	private int heartBeatInterval = 5;
	/**
	 * id区间, 分段序列的大小
	 */
	private long idBlockSize = DEFAULT_MIN_ID_BLOCKSIZE;

	/**
	 * 缓存持有的内存大小, 单位: M
	 */
	private long igniteMemSize = DEFAULT_IGNITE_MEM_SIZE;
	/**
	 * 备份的数量
	 */
	private int numBackups = DEFAULT_NUM_BACKUPS;
	/**
	 * Default 0.8; setPageUseAgeRate keeps it between 0.7000000000000001 and 0.9.
	 */
	private double pageUseAgeRate = DEFAULT_PAGE_URSAGERATE;

	/**
	 * 发布该服务的指定服务名称, 为null时随机生成
	 */
	private String serverName;
	/**
	 * Has no default, so getUseBrokerAsWorker returns null until it is set.
	 */
	private Boolean useBrokerAsWorker;
	public String getAdpsAddress() {
		return adpsAddress;
	}

	public int getAdpsPort() {
		return adpsPort;
	}

	public String getBrokerAddresses() {
		return brokerAddresses;
	}
	public double getBrokerRatio() {
		return brokerRatio;
	}

	public int getCheckBackupsInterval() {
		return checkBackupsInterval;
	}

	public int getCheckPageExtinctionInterval() {
		return checkPageExtinctionInterval;
	}

	public int getCycleRetryInterval() {
		return cycleRetryInterval;
	}

	public int getHeartBeatInterval() {
		return heartBeatInterval;
	}

	public long getIdBlockSize() {
		return idBlockSize;
	}

	public long getIgniteMemSize() {
		return igniteMemSize;
	}

	public int getNumBackups() {
		return numBackups;
	}

	public double getPageUseAgeRate() {
		return pageUseAgeRate;
	}

	/**
	 * When no name was set, a new random UUID string is generated on each call, so repeated calls
	 * return different names.
	 */
	public String getServerName() {
		return serverName != null ? serverName : UUID.randomUUID().toString();
	}
	
	public Boolean getUseBrokerAsWorker() {
		return useBrokerAsWorker;
	}
	public String resolveAdpsAddress(String adpsAddress){
		if (adpsAddress != null && adpsAddress.contains(":")) {
			adpsPort = Integer.parseInt(adpsAddress.substring(adpsAddress
					.indexOf(":") + 1));
		} else if (adpsAddress != null) {
			adpsAddress += ":" + DEFAULT_ADPS_PORT;
		}
		return adpsAddress;
	}

	/**
	 * The stored value carries a port unless the argument is null, and adpsPort may change as a
	 * side effect.
	 */
	public void setAdpsAddress(String adpsAddress) {
		this.adpsAddress = this.resolveAdpsAddress(adpsAddress);
	}

	public void setBrokerAddresses(String brokerAddresses) throws AdpsException {
		this.brokerAddresses = brokerAddresses;
	}
	
	/**
	 * Clamps to 0.1..0.4: 0.05 becomes 0.1 and 0.5 becomes 0.4.
	 */
	public void setBrokerRatio(double brokerRatio) {
		this.brokerRatio = Math.max(0.1, Math.min(brokerRatio, 0.4));
	}

	public void setCheckBackupsInterval(int checkBackupsInterval) {
		this.checkBackupsInterval = Math.max(1,
				Math.min(10, checkBackupsInterval));
	}

	public void setCheckPageExtinctionInterval(int checkPageExtinctionInterval) {
		this.checkPageExtinctionInterval = Math.max(30,
				Math.min(120, checkPageExtinctionInterval));
	}

	public void setCycleRetryInterval(int cycleRetryInterval) {
		this.cycleRetryInterval = Math.max(1, Math.min(10, cycleRetryInterval));
	}

	public void setHeartBeatInterval(int heartBeatInterval) {
		this.heartBeatInterval = Math.max(1, Math.min(10, heartBeatInterval));
	}

	/**
	 * Only a lower bound applies: 500 becomes 10000.
	 */
	public void setIdBlockSize(long idBlockSize) {
		this.idBlockSize = Math.max(DEFAULT_MIN_ID_BLOCKSIZE, idBlockSize);
	}

	/**
	 * Clamped to 64..1024, so 2048 becomes 1024.
	 */
	public void setIgniteMemSize(long igniteMemSize) {
		this.igniteMemSize = Math.max(64, Math.min(1024, igniteMemSize));
	}

	public void setNumBackups(int numBackups) {
		this.numBackups = Math.max(0, numBackups);
	}

	public void setPageUseAgeRate(double pageUseAgeRate) {
		this.pageUseAgeRate = Math.max(0.7000000000000001, Math.min(0.9, pageUseAgeRate));
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public void setUseBrokerAsWorker(Boolean useBrokerAsWorker) {
		this.useBrokerAsWorker = useBrokerAsWorker;
	}
}
