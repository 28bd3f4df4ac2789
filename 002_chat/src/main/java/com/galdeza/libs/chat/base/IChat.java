/*
 * Defines the contract for a chat-room client built on Smack: error and state codes with their
 * paired display texts, the calls an implementation exposes, and three listener callbacks for
 * status, errors and incoming messages. Error codes are all negative and state codes all positive,
 * so a listener can tell them apart by sign.
 */
package com.galdeza.libs.chat.base;

import org.jivesoftware.smack.packet.Message;

public interface IChat {

    /**
     * Error codes are not contiguous or in declaration order: -4097 to -4105 and -4112 to -4115
     * are used, so don't assume a range check.
     */
    int ErrorConnect = -4097;//连接服务器失败
    int ErrorChat = -4098;//聊天室连接失败
    int ErrorName = -4099;//昵称冲突
    int ErrorLeave = -4100;//退出聊天室异常
    int ErrorSendNoConnect = -4101;//消息发送失败 没有连接聊天室
    int ErrorSendOther = -4102;//消息发送失败 其他原因
    int ErrorSendNull = -4114;//消息发送失败 发送的消息为空

    int ErrorConnectCloseOnError = -4103;//聊天室异常断开
    int ErrorInitRoomId = -4113; //聊天室ID为空
    int ErrorInitAuth = -4104;//认证失败
    int ErrorInitNetwork = -4105;//网络连接失败
    int ErrorInitOther = -4112;//内部错误

    int ErrorRoomIdNotFound = -4115; //聊天室未找到

    /**
     * State codes 8193 to 8196 are contiguous.
     */
    int StateReconnect = 8193; //与服务器重新连接
    int StateConnect = 8194;//与服务器建立连接
    int StateInitDone = 8195;//初始化完成
    int StateJoin = 8196;//聊天室登录成功

    /**
     * Texts pair with codes by name; message_error_connect_kicked has no matching code constant.
     */
    String message_error_send_other = "消息发送失败";
    String message_error_send_no_connect = "消息发送失败 没有连接聊天室";
    String message_error_send_null = "消息发送失败 发送的消息为空";
    String message_error_leave = "退出聊天室异常";
    String message_error_connect = "连接服务器失败";
    String message_error_chat = "聊天室连接失败";
    String message_error_name = "昵称冲突";
    String message_error_roomid_notfound = "聊天室未找到";

    String message_error_close_on_error = "聊天室异常断开";
    String message_error_init_auth = "认证失败 ";
    String message_error_init_network = "网络连接失败";
    String message_error_init_other = "内部错误";
    String message_error_init_roomid = "聊天室ID为空";
    String message_error_connect_kicked = "聊天室断开连接 长时间处于空闲状态";

    String message_state_init_done = "初始化完成";
    String message_state_connect = "与服务器建立连接";
    String message_state_reconnect = "与服务器重新连接";
    String message_state_join = "聊天室登录成功";

    void init(String roomId, String nickname);

    void setMaxStanzas(int maxStanzas);

    void connect();

    boolean isJoin();

    void send(String message);

    void destroy();

    void setOnInfoListener(OnInfoListener onInfoListener);

    void setOnErrorListener(OnErrorListener onErrorListener);

    void setOnMessageListener(OnMessageListener messageListener);

    interface OnInfoListener {
        void onInfo(int statusCode, String info);
    }

    interface OnErrorListener {
        void onError(int errorCode, String errorMag);
    }

    interface OnMessageListener {
        /**
         * Handlers receive the raw Smack Message, so they read body and sender through Smack's
         * packet API.
         */
        void processMessage(Message message);
    }

}
