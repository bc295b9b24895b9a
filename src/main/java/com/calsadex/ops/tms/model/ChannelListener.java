package com.calsadex.ops.tms.model;

/**
 * ChannelListener  The CallBack of the ChannelSDK
 */
public interface ChannelListener {

    /**
     * 供上层接收 状态数据
     * @param error : 状态
     */
    void onStatus(ChannelError error);

    /**
     * 预留供上层处理数据接受的接口
     *
     * @param channelId : 通道唯一标识
     * @param tranceNo  : 当前存在的事务标识符，如果 为 “” ，表示非上层请求，请丢弃
     * @param response  : 响应数据
     */
    void notify(String channelId, String tranceNo, String response);
}
