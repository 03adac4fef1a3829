/*
 * Receives the number string derived from each checked frame.
 */
package com.lorrevan.lfsdk;

public interface ReceiveCustomDataListener {
    void receiveData(String customData);
}
