/*
 * Copies the code, message and resolution intents from a Huawei Status into an object that can
 * travel as an Intent extra or Bundle value, which HuaweiBillingProxyActivity needs. The Parcel
 * constructor reads fields in the order writeToParcel writes them, so the two must change
 * together. startResolutionForResult prefers the PendingIntent over the plain Intent.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class StatusFix extends Result implements Parcelable {
    private final int statusCode;
    private final String statusMessage;
    private final Intent intent;
    private final PendingIntent pendingIntent;

    public boolean hasResolution() {
        return pendingIntent != null || intent != null;
    }

    public void startResolutionForResult(Activity activity, int code)
            throws IntentSender.SendIntentException {
        // With neither intent present, nothing is launched and no exception is thrown.
        if (hasResolution()) {
            if (pendingIntent != null) {
                // The IntentSender starts with no fill-in intent and zero flags; its result
                // returns to the activity under the given code.
                activity.startIntentSenderForResult(
                        pendingIntent.getIntentSender(), code, null, 0, 0, 0
                );
            } else {
                activity.startActivityForResult(intent, code);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(statusCode);
        dest.writeString(statusMessage);
        dest.writeParcelable(intent, flags);
        dest.writeParcelable(pendingIntent, flags);
    }

    public StatusFix(@NonNull Status status) {
        statusCode = status.getStatusCode();
        statusMessage = status.getStatusMessage();
        intent = status.getResolutionIntent();
        pendingIntent = status.getResolution();
    }

    /**
     * Reads in writeToParcel's order: int, string, Intent, PendingIntent.
     */
    private StatusFix(Parcel in) {
        statusCode = in.readInt();
        statusMessage = in.readString();
        intent = in.readParcelable(Intent.class.getClassLoader());
        pendingIntent = in.readParcelable(PendingIntent.class.getClassLoader());
    }

    /**
     * Android uses this to rebuild the object from a Parcel, for example in getParcelableExtra.
     */
    public static final Parcelable.Creator<StatusFix> CREATOR
            = new Parcelable.Creator<StatusFix>() {
        @Override
        public StatusFix createFromParcel(Parcel in) {
            return new StatusFix(in);
        }

        @Override
        public StatusFix[] newArray(int size) {
            return new StatusFix[size];
        }
    };
}
