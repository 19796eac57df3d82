package games.my.mrgs;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Asks the server for the current user's data once a server data delegate was given to
 * MRGService.service; the answer reaches the delegate on the main thread.
 */
public final class MRGSServerData {
    private static final MRGSServerData instance = new MRGSServerData();

    private volatile boolean enabled = false;

    private MRGSServerData() {
    }

    public static MRGSServerData getInstance() {
        return instance;
    }

    public void enable() {
        enabled = true;
    }

    public void loadData() {
        if (enabled) {
            MRGSMap request = new MRGSMap();
            request.put("GET", new MRGSMap("action", "ServerData"));
            request.put("POST", new MRGSMap());
            MRGSTransferManager.addToSendingBuffer(request);
        }
    }

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }
}
