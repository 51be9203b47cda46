/*
 * Server side of the same protocol. It binds a MINA acceptor to a port, decodes each UTF-8 line as
 * a JSON request, dispatches it by cmd to a registered function and writes back a JSON line that
 * echoes the token along with a result code, message and data. Request handling runs on a shared
 * static pool through an ExecutorFilter, so functions run off the I/O threads and may run
 * concurrently. The peer also caches outgoing connections per address; each connection removes
 * itself from the cache when its session closes.
 */
package cn.com.drabevia.adps.network;

import cn.com.drabevia.adps.AdpsException;
import cn.com.drabevia.adps.IPeerFunction;
import cn.com.drabevia.adps.PeerFunctionResults;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.SocketAcceptor;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdpsPeer implements IAdpsPeer, INetWorkConstants {

	class AdpsServerHandler extends IoHandlerAdapter {
		/**
		 * Maps cmd to function in a concurrent map, so functions can be registered while requests
		 * are served; registering the same cmd again replaces the old function.
		 */
		Map<String, IPeerFunction<JSONObject, JSONObject>> functionMap = new ConcurrentHashMap<>();

		private void addFunction(String cmd, IPeerFunction<JSONObject, JSONObject> handler) {
			functionMap.put(cmd, handler);
		}

		@Override
		public void exceptionCaught(final IoSession session, final Throwable cause) throws Exception {
			adpsPeerLogger.info("Adps服务端捕捉异常, 执行关闭IoSession, 异常原因:{}", cause);
			session.closeNow();
		}

		// 服务端messageReceived
		@Override
		public void messageReceived(final IoSession session, final Object message) throws Exception {
			// The codec delivers Strings. Malformed JSON throws into exceptionCaught, which closes
			// the session without sending a reply.
			final JSONObject requestJsonObject = new JSONObject((String) message);
			// optLong gives 0 for a missing token; the token is echoed so the client can match the
			// reply to its latch.
			long token = requestJsonObject.optLong(TOKEN);
			String cmd = requestJsonObject.optString(REQUEST_FIELD_CMD);
			if (adpsPeerLogger.isDebugEnabled()) {
				adpsPeerLogger.debug("服务端接收远端信息:{}, 对应远端地址为:{}, cmd为:{}", message, session.getRemoteAddress(), cmd);
			}
			JSONObject responseJsonObject = new JSONObject().put(TOKEN, token);
			if (functionMap.get(cmd) == null) {
				PeerFunctionResults.F109_没有对应CMD.putInto(responseJsonObject, cmd);
			} else {
				try {
					// The function receives the args object, or null when the request has none.
					responseJsonObject.put(RESPONSE_FIELD_DATA, functionMap.get(cmd).apply(requestJsonObject.optJSONObject(REQUEST_FIELD_ARGS)));
					PeerFunctionResults.F100_处理成功.putInto(responseJsonObject);
				} catch (final AdpsException e) {
					// The exception's own code and message are copied, so the client rethrows an
					// AdpsException with the same code.
					responseJsonObject.put(RESPONSE_FILED_RESULTCODE, e.getCode())
						.put(RESPONSE_FIELD_RESULTMESSAGE, e.getMessage());
				} catch (final Throwable t) {
					adpsPeerLogger.error(t.getMessage(), t);
					// Any other failure is logged and answered as F110 with the throwable's text.
					PeerFunctionResults.F110_其他异常.putInto(responseJsonObject, t.toString());
				}
			}
			// 发送出去
			session.write(responseJsonObject.toString());
		}

		@Override
		public void messageSent(final IoSession session, final Object message) throws Exception {
			if (adpsPeerLogger.isDebugEnabled()) {
				adpsPeerLogger.debug("服务端发送信息:{}, 对应远端地址为:{}", message, session.getRemoteAddress());
			}
		}

		@Override
		public void sessionIdle(final IoSession session, final IdleStatus idleStatus) throws Exception {
			session.closeNow();
		}
	}

	/**
	 * One pool shared by every peer in the JVM. Core size is CPUs + 1 (9 on 8 CPUs) and the
	 * maximum is unbounded. A SynchronousQueue holds no tasks, so when no thread is idle each
	 * hand-off starts a new thread, and extra threads die after 60 idle seconds.
	 */
	private static Executor adpsPeerExecutor = new ThreadPoolExecutor(Runtime.getRuntime().availableProcessors() + 1, 
			Integer.MAX_VALUE, DEFAULT_KEEPALIVE_TIME, TimeUnit.SECONDS,
			new SynchronousQueue<>(), new ThreadFactory() {
				private AtomicInteger threadNumber = new AtomicInteger();

				@Override
				public Thread newThread(final Runnable r) {
					final String name = "AdpsPeer-ExecutorFilter-thread-" + threadNumber.getAndIncrement();
					final Thread t = new Thread(r, name);
					// Pool threads are forced to be non-daemon with normal priority, so live ones
					// keep the JVM running.
					if (t.isDaemon()) {
						t.setDaemon(false);
					}
					if (t.getPriority() != Thread.NORM_PRIORITY) {
						t.setPriority(Thread.NORM_PRIORITY);
					}
					return t;
				}
			});

	private static final Logger adpsPeerLogger = LoggerFactory.getLogger(AdpsPeer.class);
	private Map<String, IAdpsConnection> adpsConnectionMap = new ConcurrentHashMap<>();
	private AdpsServerHandler ioHandler = new AdpsServerHandler();
	
	public AdpsPeer(int port) throws AdpsException {
		final int numCpu = Runtime.getRuntime().availableProcessors();
		// A thread created from any thread whose group name starts with "Acceptor" gets a name
		// such as "Acceptor0.Processor0" in its own group; a thread created from anywhere else
		// becomes "Acceptor0", "Acceptor1" and so on. Idle extra threads live up to 3600 seconds.
		final ThreadPoolExecutor acceptorThreadPool = new ThreadPoolExecutor(numCpu + 1, Integer.MAX_VALUE, 3600,
				TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
					private AtomicInteger acceptorNumber = new AtomicInteger(0);
					private AtomicInteger processorNumber = new AtomicInteger(0);

					@Override
					public Thread newThread(final Runnable r) {
						final String currentGroupName = Thread.currentThread().getThreadGroup().getName();
						if (currentGroupName.startsWith("Acceptor")) {
							final String name = currentGroupName + ".Processor" + processorNumber.getAndIncrement();
							final ThreadGroup group = new ThreadGroup(name);
							return new Thread(group, r, name, 0);
						} else {
							final ThreadGroup group = new ThreadGroup("Acceptor" + acceptorNumber.getAndIncrement());
							return new Thread(group, r, group.getName());
						}
					}
				});
		final NioProcessor processor = new NioProcessor(acceptorThreadPool);
		// The acceptor and its processor draw threads from the same pool.
		final SocketAcceptor acceptor = new NioSocketAcceptor(acceptorThreadPool, processor);
		final SocketSessionConfig socketSessionConfig = acceptor.getSessionConfig();
		// Write timeout is 10 seconds and idle close is 1800 seconds; address reuse is on and
		// Nagle's algorithm is off.
		socketSessionConfig.setWriteTimeout(10);
		socketSessionConfig.setIdleTime(IdleStatus.BOTH_IDLE, IDLE_TIMEOUT);
		socketSessionConfig.setReuseAddress(true);
		socketSessionConfig.setTcpNoDelay(true);
		final TextLineCodecFactory factory = new TextLineCodecFactory(Charset.forName("UTF-8"));
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(factory));
		// Added after the codec, so the handler receives decoded Strings on pool threads.
		acceptor.getFilterChain().addLast("adpsPeer-executor-filter", new ExecutorFilter(adpsPeerExecutor));
		acceptor.setHandler(ioHandler);
		acceptor.setReuseAddress(true);
		try {
			// If the bind fails, the acceptor, the processor and the pool are released before the
			// error is wrapped.
			acceptor.bind(new InetSocketAddress(port));
		} catch (final Exception e) {
			acceptor.dispose();
			processor.dispose();
			acceptorThreadPool.shutdown();
			throw new AdpsException("AdpsPeer绑定端口失败,失败原因:" + e.getMessage());
		}
	}

	@Override
	public IAdpsPeer addFunction(String cmd, IPeerFunction<JSONObject, JSONObject> function) {
		ioHandler.addFunction(cmd, function);
		// Returns the peer itself so registrations can be chained.
		return this;
	}

	@Override
	public synchronized IAdpsConnection getConnection(String addr) {
		if (adpsConnectionMap.get(addr) == null) {
			// The close callback removes the entry by address through the concurrent map, outside
			// this lock.
			IAdpsConnection iAdpsConnection = new AdpsConnection(addr, () -> adpsConnectionMap.remove(addr));
			adpsConnectionMap.put(addr, iAdpsConnection);
			return iAdpsConnection;
		}
		return adpsConnectionMap.get(addr);
	}
}
