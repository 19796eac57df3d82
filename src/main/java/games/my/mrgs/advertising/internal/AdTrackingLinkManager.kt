/*
 * Keeps a list of ad tracking URLs, saves it when the app stops and sends each URL with an HTTP
 * GET on one background thread. onStart loads stored links once and enables sending. addLinks
 * queues new links and calls update, which starts a pass if none is running. A pass takes a
 * snapshot of the list and sends links one by one until the snapshot runs out or onStop sets the
 * shutdown flag. It then removes finished links, saves the rest and schedules another pass while
 * links remain.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

object AdTrackingLinkManager {

    private val client = RestClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .addInterceptor(HttpLoggingInterceptor())
        .build()

    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Links still waiting to be sent, shared by callers and the worker, so bulk copies and
     * removals lock on the list itself.
     */
    private val readyLinks: MutableList<AdTrackingLink> =
        Collections.synchronizedList(mutableListOf())
    private val runningLinks: BlockingQueue<AdTrackingLink> = LinkedBlockingQueue()

    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so update does nothing until onStart has been called.
     */
    private val isShutDown = AtomicBoolean(true)
    /**
     * A save that overlaps another one returns without writing instead of waiting for it.
     */
    private val isSaveRunning = AtomicBoolean(false)
    private val isPrepared = AtomicBoolean(false)

    private val storage = AdTrackingLinkStorage()

    private fun prepare(context: Context) {
        // Stored links are read only on the first onStart and appended to anything addLinks has
        // already queued.
        if (!isPrepared.getAndSet(true)) {
            readyLinks.addAll(storage.read(context))
        }
    }

    private fun saveLinks(context: Context) {
        if (!isSaveRunning.getAndSet(true)) {
            synchronized(readyLinks) {
                storage.write(context, readyLinks)
            }
            isSaveRunning.set(false)
        }
    }

    private fun trackFiledSending(link: AdTrackingLink, errorMessage: String = "") {
        MRGSTracker.trackEvent(
            "advertising_tracking_error",
            mapOf(
                "customString1" to "advertising_tracking_error",
                "customParams" to mapOf(
                    "link" to link.link,
                    "errorMessage" to errorMessage
                )
            )
        )
    }

    fun addLinks(context: Context, links: List<String>) {
        links.forEach { link -> readyLinks.add(AdTrackingLink(link)) }
        update(context.applicationContext)
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        prepare(context.applicationContext)
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    fun update(context: Context) {
        // Nothing is sent while stopped; the next pass after onStart sends what is kept.
        if (readyLinks.isEmpty() || isShutDown.get()) return
        // Claims the flag atomically, so only one pass is submitted at a time; links added
        // meanwhile are picked up by the pass's closing update call.
        if (isRunning.getAndSet(true)) return

        executor.submit {
            // Links left by a pass that onStop cut short are all still in readyLinks.
            runningLinks.clear()
            synchronized(readyLinks) {
                runningLinks.addAll(readyLinks)
            }
            val completedLinks = mutableListOf<AdTrackingLink>()
            var link: AdTrackingLink? = runningLinks.poll()
            while (isShutDown.get().not() && link != null) {
                try {
                    val request = with(HttpRequest.Builder()) {
                        url(link!!.link)
                        get()
                        build()
                    }
                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        completedLinks.add(link!!)
                    } else {
                        // attempts starts at 0, so the eleventh failed try makes incrementAndGet
                        // return 11, which is over 10; the link is then dropped and reported.
                        // Earlier failures leave it in readyLinks.
                        if (link!!.attempts.incrementAndGet() > 10) {
                            completedLinks.add(link!!)
                            trackFiledSending(link, response.message())
                        }
                    }
                } catch (e: IOException) {
                    MRGSLog.d("MRGSAdvertising sending link error: $e")
                    if (link!!.attempts.incrementAndGet() > 10) {
                        completedLinks.add(link)
                        trackFiledSending(link, e.message ?: "Unknown io exception.")
                    }
                } catch (e: Exception) {
                    MRGSLog.d("Couldn't send link, cause: $e")
                    // Any other exception, such as a malformed URL, drops the link at once without
                    // a retry or an error event.
                    completedLinks.add(link!!)
                } finally {
                    link = runningLinks.poll()
                }
            }
            synchronized(readyLinks) {
                // AdTrackingLink does not override equals, so removal matches these exact
                // instances; the same URL added again by addLinks stays queued.
                readyLinks.removeAll(completedLinks)
            }
            saveLinks(context)
            isRunning.set(false)
            // Starts another pass while links remain, so a failing link is retried straight away
            // until it succeeds or uses up its attempts.
            update(context)
        }
    }
}
