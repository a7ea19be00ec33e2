/*
 * Drives MainActivity under Robolectric against a loopback UDP socket that stands in for the
 * device, and checks the button, password field and status text. Each test calls open first, which
 * rewrites the static Settings fields and builds the activity, and close tears both down
 * afterwards. Credentials are recovered by reading packet lengths in order: lengths gathers them
 * from the socket, and receiveMessage decodes them after the marker run. The remaining tests cover
 * stopping, pausing, a busy answer port and the device's reply.
 */
package org.talvero.autowifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;
import org.talvero.autowifi.base.Settings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private DatagramSocket device;
    private ActivityController<MainActivity> controller;
    private EditText pass;
    private Button sendBtn;
    private TextView status;

    /**
     * The device socket binds an ephemeral loopback port, and the 200 ms timeout makes receive
     * return during silence. The Settings fields are set before buildActivity so the activity is
     * built with them.
     */
    private void open(SupplicantState state) throws Exception {
        device = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        device.setSoTimeout(200);
        Settings.BROADCAST_ADDRESS = "127.0.0.1";
        Settings.BROADCAST_PORT = device.getLocalPort();
        // Binding and then closing a socket finds a port that is free, and closing it leaves that
        // port for the activity to bind as its answer port.
        DatagramSocket free = new DatagramSocket();
        Settings.SERVER_PORT = free.getLocalPort();
        free.close();
        connect("HomeNet", state);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        pass = controller.get().findViewById(R.id.pass);
        sendBtn = controller.get().findViewById(R.id.send_btn);
        status = controller.get().findViewById(R.id.status);
    }

    /**
     * Replaces the shadow WifiManager's connection info, so later reads see this SSID and
     * supplicant state.
     */
    private void connect(String ssid, SupplicantState state) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(state);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @After
    public void close() {
        // Assumes open ran and set controller. The activity is destroyed before the socket is
        // closed.
        controller.pause().stop().destroy();
        device.close();
    }

    /** The lengths of the packets that come within the time given. */
    private List<Integer> lengths(int millis) throws Exception {
        // Keeps only each packet's length, not its bytes. It stops at the deadline or after 200 ms
        // with no packet, whichever comes first.
        List<Integer> got = new ArrayList<>();
        DatagramPacket packet = new DatagramPacket(new byte[256], 256);
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                device.receive(packet);
                got.add(packet.getLength());
            }
        } catch (SocketTimeoutException e) {
            // nothing more came
        }
        return got;
    }

    /** Decodes the lengths as the device does: the markers, length / 16 and length % 16, then the bytes. */
    private String receiveMessage() throws Exception {
        // The length is the high part times 16 plus the low part, so 2 then 13 gives 45 bytes.
        // Math.min trims this to the lengths that arrived, which yields a shorter string instead
        // of an index error. The byte cast keeps values above 127, so a length of 200 becomes byte
        // -56 and UTF-8 multibyte characters survive. The method returns null if no markers came
        // within 600 ms.
        List<Integer> got = lengths(600);
        for (int i = 0; i + 6 <= got.size(); i++) {
            if (got.subList(i, i + 4).equals(Arrays.asList(0xAA, 0xBB, 0xCC, 0xDD))) {
                int length = got.get(i + 4) * 16 + got.get(i + 5);
                byte[] bytes = new byte[Math.min(length, got.size() - i - 6)];
                for (int k = 0; k < bytes.length; k++) {
                    bytes[k] = (byte) (int) got.get(i + 6 + k);
                }
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private void assertNothingSent() throws Exception {
        // The sleep gives the sending thread time to react, the first read drains older packets,
        // and any packet in the final 300 ms fails the test.
        Thread.sleep(100);
        lengths(1000); // empties the socket of what came before
        assertTrue(lengths(300).isEmpty());
    }

    private void assertStopped() {
        assertEquals("连接设备", sendBtn.getText().toString());
        assertTrue(pass.isEnabled());
    }

    @Test
    public void opensReadyToSend() throws Exception {
        open(SupplicantState.COMPLETED);
        assertStopped();
        assertEquals("", status.getText().toString());
        assertNotNull(controller.get().getSupportActionBar());
        assertNothingSent();
    }

    @Test
    public void sendsTheCredentialsAsPacketLengths() throws Exception {
        open(SupplicantState.COMPLETED);
        // The mix of multibyte and ASCII characters checks that UTF-8 bytes round-trip through
        // packet lengths.
        pass.setText("密码pass");
        sendBtn.performClick();
        assertEquals("停止连接", sendBtn.getText().toString());
        assertFalse(pass.isEnabled());
        assertTrue(status.getText().toString().contains("开始连接设备"));
        assertEquals("{\"ssid\":\"HomeNet\",\"password\":\"密码pass\"}", receiveMessage());
    }

    @Test
    public void sendsAnEmptySsidWhenNotConnectedAndTheNetworkJoinedLater() throws Exception {
        // With a disconnected supplicant state the SSID is sent empty. The second click stops
        // sending, lengths(300) drains the socket, and the third click reads the new network at
        // that moment.
        open(SupplicantState.DISCONNECTED);
        sendBtn.performClick();
        assertEquals("{\"ssid\":\"\",\"password\":\"\"}", receiveMessage());
        sendBtn.performClick();
        lengths(300);
        connect("Office", SupplicantState.COMPLETED);
        sendBtn.performClick();
        assertEquals("{\"ssid\":\"Office\",\"password\":\"\"}", receiveMessage());
    }

    @Test
    public void sendsAndStopsWithoutACrashWhenTheAnswerPortIsBusy() throws Exception {
        open(SupplicantState.COMPLETED);
        List<Throwable> crashes = new ArrayList<>();
        // Uncaught exceptions from background threads are collected rather than thrown. The
        // previous handler is restored in finally so other tests are unaffected.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try (DatagramSocket busy = new DatagramSocket()) {
            // busy still holds this port, so the second activity cannot take it for answers. It
            // must still send.
            Settings.SERVER_PORT = busy.getLocalPort();
            ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
            second.get().findViewById(R.id.send_btn).performClick();
            assertEquals("{\"ssid\":\"HomeNet\",\"password\":\"\"}", receiveMessage());
            second.pause().stop().destroy();
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void tappingAgainStopsSending() throws Exception {
        open(SupplicantState.COMPLETED);
        sendBtn.performClick();
        sendBtn.performClick();
        assertStopped();
        assertTrue(status.getText().toString().contains("停止连接设备"));
        assertNothingSent();
    }

    @Test
    public void showsTheDeviceAnswerAndStops() throws Exception {
        open(SupplicantState.COMPLETED);
        sendBtn.performClick();
        byte[] answer = "device ok".getBytes(StandardCharsets.UTF_8);
        // The answer goes to the activity's answer port from loopback, and the status is expected
        // to show that sender address.
        device.send(new DatagramPacket(answer, answer.length, InetAddress.getByName("127.0.0.1"), Settings.SERVER_PORT));
        // The main looper is idled for up to about 2 seconds, 100 rounds of 20 ms, so work posted
        // to the main thread runs.
        for (int i = 0; i < 100 && !status.getText().toString().contains("连接成功"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String shown = status.getText().toString();
        assertTrue(shown.contains("连接成功\n设备IP： 127.0.0.1\n设备信息： device ok\n"));
        assertStopped();
        assertNothingSent();
    }

    @Test
    public void pausesWhileAwayAndResumesOnReturn() throws Exception {
        open(SupplicantState.COMPLETED);
        sendBtn.performClick();
        // Pausing must halt sending, and resuming restarts it without another tap.
        controller.pause();
        assertNothingSent();
        controller.resume();
        assertFalse(lengths(300).isEmpty());
    }
}
