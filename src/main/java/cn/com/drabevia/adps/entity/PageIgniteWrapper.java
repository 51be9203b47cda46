/*
 * Adds to the Ignite wrapper the start and end id of the page range that instance serves, both
 * fixed when the wrapper is built.
 */
package cn.com.drabevia.adps.entity;

import org.apache.ignite.Ignite;

public class PageIgniteWrapper extends IgniteWrapper {
	private long startId;
	private long endId;

	public PageIgniteWrapper(Ignite ignite, String igniteId, String igniteDiscoveryAddress, String igniteClientAddress,
			long startId, long endId) {
		super(ignite, igniteId, igniteDiscoveryAddress, igniteClientAddress);
		this.startId = startId;
		this.endId = endId;
	}

	public long getEndId() {
		return endId;
	}

	public long getStartId() {
		return startId;
	}

}
