/*
 * Client side of a line-based JSON request/response protocol over MINA. Each send wraps cmd and
 * args with a fresh numeric token, writes one UTF-8 text line and blocks on a latch kept for that
 * token. The inner handler runs on MINA threads: it parses each incoming line, removes the latch
 * for its token, stores the response and releases the waiting caller. The two concurrent maps are
 * the only handoff between senders and I/O threads. When the tracked session closes, the Runnable
 * given to the constructor runs so the owner can drop this connection.
 */
package cn.com.drabevia.adps.network;

import cn.com.drabevia.adps.AdpsException;
import cn.com.drabevia.adps.PeerFunctionResults;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdpsConnection implements IAdpsConnection,INetWorkConstants {
	
	class AdpsClientHandler extends IoHandlerAdapter {

		@Override
		public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception {
			// Closing the session here leads to sessionClosed, which may run the cleanup Runnable.
			adpsConnectionLogger.error("adps客户端捕捉异常:{},对应远端地址为:{}",cause,session.getRemoteAddress());
			session.closeNow();
		}

		@Override
		public void messageReceived(final IoSession session, final Object message) throws Exception {
			if(adpsConnectionLogger.isDebugEnabled()) {
				adpsConnectionLogger.debug("客户端接收远端信息:{},对应远端地址为:{}", message, session.getRemoteAddress());
			}
			final JSONObject responseJsonObject = new JSONObject(message.toString());
			// getLong throws when the token is missing or not numeric, so such a line ends in
			// exceptionCaught and the session closes.
			Long responseId = responseJsonObject.getLong(TOKEN);
			// 先放进去
			CountDownLatch responseLatch = responseLatchMap.remove(responseId);
			if (responseLatch != null) {
				// The response is stored before countDown so the woken sender always finds it.
				responseCacheMap.put(responseId, responseJsonObject);
				responseLatch.countDown();
			}
		}

		@Override
		public void messageSent(final IoSession session, final Object message) throws Exception {
			if (adpsConnectionLogger.isDebugEnabled()) {
				adpsConnectionLogger.debug("客户端发送信息:{},对应远端地址为:{}", message, session.getRemoteAddress());
			}
		}

		@Override
		public void sessionClosed(IoSession session) throws Exception {
			adpsConnectionLogger.error("客户端捕获session已关闭, 对应地址为:{}",address);
			// Only the session this connection currently holds triggers cleanup; a session
			// replaced during a resend closes without running it.
			if(session==ioSession) {
				//清空此AdpsConnection
				runnable.run();
			}
		}

		@Override
		public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
			// After IDLE_TIMEOUT seconds with no reads or writes the session is closed, which then
			// goes through sessionClosed.
			session.closeNow();
		}

	}

	private static final Logger adpsConnectionLogger = LoggerFactory.getLogger(AdpsConnection.class);
	private String address;
	/**
	 * The first token is 1; tokens are unique only within this connection.
	 */
	private AtomicLong atomicLong = new AtomicLong();
	private IoHandler clientHandler = new AdpsClientHandler();
	private ConnectFuture connectFuture;
	private IoConnector ioConnector;
	private IoSession ioSession;
	private String ipStr;
	private int port;
	private Map<Long, JSONObject> responseCacheMap = new ConcurrentHashMap<>();
	private Map<Long, CountDownLatch> responseLatchMap = new ConcurrentHashMap<>();
	private Runnable runnable;

	/**
	 * 创建Adps连接
	 * 
	 * @param address 远程地址, 如 127.0.0.1:8888
	 * @param runnable 用于本对象所连接的ioSession关闭的时候需要外部调用, 从而清除或回收资源使用
	 */
	public AdpsConnection(String address, Runnable runnable) {
		this.runnable=runnable;
		this.address = address;
		ioConnector = new NioSocketConnector();
		// CONNECTION_TIMEOUT is 1, so a connect attempt waits at most 1000 ms.
		ioConnector.setConnectTimeoutMillis(CONNECTION_TIMEOUT * 1000);
		IoSessionConfig ioSessionConfig = ioConnector.getSessionConfig();
		// The write timeout is in seconds.
		ioSessionConfig.setWriteTimeout(10);
		ioSessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
		// Each message is one UTF-8 line; org.json escapes newlines inside strings, so a
		// serialized object never spans two lines.
		TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName("UTF-8"));
		ioConnector.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
		ioConnector.setHandler(clientHandler);
		ipStr = address.substring(0, address.indexOf(":"));
		port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
		// The connect blocks the constructor; if it fails, getSession rethrows the failure and no
		// connection object is returned.
		connectFuture = ioConnector.connect(new InetSocketAddress(ipStr, port)).awaitUninterruptibly();
		ioSession = connectFuture.getSession();
	}

	@Override
	public JSONObject send(String cmd, JSONObject argsJsonObject) throws AdpsException {
		// 设置请求包
		long token = atomicLong.incrementAndGet();
		JSONObject requestJsonObject = new JSONObject();
		try {
			requestJsonObject.put(TOKEN, token).put(REQUEST_FIELD_CMD, cmd).put(REQUEST_FIELD_ARGS, argsJsonObject);
		} catch (JSONException e) {
			throw new AdpsException("cmd = " + cmd + ",argsJsonObject = " + argsJsonObject.toString()
					+ "的send请求设置requestJsonObject失败!失败原因:" + e.toString());
		}
		// 设置等待锁
		CountDownLatch responseLatch = new CountDownLatch(1);
		// The latch is registered before the write so a fast response already finds it.
		responseLatchMap.putIfAbsent(token, responseLatch);
		// 开始写请求
		WriteFuture writeFuture = ioSession.write(requestJsonObject.toString());
		// The first write is given up to 15000 ms.
		writeFuture.awaitUninterruptibly(15000L);
		// 开始检查writefuture有无异常
		if (writeFuture.getException() != null) {
			adpsConnectionLogger.info("客户端写操作异常, 异常原因:{}, 准备重新发送请求包", writeFuture.getException().toString());
			adpsConnectionLogger.info("重新发送的请求包为:" + requestJsonObject.toString());
			final ConnectFuture connectFuture = ioConnector.connect(new InetSocketAddress(ipStr, port))
					.awaitUninterruptibly();
			ioSession = connectFuture.getSession();
			writeFuture = ioSession.write(requestJsonObject.toString());
		}
		try {
			// The wait lasts up to RESPONSE_LATCH_TIMEOUT (30) seconds. Its boolean result is
			// ignored, so a timeout falls through and the null cache lookup below leads to the
			// final exception.
			responseLatch.await(RESPONSE_LATCH_TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new AdpsException("cmd = " + cmd + ",argsJsonObject = " + argsJsonObject.toString()
					+ "的send请求等待响应失败!失败原因:" + e.toString());
		} finally {
			// 超时或中断后不再等待,迟到的响应也不再放进responseCacheMap
			responseLatchMap.remove(token);
		}
		if (writeFuture.isWritten()) {
			JSONObject responseJsonObject = responseCacheMap.get(token);
			responseCacheMap.remove(token);
			if (responseJsonObject != null) {
				// optInt yields 0 when the code field is missing; any code other than F100's ends
				// in an AdpsException that carries the peer's code and message.
				int returnCode = responseJsonObject.optInt(RESPONSE_FILED_RESULTCODE);
				if (PeerFunctionResults.F100_处理成功.getCode() != returnCode) {
					throw new AdpsException(returnCode, responseJsonObject.optString(RESPONSE_FIELD_RESULTMESSAGE));// 需要抛出异常
				} else {
					// optJSONObject returns null when the response has no data field, so a
					// successful call can return null.
					return responseJsonObject.optJSONObject(RESPONSE_FIELD_DATA);
				}
			}
		}
		// Reached when the write did not complete, when no response arrived in time, or when the
		// response was dropped.
		throw new AdpsException("cmd = " + cmd + ",argsJsonObject = " + argsJsonObject.toString()
				+ "的send请求发送失败!writeFuture.getException():" + writeFuture.getException());
	}
}
