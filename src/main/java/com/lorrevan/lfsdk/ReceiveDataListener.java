/*
 * Receives each checked frame's payload as hex text.
 */
package com.lorrevan.lfsdk;

public interface ReceiveDataListener {
    void receiveData(String executeData);
}
