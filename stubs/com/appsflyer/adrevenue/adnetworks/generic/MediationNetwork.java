// Stand-in for the AppsFlyer ad revenue SDK: the mediation networks it knows.
package com.appsflyer.adrevenue.adnetworks.generic;

public enum MediationNetwork {
    Admost,
    applovinmax,
    Topon,
    googleadmob,
    chartboost,
    directMonetizationNetwork,
    fyber,
    ironsource,
    appodeal,
    Tradplus,
    Unity,
    Yandex,
    customMediation
}
