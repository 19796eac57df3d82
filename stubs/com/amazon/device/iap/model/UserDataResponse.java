// Stand-in for the Amazon Appstore IAP SDK: the answer to a user data request (never asked for here).
package com.amazon.device.iap.model;

public final class UserDataResponse {
}
