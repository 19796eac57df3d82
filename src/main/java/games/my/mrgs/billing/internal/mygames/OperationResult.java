package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

/**
 * Immutable code and message pair, created only through Builder.
 */
public final class OperationResult {

    private final int responseCode;
    private final String responseMessage;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Gets the response code returned from the request.
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Get the details message for the error, or empty string if no error
     *
     * @return The details message for the error, or empty string if no error
     */
    @NonNull
    public String getResponseMessage() {
        return responseMessage;
    }

    private OperationResult(@NonNull Builder builder) {
        responseCode = builder.code;
        responseMessage = builder.message;
    }

    public static class Builder {

        /**
         * An unset code reads as 0, which the billing activity treats as success.
         */
        private int code;
        /**
         * Defaults to empty, so the message is non-null unless null is passed explicitly.
         */
        private String message = "";

        /**
         * Creates a final {@link OperationResult} instance.
         */
        @NonNull
        public OperationResult build() {
            return new OperationResult(this);
        }

        /**
         * Sets the response status.
         */
        @NonNull
        public Builder setResponseCode(int code) {
            this.code = code;
            return this;
        }

        /**
         * Sets the response message.
         */
        @NonNull
        public Builder setResponseMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        private Builder() {
        }
    }
}
