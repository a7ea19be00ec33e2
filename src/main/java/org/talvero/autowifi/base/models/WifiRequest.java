/*
 * Holds the network name and password of a request, filled only through its setters.
 */
package org.talvero.autowifi.base.models;

public class WifiRequest {
    private String ssid;
    private String password;

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
