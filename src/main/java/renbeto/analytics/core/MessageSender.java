/*
 * Delivers serialized analytics payloads to remote queues and keeps undelivered ones for later.
 * Every send first needs a server key: fetchDevKey either uses the cached key at once or runs
 * authentication on a single-thread executor and later calls back on the main looper. A single
 * message that fails, or has no key, goes into an in-memory map mirrored to local storage; a later
 * flush reads both, splits them into size-limited batches and deletes keys only after a batch
 * succeeds. A separate active-user report, guarded by a busy flag, is sent until one post
 * succeeds.
 */
package renbeto.analytics.core;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageSender {

    private static final String TAG = "BaseShelter";
    private static final String SEND_MESSAGE_SUFFIX = "?Action=SendMessage";
    private static final String AUTH_HOST = "https://auth.analytics.example";
    private static final String SQS_HOST_AP_NORTHEAST_1 = "https://sqs.ap-northeast-1.amazonaws.com/AWS_ACCOUNT_ID";
    private static final String SQS_HOST_AP_NORTHEAST_2 = "https://sqs.ap-northeast-2.amazonaws.com/AWS_ACCOUNT_ID";
    private static final String ERRORS_QUEUE_PATH = "/ua_errors";
    private static final String ACTIVE_USER_QUEUE_PATH = "/active_user";

    /**
     * Key lookups that go through the executor report back on the main thread through this
     * handler.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs auth requests and active-user posts one at a time, off the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from a failed single send until the next postFailedData2 call; after a later success,
     * onMessageSent uses it to start a flush.
     */
    private final AtomicBoolean sendFailed = new AtomicBoolean();
    /**
     * Counts batches posted but not yet answered; postFailedData2 does nothing while it is
     * non-zero, so a flush does not resend messages still in flight.
     */
    private final AtomicInteger pendingBatches = new AtomicInteger();
    /**
     * Undelivered messages keyed by insert order; on each insert the whole map is also saved to
     * local storage.
     */
    private final ConcurrentHashMap<Long, String> pendingMessages = new ConcurrentHashMap<>();
    private final Serializer serializer = new Serializer();

    /**
     * Incremented on each insert so that keys made within the same nanoTime reading differ.
     */
    private long sequence;
    /**
     * Set while an active-user send is in progress; each path that ends that send clears it.
     */
    private volatile boolean activeUserBusy;

    private LocalStorage localStorage;
    private String appKey;

    protected MessageSender(String appKey) {
        this.appKey = appKey;
    }

    /**
     * Creates the storage lazily under a class-wide lock; if construction throws, the field stays
     * null, callers skip storage, and the next call tries again.
     */
    private LocalStorage getLocalStorage() {
        if (localStorage == null) {
            synchronized (MessageSender.class) {
                try {
                    if (localStorage == null) {
                        localStorage = new LocalStorage(UAPublics.getContext(), appKey);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return localStorage;
    }

    @NonNull
    private TreeMap<Long, String> selectAll() {
        if (UAInitializer.DEBUGGING) {
            Log.d(TAG, "select() called with: ");
        }
        // A TreeMap, so the flush takes messages in ascending key order, oldest first; where a key
        // is in both sources, the stored value replaces the in-memory one.
        TreeMap<Long, String> messages = new TreeMap<>();
        if (pendingMessages.size() > 0) {
            messages.putAll(pendingMessages);
        }
        LocalStorage localStorage = getLocalStorage();
        if (null != localStorage) {
            Map<Long, String> local = localStorage.query();
            if (local.size() > 0) {
                messages.putAll(local);
            }
        }
        return messages;
    }

    private void removeKeys(Collection<Long> removeKeys) {
        if (UAInitializer.DEBUGGING) {
            Log.d(TAG, "remove() called with: removeKeys = [" + removeKeys + "]");
        }
        for (long removeKey : removeKeys) {
            pendingMessages.remove(removeKey);
        }
        // insert saves memory-held messages to local storage too, so every key is deleted there
        LocalStorage localStorage = getLocalStorage();
        if (null != localStorage) {
            localStorage.delete(removeKeys);
        }
    }

    private void insert(@NonNull String data) {
        if (UAInitializer.DEBUGGING) {
            Log.d(TAG, "insert() called with: ");
        }
        // The key is nanoTime times 100 plus the sequence, e.g. nanoTime 7 and sequence 3 give
        // 703, so keys grow with time.
        pendingMessages.put(System.nanoTime() * 100L + (++sequence), data);
        LocalStorage localStorage = getLocalStorage();
        if (null != localStorage) {
            localStorage.save(pendingMessages);
        }
    }

    public final synchronized void sendIfIdle() {
        // The check and set of the busy flag sit in one synchronized method, so two callers cannot
        // both start the send.
        if (activeUserBusy || UAPublics.isActiveUserSent()) {
            return;
        }
        activeUserBusy = true;
        final RequestParams params = new RequestParams();
        final String json = serializer.toJson(params);
        if (null == json) {
            // Serialization failed, so the flag is released; nothing is retried until the next
            // call.
            activeUserBusy = false;
            return;
        }
        fetchDevKey(DevKeyCallback.create(this, json));
    }

    private void fetchDevKey(Callback callback) {
        // With a cached key the callback runs at once on the calling thread; otherwise it runs
        // later on the main thread with the key or null.
        String devKey = UAPublics.getServerKey();
        if (devKey == null) {
            executor.execute(AuthRequestTask.create(this, callback));
        } else {
            callback.onResult(devKey);
        }
    }

    public final void post2(@Nullable Payload data) {
        if (UAInitializer.DEBUGGING) {
            Log.d(TAG, "post() called with: data = [" + data + "]");
        }
        // Null data, or data that fails to serialize, is dropped and never stored.
        if (data == null) return;
        String json = serializer.toJson(data);
        if (null == json) return;
        fetchDevKey(SendMessageCallback.create(this, json));
    }

    /**
     * Skipped while batches are in flight. Clears sendFailed before flushing, so only a new
     * failure sets it again. Also retries the active-user send.
     */
    public final void postFailedData2() {
        if (UAInitializer.DEBUGGING) {
            Log.d(TAG, "postFailedData() called with: ");
        }
        if (pendingBatches.get() != 0) return;
        sendFailed.set(false);
        sendIfIdle();
        fetchDevKey(FlushCallback.create(this));
    }

    private void sendBatch(final String devKey, final Map<Long, String> map) {
        if (map.size() == 0) return;
        // Counted before posting; onBatchSent decrements it whatever the outcome.
        pendingBatches.incrementAndGet();
        HashMap<String, Object> params = new HashMap<>();
        params.put("MessageBody", buildPayload(devKey, map.values()));
        // A key of "1" selects the first host and any other key the second; the key is also
        // appended to the queue path.
        UAPublics.getHttpClient().post(
                true,
                ("1".equals(devKey) ? SQS_HOST_AP_NORTHEAST_1 : SQS_HOST_AP_NORTHEAST_2) + ERRORS_QUEUE_PATH + devKey + SEND_MESSAGE_SUFFIX,
                params,
                CallbackAdapter.wrap(BatchResultCallback.create(this, map)));
    }

    /**
     * Wraps each non-empty item, unescaped, into {"server":"<key>","data":[...]}, so items must
     * already be JSON; e.g. key 2 with items {a}, an empty item and {b} gives
     * {"server":"2","data":[{a},{b}]}.
     */
    public static String buildPayload(String devKey, Collection<String> payload) {
        StringBuilder builder = new StringBuilder();
        builder.append('{')
                .append("\"server\":")
                .append("\"")
                .append(devKey)
                .append("\"")
                .append(",")
                .append("\"data\":")
                .append("[");
        boolean first = true;
        for (String data : payload) {
            if (!TextUtils.isEmpty(data)) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(data);
            }
        }
        builder
                .append("]")
                .append('}');
        return builder.toString();
    }

    /**
     * Varargs form of buildPayload that skips empty items the same way; one item gives a
     * one-element data array.
     */
    public static String buildPayloadArray(String devKey, String... payload) {
        StringBuilder builder = new StringBuilder();
        builder.append('{')
                .append("\"server\":")
                .append("\"")
                .append(devKey)
                .append("\"")
                .append(",")
                .append("\"data\":")
                .append("[");
        boolean first = true;
        for (String data : payload) {
            if (!TextUtils.isEmpty(data)) {
                if (first) {
                    first = false;
                } else {
                    builder.append(",");
                }
                builder.append(data);
            }
        }
        builder
                .append("]")
                .append('}');
        return builder.toString();
    }

    void onBatchSent(@NonNull Map<Long, String> map, String response, boolean ok, Throwable error) {
        // Keys are deleted only on success; a failed batch stays in memory and storage for the
        // next flush.
        if (ok) {
            removeKeys(map.keySet());
        }
        pendingBatches.decrementAndGet();
    }

    void flushPending(String devKey) {
        // Null means no server key could be obtained, so the messages stay stored.
        if (devKey == null) {
            return;
        }
        TreeMap<Long, String> map = selectAll();
        if (map.size() == 0) return;
        while (map.size() > 0) {
            HashMap<Long, String> batch = new HashMap<>();
            int batchSize = 0;
            Map.Entry<Long, String> entry;
            // each batch holds messages up to about 200000 bytes
            while (batchSize < 200000 && (entry = map.pollFirstEntry()) != null) {
                String data = entry.getValue();
                // The size check runs before each poll, so a batch can pass the limit by its last
                // message: sizes 150000 then 100000 make one batch of 250000 bytes. Empty values
                // are polled but not sent.
                batchSize += data.getBytes().length;
                if (!TextUtils.isEmpty(data)) {
                    batch.put(entry.getKey(), data);
                }
            }
            // A batch holding only empty values is not posted, and those entries stay in storage.
            if (batch.size() > 0) {
                sendBatch(devKey, batch);
            }
        }
    }

    void sendMessage(String data, String devKey) {
        if (devKey != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("MessageBody", buildPayloadArray(devKey, data));
            UAPublics.getHttpClient().post(
                    true,
                    ("1".equals(devKey) ? SQS_HOST_AP_NORTHEAST_1 : SQS_HOST_AP_NORTHEAST_2) + ERRORS_QUEUE_PATH + devKey + SEND_MESSAGE_SUFFIX,
                    params,
                    CallbackAdapter.wrap(SendFailedCallbackFactory.create(this, data)));
        } else {
            // Without a key, the failure is recorded and the message is kept for postFailedData2
            // to flush.
            sendFailed.set(true);
            insert(data);
            UAPublics.onSendFailed();
        }
    }

    void onMessageSent(String data, String response, boolean ok, Throwable error) {
        if (ok) {
            // A success also retries the active-user send and, if an earlier send failed, flushes
            // the stored messages.
            sendIfIdle();
            if (sendFailed.get()) {
                postFailedData2();
            }
        } else {
            sendFailed.set(true);
            insert(data);
            UAPublics.onSendFailed();
        }
    }

    final void requestAuth(Callback callback) {
        // Runs on the executor, so the key is checked again in case an auth queued earlier has
        // already cached it.
        String devKey = UAPublics.getServerKey();
        if (devKey != null) {
            mainHandler.post(DevKeyReadyTaskFactory.create(callback, devKey));
        } else {
            HashMap<String, Object> params = new HashMap<>();
            params.put("dev_key", DeviceInfo.devKey);
            params.put("app_key", DeviceInfo.appKey);
            UAPublics.getHttpClient().post(
                    false,
                    AUTH_HOST,
                    params,
                    CallbackAdapter.wrap(AuthCallbackFactory.create(this, callback)));
        }
    }

    void onAuthResponse(Callback callback, String response, boolean ok, Throwable error) {
        try {
            if (ok) {
                AuthResponse authResponse = serializer.fromJson(response, AuthResponse.class);
                // Only an all-digit server value is accepted; any other value, an unparsable body,
                // or a thrown exception ends in a null callback.
                if (authResponse == null || !TextUtils.isDigitsOnly(authResponse.getServer())) {
                    mainHandler.post(NullCallbackTask.create(callback));
                } else {
                    String devKey = authResponse.getServer();
                    // Caching the key lets later fetchDevKey calls skip authentication.
                    UAPublics.setServerKey(devKey);
                    mainHandler.post(AuthSuccessTaskFactory.create(callback, devKey));
                }
            } else {
                mainHandler.post(NullCallbackTask.create(callback));
            }
        } catch (Exception e) {
            mainHandler.post(NullCallbackTask.create(callback));
        }
    }

    /**
     * NullCallbackTask uses this to report a failed key lookup.
     */
    final static void invokeWithNull(Callback callback) {
        callback.onResult(null);
    }

    static void invokeCallback(Callback callback, String devKey) {
        callback.onResult(devKey);
    }

    static void invokeCallbackSync(Callback callback, String devKey) {
        callback.onResult(devKey);
    }

    final void sendAsync(String data, String devKey) {
        if (devKey == null) {
            // A null key means authentication failed; clearing the flag lets a later sendIfIdle
            // try again.
            activeUserBusy = false;
        } else {
            executor.execute(SendActiveUserTask.create(this, devKey, data));
        }
    }

    void sendActiveUser(String devKey, String data) {
        // Checked again because an active-user send that ran earlier on the executor may already
        // have succeeded.
        if (UAPublics.isActiveUserSent()) {
            activeUserBusy = false;
            return;
        }
        HashMap<String, Object> params = new HashMap<>();
        params.put("MessageBody", buildPayloadArray(devKey, data));
        UAPublics.getHttpClient().post(
                false,
                ("1".equals(devKey) ? SQS_HOST_AP_NORTHEAST_1 : SQS_HOST_AP_NORTHEAST_2) + ACTIVE_USER_QUEUE_PATH + SEND_MESSAGE_SUFFIX,
                params,
                CallbackAdapter.wrap(ActiveUserResultCallback.create(this)));
    }

    void onActiveUserSent(String response, boolean ok, Throwable error) {
        // Cleared on every outcome, while the sent mark is set only on success, so the next
        // sendIfIdle retries after a failure.
        activeUserBusy = false;
        if (ok) {
            UAPublics.markActiveUserSent();
        }
    }
}
