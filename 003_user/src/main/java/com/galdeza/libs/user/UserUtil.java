/*
 * Exposes every IUserService operation as a static method that forwards its arguments unchanged to
 * a new UserServiceImpl from getInstance(). UserServiceImpl's only constructor is private and
 * getInstance is protected, so code outside this package reaches the service through these
 * methods. Because each call builds its own instance, calls share nothing beyond the preferences
 * store and UserServiceImpl's static face URL cache, and results arrive only through the Callback
 * passed in.
 */
package com.galdeza.libs.user;

import com.galdeza.libs.util.data.network.Callback;

import java.io.File;

public class UserUtil {

    /**
     * On success the returned user data is saved under its uid, which later token-bearing calls
     * depend on.
     */
    public static void thirdPartyLogin(int type, String openId, String accessToken, String refreshToken,
                                       String nickName, String faceUrl, String gender, Callback callback) {
        UserServiceImpl.getInstance().thirdPartyLogin(type, openId, accessToken, refreshToken,
                nickName, faceUrl, gender, callback);
    }


    /**
     * type must be QUICK_LOGIN, REGISTER_OR_MODIFY_MOBILE or RETRIEVE_OR_MODIFY_PASSWORD; any
     * other value sends nothing.
     */
    public static void sendMessage(int type, String mobile, Callback callback) {
        UserServiceImpl.getInstance().sendMessage(type, mobile, callback);
    }


    public static void quickLogin(String mobile, String verifyCode, String registerFrom, Callback callback) {
        UserServiceImpl.getInstance().quickLogin(mobile, verifyCode, registerFrom, callback);
    }


    public static void register(String userName, String password, String mobile, String verifyCode, String registerFrom, Callback callback) {
        UserServiceImpl.getInstance().register(userName, password, mobile, verifyCode, registerFrom, callback);
    }


    public static void login(String userName, String password, String clientId, Callback callback) {
        UserServiceImpl.getInstance().login(userName, password, clientId, callback);
    }


    public static void updateUserExtInfo(String userId, String extInfo, Callback callback) {
        UserServiceImpl.getInstance().updateUserExtInfo(userId, extInfo, callback);
    }


    public static void updateMobile(String userId, String mobile, String verifyCode, Callback callback) {
        UserServiceImpl.getInstance().updateMobile(userId, mobile, verifyCode, callback);
    }


    public static void modifyPwdWithMob(String userId, String mobile, String password, Callback callback) {
        UserServiceImpl.getInstance().modifyPwdWithMob(userId, mobile, password, callback);
    }


    /**
     * Runs two requests in sequence: an upload token for appKey, then the face upload, which
     * starts only after the token request succeeds.
     */
    public static void uploadFace(String userId, String appKey, File face, Callback callback) {
        UserServiceImpl.getInstance().uploadFace(userId, appKey, face, callback);
    }


    public static void queryUserInfo(String userId, String key, Callback callback) {
        UserServiceImpl.getInstance().queryUserInfo(userId, key, callback);
    }


    public static void modifyUserInfo(String userId, String key, String value, Callback callback) {
        UserServiceImpl.getInstance().modifyUserInfo(userId, key, value, callback);
    }


    public static void feedback(String userId, String content, Callback callback) {
        UserServiceImpl.getInstance().feedback(userId, content, callback);
    }


    /**
     * Sends the token stored for userId, which is empty unless a login, registration or
     * third-party login stored a record for that user.
     */
    public static void bindThird(String userId, int type, String openId, Callback callback) {
        UserServiceImpl.getInstance().bindThird(userId, type, openId, callback);
    }
}
