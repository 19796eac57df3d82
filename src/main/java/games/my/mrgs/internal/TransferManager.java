package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.api.HttpLoggingInterceptor;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.api.MRGServiceApiImpl;
import games.my.mrgs.internal.api.RequestStorage;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.utils.TransferUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Queue of HttpRequests, sent one at a time on its own thread; every result goes to the delegate
 * given to run(). Requests added before run() wait for it. Persistent requests are kept in
 * RequestStorage until they are answered, so they survive a restart, and one that fails with an
 * IOException or a 5xx answer is sent again RETRY_DELAY_SECONDS later, or at onResume. Other
 * failures are reported and dropped. No retry is timed while the app is paused.
 */
public final class TransferManager {
    private static final long RETRY_DELAY_SECONDS = 30;

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });
    private static final RestClient client = new RestClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor())
            .build();
    private static final RequestStorage storage = new RequestStorage();

    // Touched only on the executor's thread.
    private static final LinkedList<HttpRequest> pending = new LinkedList<>();
    private static final List<HttpRequest> failed = new ArrayList<>();
    private static boolean started = false;
    private static boolean paused = false;
    @Nullable
    private static ScheduledFuture<?> retry = null;

    @Nullable
    private static volatile MRGServiceApi serviceApi = null;
    private static volatile MRGSTransferManager.MRGSTransferManagerDelegate delegate = null;

    private TransferManager() {
    }

    public static void run(@NonNull MRGServiceImpl service) {
        delegate = service;
        serviceApi = new MRGServiceApiImpl(MRGSApplication.getInstance().getAppId(), service.getHost());
        executor.execute(() -> {
            if (!started) {
                started = true;
                pending.addAll(0, storage.read());
                save();
            }
            send();
        });
    }

    public static void onResume() {
        executor.execute(() -> {
            paused = false;
            retry();
        });
    }

    public static void onPause() {
        executor.execute(() -> {
            paused = true;
            if (retry != null) {
                retry.cancel(false);
                retry = null;
            }
        });
    }

    /**
     * Null until run() is called.
     */
    @Nullable
    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    public static void addRequestToBuffer(@NonNull HttpRequest request) {
        executor.execute(() -> {
            pending.addLast(request);
            if (request.persistent()) save();
            send();
        });
    }

    public static void addRequestFirst(@NonNull HttpRequest request) {
        executor.execute(() -> {
            pending.addFirst(request);
            if (request.persistent()) save();
            send();
        });
    }

    private static void retry() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        pending.addAll(failed);
        failed.clear();
        send();
    }

    private static void send() {
        if (!started) return;
        while (!pending.isEmpty()) {
            HttpRequest request = pending.removeFirst();
            if (execute(request)) {
                failed.add(request);
            } else if (request.persistent()) {
                save();
            }
        }
        if (!failed.isEmpty() && !paused && retry == null) {
            retry = executor.schedule(TransferManager::retry, RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * Sends the request and reports its result; returns true when it is to be sent again.
     */
    private static boolean execute(@NonNull HttpRequest request) {
        HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            report(request, null, e.toString());
            return request.persistent();
        }
        if (response.isSuccessful()) {
            report(request, response.body(), null);
            return false;
        }
        report(request, null, "HTTP " + response.code() + " " + response.message());
        return request.persistent() && response.code() >= 500;
    }

    private static void report(@NonNull HttpRequest request, @Nullable String body, @Nullable String error) {
        try {
            if (error == null) {
                delegate.uploadFinished(body, TransferUtils.toMRGSMap(request));
            } else {
                delegate.uploadFailed(TransferUtils.toMRGSMap(request), error, null);
            }
        } catch (RuntimeException e) {
            // A failing delegate must not stop the queue.
            MRGSLog.error("TransferManager: delegate failed", e);
        }
    }

    /**
     * Writes every persistent request still waiting, replacing what the storage held.
     */
    private static void save() {
        if (!started) return;
        List<HttpRequest> requests = new ArrayList<>();
        for (HttpRequest request : pending) {
            if (request.persistent()) requests.add(request);
        }
        for (HttpRequest request : failed) {
            if (request.persistent()) requests.add(request);
        }
        try {
            storage.write(requests);
        } catch (IOException e) {
            MRGSLog.error("TransferManager: requests not saved", e);
        }
    }
}
