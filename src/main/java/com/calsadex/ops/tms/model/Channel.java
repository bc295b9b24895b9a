/*
 * Fixes a channel's id at construction; the app subclasses it with ChannelListener's callbacks and
 * passes getChannelId to TmsManager calls such as sendData.
 */
package com.calsadex.ops.tms.model;

/**
 * A data channel with the TMS server; the app subclasses it to receive the channel's status and data.
 */
public abstract class Channel implements ChannelListener {

    private String channelId;

    /**
     * @param channelId : 通道唯一标识
     */
    public Channel(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelId() {
        return channelId;
    }
}
