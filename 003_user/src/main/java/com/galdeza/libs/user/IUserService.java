package com.galdeza.libs.user;

import com.galdeza.libs.util.data.network.Callback;

import java.io.File;

/**
 * Contract for the user account calls. Every method is void, so results arrive only through the
 * Callback passed in. The int constants below are result codes. Each is paired by name with a
 * message_* text, for example ERROR_MOBILE with message_error_mobile. Nothing links a pair except
 * the name, so adding a code means adding both the constant and its text.
 */
public interface IUserService {
    //验证类型额外操作枚举
    int QUICK_LOGIN = 0; //快速登录
    /**
     * These are the verification types sendMessage accepts. 0, 1 and 2 select the quick-login,
     * unregistered-number and registered-number code requests. Any other value matches no case:
     * nothing is sent and the callback is never called.
     */
    int REGISTER_OR_MODIFY_MOBILE = 1; //注册或者修改手机
    int RETRIEVE_OR_MODIFY_PASSWORD = 2; //找回或者修改密码

    //返回值
    String message_success = "成功";

    String message_error_param = "请求参数无效";

    String message_error_network = "网络连接失败";

    String message_error_server = "服务器响应结果有误";

    String message_error_third_plat_id = "第三方平台编号无效";

    String message_error_client_plat = "ClientPlat无效";

    String message_error_gender = "性别无效";

    /**
     * The limits quoted in these texts are only stated in the messages: address 120 characters,
     * face URL 255, mail 50, password 6-20, nickname 15 and feedback 1200. The implementation in
     * this package passes values on without checking them.
     */
    String message_error_address = "地址不能超过120个汉字";

    String message_error_face_url = "头像不能超过255位";

    String message_error_nick_name_exist = "该昵称已存在";

    String message_error_other = "其他错误";

    String message_error_mobile = "手机号无效";

    String message_error_message_server = "短信服务异常";

    String message_error_message_server_analysis = "短信服务解析异常";

    String message_error_send_message_to_much = "短信发送次数过多";

    String message_error_send_message_failed = "短信发送失败";

    String message_error_message_other = "消息其他错误";

    String message_error_verfication_code_length = "验证码为6位数字";

    String message_error_verfication_code = "验证码错误";

    String message_error_mobile_exist = "手机号已存在";

    String message_error_user_name = "用户名为手机或或邮箱";

    String message_error_mail = "邮箱不能超过50位";

    String message_error_password_content = "密码为6-20位字母或数字";

    String message_error_mail_exist = "该邮箱已存在";

    String message_error_user_not_found = "未发现此用户";

    String message_error_username_or_password = "用户名或密码错误";

    String message_error_password = "密码错误";

    String message_error_mobile_not_register = "该手机号未注册";

    String message_error_token_invalid ="token已失效";

    String message_error_token_checking = "token验证失败";

    String message_error_operate = "操作失败";

    String message_error_change_nickname_failed = "昵称更改失败";

    String message_error_upload_file_failed = "文件上传失败";

    String message_error_update_face = "头像更新失败";

    String message_error_not_found_record = "未发现记录";

    String message_error_nick_name_length = "昵称不能超过15个汉字";

    String message_error_mail_format = "邮箱格式错误";

    String message_error_change_username_failed = "用户名更改失败";

    String message_error_type_invalid = "type无效";

    String message_feedback_insert_failed = "用户反馈插入失败";

    String message_feedback_length = "内容请控制在1200个字以内";

    String message_error_thirdplat_binded = "第三方账号已绑定，不允许重复绑定";

    String message_error_bind_failed = "第三方账号绑定失败";


    /**
     * The codes are ordered by name, not by value, and the values are not contiguous. 0 and 1
     * stand alone, 8 and 9 are token codes, 1001 and 1002 cover network and server, 40xxx-43xxx
     * cover request and account errors, and 100000-100002 cover SMS sending. Always compare
     * against the constant, never against a position or a range guess.
     */
    int SUCCESS = 0;

    int ERROR_PARAM = 1;

    int ERROR_NETWORK = 1001;

    int ERROR_SERVER = 1002;

    int ERROR_THIRD_PLAT_ID = 41014;

    int ERROR_CLIENT_PLAT = 41005;

    int ERROR_GENDER = 41013;

    int ERROR_ADDRESS = 41015;

    int ERROR_FACE_URL = 41016;

    int ERROR_NICK_NAME_EXIST = 41008;

    int ERROR_OTHER = 40005;

    int ERROR_MOBILE = 41010;

    int ERROR_MESSAGE_SERVER = 43001;

    int ERROR_MESSAGE_SERVER_ANALYSIS = 43002;

    /**
     * The SMS send codes are the only values above 99999.
     */
    int ERROR_SEND_MESSAGE_TO_MUCH = 100001;

    int ERROR_SEND_MESSAGE_FAILED = 100002;

    int ERROR_MESSAGE_OTHER = 100000;

