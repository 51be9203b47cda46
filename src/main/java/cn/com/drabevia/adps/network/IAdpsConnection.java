/*
 * Contract for sending one cmd with JSON args to a remote node and getting back the data object of
 * its reply.
 */
package cn.com.drabevia.adps.network;

import cn.com.drabevia.adps.AdpsException;

import org.json.JSONObject;

/**
 * 表示Adps一个远程连接,用于连接Adps服务端或也是Adps实例
 *
 */
public interface IAdpsConnection {
	public JSONObject send(String cmd,JSONObject argsJsonObject) throws AdpsException;
}
