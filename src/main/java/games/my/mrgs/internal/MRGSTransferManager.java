/*
 * The queue and two flags are shared static state, and all three are guarded by the buffer's
 * monitor. One flag tells whether the stored file has been merged; the other tells whether a send
 * pass is pending. run() installs the delegate and the optional log sender, merges the file and
 * starts a pass. addToSendingBuffer appends a request, saves and starts a pass, and onPause only
 * saves. Passes run on one single-threaded scheduled executor, and isSendScheduled allows at most
 * one pass at a time, so requests never go out in parallel.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queue of legacy requests, each a map {GET: {action, ...}, POST: {...}, SENDING_PARAMS: {...}}.
 * Requests wait until run() gives the delegate, then go out one at a time, in order, on a
 * background thread: GET as the query and POST as a form body of the legacy endpoint. Every answer
 * goes to the delegate. A failed request stays first in the queue and is retried later, unless
 * its SENDING_PARAMS hold DONT_RESEND. The queue is kept in a file across restarts, without the
 * requests marked NOT_STORE.
 */
public final class MRGSTransferManager {
    private static final String BUFFER_FILE = "mrgs_send_buffer.buf";
    /**
     * Delay before the pass that follows a failure the queue keeps. While it waits,
     * isSendScheduled stays set, so requests added meanwhile only go out with that pass.
     */
    private static final long RETRY_DELAY_SECONDS = 15;

