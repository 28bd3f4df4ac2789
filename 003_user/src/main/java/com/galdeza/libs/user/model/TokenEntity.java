/*
 * Holds both the upload-token reply and the face-upload reply in one type, with the status fields
 * of ErrorMessage. Each part starts as an empty object, so its getter never returns null unless a
 * parser sets it to null.
 */
package com.galdeza.libs.user.model;

/**
 * The reply of the upload-token request (tokenData) and of the face upload (data.faceUrl).
 */
public class TokenEntity extends ErrorMessage {
    private FaceData data = new FaceData();
    private TokenData tokenData = new TokenData();

    public FaceData getData() {
        return data;
    }

    public TokenData getTokenData() {
        return tokenData;
    }

    public static class FaceData {
        private String faceUrl;

        public String getFaceUrl() {
            return faceUrl;
        }

        /**
         * The only setter: UserUtilTest expects the token-step reply to carry the cached face URL
         * here.
         */
        public void setFaceUrl(String faceUrl) {
            this.faceUrl = faceUrl;
        }
    }

    public static class TokenData {
        private String access_token;

        public String getAccess_token() {
            return access_token;
        }
    }
}
