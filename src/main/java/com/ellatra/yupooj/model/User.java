/*
 * Holds one account's session token, id, names, icon and vip level; Contact extends it, so every
 * contact has these fields.
 */
package com.ellatra.yupooj.model;

public class User
{
    /**
     * The token is kept as given; Uploader.upload takes such a token as a separate string argument
     * rather than a User.
     */
    private String authToken;

    private String userID;

    private String userName;

    private String nickName;

    private String icon;

    /**
     * vip is an int that reads 0 until set.
     */
    private int vip;

    public String getAuthToken()
    {
        return authToken;
    }

    public void setAuthToken(String authToken)
    {
        this.authToken = authToken;
    }

    public String getUserID()
    {
        return userID;
    }

    public void setUserID(String userID)
    {
        this.userID = userID;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getNickName()
    {
        return nickName;
    }

    public void setNickName(String nickName)
    {
        this.nickName = nickName;
    }

    public void setIcon(String icon)
    {
        this.icon = icon;
    }

    public void setVip(int vip)
    {
        this.vip = vip;
    }
}
