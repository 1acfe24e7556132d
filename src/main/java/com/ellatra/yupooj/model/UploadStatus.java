/*
 * Holds one user's upload limits and usage; the three sizes are longs, so values past the int
 * range fit, and they read 0 until set.
 */
package com.ellatra.yupooj.model;

public class UploadStatus
{
    private String userId;

    private String userName;

    /**
     * Nothing here computes the remaining allowance or checks that the used amount is within the
     * maximum.
     */
    private long bandWidthMax;

    private long bandWidthUsed;

    private long fileSizeMax;

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public long getBandWidthMax()
    {
        return bandWidthMax;
    }

    public void setBandWidthMax(long bandWidthMax)
    {
        this.bandWidthMax = bandWidthMax;
    }

    public long getBandWidthUsed()
    {
        return bandWidthUsed;
    }

    public void setBandWidthUsed(long bandWidthUsed)
    {
        this.bandWidthUsed = bandWidthUsed;
    }

    public long getFileSizeMax()
    {
        return fileSizeMax;
    }

    public void setFileSizeMax(long fileSizeMax)
    {
        this.fileSizeMax = fileSizeMax;
    }
}
