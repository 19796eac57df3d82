/*
 * Turns playback and click callbacks for one advertising campaign into outgoing tracking. The
 * click path and the show-completed path build server requests and queue them through
 * MRGSTransferManager. The start, complete, mute, click and error paths hand the campaign's
 * tracking links to AdTrackingLinkManager. Each kind of event has its own AtomicBoolean, so
 * repeated callbacks send nothing more. onStartVideo and onPauseVideo record the start time and
 * the pause count, which onShowCompleted copies into its request, so they must run before it for
 * their values to be included.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.util.Log
import android.util.Patterns
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

internal class VideoEventSender(
    private val campaign: MRGSAdvertisingCampaign,
    private val payload: String?
) {

    /**
     * Counts onPauseVideo calls. onShowCompleted reads it once, so pauses after the show event are
     * not reported.
     */
    private var pausedTimes = 0

    private val isStartEventAlreadySent = AtomicBoolean(false)
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isCompletedEventAlreadySent = AtomicBoolean(false)
    private val isErrorEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)
    private val isClickVideoEventAlreadySent = AtomicBoolean(false)
    private val isClickBannerEventAlreadySent = AtomicBoolean(false)
    private val isMuteEventAlreadySent = AtomicBoolean(false)

    /**
     * -1 means no start has been seen yet. The first onStartVideo sets it, and nothing resets it.
     */
    private var atStartWatchingTime: Long = -1


    private fun onClick(context: Context) {
        // Both click paths share this guard. A banner click followed by a video click queues only
        // one click request, though each path still passes on its own tracking links.
        if (isClickEventAlreadySent.compareAndSet(false, true)) {
            val clickAction = AdvertisingClickAction.createRequest(
                campaign.id, campaign.subId, DeviceUtils.getUserAgent(context).orElse("")
            )
            clickAction.setPrice(campaign.price)
            clickAction.setServerPayload(campaign.serverPayload)
            // When the price keeper returns a pair, its first value is converted to a double and
            // passed to ironSource with the second. When it returns null, the request goes out
            // without them.
            val priceData = MRGSPriceKeeper.getInstance().finAnyPrice()
            if (priceData != null) {
                clickAction.ironSource(priceData.first.toDouble(), priceData.second)
            }
            MRGSTransferManager.addToSendingBuffer(clickAction.build())
        }
    }

    fun onClickBanner(context: Context) {
        // getAndSet returns the previous value, so only the first call gets past here; later calls
        // log and return.
        if (isClickBannerEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: " + campaign.id)
            return
        }
        onClick(context)

        // cross-promo - sending clickTracking
        for (link in campaign.companionClickTrackingLinks) {
            // The pattern check only chooses the log message. The full list, including links that
            // do not match, is passed on below.
            if (Patterns.WEB_URL.matcher(link).matches()) {
                Log.w("Cross-promo", "companionClickTracking will be sent: $link.")
            } else {
                Log.w("Cross-promo", "companionClickTracking error, invalid link: $link.")
            }
        }
        AdTrackingLinkManager.addLinks(context, campaign.companionClickTrackingLinks)
    }

    fun onClickVideo(context: Context) {
        if (isClickVideoEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: " + campaign.id)
            return
        }
        // cross-promo - sending clickTracking
        Log.w("Cross-promo", "clickTrackingLinks.")
        for (link in campaign.clickTrackingLinks) {
            if (Patterns.WEB_URL.matcher(link).matches()) {
                Log.w("Cross-promo", "ClickTrackingLinks will be sent: $link.")
            } else {
                Log.w("Cross-promo", "ClickTrackingLinks error, invalid link: $link.")
            }
        }

        onClick(context)
        AdTrackingLinkManager.addLinks(context, campaign.clickTrackingLinks)

    }

    /* VideoTracking */

    fun onMuteVideo(context: Context) {
        if (isMuteEventAlreadySent.getAndSet(true)) {
            return
        }

        // cross-promo - sending muteTracking
        Log.w("Cross-promo", "muteTrackingLinks.")
        for (link in campaign.geMuteTrackingLinks()) {
            if (Patterns.WEB_URL.matcher(link).matches()) {
                Log.w("Cross-promo", "muteTrackingLinks will be sent: $link.")
            } else {
                Log.w("Cross-promo", "muteTrackingLinks error, invalid link: $link.")
            }
        }
        AdTrackingLinkManager.addLinks(context, campaign.geMuteTrackingLinks())
    }

    fun onPauseVideo() {
        pausedTimes++
    }

    fun onShowCompleted(context: Context, watchedTill: Long, sentByTimer: Boolean) {
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: " + campaign.id)
            return
        }

        // A null constructor payload is sent as an empty string.
        val payload: String = payload ?: ""
        val userAgent = DeviceUtils.getUserAgent(context).orElse("")
        // If onStartVideo was never called, the start time falls back to the current time, so it
        // ends up close to the queue date set just below.
        val startWatchTime = if (atStartWatchingTime == -1L) System.currentTimeMillis() else atStartWatchingTime

        val completeRequest =
            AdvertisingCompleteRequest.createVideoRequest(campaign.id, false, payload)
                .setWatchedTill(watchedTill)
                .sentByTimer(sentByTimer)
                .queueAddingDate(System.currentTimeMillis())
                .startWatchTime(startWatchTime)
                .numberOfPauses(pausedTimes)
                .price(campaign.price)
                .serverPayload(campaign.serverPayload)
                .withUserAgent(userAgent)

        val priceData = MRGSPriceKeeper.getInstance().finAnyPrice()
        if (priceData != null) {
            completeRequest.ironSource(priceData.first.toDouble(), priceData.second)
        }

        MRGSTransferManager.addToSendingBuffer(completeRequest.build())

        /* Save campaign */
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    fun onStartVideo(context: Context) {
        // This runs before the duplicate check but only while the value is still -1, so the
        // earliest start time is kept across repeated calls.
        if (atStartWatchingTime == -1L) atStartWatchingTime = System.currentTimeMillis()

        if (isStartEventAlreadySent.getAndSet(true)) {
            return
        }

        // cross-promo - sending startTracking
        Log.w("Cross-promo", "startTrackingLinks.")
        for (link in campaign.startTrackingLinks) {
            if (Patterns.WEB_URL.matcher(link).matches()) {
                Log.w("Cross-promo", "startTrackingLinks will be sent: $link.")
            } else {
                Log.w("Cross-promo", "startTrackingLinks error, invalid link: $link.")
            }
        }

        AdTrackingLinkManager.addLinks(context, campaign.startTrackingLinks)
    }

    fun onVideoCompleted(context: Context) {
        if (isCompletedEventAlreadySent.getAndSet(true)) {
            return
        }
        // cross-promo - sending CompleteTracking
        Log.w("Cross-promo", "CompleteTrackingLinks.")
        for (link in campaign.completeTrackingLinks) {
            if (Patterns.WEB_URL.matcher(link).matches()) {
                Log.w("Cross-promo", "CompleteTrackingLinks will be sent: $link.")
            } else {
                Log.w("Cross-promo", "CompleteTrackingLinks error, invalid link: $link.")
            }
        }
        AdTrackingLinkManager.addLinks(context, campaign.completeTrackingLinks)
    }

    fun onVideoError(context: Context, message: String) {
        // The flag is set before errorLink is checked, so a campaign without an error link also
        // ignores every later error.
        if (isErrorEventAlreadySent.getAndSet(true)) {
            return
        }
        var error = campaign.errorLink ?: return
        if (error.isEmpty()) {
            return
        }
        // The message is URL-encoded into the placeholder. For example, message "load failed"
        // turns a link ending in [ERRORCODE] into one ending in load+failed.
        if (error.contains("[ERRORCODE]")) {
            val encoded = URLEncoder.encode(message, "UTF-8")
            error = error.replace("[ERRORCODE]", encoded)
        }
        if (error.isNotEmpty()) {
            AdTrackingLinkManager.addLinks(context, listOf(error))
        }
    }
}
