/*
 * Callback that WifiSender invokes, on its receiver thread, for each reply datagram.
 */
package org.talvero.autowifi.base;

import org.talvero.autowifi.base.models.WifiResponse;

public interface OnWifiMsgReceive {
    void onMessageReceived(WifiResponse msg);
}
