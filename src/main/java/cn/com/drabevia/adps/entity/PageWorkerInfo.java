package cn.com.drabevia.adps.entity;

public class PageWorkerInfo {
	private long pageId;
	private String workerAddress;

	public PageWorkerInfo(long pageId, String workerAdddress) {
		super();
		this.pageId = pageId;
		workerAddress = workerAdddress;
	}

	public long getPageId() {
		return pageId;
	}

	public String getWorkerAddress() {
		return workerAddress;
	}
}
