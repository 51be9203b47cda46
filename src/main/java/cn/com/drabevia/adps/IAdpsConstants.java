/*
 * String constants shared across the code: up/down markers, a separator for backup id lists,
 * command names, and the keys and values of result objects. Page and adps states use the same "UP"
 * and "DOWN" text, so a state string alone does not show which kind it came from.
 */
package cn.com.drabevia.adps;

public interface IAdpsConstants {
	String PAGE_UP_STATE = "UP";

	String PAGE_DOWN_STATE = "DOWN";
	String ADPS_UP_STATE = "UP";

	String ADPS_DOWN_STATE = "DOWN";

	String NULL_BACKUP_ADPS_IDS = "";
	String BACKUPS_SEPARATOR = ",";
	
	/**
	 * Command names mix case, as in heartBeat and downLine, so any comparison against them must
	 * keep that exact case.
	 */
	String CMD_REGISTER = "register";
	String CMD_HEARTBEAT = "heartBeat";
	String CMD_CLAIM_LEADER = "claimLeader";
	String CMD_CREATE_PAGE = "createPage";
	String CMD_START_BACKUP_PAGE_IGNITE = "startBackupPageIgnite";
	String CMD_INIT_PRIMARY_PAGE_IGNITE = "initPrimaryPageIgnite";
	String CMD_CLOSE_PAGE_IGNITE = "closePageIgnite";
	String CMD_DOWNLINE = "downLine";
	String CMD_GET_DATA_SUM = "getDataSum";
	String CMD_INIT_LAST_ID_ATOMICLONG = "initLastIdAtomicLong";
	String CMD_GET_PAGE_IGNITE_CLIENT_ADDRESS = "getPageIgniteClientAddress";
	String CMD_GET_LEADER_IGNITE_CLIENT_ADDRESS = "getLeaderIgniteClientAddress";
	String CMD_GET_PAGE_IGNITE_DISCOVERY_ADDRESS = "getPageIgniteDiscoveryAddress";
	
	String RET_ROLE_KEY = "role";
	String RET_ROLE_VALUE_BROKER = "BROKER";
	String RET_ROLE_VALUE_WORKER = "WORKER";
	String RET_LEADER_ADDRESS_KEY = "leaderAddress";
	String RET_LEADER_IGNITE_ID_KEY = "leaderIgniteId";
	String RET_OPINION_KEY = "opinion";
	String RET_OPINION_VALUE_ACCEPT = "ACCEPT";
	String RET_OPINION_VALUE_REJECT = "REJECT";
	/**
	 * Both success keys map to the same "SUCCESS" value, so the key, not the value, tells which
	 * step succeeded.
	 */
	String RET_START_BACKUPS_KEY = "startBackup";
	String RET_START_BACKUPS_VALUE = "SUCCESS";
	String RET_INIT_PRIMARY_KEY = "initPrimary";
	String RET_INIT_PRIMARY_VALUE = "SUCCESS";
	String RET_DOWNLINE_KEY = "downLine";
	String RET_DOWNLINE_VALUE = "OK";
	String RET_DATA_SUM_KEY = "dataSum";
	String RET_LAST_ID_KEY = "lastId";
	String RET_PAGE_ID_KEY = "pageId";
	String RET_LEADER_IGNITE_CLIENT_ADDRESS_KEY = "leaderIgniteClientAddress";
	String RET_LEADER_IGNITE_DISCOVERY_ADDRESS_KEY = "leaderIgniteDiscoveryAddress";
	String RET_PAGE_IGNITE_CLIENT_ADDRESS_KEY = "pageIgniteClientAddress";
	String RET_PAGE_IGNITE_DISCOVERY_ADDRESS_KEY = "pageIgniteDiscoveryAddress";
}
