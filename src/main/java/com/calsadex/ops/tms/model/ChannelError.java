/*
 * Carries one status report for a channel as read-only fields, built only through the factory
 * methods since the constructor is private.
 */
package com.calsadex.ops.tms.model;

/**
 * A status of a channel, as handed to ChannelListener.onStatus.
 */
public class ChannelError {

    private String channelId;
    private int status;
    private String message;
    private String transNo;

    private ChannelError(String channelId, int status, String message, String transNo) {
        this.channelId = channelId;
        this.status = status;
        this.message = message;
        this.transNo = transNo;
    }

    /**
     * @param transNo : 相关的事务标识，没有时为 “”
     */
    public static ChannelError factory(String channelId, int status, String message, String transNo) {
        return new ChannelError(channelId, status, message, transNo);
    }

    public static ChannelError factory(String channelId, int status, String message) {
        // The three-argument form fills transNo with "", so reports made through it never hold a
        // null transNo.
        return factory(channelId, status, message, "");
    }

    public String getChannelId() {
        return channelId;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getTransNo() {
        return transNo;
    }
}
