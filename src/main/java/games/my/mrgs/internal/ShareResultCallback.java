/*
 * Abstract BiConsumer for share results: subclasses implement onResult, and accept is final so the
 * single-delivery rule cannot be bypassed. The atomic flag lets the rule hold even when results
 * arrive on several threads.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Forwards only the first result to {@link ShareResultCallback#onResult(MRGSShareResult, MRGSError)}.
 */
public abstract class ShareResultCallback implements BiConsumer<MRGSShareResult, MRGSError> {

    private final AtomicBoolean isAlreadyCalled = new AtomicBoolean(false);

    public abstract void onResult(@NonNull MRGSShareResult result, @Nullable MRGSError error);

    @Override
    public final void accept(@NonNull MRGSShareResult result, @Nullable MRGSError error) {
        // getAndSet sets the flag and returns its old value in one atomic step, so exactly one
        // caller sees false.
        if (!isAlreadyCalled.getAndSet(true)) {
            onResult(result, error);
        }
    }
}
