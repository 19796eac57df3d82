/*
 * Sends show and click events for one advertising campaign through the transfer manager's sending
 * buffer, at most once each per instance. A show event carries the payload (empty when null) and
 * the device user agent, and also records the campaign in the advert history. A click event
 * carries only the ids and the user agent.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean

class CommonEventSender(
    private val campaign: MRGSAdvertisingCampaign,
    private val payload: String?
) {

    /**
     * Both flags are claimed with getAndSet, so concurrent calls still buffer each event once; a
     * new sender instance starts with both flags cleared.
     */
    private val isShowEventAlreadySent: AtomicBoolean = AtomicBoolean(false)
    private val isClickEventAlreadySent: AtomicBoolean = AtomicBoolean(false)

    fun onShow(context: Context) {
        // Prevent sending the banner show event twice
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }

        MRGSTransferManager.addToSendingBuffer(
            AdvertisingCompleteRequest.createRequest(
                campaign.id,
                campaign.subId,
                false,
                payload ?: "",
                DeviceUtils.getUserAgent(context).orElse("")
            )
        )
        // History is saved only on the first show, after the request is buffered.
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    fun onClick(context: Context) {
        // Prevent sending the banner click event twice
        if (isClickEventAlreadySent.getAndSet(true)) {
            MRGSLog.vp("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }

        MRGSTransferManager.addToSendingBuffer(
            AdvertisingClickAction.createRequest(
                campaign.id,
                campaign.subId,
                DeviceUtils.getUserAgent(context).orElse("")
            ).build()
        )

    }
}
