/*
 * Carries out each account operation by issuing one UserApi request whose result goes to a
 * UserResultCallback wrapping the caller's Callback; the handleSuccess overrides here only add
 * local work and a log line. Login, quick login, registration and third-party login store the
 * returned user data in SharedPreferencesHelper under the user's uid, as a Java-serialized,
 * URL-encoded string. Most calls that act on an existing user read that record back by the same
 * uid to take its token, so a non-empty token is sent only after one of those four calls has
 * stored a record. Face upload chains two requests: an upload token first, then the compressed
 * image.
 */
package com.galdeza.libs.user;

import android.content.Context;
import android.util.Log;

import com.galdeza.libs.user.api.UserApi;
import com.galdeza.libs.user.api.UserResultCallback;
import com.galdeza.libs.user.model.DataEntity;
import com.galdeza.libs.user.model.ErrorMessage;
import com.galdeza.libs.user.model.TokenEntity;
import com.galdeza.libs.user.model.UserData;
import com.galdeza.libs.util.Config;
import com.galdeza.libs.util.SharedPreferencesHelper;
import com.galdeza.libs.util.UUIDUtils;
import com.galdeza.libs.util.data.network.Callback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UserServiceImpl implements IUserService {
    private Context context;
    private SharedPreferencesHelper preferences;

    /**
     * Builds a fresh instance on every call, taking the context from Config.getContext() at that
     * moment; no instance field survives between calls, so persisted state lives only in the
     * preferences and in the static cachedFaceUrl.
     */
    protected static UserServiceImpl getInstance() {
        return new UserServiceImpl(Config.getContext());
    }

    private UserServiceImpl(Context context) {
        this.context = context;
        this.preferences = SharedPreferencesHelper.getInstance(context);
    }

    @Override
    public void thirdPartyLogin(int type, String openId, String accessToken, String refreshToken, String nickName, String faceUrl, String gender, Callback callback) {
        // The device id from UUIDUtils.getUUID and the literal "a", which every UserApi call in
        // this class receives, are added to the caller's arguments.
        UserApi.loginThirdParty(type, openId, accessToken, refreshToken, nickName, faceUrl, UUIDUtils.getUUID(context), gender, "a", new UserResultCallback<UserData>(callback) {
            @Override
            public void handleSuccess(UserData result) {
                // Stores the returned user under its uid so later token-bearing calls for that uid
                // can find it; an earlier record for the same uid is replaced.
                saveUserData(result.getData().getUid(), result);
                logSuccess();
            }
        });
    }

    @Override
    public void sendMessage(int type, String mobile, Callback callback) {
        // Picks the UserApi endpoint by verification type; a type other than the three constants
        // matches no case, so no request is made and the callback is never used.
        switch (type) {
            case QUICK_LOGIN:
                sendQuickLoginMessage(mobile, callback);
                break;
            case REGISTER_OR_MODIFY_MOBILE:
                sendRegisterMessage(mobile, callback);
                break;
            case RETRIEVE_OR_MODIFY_PASSWORD:
                sendModifyPasswordMessage(mobile, callback);
        }
    }

    private void sendQuickLoginMessage(String mobile, Callback callback) {
        UserApi.sendVerifyCode(mobile, "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void quickLogin(String mobile, String verifyCode, String registerFrom, Callback callback) {
        UserApi.loginQuickly(mobile, verifyCode, UUIDUtils.getUUID(context), registerFrom, "a", new UserResultCallback<UserData>(callback) {
            @Override
            public void handleSuccess(UserData result) {
                saveUserData(result.getData().getUid(), result);
                logSuccess();
            }
        });
    }

    private void sendRegisterMessage(String mobile, Callback callback) {
        UserApi.sendVerifyCodeForUnregistered(mobile, "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void register(String userName, String password, String mobile, String verifyCode, String registerFrom, Callback callback) {
        UserApi.register(userName, password, mobile, verifyCode, UUIDUtils.getUUID(context), registerFrom, "a", new UserResultCallback<UserData>(callback) {
            @Override
            public void handleSuccess(UserData result) {
                saveUserData(result.getData().getUid(), result);
                logSuccess();
            }
        });
    }


    @Override
    public void login(String userName, String password, String clientId, Callback callback) {
        UserApi.login(userName, password, UUIDUtils.getUUID(context), clientId, "a", new UserResultCallback<UserData>(callback) {
            @Override
            public void handleSuccess(UserData result) {
                saveUserData(result.getData().getUid(), result);
                logSuccess();
            }
        });
    }

    private void sendModifyPasswordMessage(String mobile, Callback callback) {
        UserApi.sendVerifyCodeForRegistered(mobile, "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void updateUserExtInfo(String userId, String extInfo, Callback callback) {
        // getStoredToken yields "" when no readable record exists for userId, and the request is
        // still sent with that empty token.
        UserApi.updateUserExtInfo(userId, extInfo, getStoredToken(userId), "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void updateMobile(String userId, String mobile, String verifyCode, Callback callback) {
        UserApi.updateMobileById(userId, mobile, verifyCode, "a", getStoredToken(userId), new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void modifyPwdWithMob(String userId, String mobile, String password, Callback callback) {
        // Unlike the other calls that change an existing user, this one sends no stored token.
        UserApi.updatePwdByMobile(userId, mobile, password, "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    /**
     * Face URL from the most recent successful upload, kept static so it outlives the short-lived
     * instances from getInstance; it starts as "" and is written only in uploadCompressedFace.
     */
    private static String cachedFaceUrl = "";

    private void uploadCompressedFace(final String userId, final File src, final String accessToken, final Callback callback) {
        // The suffix is appended straight to the full source path, so "/x/face.jpg" gives
        // "/x/face.jpgcompressPic.png" beside the original.
        final String compressPath = src.getPath().concat("compressPic.png");
        String destination = ImageCompressor.compress(src.getPath(), compressPath, 30);
        File file = new File(destination);
        // 压缩失败时上传原图
        UserApi.updateUserFace(userId, file.exists() ? file : src, "a", getStoredToken(userId), accessToken, new UserResultCallback<TokenEntity>(callback) {
            @Override
            public void handleSuccess(TokenEntity result) {
                // Kept for the next uploadFace call, which copies it into that call's token
                // result.
                cachedFaceUrl = result.getData().getFaceUrl();
                logSuccess();
            }
        });
    }

    @Override
    public void uploadFace(String userId, String appKey, File face, Callback callback) {
        // The extra arguments ride in the callback as extraArgs in the order userId, "a", stored
        // token, face, so index 0 is the user id and index 3 the file read below.
        UserApi.requestToken(appKey, new UserResultCallback<TokenEntity>(callback, userId, "a", getStoredToken(userId), face) {
            @Override
            public void handleSuccess(TokenEntity result) {
                // Writes the URL left by the previous successful upload into this token result;
                // the URL of the upload being started reaches cachedFaceUrl only after
                // uploadCompressedFace succeeds.
                result.getData().setFaceUrl(cachedFaceUrl);
                // The upload starts only once the token request has succeeded, and uses the access
                // token from its result.
                uploadCompressedFace((String) extraArgs[0], (File) extraArgs[3], result.getTokenData().getAccess_token(), callback);
            }
        });
    }

    @Override
    public void queryUserInfo(String userId, String key, Callback callback) {
        UserApi.readUserById(userId, key, "a", getStoredToken(userId), new UserResultCallback<UserData>(callback) {
            @Override
            public void handleSuccess(UserData result) {
                logSuccess();
            }
        });
    }

    @Override
    public void modifyUserInfo(String userId, String key, String value, Callback callback) {
        UserApi.updateUserById(userId, key, value, "a", getStoredToken(userId), new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void feedback(String userId, String content, Callback callback) {
        UserApi.reportUser(userId, content, "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    @Override
    public void bindThird(String userId, int type, String openId, Callback callback) {
        UserApi.bindThirdParty(userId, type, openId, getStoredToken(userId), "a", new UserResultCallback<ErrorMessage>(callback) {
            @Override
            public void handleSuccess(ErrorMessage result) {
                logSuccess();
            }
        });
    }

    private void logSuccess() {
        Log.i("GaldeZaUserSDK", "SUCCESS");
    }

    /**
     * Returns "" rather than null when no record deserializes for uid or the record has no token,
     * so callers always pass a non-null token string.
     */
    private String getStoredToken(String uid) {
        DataEntity data = loadDataEntity(uid);
        if (null != data && null != data.getToken())
            return data.getToken();
        else
            return "";
    }

    /**
     * Serialization or storage failures are only logged, and success handling goes on, leaving no
     * new record for uid.
     */
    private void saveUserData(String uid, UserData userData) {
        try {
            preferences.setValue(uid, serialize(userData.getData()));
        } catch (Exception e) {
            Log.e("GaldeZaUserSDK", "", e);
        }
    }

    /**
     * Returns null when deserialize fails, for example when nothing readable is stored under uid.
     */
    private DataEntity loadDataEntity(String uid) {
        return (DataEntity) deserialize(preferences.getValue(uid));
    }

    /**
     * Encodes an object for the string-based preference store: Java serialization bytes, then one
     * char per byte, then URL encoding.
     */
    private String serialize(Object object) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // ISO-8859-1 maps each byte 0 to 255 to the char with the same value, so no byte is lost;
        // byte 0xE9 becomes 'é'.
        String serStr = baos.toString("ISO-8859-1");
        // URL encoding turns those chars into plain ASCII, so 'é' is stored as "%C3%A9" via its
        // UTF-8 bytes.
        serStr = URLEncoder.encode(serStr, "UTF-8");
        oos.close();
        baos.close();
        return serStr;
    }

    /**
     * Reverses serialize step by step; any failure, including a null or malformed string, is
     * printed and yields null instead of throwing.
     */
    private Object deserialize(String str) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        Object obj = null;
        try {
            String redStr = URLDecoder.decode(str, "UTF-8");
            // After "%C3%A9" is decoded back to 'é', getBytes with ISO-8859-1 restores byte 0xE9;
            // decoding must come first or the percent escapes would be read as serialized bytes.
            bais = new ByteArrayInputStream(redStr.getBytes("ISO-8859-1"));
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            try {
                if (ois != null)
                    ois.close();
                if (bais != null)
                    bais.close();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return obj;
    }

}
