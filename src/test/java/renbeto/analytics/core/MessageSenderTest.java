/*
 * Runs MessageSender end to end under Robolectric against QueueServer, which answers both the auth
 * requests and the queue sends; ua.endpoint routes every request to it. Replies are posted to the
 * paused main looper, so the helpers alternate running the looper with short sleeps while the
 * background HTTP threads finish. setUp's reset clears only static fields, so rows stored in the
 * database outlive it.
 */
package renbeto.analytics.core;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubs.QueueServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderTest {
    /**
     * Queue paths as QueueServer records them: the request path with its first segment, the
     * original host, removed.
     */
    private static final String ERRORS = "/AWS_ACCOUNT_ID/ua_errors2";
    private static final String ACTIVE_USER = "/AWS_ACCOUNT_ID/active_user";
    /** Nothing listens there, so a send fails at once. */
    private static final String UNREACHABLE = "http://127.0.0.1:1";

    private QueueServer server;

    static final class Event implements Payload {
        private final String name;
        private final String detail;

        Event(String name, String detail) {
            this.name = name;
            this.detail = detail;
        }
    }

    private void startServer(String devKey, String appKey, String serverKey) throws Exception {
        // Port 0 lets the server pick a free port. HttpClient reads the property on each request,
        // so setting it here reroutes the sender's later requests.
        server = QueueServer.start(0, devKey, appKey, serverKey);
        System.setProperty("ua.endpoint", "http://127.0.0.1:" + server.port());
    }

    @Before
    public void setUp() {
        UAInitializerTest.reset();
    }

    @After
    public void tearDown() {
        System.clearProperty("ua.endpoint");
        if (server != null) {
            server.stop();
        }
    }

    /** Runs the main looper until the queue holds count messages, then a little on. */
    private List<String> awaitQueue(String queue, int count) throws InterruptedException {
        // At most 500 rounds of idle plus 20 ms, about 10 s, with the queue rechecked before each
        // round.
        for (int i = 0; i < 500 && server.received(queue).size() < count; i++) {
            runLooper(1);
        }
        // The extra 25 rounds, about half a second, give any surplus message time to arrive, so
        // exact size checks can catch a duplicate send.
        runLooper(25);
        return server.received(queue);
    }

    /** Runs the main looper until LocalStorage holds count messages, then a little on. */
    private Map<Long, String> awaitStored(int count) throws InterruptedException {
        // Opens ua_app-key.db, the file LocalStorage names for app key app-key.
        LocalStorage storage = new LocalStorage(RuntimeEnvironment.getApplication(), "app-key");
        // Uses != rather than <, so waiting for 0 also waits for rows to be deleted.
        for (int i = 0; i < 500 && storage.query().size() != count; i++) {
            runLooper(1);
        }
        runLooper(25);
        return storage.query();
    }

    private static void runLooper(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // idle runs every task already posted to the main looper, such as adapters from
            // HttpRequestTask; the sleep gives pool threads time to finish.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void payloadFormatLeavesEmptyEntriesOut() {
        String expected = "{\"server\":\"2\",\"data\":[{\"a\":1},{\"b\":2}]}";
        // Of the four inputs, "" and null are dropped, and the other two keep their input order.
        assertEquals(expected, MessageSender.buildPayload("2", Arrays.asList("{\"a\":1}", "", null, "{\"b\":2}")));
        assertEquals(expected, MessageSender.buildPayloadArray("2", "", "{\"a\":1}", null, "{\"b\":2}"));
        assertEquals("{\"server\":\"2\",\"data\":[]}", MessageSender.buildPayloadArray("2"));
    }

    @Test
    public void postAsksAuthOnceAndSendsPayload() throws Exception {
        startServer("dev-key", "app-key", "2");
        MessageSender sender = UAInitializerTest.start("dev-key", "app-key");
        sender.post2(new Event("open", "first"));
        // The first post has no cached key, so it is sent with server 2 only after the auth reply.
        assertEquals(Arrays.asList("{\"server\":\"2\",\"data\":[{\"name\":\"open\",\"detail\":\"first\"}]}"), awaitQueue(ERRORS, 1));
        assertEquals("2", UAPublics.getServerKey());
        sender.post2(new Event("close", "second"));
        assertEquals(2, awaitQueue(ERRORS, 2).size());
        assertEquals(1, server.authRequests());
    }

    @Test
    public void activeUserRecordIsSentOnce() throws Exception {
        startServer("dev-key", "app-key", "2");
        MessageSender sender = UAInitializerTest.start("dev-key", "app-key");
        sender.sendIfIdle();
        List<String> received = awaitQueue(ACTIVE_USER, 1);
        assertEquals(1, received.size());
        String record = received.get(0);
        assertTrue(record, record.startsWith("{\"server\":\"2\",\"data\":[{\"appKey\":\"app-key\""));
        for (String field : new String[]{"\"screenSize\":\"" + DeviceInfo.screenSize + "\"", "\"market\":\"play\"",
                "\"osName\":\"android\"", "\"totalStorage\":", "\"availableStorage\":", "\"batteryLevel\":", "\"chargingStatus\":"}) {
            assertTrue(field, record.contains(field));
        }
        assertFalse(record.contains("dev-key"));
        assertTrue(UAPublics.isActiveUserSent());
        sender.sendIfIdle();
        // A second sendIfIdle must add nothing; awaitQueue's extra rounds would show a second
        // record if one were sent.
        assertEquals(1, awaitQueue(ACTIVE_USER, 1).size());
    }

    @Test
    public void withoutServerKeyPostKeepsMessage() throws Exception {
        // Two failing auth cases: the server knows a different dev key and answers 403, or it
        // answers with server x2.
        String[][] hosts = {{"other-dev-key", "2"}, {"dev-key", "x2"}};
        for (int i = 0; i < hosts.length; i++) {
            String[] host = hosts[i];
            setUp();
            startServer(host[0], "app-key", host[1]);
            MessageSender sender = UAInitializerTest.start("dev-key", "app-key");
            sender.post2(new Event("open", host[1]));
            // The count is i + 1 because setUp does not clear the database, so the first case's
            // message is still stored in the second.
            Map<Long, String> stored = awaitStored(i + 1);
            assertTrue(stored.toString(), stored.containsValue("{\"name\":\"open\",\"detail\":\"" + host[1] + "\"}"));
            assertEquals(1, server.authRequests());
            assertTrue(server.received(ERRORS).isEmpty());
            assertEquals(null, UAPublics.getServerKey());
            tearDown();
        }
    }

    @Test
    public void failedSendsAreKeptAndFlushedInBatches() throws Exception {
        startServer("dev-key", "app-key", "2");
        UAPublics.setServerKey("2");
        // Port 1 refuses connections, so each send fails with an IOException and the message is
        // stored.
        System.setProperty("ua.endpoint", UNREACHABLE);
        MessageSender sender = UAInitializerTest.start("dev-key", "app-key");
        sender.post2(new Event("a", "1"));
        awaitStored(1);
        sender.post2(new Event("b", "2"));
        assertEquals(2, awaitStored(2).size());

        System.setProperty("ua.endpoint", "http://127.0.0.1:" + server.port());
        // Both kept messages go out together, as the single queue entry shows, and storage then
        // empties.
        sender.postFailedData2();
        List<String> batches = awaitQueue(ERRORS, 1);
        assertEquals(1, batches.size());
        assertTrue(batches.get(0), batches.get(0).contains("{\"name\":\"a\",\"detail\":\"1\"}")
                && batches.get(0).contains("{\"name\":\"b\",\"detail\":\"2\"}"));
        assertTrue(awaitStored(0).isEmpty());

        System.setProperty("ua.endpoint", UNREACHABLE);
        // A fresh sender, but with the same database and the cached key. Storage is empty after
        // the flush above, so awaitStored counts from 1.
        sender = UAInitializerTest.start("dev-key", "app-key");
        // Each detail is 110000 characters. One batch would exceed 330000 characters, yet three
        // batches are expected, so the flush does not combine them.
        char[] big = new char[110000];
        Arrays.fill(big, 'x');
        for (int i = 0; i < 3; i++) {
            sender.post2(new Event(Integer.toString(i), new String(big)));
            awaitStored(i + 1);
        }
        System.setProperty("ua.endpoint", "http://127.0.0.1:" + server.port());
        // A new sender flushes what the earlier one stored, which shows the rows outlive the
        // sender object.
        UAInitializerTest.start("dev-key", "app-key").postFailedData2();
        assertEquals(3, awaitQueue(ERRORS, 3).size());
        assertTrue(awaitStored(0).isEmpty());
    }
}
