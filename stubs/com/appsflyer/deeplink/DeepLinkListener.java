// Stand-in for the AppsFlyer SDK: the receiver of deep links (none arrive here).
package com.appsflyer.deeplink;

public interface DeepLinkListener {
}
