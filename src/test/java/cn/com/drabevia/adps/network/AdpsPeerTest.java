/*
 * One peer on 8940 serves three functions, and a second peer on 8941 connects to it and checks the
 * answers. An unknown command comes back with code 109, an AdpsException keeps its own code and
 * message, and any other exception comes back with code 110 and its class and message. Reflection
 * then checks that the connection keeps no pending latches.
 */
package cn.com.drabevia.adps.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.com.drabevia.adps.AdpsException;

import java.lang.reflect.Field;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Job 13: one JSON line each way; errors come back as AdpsException with their codes.
 */
class AdpsPeerTest {

    @Test
    void functionsAnswerAndErrorsKeepTheirCodes() throws Exception {
        // addFunction returns the peer, so the calls chain; the serving peer stays open for the
        // rest of the test.
        new AdpsPeer(8940)
                .addFunction("echo", args -> new JSONObject().put("text", args.getString("text") + "!"))
                .addFunction("refuse", args -> {
                    throw new AdpsException(123, "不处理");
                })
                .addFunction("fail", args -> {
                    throw new IllegalStateException("坏了");
                });
        IAdpsConnection connection = new AdpsPeer(8941).getConnection("127.0.0.1:8940");

        assertEquals("你好!", connection.send("echo", new JSONObject().put("text", "你好")).getString("text"));
        AdpsException unknown = assertThrows(AdpsException.class, () -> connection.send("nope", new JSONObject()));
        assertEquals(109, unknown.getCode());
        // The message ends with the unknown command's name.
        assertEquals("没有对应CMD: nope", unknown.getMessage());
        // Null args still reach the function.
        AdpsException refused = assertThrows(AdpsException.class, () -> connection.send("refuse", null));
        assertEquals(123, refused.getCode());
        assertEquals("不处理", refused.getMessage());
        AdpsException failed = assertThrows(AdpsException.class, () -> connection.send("fail", new JSONObject()));
        assertEquals(110, failed.getCode());
        assertEquals("其他异常: java.lang.IllegalStateException: 坏了", failed.getMessage());
        // every answered send has let go of its latch
        Field latches = AdpsConnection.class.getDeclaredField("responseLatchMap");
        latches.setAccessible(true);
        assertEquals(Map.of(), latches.get(connection));
    }
}
