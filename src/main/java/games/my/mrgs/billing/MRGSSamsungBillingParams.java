/*
 * Carries the Samsung billing operation mode as module params; the billing module looks these up
 * when it creates the Samsung backend. The public init factory rejects a null mode, and copy
 * builds a new instance holding the same enum constant.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

public final class MRGSSamsungBillingParams implements MRGSModuleParams
{
    public enum OperationMode {
        /**
         * Each mode carries a fixed string name in modeName.
         */
        TEST_FAILURE    ("testFailure"),
        PRODUCTION      ("production"),
        TEST            ("test");

        @NonNull
        public final String modeName;

        OperationMode(@NonNull String modeName)
        {
            this.modeName = modeName;
        }
    }

    @NonNull
    private final OperationMode operationMode;

    /**
     * Package-private and without the null check that the public init factory performs.
     */
    MRGSSamsungBillingParams(@NonNull OperationMode operationMode)
    {
        this.operationMode = operationMode;
    }

    @NonNull
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode)
    {
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @NonNull
    public OperationMode getOperationMode()
    {
        return operationMode;
    }

    @NonNull
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("MRGSSamsungBillingParams{");
        // Enum constants print their name, giving for example
        // "MRGSSamsungBillingParams{operationMode=TEST}".
        sb.append("operationMode=").append(operationMode);
        sb.append('}');
        return sb.toString();
    }

    @NonNull
    @Override
    public MRGSSamsungBillingParams copy()
    {
        // The copy shares the same enum constant, which is immutable, so the two objects stay
        // independent.
        return new MRGSSamsungBillingParams(this);
    }

    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams from)
    {
        operationMode = from.operationMode;
    }
}
