// Stand-in for Chartboost's data use consent (version 9).
package com.chartboost.sdk.privacy.model;

/**
 * A user's consent under one privacy law.
 */
public abstract class DataUseConsent {
}
