// Stand-in for AppsFlyer's request listener: the outcome of start and logEvent.
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();
    void onError(int code, String description);
}
