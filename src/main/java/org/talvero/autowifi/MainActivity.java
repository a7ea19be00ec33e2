/*
 * Sends the entered password and the current Wi-Fi network name to listening devices, and shows
 * their replies in a scrolling status log. The send button toggles WifiSender between sending and
 * paused, and the payload it sends is the request serialized as JSON. A device reply arrives on
 * WifiSender's receiver thread, is moved to the UI thread, and ends sending the same way the
 * button does. onStart starts WifiSender and a five-second status ticker, onStop shuts both down,
 * and onPause and onResume only pause and resume sending.
 */
package org.talvero.autowifi;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.Gson;

import org.talvero.autowifi.base.OnWifiMsgReceive;
import org.talvero.autowifi.base.WifiSender;
import org.talvero.autowifi.base.models.WifiRequest;
import org.talvero.autowifi.base.models.WifiResponse;

public class MainActivity extends AppCompatActivity {
    private TextView status;
    private EditText pass;
    private ScrollView statusScroll;
    private Button sendBtn;
    /**
     * True once the user has started sending and until a reply arrives or the button is pressed
     * again; the ticker thread and onResume both read it.
     */
    private boolean sendFlag = false;
    /**
     * Replaced on each onStart, so onStop clears the flag of the ticker thread started most
     * recently.
     */
    private AtomicBoolean runningFlag = new AtomicBoolean(true);
    private WifiSender wifiSender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        statusScroll = findViewById(R.id.status_scroll);
        pass = findViewById(R.id.pass);
        sendBtn = findViewById(R.id.send_btn);

        wifiSender = new WifiSender(new OnWifiMsgReceive() {
            @Override
            public void onMessageReceived(final WifiResponse msg) {
                // The callback runs on WifiSender's receiver thread, so view updates are posted to
                // the UI thread.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setStatus("连接成功");
                        setStatus("设备IP： "+msg.getFromIP());
                        setStatus("设备信息： "+msg.getMessage());
                        // Resetting the flag here means the next button press starts a new send
                        // instead of stopping one.
                        sendFlag = false;
                        sendBtn.setText("连接设备");
                        wifiSender.pause();
                        setStatus("停止连接设备");
                        pass.setEnabled(true);
                        pass.setInputType(InputType.TYPE_CLASS_TEXT);
                    }
                });
            }
        });

        final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(sendFlag) {
                    sendBtn.setText("连接设备");
                    wifiSender.pause();
                    setStatus("停止连接设备");
                    pass.setEnabled(true);
                    pass.setInputType(InputType.TYPE_CLASS_TEXT);
                } else {
                    sendBtn.setText("停止连接");
                    WifiRequest req = new WifiRequest();
                    req.setPassword(pass.getText().toString());
                    String ssid = "";
                    final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // Until the supplicant has finished associating, the SSID stays empty and an
                    // empty network name is sent.
                    if(wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        // The system reports the SSID wrapped in quotes
                        ssid = wifiInfo.getSSID().replaceAll("\"", "");
                    }
                    Log.d("Randoms", ssid);
                    req.setSsid(ssid);

                    // broadcast restarts the frame at its first value, and resume then lets the
                    // sender thread begin transmitting it.
                    wifiSender.broadcast(new Gson().toJson(req));
                    wifiSender.resume();
                    setStatus("开始连接设备");
                    // The password field is locked while sending, because the frame has already
                    // been built from its current text.
                    pass.setEnabled(false);
                    pass.setInputType(InputType.TYPE_NULL);
                }
                sendFlag = !sendFlag;
            }
        });
    }

    /**
     * Appends one line to the log, then posts the scroll so it runs after layout has measured the
     * new text.
     */
    public void setStatus(String statusStr) {
        status.append(statusStr+"\n");
        statusScroll.post(new Runnable() {
            @Override
            public void run() {
                statusScroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        wifiSender.stop();
        runningFlag.set(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        wifiSender.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sending resumes only if it was active before the pause, so a stopped send stays stopped.
        if(sendFlag) {
            wifiSender.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The ticker thread keeps its own reference to this new flag, so onStop, which clears the
        // field, ends the thread started last.
        final AtomicBoolean running = runningFlag = new AtomicBoolean(true);
        wifiSender.start();

        new Thread() {
            @Override
            public void run() {
                while(running.get()) {
                    // While sending is active, a progress line is logged about every five seconds.
                    if(sendFlag) {
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setStatus("正在连接设备...");
                            }
                        });
                    }
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
}
