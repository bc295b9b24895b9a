/*
 * Checks TmsManager against binders that Robolectric hands to the SDK's bindService, most of them
 * StandInChannelMonitor. A test calls connect to bind and init, usually registers the shared
 * RecordingChannel and idles so the server's answers arrive, then compares the recorded callback
 * lines. serverListener, captured when the server's create runs, lets a test send replies as the
 * server would. tearDown releases after every test, because TmsManager is used through static
 * calls and its binding would otherwise carry into the next test.
 */
package com.calsadex.ops.tms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.calsadex.ops.tms.TmsManager.StatusCode;
import com.calsadex.ops.tms.model.Channel;
import com.calsadex.ops.tms.model.ChannelError;
import com.calsadex.tms.server.channel.ChannelNotifyListener;
import com.calsadex.tms.server.channel.IChannelMonitor;
import com.calsadex.tms.server.channel.StandInChannelMonitor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TmsManagerTest {

    /**
     * The name the bound connection reports; serviceLostReachesChannel passes it back to
     * onServiceDisconnected.
     */
    private static final ComponentName SERVER = new ComponentName("com.calsadex.tms.server.gz", "Channel");

    private final Application app = RuntimeEnvironment.getApplication();
    private final RecordingChannel channel = new RecordingChannel("pos");
    /**
     * Null until registerChannel reaches a monitor that sets it.
     */
    private ChannelNotifyListener serverListener;

    /** Records what the SDK hands to the app, one line a call. */
    private static class RecordingChannel extends Channel {
        final List<String> calls = new ArrayList<>();

        RecordingChannel(String channelId) {
            super(channelId);
        }

        @Override
        public void onStatus(ChannelError error) {
            // Fields are joined by single spaces, so an empty field shows as a doubled or trailing
            // space: "status  20004 service disconnect " has an empty channel id and an empty
            // transNo.
            calls.add("status " + error.getChannelId() + " " + error.getStatus() + " " + error.getMessage() + " " + error.getTransNo());
        }

        @Override
        public void notify(String channelId, String tranceNo, String response) {
            calls.add("notify " + channelId + " " + tranceNo + " " + response);
        }
    }

    private void idle() {
        // Runs what was posted to the main looper: the connection after init and the monitor's
        // replies after request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Binds the server as Android does and inits the SDK with the application. */
    private void connect(IBinder server) {
        Intent intent = new Intent("com.calsadex.tms.service.channel").setPackage("com.calsadex.tms.server.gz");
        // Only an intent equal to this one, in action and package, gets the binder, so
        // TmsManager.init must bind with exactly these.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, SERVER, server);
        TmsManager.init(app);
        idle();
    }

    private void connect() {
        connect(new StandInChannelMonitor() {
            @Override
            public void create(String channelId, String packageName, ChannelNotifyListener listener) throws RemoteException {
                serverListener = listener;
                // Calling super keeps the REGISTER_SUCCESS reply that
                // registerChannelHandsOnServerStatus expects.
                super.create(channelId, packageName, listener);
            }
        });
    }

    @After
    public void tearDown() {
        TmsManager.release();
        idle();
    }

    @Test
    public void initBindsOnce() {
        connect();
        TmsManager.init(app);
        // A second init with another Context around the same app must not bind again: exactly one
        // connection stays.
        TmsManager.init(new ContextWrapper(app));
        idle();

        assertTrue(TmsManager.isReady());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void releaseUnbindsAndInitBindsAgain() {
        connect();
        // No idle follows, so release must take effect at once, and calls then answer as they did
        // before init.
        TmsManager.release();

        assertFalse(TmsManager.isReady());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertEquals(StatusCode.UNINIT, TmsManager.registerChannel(channel));
        // An empty string is sendData's failure answer in place of a transaction number.
        assertEquals("", TmsManager.sendData("pos", "a"));

        TmsManager.init(app);
        idle();
        assertTrue(TmsManager.isReady());
        // REGISTER_SEND only means the request went out; the server's answer comes later through
        // onStatus.
        assertEquals(StatusCode.REGISTER_SEND, TmsManager.registerChannel(channel));
    }

    @Test
    public void registerChannelHandsOnServerStatus() {
        connect();

        assertEquals(StatusCode.REGISTER_SEND, TmsManager.registerChannel(channel));
        idle();
        // 40001 and "register success" are what the monitor's create sends; its transNo is empty,
        // hence the trailing space.
        assertEquals("[status pos 40001 register success ]", channel.calls.toString());
    }

    @Test
    public void sendDataReplyReachesNotify() {
        connect();
        TmsManager.registerChannel(channel);
        idle();
        channel.calls.clear();

        String tranceNo = TmsManager.sendData("pos", "hello");
        idle();
        assertFalse(tranceNo.isEmpty());
        // The monitor echoes the data under the same number that sendData returned.
        assertEquals("[notify pos " + tranceNo + " hello]", channel.calls.toString());
    }

    @Test
    public void setHeartInfoPassesServerCode() {
        connect();

        assertEquals(StatusCode.HEART_INFO_SET_OK, TmsManager.setHeartInfo("alive"));
    }

    @Test
    public void serviceLostReachesChannel() {
        connect();
        TmsManager.registerChannel(channel);
        idle();
        channel.calls.clear();

        // Simulates the server dying: the status has an empty channel id yet still reaches the
        // registered channel, and isReady drops at once.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(SERVER);
        assertFalse(TmsManager.isReady());
        assertEquals("[status  20004 service disconnect ]", channel.calls.toString());
    }

    @Test
    public void callsBeforeBindingAnswerUninit() {
        assertEquals(StatusCode.UNINIT, TmsManager.registerChannel(channel));
        assertEquals("", TmsManager.sendData("pos", "a"));
        assertEquals(StatusCode.UNINIT, TmsManager.setHeartInfo("alive"));
    }

    @Test
    public void parameterRules() {
        connect();

        assertEquals(StatusCode.REGISTER_LEAK_PARAM, TmsManager.registerChannel(new RecordingChannel("")));
        assertEquals(StatusCode.HEART_INFO_EMPTY, TmsManager.setHeartInfo(""));
        // Builds a string of exactly 100 'h', the longest heart info accepted; 101 gives
        // HEART_INFO_TOO_LONG.
        assertEquals(StatusCode.HEART_INFO_SET_OK, TmsManager.setHeartInfo(new String(new char[100]).replace('\0', 'h')));
        assertEquals(StatusCode.HEART_INFO_TOO_LONG, TmsManager.setHeartInfo(new String(new char[101]).replace('\0', 'h')));
    }

    @Test
    public void repliesMatchedToSentNumbers() throws RemoteException {
        connect();
        TmsManager.registerChannel(channel);
        idle();
        channel.calls.clear();

        // "foreign" was never returned by sendData, so its reply reaches notify with an empty
        // tranceNo.
        serverListener.callback("pos", "foreign", "00", "push");
        String sent = TmsManager.sendData("pos", "a");
        idle();
        // The idle above already delivered sent's own reply, so this second use of the number also
        // comes back with an empty tranceNo: each number matches one reply.
        serverListener.callback("pos", sent, "00", "again");
        // Empty data makes the monitor answer with code 99, which reaches onStatus as 20002 with
        // the failed number as transNo instead of notify.
        String failed = TmsManager.sendData("pos", "");
        idle();

        assertEquals("[notify pos  push, notify pos " + sent + " a, notify pos  again, status pos 20002 send Data error " + failed + "]",
                channel.calls.toString());
    }

    @Test
    public void replyOnBinderThreadBeforeRequestReturnsIsMatched() throws InterruptedException {
        final Thread[] reply = new Thread[1];
        connect(new StandInChannelMonitor() {
            @Override
            public String request(final String channelId, final String data) {
                reply[0] = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Replies from another thread while request is still blocked, before
                            // sendData can have returned "7", so the SDK must take a reply for a
                            // number it has not yet handed out.
                            serverListener.callback(channelId, "7", "00", data);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                reply[0].start();
                try {
                    // Waits up to 500 ms for the reply to be sent; after that request returns
                    // anyway.
                    reply[0].join(500);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return "7";
            }

            @Override
            public void create(String channelId, String packageName, ChannelNotifyListener listener) throws RemoteException {
                // super is not called, so no register status is recorded and calls holds only the
                // notify.
                serverListener = listener;
            }
        });
        TmsManager.registerChannel(channel);

        assertEquals("7", TmsManager.sendData("pos", "hello"));
        // Makes sure the reply call has finished before the idle that delivers it to notify.
        reply[0].join();
        idle();
        assertEquals("[notify pos 7 hello]", channel.calls.toString());
    }

    @Test
    public void remoteFailures() {
        // Every call throws DeadObjectException, a RemoteException, and each SDK call must turn it
        // into its own failure answer.
        connect(new IChannelMonitor.Stub() {
            @Override
            public void create(String channelId, String packageName, ChannelNotifyListener listener) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public String request(String channelId, String data) throws RemoteException {
                throw new DeadObjectException();
            }

            @Override
            public int setHeartInfo(String info, String packageName) throws RemoteException {
                throw new DeadObjectException();
            }
        });

        assertEquals(StatusCode.REGISTER_ERROR, TmsManager.registerChannel(channel));
        assertEquals("", TmsManager.sendData("pos", "a"));
        assertEquals(StatusCode.HEART_INFO_SET_FAIL, TmsManager.setHeartInfo("alive"));
    }
}
