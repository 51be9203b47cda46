/*
 * JSON field names of the request/response protocol plus shared timing values; every timing value
 * shown in use is in seconds.
 */
package cn.com.drabevia.adps.network;

public interface INetWorkConstants {
	String TOKEN = "token";
	String REQUEST_FIELD_CMD = "cmd";
	String REQUEST_FIELD_ARGS = "args";
	String RESPONSE_FILED_RESULTCODE = "resultCode";
	String RESPONSE_FIELD_RESULTMESSAGE = "resultMessage";
	String RESPONSE_FIELD_DATA = "data";
	int BASE_THREAD_NUMBER = 5;
	long DEFAULT_KEEPALIVE_TIME = 60;
	int RESPONSE_LATCH_TIMEOUT = 30;
	int IDLE_TIMEOUT = 1800;
	int CONNECTION_TIMEOUT = 1;
}