    /**
     * Index 0 is sent next.
     */
    private static final List<MRGSMap> buffer = new ArrayList<>();
    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private static final RestClient client = new RestClient();
    private static MRGSTransferManagerDelegate delegate;
    @Nullable
    private static MRGSLogSender logSender;
    /**
     * Until this is set, saveBuffer writes nothing, so the file from an earlier run is not
     * overwritten before it has been merged.
     */
    private static boolean isStoredBufferRead = false;
    /**
     * Set when a pass is scheduled; cleared when the pass finds the queue empty or just before it
     * schedules its retry.
     */
    private static boolean isSendScheduled = false;

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String responseBody, MRGSMap request);

        void uploadFailed(MRGSMap request, String error, MRGSMap result);
    }

    private MRGSTransferManager() {
    }

    public static void run(@Nullable MRGSLogger logger, @NonNull MRGSTransferManagerDelegate delegate) {
        synchronized (buffer) {
            MRGSTransferManager.delegate = delegate;
            logSender = logger != null ? new MRGSLogSender(logger) : null;
            // Merges the file only if the app context is known; otherwise a later
            // addToSendingBuffer does it.
            readStoredBuffer();
        }
        onResume();
    }

    /**
     * Sends what waits, and the first completed log file when log sending is on.
     */
    public static void onResume() {
        // Copied to a local because run() on another thread may replace or clear the field.
        final MRGSLogSender sender = logSender;
        if (sender != null) {
            sender.sendIfReady();
        }
        // Does nothing until run() has set a delegate, or while a pass is already pending.
        scheduleSend(0);
    }

    public static void onPause() {
        synchronized (buffer) {
            saveBuffer();
        }
    }

    public static void addToSendingBuffer(@NonNull MRGSRequest request) {
        addToSendingBuffer(request.build());
    }

    public static void addToSendingBuffer(@NonNull MRGSMap request) {
        synchronized (buffer) {
            // Merging first keeps the stored requests ahead of this one and lets the save below
            // include them.
            readStoredBuffer();
            buffer.add(request);
            saveBuffer();
        }
        scheduleSend(0);
    }

    private static void scheduleSend(long delaySeconds) {
        synchronized (buffer) {
            // Without a delegate nothing is sent, so requests added before run() only collect in
            // the queue.
            if (delegate == null || isSendScheduled) {
                return;
            }
            isSendScheduled = true;
        }
        // Scheduled outside the lock; the flag already claims the pass, so a caller on another
        // thread returns at the check above.
        executor.schedule(MRGSTransferManager::sendAll, delaySeconds, TimeUnit.SECONDS);
    }

    private static void sendAll() {
        while (true) {
            final MRGSMap request;
            synchronized (buffer) {
                if (buffer.isEmpty()) {
                    isSendScheduled = false;
                    return;
                }
                // The request stays in the queue while it is sent, so a save during the call still
                // keeps it; it leaves the queue only once the outcome is known.
                request = buffer.get(0);
            }
            String body = null;
            String error;
            try {
                final HttpResponse response = client.newCall(toHttpRequest(request)).execute();
                body = response.body();
                // An unsuccessful answer becomes an error made of its code and message, for
                // example "503 Service Unavailable".
                error = response.isSuccessful() ? null : response.code() + " " + response.message();
            } catch (Exception e) {
                // String.valueOf turns a null message into "null", so error is never null here and
                // the failure path is taken.
                error = String.valueOf(e.getMessage());
            }
            // Example: a request whose SENDING_PARAMS hold DONT_RESEND=true and that gets a 500 is
            // removed and reported; without the flag it stays at index 0 and this pass ends.
            final boolean dropped = error == null || Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "DONT_RESEND"));
            if (dropped) {
                synchronized (buffer) {
                    buffer.remove(request);
                    // Saved at once, so the file no longer holds the answered or abandoned
                    // request.
                    saveBuffer();
                }
            }
            try {
                if (error == null) {
                    delegate.uploadFinished(body, request);
                    final MRGSLogSender sender = logSender;
                    if (sender != null) {
                        sender.onRequestSuccess(body, request);
                        sender.sendIfReady();
                    }
                } else {
                    // uploadFailed gets {params: {GET, POST}} as its first argument, with an empty
                    // map for a missing GET or POST, and the whole request as the third.
                    final MRGSMap params = new MRGSMap("GET", request.get("GET", new MRGSMap())).addObject("POST", request.get("POST", new MRGSMap()));
                    delegate.uploadFailed(new MRGSMap("params", params), error, request);
                }
            } catch (RuntimeException e) {
                MRGSLog.error("MRGSTransferManager: a delegate failed on " + request.get("GET"), e);
            }
            if (error != null) {
                if (!dropped) {
                    synchronized (buffer) {
                        // Cleared first, because scheduleSend returns early while a pass still
                        // seems pending.
                        isSendScheduled = false;
                    }
                    scheduleSend(RETRY_DELAY_SECONDS);
                    return;
                }
            }
        }
    }

    @NonNull
    private static HttpRequest toHttpRequest(@NonNull MRGSMap request) {
        final MRGSMap get = new MRGSMap();
        // Copied so that appId is added without changing the queued map, which saveBuffer would
        // otherwise write out with it.
        get.putAll((Map<?, ?>) request.get("GET", new MRGSMap()));
        get.put("appId", MRGSApplication.getInstance().getAppId());
        final Map<?, ?> post = (Map<?, ?>) request.get("POST", new MRGSMap());
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        // Every request goes to the same host: GET entries plus appId form the query string and
        // POST entries the form body, both encoded by MRGS.formatForHTTP.
        return new HttpRequest.Builder()
                .url(host.getMRGSHost() + "?" + MRGS.formatForHTTP(get, null))
                .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(post, null)))
                .build();
    }

    /**
     * Puts the requests kept by an earlier run before those added since, once the app context is
     * known.
     */
    private static void readStoredBuffer() {
        // Without an app context the merge is put off; the flag stays false, so a later call tries
        // again.
        if (isStoredBufferRead || MRGService.getAppContext() == null) {
            return;
        }
        isStoredBufferRead = true;
        // A null result leaves the queue as it is, but the flag is already set, so the file is not
        // read again.
        final MRGSList stored = MRGSList.open(bufferPath());
        if (stored != null) {
            final List<MRGSMap> requests = new ArrayList<>();
            // Only maps are kept, because the queue holds MRGSMap entries.
            for (Object request : stored) {
                if (request instanceof MRGSMap) {
                    requests.add((MRGSMap) request);
                }
            }
            // Inserted at the front, so stored requests go out before any queued during this run.
            buffer.addAll(0, requests);
            MRGSLog.d("MRGSTransferManager: " + requests.size() + " stored requests");
        }
    }

    private static void saveBuffer() {
        if (!isStoredBufferRead) {
            return;
        }
        final MRGSList stored = new MRGSList();
        for (MRGSMap request : buffer) {
            // NOT_STORE requests stay queued for this run but are left out of the file, so a
            // restart loses them.
            if (!Boolean.TRUE.equals(request.getFromPath("SENDING_PARAMS", "NOT_STORE"))) {
                stored.add(request);
            }
        }
        // The file is rewritten in full from the queue on every save.
        stored.save(bufferPath());
    }

    @NonNull
    private static String bufferPath() {
        return MRGSFileManager.getWritableAppPath() + BUFFER_FILE;
    }
}
