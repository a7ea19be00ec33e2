/*
 * Ports and broadcast address used by WifiSender's send and receive threads.
 */
package org.talvero.autowifi.base;

public class Settings {
    public static int SERVER_PORT = 19748;
    public static int BROADCAST_PORT = 19749;
    public static String BROADCAST_ADDRESS = "255.255.255.255";
}
