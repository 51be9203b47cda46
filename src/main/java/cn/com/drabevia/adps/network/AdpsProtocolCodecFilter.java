package cn.com.drabevia.adps.network;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecFilter;

/**
 * Adps的编解码过滤器, 每一行文本(一个JSON对象)解码为一个String消息, 发送时再编码为一行
 *
 */
public class AdpsProtocolCodecFilter extends ProtocolCodecFilter {

	public AdpsProtocolCodecFilter(ProtocolCodecFactory factory) {
		super(factory);
	}
}
