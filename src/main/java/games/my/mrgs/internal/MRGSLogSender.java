/*
 * Sends completed log files to the server one at a time. sendIfReady takes the logger's first
 * completed log and queues a request carrying the file's name and contents. It then sets
 * isWaitingResult, which blocks further sends. onRequestSuccess receives the server response
 * together with the request map. It clears the flag only when the response action is LogToServer
 * and the log named in that map's sending params was deleted, so each send must be acknowledged
 * this way before the next log goes out.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSJson;

import java.io.File;
import java.io.IOException;

public final class MRGSLogSender {
    @NonNull
    private final MRGSLogger logger;
    /**
     * True from a queued send until onRequestSuccess deletes that log; if deleteLogFile returns
     * false, the flag stays set and sendIfReady keeps returning early.
     */
    private boolean isWaitingResult = false;

    public MRGSLogSender(@NonNull MRGSLogger logger) {
        this.logger = logger;
    }

    public void onRequestSuccess(String things, MRGSMap map) {
        MRGSMap responseMap = MRGSJson.mapWithString(things);
        if (responseMap != null && responseMap.valueForKey("action") != null
                && MRGSLogRequest.ACTION.equals(responseMap.valueForKey("action").toString())) {
            // Reads the log name back from the request map under SENDING_PARAMS, where
            // createRequest placed it with the J_LOG_NAME key.
            Object logName = map.getFromPath("SENDING_PARAMS", MRGSLogRequest.J_LOG_NAME);
            if (logName instanceof String) {
                if (logger.deleteLogFile(logName.toString())) {
                    isWaitingResult = false;
                }
            }
        }
    }

    public synchronized void sendIfReady() {
        if (isWaitingResult) {
            return; // we still waiting for server !
        }
        File log = logger.getFirstCompletedLog();
        if (log == null) {
            return; // nothing to send !
        }
        try {
            MRGSTransferManager.addToSendingBuffer(MRGSLogRequest.createRequest(log.getName(), MRGSFileManager.fileToString(log)));
            // Set only after the request is queued; if reading the file throws IOException, the
            // flag stays false and the next call tries again.
            isWaitingResult = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    static class MRGSLogRequest extends MRGSRequest {
        public static final String ACTION = "LogToServer";
        public static final String J_LOG_NAME = "log_name";

        private MRGSLogRequest() {
            mGet.put("action", ACTION);
        }

        public static MRGSMap createRequest(@NonNull String logName, @NonNull String logStr) {
            MRGSRequest request = new MRGSLogRequest();
            request.mPost.put("log", logStr);
            request.mSendingParams.put("NOT_STORE", true);
            // Kept beside the payload so the success callback knows which file to delete.
            request.mSendingParams.put(J_LOG_NAME, logName);
            return request.build();
        }

    }

}
