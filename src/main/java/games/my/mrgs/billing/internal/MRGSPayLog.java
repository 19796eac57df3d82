/*
 * Keeps a process-wide text buffer of timestamped billing log lines, which can be shipped to a
 * server through the transfer manager's sending buffer. The static log helpers write each message
 * both to this buffer and to the general debug log. A force-send flag makes the next clear send
 * the buffered text before discarding it. Sending always empties the buffer after copying its text
 * into the request.
 */
package games.my.mrgs.billing.internal;

import android.os.Bundle;
import android.util.Log;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Set;

public final class MRGSPayLog
{
    private static final String TAG = "MRGSPayLog";
    private final StringBuffer _buff;
    private boolean _sendForce;
    /**
     * Created lazily by the synchronized instance(), so concurrent first calls still share one
     * object.
     */
    private static MRGSPayLog _instance = null;

    public static synchronized MRGSPayLog instance() {
        if (MRGSPayLog._instance == null) {
            MRGSPayLog._instance = new MRGSPayLog();
        }
        
        return MRGSPayLog._instance;
    }

    private MRGSPayLog() {
        this._buff = new StringBuffer();
        this._sendForce = false;
    }

    public synchronized void clear() {
        // Sending also empties the buffer, and the flag is then reset, so each setSendForce leads
        // to only one forced send.
        if (this.isSendForce()) {
            this.sendToServer("Force send info");
            this.sendForce(false);
        }
        this._buff.setLength(0);
    }

    public synchronized void add(final String tag, final String msg) {
        final Calendar cal = Calendar.getInstance();
        // A new formatter is made on each call. Each line reads: timestamp, process id, " - ", the
        // tag in brackets, a colon, then the message.
        final SimpleDateFormat sdf = new SimpleDateFormat("[yyyy:MM:dd HH:mm:ss] ");
        final String format = sdf.format(cal.getTime());
        Log.d("MRGSPayLog", "add: [" + tag + "]: " + msg);
        this._buff.append(format).append(android.os.Process.myPid()).append(" - ").append("[").append(tag).append("]:").append(msg).append("\n");
    }

    public synchronized boolean isSendForce() {
        return this._sendForce;
    }

    public synchronized void sendForce(final boolean sendForce) {
        this._sendForce = sendForce;
    }

    public static void setSendForce() {
        instance().sendForce(true);
    }

    public synchronized void sendToServer(final String reason) {
        // The reason becomes the first line of the description, ahead of every buffered line.
        this._buff.insert(0, reason + "\n");
        final MRGSMap requestArray = new MRGSMap();
        requestArray.put("GET", new MRGSMap("action", "HandleException"));
        final MRGSMap infoMap = new MRGSMap();
        infoMap.put("Description", this._buff.toString());
        infoMap.put("Reason", "MRGSPayLog");
        requestArray.put("POST", infoMap);
        // Cleared only after toString has copied the text into the request map.
        this._buff.setLength(0);
        MRGSTransferManager.addToSendingBuffer(requestArray);
    }

    public static void log(final String tag, final String msg) {
        instance().add(tag, msg);
        // In the debug log, tag and message are joined with no separator, unlike in the buffered
        // line.
        MRGSLog.d(tag + msg);
    }

    public static void log(final String tag, final String msg, final MRGSBillingProduct item) {
        // A null product is logged as a fixed placeholder text instead of throwing.
        final String itemDescr = (item == null) ? "MRGSPurchaseItem is (null)" : item.toString();
        instance().add(tag, msg + " " + itemDescr);
        MRGSLog.d(tag + msg + " " + itemDescr);
    }

    static String convert(final Bundle bundle) {
        if (bundle == null) {
            return "(null)";
        }
        final Set<String> keys = bundle.keySet();
        final StringBuilder stringBuilder = new StringBuilder();
        // Example: a bundle with key a and value 1 yields "a"="1", followed by a trailing comma
        // and space. An empty bundle yields an empty string.
        for (final String key : keys) {
            stringBuilder.append('\"');
            stringBuilder.append(key);
            stringBuilder.append("\"=\"");
            stringBuilder.append(bundle.get(key));
            stringBuilder.append("\", ");
        }
        return stringBuilder.toString();
    }
}
