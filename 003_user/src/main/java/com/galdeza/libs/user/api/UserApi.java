/*
 * Wraps the user-account HTTP endpoints as static fire-and-forget calls, each of which builds a
 * fresh string map of form fields, posts it and delivers the parsed reply (TokenEntity,
 * ErrorMessage or UserData) to the caller's GenericsCallback. Every method except updateUserFace
 * puts the application id from Config first and then sends the map through HttpUtils.doPostAsyn to
 * one of the URL constants. updateUserFace instead builds a multipart request with OkHttpUtils and
 * attaches a file. No state is shared between calls, so methods can be invoked in any order and
 * from any caller without coordination.
 */
package com.galdeza.libs.user.api;

import com.galdeza.libs.user.model.ErrorMessage;
import com.galdeza.libs.user.model.TokenEntity;
import com.galdeza.libs.user.model.UserData;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.HttpUtils;
import com.galdeza.libs.util.data.okhttpUtil.OkHttpUtils;
import com.galdeza.libs.util.data.okhttpUtil.callback.GenericsCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserApi {

    /**
     * Every URL constant below is this base plus a path, so changing it moves all endpoints at
     * once; the constants are protected and static so subclasses can reuse them.
     */
    protected final static String API_DOMAIN = "https://api.service.example/open/api2/";
    protected final static String URL_USER_LOGIN_IN3RD = API_DOMAIN + "user/loginIn3rd";
    protected final static String URL_TOKEN = API_DOMAIN + "token";
    protected final static String URL_USER_SEND_VERIFY_CODE = API_DOMAIN + "user/sendVerifyCode";
    protected final static String URL_USER_LOGIN_IN_QUICKLY = API_DOMAIN + "user/loginInQuickly";
    protected final static String URL_USER_SEND_VERIFY_CODE_UNREGISTERED = API_DOMAIN + "user/sendVerifyCodeForUnRegistered";
    protected final static String URL_USER_REGISTER = API_DOMAIN + "user/register";
    protected final static String URL_USER_LOGIN = API_DOMAIN + "user/loginIn";
    protected final static String URL_USER_SEND_VERIFY_CODE_REGISTERED = API_DOMAIN + "user/sendVerifyCodeForRegistered";
    protected final static String URL_USER_UPDATEUSEREXTINFO = API_DOMAIN + "user/updateUserExtInfo";
    protected final static String URL_USER_UPDATEMOBILEBYID = API_DOMAIN + "user/updateMobileById";
    protected final static String URL_USER_READUSERBYID = API_DOMAIN + "user/readUserById";
    protected final static String URL_USER_UPDATEUSERBYID = API_DOMAIN + "user/updateUserById";
    protected final static String URL_USER_UPDATEPWDBYMOBILE = API_DOMAIN + "user/updatePwdByMobile";
    protected final static String URL_USER_UPDATEFACEBYID = API_DOMAIN + "user/updateUserFaceById";
    protected final static String URL_USER_REPORT = API_DOMAIN + "user/userReport";
    protected final static String URL_USER_BIND3RD = API_DOMAIN + "user/bind3rd";

    /**
     * Sends the application id and the caller's secret; the reply is parsed as a TokenEntity. The
     * method returns before the request finishes, so the result is only available inside the
     * callback.
     */
    public static void requestToken (String secret, GenericsCallback<TokenEntity> callback){
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId", Config.getAppId());
        builder.put("secret",secret);
        HttpUtils.doPostAsyn(URL_TOKEN,builder,callback);
    }

    /**
     * Sends the same three fields as sendVerifyCode and sendVerifyCodeForUnregistered; only the
     * endpoint differs, so choosing the method is what selects the server-side route.
     */
    public static void sendVerifyCodeForRegistered(String phoneNum, String clientPlat, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("mobile",phoneNum);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_SEND_VERIFY_CODE_REGISTERED,builder,callback);
    }

    /**
     * The extInfo string is passed through unchanged, so any structure inside it must be encoded
     * by the caller.
     */
    public static void updateUserExtInfo(String uid, String extInfo, String token, String clientPlat, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("uid",uid);
        builder.put("extInfo",extInfo);
        builder.put("token",token);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_UPDATEUSEREXTINFO,builder,callback);
    }

    /**
     * Identifies the account by uid plus token and carries the new mobile with its verification
     * code in the same request; the reply only carries an ErrorMessage.
     */
    public static void updateMobileById(String uid, String mobile, String verificationCode, String clientPlat, String token, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("uid",uid);
        builder.put("mobile",mobile);
        builder.put("verificationCode",verificationCode);
        builder.put("clientPlat",clientPlat);
        builder.put("token",token);
        HttpUtils.doPostAsyn(URL_USER_UPDATEMOBILEBYID,builder,callback);
    }

    /**
     * Unlike the other update methods this sends neither uid nor token; the account is identified
     * only by mobile and verificationCode.
     */
    public static void updatePwdByMobile(String mobile, String verificationCode, String newPwd, String clientPlat,  GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("mobile",mobile);
        builder.put("verificationCode",verificationCode);
        builder.put("newPwd",newPwd);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_UPDATEPWDBYMOBILE,builder,callback);
    }

    /**
     * This is the only method that sends no appId and adds access_token; the reply is parsed as a
     * TokenEntity rather than an ErrorMessage. filePath is dereferenced for its name before the
     * request is built, so a null file throws here instead of reaching the callback.
     */
    public static void updateUserFace(String uid, File filePath, String clientPlat, String token, String access_token, GenericsCallback<TokenEntity> callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("uid",uid);
        params.put("clientPlat",clientPlat);
        params.put("token",token);
        params.put("access_token",access_token);
        // The params map becomes plain form fields next to a file part named "face", whose file
        // name comes from File.getName(); execute hands the outcome to the same callback.
        OkHttpUtils.post()
                      .url(URL_USER_UPDATEFACEBYID)
                      .params(params)
                      .addFile("face", filePath.getName(), filePath)
                      .build()
                      .execute(callback);
    }

    /**
     * Sends both uid and srcUid with the token; the reply is parsed as a UserData.
     */
    public static void readUserById(String uid, String srcUid, String clientPlat, String token, GenericsCallback<UserData> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("uid",uid);
        builder.put("srcUid",srcUid);
        builder.put("clientPlat",clientPlat);
        builder.put("token",token);
        HttpUtils.doPostAsyn(URL_USER_READUSERBYID,builder,callback);
    }

    /**
     * type and value are sent as raw strings, so the caller must supply values in the form the
     * server expects for the chosen type.
     */
    public static void updateUserById(String uid, String type, String value, String clientPlat, String token, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("uid",uid);
        builder.put("type",type);
        builder.put("value",value);
        builder.put("clientPlat",clientPlat);
        builder.put("token",token);
        HttpUtils.doPostAsyn(URL_USER_UPDATEUSERBYID,builder,callback);
    }

    /**
     * Sends no uid or token, only the target id and the message text.
     */
    public static void reportUser(String id, String msg, String clientPlat, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("id",id);
        builder.put("msg",msg);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_REPORT,builder,callback);
    }

    /**
     * The map holds only strings, so the int platform code is converted with String.valueOf, e.g.
     * 3 becomes "3".
     */
    public static void bindThirdParty(String uid, int thirdPartyPlat, String thirdPartyId, String token, String clientPlat, GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("uid",uid);
        builder.put("thirdPartyPlat",String.valueOf(thirdPartyPlat));
        builder.put("thirdPartyId",thirdPartyId);
        builder.put("token",token);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_BIND3RD,builder,callback);
    }

    /**
     * All profile fields are sent as given and missing ones are stored as null map values; the
     * reply is parsed as a UserData.
     */
    public static void loginThirdParty(int thirdPartyPlat, String thirdPartyId, String nickName, String gender, String location, String faceUrl, String uuid, String frmId, String clientPlat, GenericsCallback<UserData> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("thirdPartyPlat",String.valueOf(thirdPartyPlat));
        builder.put("thirdPartyId",thirdPartyId);
        builder.put("nickName",nickName);
        builder.put("gender",gender);
        builder.put("location",location);
        builder.put("faceUrl",faceUrl);
        builder.put("uuid",uuid);
        builder.put("frmId",frmId);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_LOGIN_IN3RD,builder,callback);
    }

    /**
     * The phone number goes under the key "mobile" here, while the login methods send it under
     * "userName".
     */
    public static void sendVerifyCode(String phoneNum, String clientPlat,GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("mobile",phoneNum);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_SEND_VERIFY_CODE,builder,callback);
    }

    /**
     * The phone number is sent as "userName" together with a verification code instead of a
     * password.
     */
    public static void loginQuickly(String phoneNum, String verificationCode, String uuid, String frmId, String clientPlat,GenericsCallback<UserData> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("userName",phoneNum);
        builder.put("verificationCode",verificationCode);
        builder.put("uuid",uuid);
        builder.put("frmId",frmId);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_LOGIN_IN_QUICKLY,builder,callback);
    }

    public static void sendVerifyCodeForUnregistered(String phoneNum, String clientPlat,GenericsCallback<ErrorMessage> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("mobile",phoneNum);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_SEND_VERIFY_CODE_UNREGISTERED,builder,callback);
    }

    /**
     * Combines the login fields (userName, pwd, uuid, frmId) with verificationCode and
     * invitationCode in one request.
     */
    public static void register(String phoneNum, String loginPwd, String verificationCode, String invitationCode, String uuid, String frmId, String clientPlat,GenericsCallback<UserData> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("userName",phoneNum);
        builder.put("pwd",loginPwd);
        builder.put("verificationCode",verificationCode);
        builder.put("invitationCode",invitationCode);
        builder.put("uuid",uuid);
        builder.put("frmId",frmId);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_REGISTER,builder,callback);
    }

    /**
     * Same fields as register minus the two codes; the reply is parsed as a UserData.
     */
    public static void login(String phoneNum, String loginPwd, String uuid, String frmId, String clientPlat,GenericsCallback<UserData> callback) {
        Map<String,String> builder = new HashMap<String, String>();
        builder.put("appId",Config.getAppId());
        builder.put("userName",phoneNum);
        builder.put("pwd",loginPwd);
        builder.put("uuid",uuid);
        builder.put("frmId",frmId);
        builder.put("clientPlat",clientPlat);
        HttpUtils.doPostAsyn(URL_USER_LOGIN,builder,callback);
    }
}
