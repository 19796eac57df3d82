/*
 * Central entry point for metric events. Each event is queued on a single background thread,
 * enriched and stored, and the stored batch is sent once enough events have accumulated or enough
 * time has passed. The singleton takes its application context from MRGService on first use.
 * Purchase events bypass the queue and go straight to the service API once the OpenUDID arrives.
 */
package games.my.mrgs.metrics;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSRevenue;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.MRGServiceApi;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class MetricsCenter
{
    /**
     * Five stored events trigger a send whatever the elapsed time.
     */
    private static final int MAX_SIZE_TO_SENDING = 5;
    /**
     * Five minutes expressed in seconds (300), compared directly against MRGS.timeUnix values.
     */
    private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(5);

    private final MetricEventStorage storage;
    private final Executor executor;

    private volatile static MetricsCenter instance;
    /**
     * Starts at 0, so the time check passes on the first flushIfNeed once timeUnix is at least
     * 300.
     */
    private volatile long lastSentTime = 0;

    MetricsCenter(@NonNull Context context)
    {
        this.executor = Executors.newSingleThreadExecutor();
        this.storage = new MetricEventStorage(context);
    }

    @NonNull
    public static MetricsCenter getInstance()
    {
        // Double-checked locking on a volatile field, with a local copy so the common path reads
        // the field only once.
        MetricsCenter instance = MetricsCenter.instance;
        if(instance == null)
        {
            synchronized(MetricsCenter.class)
            {
                instance = MetricsCenter.instance;
                if(instance == null)
                {
                    instance = new MetricsCenter(MRGService.getAppContext());
                    MetricsCenter.instance = instance;
                }
            }
        }
        return instance;
    }

    public void addEvent(@NonNull MetricEvent event)
    {
        // The single-thread executor starts the enrichments in submission order, but storing
        // happens inside the OpenUDID callback, which may run on another thread.
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                MetricEventEnrichment.enrich(event, new Consumer<MetricEvent>()
                {
                    @Override
                    public void accept(MetricEvent event)
                    {
                        storage.addEvent(event);
                        flushIfNeed();
                    }
                });
            }
        });
    }

    /**
     * Добавление ивента о покупке
     * Каждый ивент проходит обогощение полями
     * Id пользователя
     * Id устройства
     * ADVERTISING_ID (IDFA)
     * VENDOR_ID (IDFV)
     * Код страны устройства
     *
     * @param revenue параметры покупки
     */
    public void addPurchaseEvent(@NonNull MRGSRevenue revenue) throws IllegalStateException
    {
        // Checked before any lookup, so an uninitialized service fails at once with
        // IllegalStateException.
        final MRGServiceApi api = TransferManager.serviceApi();
        if(api == null)
        {
            throw new IllegalStateException("MRGService wasn't initialized");
        }

        // These identifiers are read now, on the caller's thread, and only the device ID waits for
        // the callback; a missing user ID is sent as an empty string.
        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        String country = MRGSDevice.getInstance().getCountry();
        String advertisingId = DeviceUtils.getAdvertisingId();
        String vendorId = DeviceUtils.getVendorId();
        String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();

        MRGSDevice.getInstance().getOpenUDID(openUdid ->
        {
            api.customPurchaseEvent(revenue, userId, openUdid, country, advertisingId, vendorId, appsFlyerId);
        });
    }

    public void flush()
    {
        // While the service is not initialized, events stay in storage and lastSentTime does not
        // move, so every later flushIfNeed tries again.
        if(MRGService.getInstance().isInitialized())
        {
            // Updated before reading, even when the store turns out to be empty, so an empty flush
            // still restarts the five-minute window.
            lastSentTime = MRGS.timeUnix();

            List<MetricEvent> events = storage.readAndClear();
            if(events.size() > 0)
            {
                TransferManager.serviceApi().metrics(events);
            }
        }
    }

    /**
     * Synchronized so concurrent callers run the check and the flush one at a time; flush called
     * directly takes no lock.
     */
    public synchronized void flushIfNeed()
    {
        // Either condition is enough: with 2 stored events, lastSentTime 1000 and a current time
        // of 1300, the time condition flushes, while 5 stored events flush at once.
        if(storage.getCount() >= MAX_SIZE_TO_SENDING ||
            MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING)
        {
            flush();
        }
    }
}
