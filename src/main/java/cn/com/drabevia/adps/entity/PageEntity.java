/*
 * Immutable record for one page of ids: the page key, the start, end and last id of its range, the
 * primary node id, the backup node ids and a state, all fixed at construction.
 */
package cn.com.drabevia.adps.entity;

public class PageEntity {
	private long pageId;// 主键
	private long startId;// 该页起始ID
	private long endId;// 该页截止ID
	private long lastId;// 该页最后ID
	private String primaryAdpsId;// 该页worker所在主adps节点
	/**
	 * Stored as one raw string, so callers split on commas themselves; no parsing or validation
	 * happens here.
	 */
	private String backupAdpsIds;// 该页worker所在备adps节点，逗号分割
	private String state;// 状态

	public PageEntity(long pageId, long startId, long endId, long lastId, String primaryAdpsId, String backupAdpsIds,
			String state) {
		super();
		this.pageId = pageId;
		this.startId = startId;
		this.endId = endId;
		this.lastId = lastId;
		this.primaryAdpsId = primaryAdpsId;
		this.backupAdpsIds = backupAdpsIds;
		this.state = state;
	}

	public String getBackupAdpsIds() {
		return backupAdpsIds;
	}

	public long getEndId() {
		return endId;
	}

	public long getLastId() {
		return lastId;
	}

	public long getPageId() {
		return pageId;
	}

	public String getPrimaryAdpsId() {
		return primaryAdpsId;
	}

	public long getStartId() {
		return startId;
	}

	public String getState() {
		return state;
	}

}
