/*
 * Checks that OAuthConsumer timestamps follow the server clock. The offset comes from one getTime
 * call, is kept in static fields, and is fetched again once the last sync is over an hour old.
 * When the server cannot be reached, the local clock is used.
 */
package eu.miratec.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.lang.reflect.Field;

public class OAuthConsumerTest {

    /** A server whose clock runs an hour behind, or that cannot be reached. */
    private static class ClockApi extends MiraTecApi {
        int calls;
        boolean reachable = true;

        ClockApi() {
            super("key", "secret", null);
        }

        @Override
        public ApiResult<Long> getTime() throws IOException {
            calls++;
            if (!reachable) {
                throw new IOException("unreachable");
            }
            // Reports a time 3600 seconds behind, parsed by Gson from JSON into ApiResult<Long>.
            long serverSeconds = System.currentTimeMillis() / 1000 - 3600;
            return new Gson().fromJson("{\"result\":" + serverSeconds + "}", new TypeToken<ApiResult<Long>>() {
            }.getType());
        }
    }

    /**
     * The sync fields are static, so they are set on null through reflection.
     */
    private static void setSync(String field, long value) throws Exception {
        Field f = OAuthConsumer.class.getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(null, value);
    }

    /**
     * Static sync state outlives each test, so both fields are reset first.
     */
    @Before
    public void forgetTheLastSync() throws Exception {
        setSync("lastSync", 0);
        setSync("timeDiff", 0);
    }

    private static long secondsBehind(String timestamp) {
        return System.currentTimeMillis() / 1000 - Long.parseLong(timestamp);
    }

    @Test
    public void timestampsFollowTheServersClockAndResyncAfterAnHour() throws Exception {
        ClockApi api = new ClockApi();
        OAuthConsumer consumer = new OAuthConsumer("key", "secret", api);
        assertTrue(Math.abs(secondsBehind(consumer.generateTimestamp()) - 3600) <= 1);
        assertTrue(Math.abs(secondsBehind(consumer.generateTimestamp()) - 3600) <= 1);
        assertEquals(1, api.calls);

        // lastSync is in milliseconds; moving it two hours back forces a resync.
        setSync("lastSync", System.currentTimeMillis() - 2 * 3600 * 1000);
        consumer.generateTimestamp();
        assertEquals(2, api.calls);
    }

    @Test
    public void withoutTheServerTheLocalClockIsUsedAndTheNextCallTriesAgain() {
        ClockApi api = new ClockApi();
        api.reachable = false;
        OAuthConsumer consumer = new OAuthConsumer("key", "secret", api);
        // The failed sync records nothing, so the next call asks again and gets the offset, making
        // two calls.
        assertTrue(Math.abs(secondsBehind(consumer.generateTimestamp())) <= 1);
        api.reachable = true;
        assertTrue(Math.abs(secondsBehind(consumer.generateTimestamp()) - 3600) <= 1);
        assertEquals(2, api.calls);
    }
}
