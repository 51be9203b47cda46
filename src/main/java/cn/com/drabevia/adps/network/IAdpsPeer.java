package cn.com.drabevia.adps.network;

import cn.com.drabevia.adps.IPeerFunction;

import org.json.JSONObject;

/**
 * 表示Adps节点
 *
 */

public interface IAdpsPeer {
	/**
	 * 根据地址得到一个连接 
	 * @param addr 地址
	 * @return 连接
	 */
	public IAdpsConnection getConnection(String addr); 

	public IAdpsPeer addFunction(String cmd, IPeerFunction<JSONObject, JSONObject> function);
}
