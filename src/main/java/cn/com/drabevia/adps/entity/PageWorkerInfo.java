/*
 * Immutable pair that links a page id to the address string of its worker.
 */
package cn.com.drabevia.adps.entity;

public class PageWorkerInfo {
	private long pageId;
	private String workerAddress;

	public PageWorkerInfo(long pageId, String workerAddress) {
		super();
		this.pageId = pageId;
		this.workerAddress = workerAddress;
	}

	public long getPageId() {
		return pageId;
	}

	public String getWorkerAddress() {
		return workerAddress;
	}
}
