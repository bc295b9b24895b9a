package com.calsadex.tms.server.channel;

import com.calsadex.tms.server.channel.ChannelNotifyListener;

/**
 * The TMS server's channel service, bound by ChannelHandler.
 */
interface IChannelMonitor {

    void create(String channelId, String packageName, ChannelNotifyListener listener);

    String request(String channelId, String data);

    int setHeartInfo(String info, String packageName);
}
