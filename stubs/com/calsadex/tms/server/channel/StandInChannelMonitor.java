/*
 * Keeps a listener per channel id and answers create at once with REGISTER_SUCCESS. For request it
 * returns an increasing number and posts the reply to the main looper, so the reply arrives on
 * idle.
 */
package com.calsadex.tms.server.channel;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.calsadex.ops.tms.TmsManager;

import java.util.HashMap;
import java.util.Map;

/***
 *  Stand-in for the TMS server app's channel service (package com.calsadex.tms.server.gz), which
 *  relays channel data between a terminal's apps and the TMS platform and is not on these machines.
 *  It keeps each channel's listener and answers it, and relays nothing further.
 */
public class StandInChannelMonitor extends IChannelMonitor.Stub {

    private final Map<String, ChannelNotifyListener> listeners = new HashMap<>();
    private final Map<String, String> heartInfos = new HashMap<>();
    private int lastTranceNo = 0;

    @Override
    public void create(String channelId, String packageName, ChannelNotifyListener listener) throws RemoteException {
        listeners.put(channelId, listener);
        listener.onStatus(channelId, TmsManager.StatusCode.REGISTER_SUCCESS, "register success", "");
    }

    /**
     * Answers after the call has returned: code "99" with no response for empty data, else "00"
     * with the data received.
     */
    @Override
    public String request(final String channelId, final String data) {
        final ChannelNotifyListener listener = listeners.get(channelId);
        if (listener == null) {
            return "";
        }
        final String tranceNo = String.valueOf(++lastTranceNo);
        final boolean failed = TextUtils.isEmpty(data);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.callback(channelId, tranceNo, failed ? "99" : "00", failed ? "" : data);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return tranceNo;
    }

    @Override
    public int setHeartInfo(String info, String packageName) {
        heartInfos.put(packageName, info);
        return TmsManager.StatusCode.HEART_INFO_SET_OK;
    }
}
