/*
 * Result codes 100 to 111, each pairing a number with a message format that either becomes an
 * AdpsException through createException or is written into a JSON response by putInto.
 * getEnumByCode maps a number back to its constant by a linear scan.
 */
package cn.com.drabevia.adps;

import org.json.JSONException;
import org.json.JSONObject;

public enum PeerFunctionResults {
	F100_处理成功(100, "处理成功"),
	F101_入参不合法(101, "%s的入参不合法, 不合法参数信息: %s"),
	F102_JSON解析错误(102,"%s出现JSONException, 异常信息: %s"),
	F103_线程中断(103,"%s出现InterruptedException, 异常信息: %s"),
	F104_非LEADER不能处理(104, "本adps非leader不能进行处理"),
	F105_没有获取锁(105, "没有获取锁,获取锁失败信息: %s"),
	F106_IO异常(106, "%s出现IOException, 异常信息: %s"),
	F107_AdpsInstance已关闭(107,"AdpsInstance已关闭"),
	F108_无法获取一个主备份WORKER(108,"无法获取一个主备份WORKER: %s"),
	F109_没有对应CMD(109, "没有对应CMD: %s"),
	F110_其他异常(110, "其他异常: %s"),
	F111_非BROKER不能处理(111, "本adps非broker不能进行处理"),
;
	
	
	private int code;
	private String messageFormat;
	
	/**
	 * Returns null for a code outside 100..111, such as 99.
	 */
	public static PeerFunctionResults getEnumByCode(int code) {
		for (PeerFunctionResults peerFunctionResult : values()) {
			if(code == peerFunctionResult.getCode()){
				return peerFunctionResult;
			}
		}
		return null;
	}

	PeerFunctionResults(int code,String messageFormat) {
		this.code = code;
		this.messageFormat = messageFormat;
	}
	
	public AdpsException createException(Object ...args){
		return new AdpsException(code, String.format(messageFormat, args));
	}

	public int getCode() {
		return code;
	}

	public String getMessageFormat() {
		return messageFormat;
	}

	/**
	 * Writes resultCode and resultMessage, replacing those keys if present; too few arguments for
	 * the format's placeholders make String.format throw.
	 */
	public void putInto(JSONObject responseJsonObject, Object... otherInfo)
			throws JSONException {
		responseJsonObject.put("resultCode", code);
		responseJsonObject.put("resultMessage", String.format(messageFormat, otherInfo));
	}
}
