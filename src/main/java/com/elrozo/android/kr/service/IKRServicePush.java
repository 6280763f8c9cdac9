/*
 * Declares getters for the messaging ids and the messaging token, both returned as strings.
 */
package com.elrozo.android.kr.service;

public interface IKRServicePush {
    String getMessagingIds();
    String getMessagingToken();
}
