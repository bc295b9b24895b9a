package com.calsadex.ops.tms;

import android.content.Context;

import com.calsadex.ops.tms.manager.ChannelHandler;
import com.calsadex.ops.tms.model.Channel;

/***
 *  提供 TMSClientSDK 的接口
 */
public class TmsManager {

    /**
     * 初始化，并 连接 TmsClient
     * @param context :
     */
    public static void init(Context context) {

        ChannelHandler.getInstance().init(context);
    }

    public static void release() {
        ChannelHandler.getInstance().release();
    }

    /**
     * True only after the service has bound and its interface is held; init binds asynchronously,
     * so this is still false right after init returns.
     */
    public static boolean isReady() {

        return ChannelHandler.getInstance().isConnected();
    }
    /**
     * 注册与 tms 的数据通道
     * @param channel : 此参数 impl ChannelListener ，作为数据通道的回调
     * @return : 错误码 TmsManager.StatusCode
     */
    public static int registerChannel(Channel channel) {

        // REGISTER_SEND means the create call went out without error, not REGISTER_SUCCESS. UNINIT
        // is returned before binding, and REGISTER_LEAK_PARAM for an empty channel id.
        return ChannelHandler.getInstance().registerChannel(channel);
    }

    /**
     * 发送数据给 tmsClientServer
     * @param channelId : 注册时的 channelId
     * @param data    : 数据，一般为字符串
     * @return : tranceId, 发送成功后的事务标识 id，如果数据未发送成功，则返回 “”
     */
    public static String sendData(String channelId, String data) {

        // Returns "" when not bound, when the remote call throws, or when the server gives no id.
        return ChannelHandler.getInstance().sendData(channelId, data);
    }

    /***
     * 设置 心跳信息
     * @param info   ： 设置的 心跳信息
     * @return : 状态码 TmsManager.StatusCode
     */
    public static int setHeartInfo(String info) {
        // Returns HEART_INFO_EMPTY for empty info and HEART_INFO_TOO_LONG above 100 characters.
        // Otherwise the server's own code is passed through.
        return ChannelHandler.getInstance().setHeart(info);
    }

    public static class StatusCode {
        public static final int UNINIT = 10000; // 未初始化

        public static final int HEART_INFO_EMPTY = 30001;   // 心跳信息为空
        public static final int HEART_INFO_TOO_LONG = 30002; // 心跳信息设置过长
        public static final int HEART_INFO_SET_OK = 30003; // 心跳信息设置成功
        public static final int HEART_INFO_SET_FAIL = 30004; // 心跳信息设置失败
        public static final int HEART_INFO_SET_FULL = 30005; // 心跳信息设置已满

        public static final int REGISTER_SEND = 40000;  // 注册发送成功
        public static final int REGISTER_SUCCESS = 40001; // 注册成功
        public static final int REGISTER_LEAK_PARAM = 40002;  // 注册参数为空
        public static final int REGISTER_ERROR = 40003;  // 注册异常，打印 stacktrace
        public static final int CHANNEL_UNREGISTER = 40004;  // 通道未注册

        public static final int SEND_DATA_ERROR = 50001;  // 数据发送异常
        public static final int SEND_EMPTY_ERROR = 50002; // 数据为空
    }
}
