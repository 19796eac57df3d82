package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * Lets a module add its fields to the integration check request and read the server's answer.
 */
public interface OnIntegrationInterceptor {

    void onIntegrationResult(@NonNull CheckIntegrationResult result);

    void onInterceptRequest(@NonNull CheckIntegrationRequest request);
}
