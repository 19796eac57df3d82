/*
 * Builds billing errors as MRGSError values tagged with a domain that identifies the source: MRGS
 * itself, a store (Google, Samsung, Facebook Cloud, Huawei) or My Games. The numeric codes are the
 * MRGS-side error codes collected in the ErrorCode annotation; the store-specific factories take
 * whatever code they are given. The constructor is private, so errors are created only through the
 * static factories.
 */
package games.my.mrgs.billing;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MRGSBillingError extends MRGSError {
    /**
     * MRGS-level error codes; ErrorCode below lists exactly these seven values.
     */
    public static final int UnknownError = 0;
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5; // Validation fail mean that purchase is invalid
    public static final int ValidationIsPending_ServerUnreachable = 6;

    /**
     * Domain strings passed to MRGSError to tag which store produced an error; the Amazon domain
     * has no factory in this class.
     */
    public static final String GOOGLE_DOMAIN = "com.google";
    public static final String AMAZON_DOMAIN = "com.amazon";
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    public static final String HUAWEI_DOMAIN = "com.huawei";
    public static final String MY_GAMES_DOMAIN = "my.games";

    /**
     * Source-retention IntDef, so lint can check int parameters against the listed codes at build
     * time with no runtime cost.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
        UnknownError,
        InnerError,
        PurchasesAreUnavailableForUser,
        InvalidProductIdentifier,
        DiscountSignatureRequestFailed,
        ValidationFailed_PurchaseIsInvalid,
        ValidationIsPending_ServerUnreachable})
    public @interface ErrorCode {
    }

    private MRGSBillingError(String domain, int code, String msg)
    {
        super(domain, code, msg);
    }

    @NonNull
    public static MRGSError unknownUser()
    {
        // Reports an unknown current user with code PurchasesAreUnavailableForUser (2) in the
        // inherited MRGS domain.
        return MRGSBillingError(
            PurchasesAreUnavailableForUser,
            "[MRGS] BuyItem: current user is unknown! Payment is not available!" +
            " See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user"
        );
    }

    /**
     * Factory whose name matches the class; it tags the error with MRGS_DOMAIN inherited from
     * MRGSError.
     */
    public static MRGSError MRGSBillingError(int code, String message)
    {
        return new MRGSBillingError(MRGS_DOMAIN, code, message);
    }

    public static MRGSError GoogleBillingError(int code, String message)
    {
        return new MRGSBillingError(GOOGLE_DOMAIN, code, message);
    }

    /**
     * The messageSource argument is stored as the error message unchanged.
     */
    public static MRGSError MyGamesBillingError(int code, String messageSource)
    {
        return new MRGSBillingError(MY_GAMES_DOMAIN, code, messageSource);
    }

    public static MRGSError SamsungError(int code, String message)
    {
        return new MRGSBillingError(SAMSUNG_DOMAIN, code, message);
    }

    public static MRGSError facebookError(int code, String message)
    {
        return new MRGSBillingError(FACEBOOK_CLOUD_DOMAIN, code, message);
    }

    public static MRGSError HuaweiError(int errorCode, String message) {
        return new MRGSBillingError(HUAWEI_DOMAIN, errorCode, message);
    }
}
