/*
 * Runs its single Robolectric test through JUnitCore from main, so the SDK can be tried from a
 * command line. The test binds a StandInChannelMonitor and inits TmsManager. It then registers a
 * channel named by the channel property, sends each comma-separated item of data, sets heart info
 * and releases. Every result and callback is printed, and main exits with 1 when the test fails.
 */
package com.calsadex.ops.tms.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.calsadex.ops.tms.TmsManager;
import com.calsadex.ops.tms.model.Channel;
import com.calsadex.ops.tms.model.ChannelError;
import com.calsadex.tms.server.channel.StandInChannelMonitor;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/***
 *  Uses the SDK as an app does, under Robolectric, with the stand-in TMS server bound.
 *  Input: -Dchannel=ID -Dheart=INFO -Ddata=ITEM,ITEM
 */
@RunWith(RobolectricTestRunner.class)
public class TmsExample {

    public static void main(String[] args) {
        // Running through JUnitCore keeps the @RunWith runner, so Robolectric still supplies the
        // Android classes the test needs.
        Result result = JUnitCore.runClasses(TmsExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Robolectric leaves threads running that would keep the JVM up.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() {
        // The host's part: Android binds the server's channel service to the stand-in.
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.calsadex.tms.service.channel").setPackage("com.calsadex.tms.server.gz");
        // The shadow gives this binder only to a bindService call whose intent equals this one in
        // action and package, and delivers the connection through the main looper.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.calsadex.tms.server.gz", "StandInChannelMonitor"), new StandInChannelMonitor());

        TmsManager.init(app);
        // Runs the queued connection so TmsManager has its binder before isReady is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isReady: " + TmsManager.isReady());

        Channel channel = new Channel(System.getProperty("channel", "")) {
            @Override
            public void onStatus(ChannelError error) {
                System.out.println("onStatus: channelId=" + error.getChannelId() + " status=" + error.getStatus()
                        + " message=" + error.getMessage() + " transNo=" + error.getTransNo());
            }

            @Override
            public void notify(String channelId, String tranceNo, String response) {
                System.out.println("notify: channelId=" + channelId + " tranceNo=" + tranceNo + " response=" + response);
            }
        };
        System.out.println("registerChannel: " + TmsManager.registerChannel(channel));
        // The limit of -1 keeps trailing empty strings, so "a," sends "a" and then "". An unset
        // property sends one empty item, which the monitor answers with an error status rather
        // than a notify.
        for (String item : System.getProperty("data", "").split(",", -1)) {
            System.out.println("sendData '" + item + "': " + TmsManager.sendData(channel.getChannelId(), item));
        }
        System.out.println("setHeartInfo: " + TmsManager.setHeartInfo(System.getProperty("heart", "")));
        // Delivers the replies the monitor posted to the main looper, so onStatus and notify print
        // before release.
        shadowOf(Looper.getMainLooper()).idle();

        TmsManager.release();
        System.out.println("isReady: " + TmsManager.isReady());
    }
}
