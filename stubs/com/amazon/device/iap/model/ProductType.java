// Stand-in for the Amazon Appstore IAP SDK: the kinds of products.
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
