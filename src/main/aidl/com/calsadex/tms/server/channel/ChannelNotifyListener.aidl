package com.calsadex.tms.server.channel;

/**
 * The server's answers to a channel created through IChannelMonitor.
 */
interface ChannelNotifyListener {

    void callback(String channelID, String tranceNo, String code, String response);

    void onStatus(String channelId, int status, String message, String transNo);
}
