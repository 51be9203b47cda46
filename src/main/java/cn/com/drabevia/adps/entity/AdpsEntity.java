/*
 * Immutable record of one node: its id, external IP, internal address, state, broker and leader
 * flags and start time. All values are set once by the constructor and only read back through
 * getters.
 */
package cn.com.drabevia.adps.entity;

import java.sql.Timestamp;

public class AdpsEntity {
	private String adpsId;// 主键
	// 服务相关
	private String serverName;// 服务器外网IP
	/**
	 * Kept as one string; nothing here splits or checks it.
	 */
	private String address;// 服务器内网ipport
	private String state;// 状态
	// 特殊角色
	private boolean ofBroker;// 是否为Broker
	private boolean ofLeader;// 是否为Leader
	// 启动
	private Timestamp startTime;// 启动时间

	public AdpsEntity(String adpsId, String serverName, String address, String state, boolean ofBroker, boolean ofLeader,
			Timestamp startTime) {
		super();
		this.adpsId = adpsId;
		this.serverName = serverName;
		this.address = address;
		this.state = state;
		this.ofBroker = ofBroker;
		this.ofLeader = ofLeader;
		this.startTime = startTime;
	}

	public String getAddress() {
		return address;
	}

	public String getAdpsId() {
		return adpsId;
	}

	public String getServerName() {
		return serverName;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public String getState() {
		return state;
	}

	public boolean isOfBroker() {
		return ofBroker;
	}

	public boolean isOfLeader() {
		return ofLeader;
	}

}
