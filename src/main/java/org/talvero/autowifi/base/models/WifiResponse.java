/*
 * Holds one reply received by WifiSender: the sender's IP address as text and the datagram payload
 * decoded as a string.
 */
package org.talvero.autowifi.base.models;

public class WifiResponse {
    private String fromIP;
    private String message;

    public String getFromIP() {
        return fromIP;
    }

    public void setFromIP(String fromIP) {
        this.fromIP = fromIP;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
