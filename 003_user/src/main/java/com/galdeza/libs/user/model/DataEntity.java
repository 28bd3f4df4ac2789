/*
 * Holds one user's profile fields behind getters only. UserUtilTest shows them filled from the
 * data object of a login reply, for example uid "u0" and token "t0".
 */
package com.galdeza.libs.user.model;

import java.io.Serializable;

/**
 * A user as the service returns it. Kept serialized in preferences after a login.
 */
public class DataEntity implements Serializable {
    /**
     * Fixed, so stored copies still deserialize after a field is added (the new field stays null).
     * Renaming a field loses its stored value, and changing its type makes stored copies fail to
     * load.
     */
    private static final long serialVersionUID = 1L;

    private String uid;
    /**
     * UserUtilTest expects this value as the token field of later calls made for the same uid.
     */
    private String token;
    private String userName;
    private String nickName;
    private String mobile;
    private String gender;
    private String location;
    private String faceUrl;
    private String extInfo;

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getGender() {
        return gender;
    }

    public String getLocation() {
        return location;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getExtInfo() {
        return extInfo;
    }
}
