/*
 * Result callback for the email requests; CoppaIml calls onSuccess or onFailure on the UI thread.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface OnResponseCallback<T> {
    void onSuccess(final T data);
    void onFailure(@NonNull final MRGSError error);
}