    int ERROR_VERIFICATION_CODE_LENGTH = 41002;

    int ERROR_VERIFICATION_CODE = 41009;

    int ERROR_MOBILE_EXIST = 41006;

    int ERROR_USER_NAME = 41001;

    int ERROR_MAIL = 41003;

    int ERROR_PASSWORD_CONTENT = 41004;

    int ERROR_MAIL_EXIST = 41007;

    int ERROR_USER_NOT_FOUND = 42001;

    int ERROR_USERNAME_OR_PASSWORD = 42002;

    int ERROR_PASSWORD = 42003;

    int ERROR_MOBILE_NOT_REGISTER = 41011;

    /**
     * The token codes are single-digit, next to ERROR_PARAM = 1, not in the 4xxxx range. Code that
     * treats every account error as five digits would miss them.
     */
    int ERROR_TOKEN_INVALID = 8;

    int ERROR_TOKEN_CHECKING = 9;

    int ERROR_OPERATE = 42004;

    int ERROR_CHANGE_NICKNAME_FAILED = 42006;

    int ERROR_UPLOAD_FILE_FAILED = 42007;

    int ERROR_UPDATE_FACE = 42008;

    int ERROR_NOT_FOUND_RECORD = 40002;

    int ERROR_NICK_NAME_LENGTH = 41012;

    int ERROR_MAIL_FORMAT = 41017;

    int ERROR_CHANGE_USERNAME_FAILED = 42005;

    int ERROR_TYPE_INVALID = 41018;

    int ERROR_FEEDBACK_INSERT_FAILED = 42009;

    int ERROR_FEEDBACK_LENGTH = 41019;

    int ERROR_THIRDPLAT_BINDED = 42011;

    int ERROR_BIND_FAILED = 42012;

    /**
     * 注册或者登录第三方账号
     *
     * @param type     第三方平台编号
     * @param openId   OpenId
     * @param nickName 昵称
     * @param faceUrl  头像
     * @param gender   性别
     * @param callback 回调函数
     */
    void thirdPartyLogin(int type, String openId, String accessToken, String refreshToken,
                         String nickName, String faceUrl, String gender, Callback callback);

    /**
     * 发送短信验证码
     *
     * @param type     验证类型
     * @param mobile   手机号
     * @param callback 回调函数
     */
    void sendMessage(int type, String mobile, Callback callback);

    /**
     * 快速登录
     *
     * @param mobile       手机号
     * @param verifyCode   验证码
     * @param registerFrom 注册渠道
     * @param callback     回调函数
     */
    void quickLogin(String mobile, String verifyCode, String registerFrom,
                    Callback callback);

    /**
     * 注册
     *
     * @param userName     用户名
     * @param password     密码
     * @param mobile       手机号
     * @param verifyCode   验证码
     * @param registerFrom 注册渠道
     * @param callback     回调函数
     */
    void register(String userName, String password, String mobile, String verifyCode,
                  String registerFrom,
                  Callback callback);

    /**
     * 登录
     *
     * @param userName 用户名或者手机号码
     * @param password 用户密码
     * @param clientId 客户编号
     * @param callback 回调函数
     */
    void login(String userName, String password, String clientId,
               Callback callback);

    /**
     * 更新用户信息
     *
     * @param userId   用户Id
     * @param extInfo  详细信息
     * @param callback 回调函数
     */
    void updateUserExtInfo(String userId, String extInfo, Callback callback);

    /**
     * 修改手机号
     *
     * @param userId     用户编号
     * @param mobile     手机号
     * @param verifyCode 验证码
     * @param callback   回调函数
     */
    void updateMobile(String userId, String mobile, String verifyCode,
                      Callback callback);

    /**
     * 修改密码（手机）
     *
     * @param userId   用户ID
     * @param mobile   手机号
     * @param password 密码
     * @param callback 回调函数
     */
    void modifyPwdWithMob(String userId, String mobile, String password,
                          Callback callback);

    /**
     * 上传用户头像
     *
     * @param userId   用户ID
     * @param callback 回调函数
     */
    void uploadFace(String userId, String appKey, File file,
                    Callback callback);

    /**
     * 用户信息查询
     *
     * @param userId   用户编号
     * @param callback 回调
     */
    void queryUserInfo(String userId, String key, Callback callback);

    /**
     * 修改用户信息
     *
     * @param userId   用户编号
     * @param key      修改类型
     * @param value    修改的值
     * @param callback 回调
     */
    void modifyUserInfo(String userId, String key, String value,
                        Callback callback);

    /**
     * 用户反馈
     *
     * @param userId   用户ID
     * @param content  内容
     * @param callback 回调
     */
    void feedback(String userId, String content, Callback callback);

    /**
     * 绑定第三方
     *
     * @param userId   用户ID
     * @param type     第三方类型
     * @param openId   openId
     * @param callback 回调
     */
    void bindThird(String userId, int type, String openId,
                   Callback callback);
}
