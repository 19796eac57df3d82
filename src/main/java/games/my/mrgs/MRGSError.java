/*
 * An immutable error value whose Parcel form is three fields: domain, code, text. CREATOR rebuilds
 * it through the three-argument constructor in the same order writeToParcel writes them.
 */
package games.my.mrgs;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * An error reported by the SDK: a domain, a code and a text. Parcelable, so that it can travel in
 * a Bundle.
 */
public class MRGSError implements Parcelable {
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    public static final Creator<MRGSError> CREATOR = new Creator<MRGSError>() {
        @Override
        public MRGSError createFromParcel(Parcel in) {
            // These reads must match the write order in writeToParcel (string, int, string);
            // changing one side alone would mix up the fields.
            return new MRGSError(in.readString(), in.readInt(), in.readString());
        }

        @Override
        public MRGSError[] newArray(int size) {
            return new MRGSError[size];
        }
    };

    private final String domain;
    private final int code;
    private final String text;

    public MRGSError(int code, String text) {
        // Errors made without an explicit domain get MRGS_DOMAIN.
        this(MRGS_DOMAIN, code, text);
    }

    public MRGSError(String domain, int code, String text) {
        this.domain = domain;
        this.code = code;
        this.text = text;
    }

    public String getErrorText() {
        return text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(domain);
        out.writeInt(code);
        out.writeString(text);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSError{domain=" + domain + ", code=" + code + ", text=" + text + "}";
    }
}
