/*
 * Repeatedly broadcasts a framed message as a series of UDP datagrams whose lengths carry the
 * data, and listens on a fixed port for replies. broadcast builds the frame. start launches a
 * sender thread that sends one frame value per datagram and wraps around without end, plus a
 * receiver thread that passes each incoming datagram to the handler. pause and resume gate only
 * the sender, while stop ends both threads. Nothing is transmitted until both broadcast and start
 * have been called.
 */
package org.talvero.autowifi.base;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.talvero.autowifi.base.models.WifiResponse;

public class WifiSender {
    private DatagramSocket socket;
    private DatagramSocket server;
    private InetAddress serverAddress;
    private DatagramPacket packet;
    /**
     * Current frame, one value per char; it stays null until broadcast succeeds, and the sender
     * thread reads it.
     */
    private char messageToSend[];
    /**
     * Index of the next frame value to send; it wraps to 0 after the last value.
     */
    private int sendIndex = 0;
    private AtomicBoolean runningFlag = new AtomicBoolean(true);
    private boolean pauseFlag = false;
    private final OnWifiMsgReceive messageHandler;

    public WifiSender(OnWifiMsgReceive messageHandler) {
        this.messageHandler = messageHandler;
    }

    public void broadcast(String dataToSend) {
        byte[] uniData = null;
        try {
            uniData = dataToSend.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        if(uniData != null) {
            // Four header markers, the length as (length / 16, length % 16), then the payload bytes
            messageToSend = new char[uniData.length + 4 + 2];
            messageToSend[0] = 0xAA;
            messageToSend[1] = 0xBB;
            messageToSend[2] = 0xCC;
            messageToSend[3] = 0xDD;
            messageToSend[4] = (char) (uniData.length / 16);
            messageToSend[5] = (char) (uniData.length % 16);
            for (int index = 0; index < uniData.length; index++) {
                // Masking gives each byte its unsigned value from 0 to 255, so no datagram
                // carrying a payload byte exceeds 255 bytes.
                messageToSend[index + 6] = (char) (uniData[index] & 0xFF);
            }
            // Restarting at 0 makes receivers see the new frame's header first.
            sendIndex = 0;
        }
    }

    public void pause() { pauseFlag = true; }
    public void resume() { pauseFlag = false; }

    public void stop() {
        // The flag is cleared before the sockets are closed, so when the blocked receive fails on
        // the closed socket, the receiver loop exits.
        runningFlag.set(false);
        if(server != null) server.close();
        if(socket != null) socket.close();
    }

    public void start() {
        // Both threads below capture this flag, so stop, which clears the field, ends the threads
        // from the latest start.
        final AtomicBoolean running = runningFlag = new AtomicBoolean(true);
        new Thread() {
            @Override
            public void run() {
                try {
                    serverAddress = InetAddress.getByName(Settings.BROADCAST_ADDRESS);
                    socket = new DatagramSocket();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                while(running.get()) {
                    if(messageToSend != null && messageToSend.length != 0 && !pauseFlag) {
                        try {
                            // Each value is encoded as the length of one broadcast packet
                            char targetChar = messageToSend[sendIndex];
                            String tempData = "";
                            // The datagram length equals the value; for example, a value of 5
                            // gives a 5-byte datagram, and 0 gives an empty one.
                            for(char count = 0; count < targetChar; count++) {
                                tempData += "a";
                            }
                            byte[] buf = tempData.getBytes();
                            packet = new DatagramPacket(buf, buf.length, serverAddress, Settings.BROADCAST_PORT);
                            socket.send(packet);
                            sendIndex ++;
                            if(sendIndex >= messageToSend.length) {
                                sendIndex = 0;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    try {
                        // The 1 ms sleep spaces out the datagrams and keeps the loop from spinning
                        // while paused or before a frame exists.
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                try {
                    server = new DatagramSocket(Settings.SERVER_PORT);
                } catch (SocketException e) {
                    e.printStackTrace();
                    // If the port cannot be bound, no replies are ever delivered, although sending
                    // continues.
                    return;
                }
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while(running.get()) {
                    try {
                        server.receive(packet);
                        // Only the received bytes are decoded, using the platform default charset.
                        String message = new String(buffer, 0, packet.getLength());

                        WifiResponse response = new WifiResponse();
                        // The address's text form begins with a slash, which is removed here to
                        // leave the bare IP.
                        response.setFromIP(packet.getAddress().toString().replaceAll("/", ""));
                        response.setMessage(message);
                        // The handler runs on this receiver thread, not on the caller's thread.
                        messageHandler.onMessageReceived(response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
