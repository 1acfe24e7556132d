/*
 * Adds two int relationship flags to User's fields; both read 0 until set, and any int is
 * accepted.
 */
package com.ellatra.yupooj.model;

public class Contact extends User
{
    private int isFriend;

    private int isFamily;

    public int getIsFriend()
    {
        return isFriend;
    }

    public void setIsFriend(int isFriend)
    {
        this.isFriend = isFriend;
    }

    public int getIsFamily()
    {
        return isFamily;
    }

    public void setIsFamily(int isFamily)
    {
        this.isFamily = isFamily;
    }
}
