/*
 * Mutable holder of a login's user id, name, access token, email, login type and package name,
 * with no checking and null for any field not set. LoginFragment gets one from createLoginResult
 * after storing the session, passes its user id to the login tracking and posts it on EventBus
 * under the tag "LoginSuccess".
 */
package com.selrifen.v5.model;

/**
 * The logged-in user handed to the game.
 */
public class GMOUserLoginResult {
    private String userId;
    private String userName;
    private String accessToken;
    private String email;
    private String loginType;
    private String packageName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginType() {
        return loginType;
    }

    public void setLoginType(String loginType) {
        this.loginType = loginType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
