// Stand-in for Google Play Billing: the purchase type under the shrunk name the SDK calls.
package com.android.billingclient.api;

import java.util.List;

/**
 * Every Purchase is one of these.
 */
public abstract class o {
    /** Order id. */
    public abstract String a();

    /** The purchase JSON. */
    public abstract String b();

    /** Purchase time, in milliseconds. */
    public abstract long d();

    /** Purchase token. */
    public abstract String e();

    /** Quantity. */
    public abstract int f();

    /** Signature of the purchase JSON. */
    public abstract String g();

    /** Product ids. */
    public abstract List<String> h();
}
