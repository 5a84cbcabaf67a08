/*
 * Queues engagement events on disk, or in memory when the queue file cannot be opened, and uploads
 * them in batches as one JSON object per request. track and flush post messages 0 and 1 to a
 * background HandlerThread, where DispatcherHandler calls enqueue or scheduleUpload one message at
 * a time. enqueue serializes each event, drops the oldest entry once 1000 are held, and starts an
 * upload when the queue reaches flushThreshold. upload runs on the executor under lock, streams
 * queued payloads through BatchWriter into PayloadWriter, posts them, and removes the entries that
 * were sent. A single-thread scheduler also calls flush every flushInterval milliseconds.
 */
package app.engagement;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.util.JsonWriter;

import app.engagement.util.IoUtils;

import com.gainsight.px.mobile.Crypto;
import com.gainsight.px.mobile.GainsightPX;
import com.gainsight.px.mobile.Logger;
import com.gainsight.px.mobile.ValueMap;
import com.squareup.tape.QueueFile;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDispatcher extends Integration<Void> {

    /**
     * Directory name passed to Context.getDir with MODE_PRIVATE, so the queue file sits in the
     * app's private storage.
     */
    private static final String FILENAME_DISK_QUEUE = "gainsight-disk";
    public static final Integration.IntegrationFactory factory = new Integration.IntegrationFactory() {

        @Override
        public Integration<?> create(ValueMap valueMap, GainsightPX gainsightPX) {
            // Starts from the GainsightPX defaults and overrides them from the tracking.flush
            // settings when settings are given; interval is read in seconds, so interval 30
            // becomes 30000 ms.
            int batchSize = gainsightPX.defaultBatchSize;
            int maxAutoFlush = 3;
            long flushInterval = gainsightPX.defaultFlushInterval;
            if (valueMap != null) {
                ProjectSettings.TrackingSettings tracking = new ProjectSettings(valueMap).getTracking();
                if (tracking != null) {
                    ValueMap flushSettings = ValueMap.nestedMap(tracking, "flush", true);
                    int configuredBatchSize = flushSettings.getInt("batchSize", batchSize);
                    long configuredInterval = flushSettings.containsKey("interval") ? TimeUnit.SECONDS.toMillis(flushSettings.getInt("interval", 0)) : flushInterval;
                    maxAutoFlush = flushSettings.getInt("sessionMaxAutoFlush", maxAutoFlush);
                    flushInterval = configuredInterval;
                    batchSize = configuredBatchSize;
                } else {
                    throw null;
                }
            }
            return EventDispatcher.create(gainsightPX.getApplication(), gainsightPX.apiClient, gainsightPX.serializer, gainsightPX.executor, gainsightPX.scheduler, gainsightPX.storeName, flushInterval, batchSize, gainsightPX.logger("integration"), gainsightPX.crypto, gainsightPX.apiKey, gainsightPX.callbacks, maxAutoFlush);
        }

        @Override
        public String key() {
            return "Gainsight.px";
        }
    };
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final String apiKey;
    public int autoFlushLimit;
    public final ApiClient api;
    /**
     * When non-null, upload hands it to PayloadWriter, and BatchWriter writes it into each
     * payload's aptrinsicId field.
     */
    public String batchId = null;
    public UploadCallback callback;
    public final Crypto crypto;
    public final Context context;
    public ScheduledExecutorService flushScheduler;
    /**
     * Both start at -1 so the constructor's first scheduleFlush call sees a changed interval and
     * starts the timer, unless the interval passed in is itself -1.
     */
    public long flushInterval = -1;
    public int flushThreshold = -1;
    public final Handler handler;
    public final HandlerThread handlerThread;
    public final Logger logger;
    /**
     * Held while enqueue trims the queue and for a whole upload run, so trimming and batch removal
     * never interleave.
     */
    public final Object lock = new Object();
    public final Serializer serializer;
    public int sendFailures = 0;
    public final Scheduler scheduler;
    public final ExecutorService executor;
    public final PayloadQueue queue;

    /**
     * Reader given to queue.forEach for one upload: it appends each queued payload to the request
     * array and counts it in payloadCount, which upload later uses to remove exactly that many
     * entries.
     */
    public static class BatchWriter implements PayloadQueue.PayloadReader {
        public int bytesWritten;
        public final Crypto crypto;
        public int payloadCount;
        public final PayloadWriter writer;

        public BatchWriter(PayloadWriter payloadWriter, Crypto crypto) {
            this.writer = payloadWriter;
            this.crypto = crypto;
        }

        @Override
        public boolean read(InputStream inputStream, int length) throws IOException {
            if (this.crypto == null) {
                throw null;
            }
            // Returns false without reading the entry once the running byte total would pass
            // 475000; e.g. with 470000 bytes already written, a 6000-byte entry gives 476000, so
            // it is refused, bytesWritten stays 470000, and that entry stays queued for a later
            // batch.
            int total = this.bytesWritten + length;
            // Stop adding payloads once the request body would exceed its size limit
            if (total > 475000) {
                return false;
            }
            this.bytesWritten = total;
            byte[] bytes = new byte[length];
            inputStream.read(bytes, 0, length);
            PayloadWriter payloadWriter = this.writer;
            String payload = new String(bytes, EventDispatcher.UTF8);
            // The first payload only sets hasPayloads; every later one is preceded by a comma. The
            // raw writes go to the same BufferedWriter that JsonWriter wraps, so they land after
            // the opening bracket in order.
            if (payloadWriter.hasPayloads) {
                payloadWriter.buffer.write(',');
            } else {
                payloadWriter.hasPayloads = true;
            }
            if (payloadWriter.batchId != null) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    // A payload that already carries the batch id as aptrinsicId clears batchId
                    // for the rest of this batch, so later payloads keep their own ids; otherwise
                    // aptrinsicId is overwritten with the batch id. Text that does not parse as
                    // JSON is written unchanged.
                    if (jsonObject.has("aptrinsicId") && payloadWriter.batchId.equals(jsonObject.optString("aptrinsicId"))) {
                        payloadWriter.batchId = null;
                    } else {
                        jsonObject.put("aptrinsicId", payloadWriter.batchId);
                    }
                    payload = jsonObject.toString();
                    Logger logger = payloadWriter.logger;
                    if (logger != null) {
                        logger.verbose("EngagementLog - writing payload for batch: %s", payload);
                    }
                } catch (JSONException ignored) {
                }
            }
            payloadWriter.buffer.write(payload);
            this.payloadCount++;
            return true;
        }
    }

    public static class DispatcherHandler extends Handler {
        public final EventDispatcher dispatcher;

        public DispatcherHandler(Looper looper, EventDispatcher eventDispatcher) {
            super(looper);
            this.dispatcher = eventDispatcher;
        }

        /**
         * Runs on the dispatcher thread, so enqueue and scheduleUpload calls arrive one at a time
         * in the order they were posted.
         */
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what == 0) {
                this.dispatcher.enqueue((EngagementEvent) message.obj);
            } else if (what == 1) {
                this.dispatcher.scheduleUpload();
            } else {
                throw new AssertionError("Unknown dispatcher message: " + message.what);
            }
        }
    }

    /**
     * Writes the request body. The calls must come in this order: beginObject,
     * name("messages").beginArray, the payloads, endArray, an optional apiKey, then
     * writeTimestamp, which also closes the outer object, then close.
     */
    public static class PayloadWriter implements Closeable {
        public final BufferedWriter buffer;
        public String batchId;
        public Logger logger;
        public boolean hasPayloads = false;
        public final JsonWriter writer;

        public PayloadWriter(OutputStream outputStream) {
            this.buffer = new BufferedWriter(new OutputStreamWriter(outputStream));
            this.writer = new JsonWriter(this.buffer);
        }

        /**
         * An empty batch throws here, so upload leaves through its IOException path and removes
         * nothing from the queue.
         */
        public PayloadWriter endArray() throws IOException {
            if (this.hasPayloads) {
                this.writer.endArray();
                return this;
            }
            throw new IOException("At least one payload must be provided.");
        }

        public PayloadWriter writeTimestamp() throws IOException {
            this.writer.name("sentAt").value(IoUtils.formatDate(new Date())).endObject();
            return this;
        }

        @Override
        public void close() throws IOException {
            this.writer.close();
        }
    }

    public interface UploadCallback {
    }

    public EventDispatcher(Context context, ApiClient apiClient, Serializer serializer, ExecutorService executorService, PayloadQueue payloadQueue, Scheduler scheduler, long flushInterval, int flushThreshold, Logger logger, Crypto crypto, String apiKey, UploadCallback uploadCallback, int autoFlushLimit) {
        this.context = context;
        this.api = apiClient;
        this.executor = executorService;
        this.queue = payloadQueue;
        this.scheduler = scheduler;
        this.logger = logger;
        this.serializer = serializer;
        this.crypto = crypto;
        this.apiKey = apiKey;
        this.callback = uploadCallback;
        this.autoFlushLimit = autoFlushLimit;
        // The thread is started before getLooper is called, because a HandlerThread has no looper
        // until it runs.
        this.handlerThread = new HandlerThread("Gainsight-GainsightDispatcher", Process.THREAD_PRIORITY_BACKGROUND);
        this.handlerThread.start();
        this.handler = new DispatcherHandler(this.handlerThread.getLooper(), this);
        scheduleFlush(flushInterval, flushThreshold);
    }

    public static synchronized EventDispatcher create(Context context, ApiClient apiClient, Serializer serializer, ExecutorService executorService, Scheduler scheduler, String queueName, long flushInterval, int flushThreshold, Logger logger, Crypto crypto, String apiKey, UploadCallback uploadCallback, int autoFlushLimit) {
        PayloadQueue payloadQueue;
        try {
            // Any IOException while opening the file switches to an in-memory queue, which keeps
            // no events across process restarts.
            payloadQueue = new PayloadQueue.DiskPayloadQueue(openQueueFile(context.getDir(FILENAME_DISK_QUEUE, Context.MODE_PRIVATE), queueName));
        } catch (IOException e) {
            logger.error(e, "Could not create disk queue. Falling back to memory queue.");
            payloadQueue = new PayloadQueue.MemoryPayloadQueue();
        }
        return new EventDispatcher(context, apiClient, serializer, executorService, payloadQueue, scheduler, flushInterval, flushThreshold, logger, crypto, apiKey, uploadCallback, autoFlushLimit);
    }

    /**
     * If the existing file cannot be opened as a queue, it is deleted and opened once more as a
     * new file; when deletion fails, an IOException naming the file and directory is thrown.
     */
    public static QueueFile openQueueFile(File directory, String name) throws IOException {
        IoUtils.createDirectory(directory);
        File file = new File(directory, name);
        try {
            return new QueueFile(file);
        } catch (IOException e) {
            if (file.delete()) {
                return new QueueFile(file);
            }
            throw new IOException("Could not create queue file (" + name + ") in " + directory + ".");
        }
    }

    @Override
    public void track(EngagementEvent event) {
        // Message 0 enqueues the event on the dispatcher thread.
        this.handler.sendMessage(this.handler.obtainMessage(0, event));
    }

    @Override
    public void flush() {
        // Message 1 makes the dispatcher thread call scheduleUpload.
        this.handler.sendMessage(this.handler.obtainMessage(1));
    }

    public void enqueue(EngagementEvent event) {
        ValueMap payload = new ValueMap();
        payload.putAll(event);
        // The unlocked size check skips the lock in the common case; the check is repeated under
        // the lock because an upload may remove entries in between. remove(1) drops the single
        // oldest payload, and if that fails the new event is dropped.
        if (this.queue.size() >= 1000) {
            synchronized (this.lock) {
                if (this.queue.size() >= 1000) {
                    this.logger.info("Queue is at max capacity (%s), removing oldest payload.", this.queue.size());
                    try {
                        this.queue.remove(1);
                    } catch (IOException e) {
                        this.logger.error(e, "Unable to remove oldest payload from queue.");
                        return;
                    }
                }
            }
        }
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (this.crypto == null) {
                throw null;
            }
            this.serializer.toJson(payload, new OutputStreamWriter(stream));
            byte[] bytes = stream.toByteArray();
            // A serialization that is empty or larger than 32000 bytes is logged and the event
            // dropped, instead of being queued.
            if (bytes == null || bytes.length == 0 || bytes.length > 32000) {
                throw new IOException("Could not serialize payload " + payload);
            }
            this.queue.add(bytes);
        } catch (IOException e) {
            this.logger.error(e, "Could not add payload %s to queue: %s.", payload, this.queue);
            return;
        }
        this.logger.debug("Enqueued %s payload. %s elements in the queue.", event, this.queue.size());
        // With flushThreshold 20, adding the twentieth entry triggers an upload.
        if (this.queue.size() >= this.flushThreshold) {
            scheduleUpload();
        }
    }

    /**
     * The threshold is always updated, but the timer is rebuilt only when the interval changes;
     * e.g. interval 30000 with 5 entries queued and threshold 20 gives a first flush after 30000
     * ms and then one every 30000 ms.
     */
    public final void scheduleFlush(long interval, int threshold) {
        this.flushThreshold = threshold;
        if (interval != this.flushInterval) {
            this.flushInterval = interval;
            // Flush right away when the queue already holds a full batch
            long initialDelay = this.queue.size() >= threshold ? 0L : this.flushInterval;
            // Any running timer is stopped first, so only one periodic flush stays active.
            if (!(this.flushScheduler == null || this.flushScheduler.isShutdown())) {
                this.flushScheduler.shutdownNow();
            }
            this.flushScheduler = Executors.newScheduledThreadPool(1, new IoUtils.NamedThreadFactory());
            this.flushScheduler.scheduleAtFixedRate(new Runnable() {

                @Override
                public void run() {
                    EventDispatcher.this.logger.subLog("scheduled")
                            .info("Running flush");
                    // flush only posts a message, so the timer thread never touches the queue
                    // itself.
                    EventDispatcher.this.flush();
                }
            }, initialDelay, this.flushInterval, TimeUnit.MILLISECONDS);
        }
    }

    public void scheduleUpload() {
        // Skips work while the queue is empty or the device is offline; upload checks both again
        // because they can change before the executor runs the task.
        if (this.queue.size() <= 0 || !IoUtils.isNetworkConnected(this.context)) {
            return;
        }
        this.executor.submit(new Runnable() {

            @Override
            public void run() {
                synchronized (EventDispatcher.this.lock) {
                    EventDispatcher.this.upload();
                }
            }
        });
    }

    public void upload() {
        if (this.queue.size() <= 0 || !IoUtils.isNetworkConnected(this.context)) {
            return;
        }
        this.logger.subLog("network")
                .verbose("Uploading payloads in queue to GainsightPX.");
        ApiClient.ApiCall apiCall = null;
        int payloadCount = 0;
        try {
            // Each run builds one request: queued payloads go into the messages array up to the
            // byte limit, then apiKey and sentAt are added before the object is closed.
            apiCall = this.api.post("/rte/v1/mobile/track", ApiClient.ApiCall.Endpoint.UPLOAD_EVENTS);
            PayloadWriter payloadWriter = new PayloadWriter(apiCall.output);
            payloadWriter.logger = this.logger.subLog(PayloadWriter.class.getSimpleName());
            payloadWriter.writer.beginObject();
            payloadWriter.writer.name("messages").beginArray();
            payloadWriter.hasPayloads = false;
            if (this.batchId != null) {
                payloadWriter.batchId = this.batchId;
            }
            BatchWriter batchWriter = new BatchWriter(payloadWriter, this.crypto);
            this.queue.forEach(batchWriter);
            payloadWriter.endArray();
            if (!TextUtils.isEmpty(this.apiKey)) {
                payloadWriter.writer.name("apiKey").value(this.apiKey);
            }
            payloadWriter.writeTimestamp().writer.close();
            // The count is taken before apiCall.close, so a status error raised from close or
            // after it still knows how many payloads were sent; an error raised earlier leaves the
            // count at 0.
            payloadCount = batchWriter.payloadCount;
            apiCall.close();
            if (!TextUtils.isEmpty(apiCall.body)) {
                this.api.dispatchResponse(apiCall);
                if (this.callback != null) {
                    ((GainsightPX.Callbacks) this.callback).onUploaded();
                }
            }
        } catch (ApiClient.HttpStatusException e) {
            // Client errors other than 429 remove the sent payloads instead of keeping them for
            // another attempt; 429, other statuses and I/O errors leave the queue unchanged for a
            // later upload.
            if (e.statusCode >= 400 && e.statusCode < 500 && e.statusCode != 429) {
                this.logger.error(e, "Payloads were rejected by server. Marked for removal.");
                try {
                    this.queue.remove(payloadCount);
                } catch (IOException removeError) {
                    this.logger.error(e, "Unable to remove " + payloadCount + " payload(s) from queue.");
                }
            } else {
                this.logger.error(e, "Error while uploading payloads");
            }
            return;
        } catch (IOException e) {
            this.logger.error(e, "Error while uploading payloads");
            return;
        } finally {
            // apiCall is closed on every path out of the try, including after a failure partway
            // through writing.
            IoUtils.close(apiCall);
        }
        try {
            this.queue.remove(payloadCount);
        } catch (IOException e) {
            this.logger.error(e, "Unable to remove " + payloadCount + " payload(s) from queue.");
            return;
        }
        this.logger.verbose("Uploaded %s payloads. %s remain in the queue.", payloadCount, this.queue.size());
        // Sends message 1 to the scheduler's handler with the uploaded count as arg1.
        this.scheduler.handler.sendMessage(this.scheduler.handler.obtainMessage(1, payloadCount, 0));
        if (this.queue.size() > 0) {
            // Repeats until the queue is empty, one size-limited batch per call; the lock taken by
            // the caller is reentrant, so these nested calls still hold it.
            upload();
        }
    }
}
