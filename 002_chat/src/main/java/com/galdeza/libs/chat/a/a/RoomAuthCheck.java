/*
 * Posts a room auth check to the chat service without blocking; the caller gets the outcome only
 * through the callback, typed as ErrorMessage.
 */
package com.galdeza.libs.chat.a.a;

import com.galdeza.libs.chat.model.ErrorMessage;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.HttpUtils;
import com.galdeza.libs.util.data.okhttpUtil.callback.GenericsCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 接口描述  房间认证
 */
public class RoomAuthCheck {

    public static void checkRoomAuth(String roomId,GenericsCallback<ErrorMessage> genericsCallback) {
        String url = "https://api.chatvendor.example/open/api2/interacitve_chat/ChatM3/chat/roomAuthCheck";
        Map<String, String> params = new HashMap<String, String>();
        // The room id goes under the key id; a null roomId is put as is, since HashMap accepts
        // null values.
        params.put("id",roomId);
        params.put("appId", Config.getAppId());
        HttpUtils.doPostAsyn(url,params,genericsCallback);
    }

}
