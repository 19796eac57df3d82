/*
 * Adapts a transfer-manager delegate to a single callback: the listener receives null whether the
 * upload finished or failed, so it learns that the request ended but not its outcome or response
 * body.
 */
package games.my.mrgs.advertising.internal

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.utils.optional.Consumer

class OnlineActionHandler(private val listener: Consumer<Void?>) :
    MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFinished(responseBody: String?, request: MRGSMap?) {
        listener.accept(null)
    }

    override fun uploadFailed(request: MRGSMap?, error: String?, result: MRGSMap?) {
        listener.accept(null)
    }

    /**
     * The listener's type for Java callers; its argument is always null.
     */
    interface OnlineAction : Consumer<Void?>

    companion object {
        const val ACTION_ONLINE = "online"
    }
}
