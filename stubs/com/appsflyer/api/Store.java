// Stand-in for AppsFlyer's purchase connector store names.
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
