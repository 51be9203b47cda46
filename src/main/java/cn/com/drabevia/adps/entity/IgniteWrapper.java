/*
 * Pairs a running Apache Ignite instance with its id, discovery address and client address. All
 * four are fixed at construction and exposed only through getters.
 */
package cn.com.drabevia.adps.entity;

import org.apache.ignite.Ignite;

public class IgniteWrapper {
	private String igniteId;// 与adpsId共用
	private String igniteDiscoveryAddress;
	/**
	 * Held by reference only; this wrapper neither starts nor closes the instance.
	 */
	private Ignite ignite;
	private String igniteClientAddress;

	public IgniteWrapper(Ignite ignite, String igniteId, String igniteDiscoveryAddress, String igniteClientAddress) {
		super();
		this.ignite = ignite;
		this.igniteId = igniteId;
		this.igniteDiscoveryAddress = igniteDiscoveryAddress;
		this.igniteClientAddress = igniteClientAddress;
	}

	public Ignite getIgnite() {
		return ignite;
	}

	public String getIgniteClientAddress() {
		return igniteClientAddress;
	}

	public String getIgniteDiscoveryAddress() {
		return igniteDiscoveryAddress;
	}

	public String getIgniteId() {
		return igniteId;
	}
}
