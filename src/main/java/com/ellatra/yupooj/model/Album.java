/*
 * Holds one album's fields as plain state with no checks; values come in through the setters, and
 * only some of them have getters.
 */
package com.ellatra.yupooj.model;

public class Album
{
    private String id;

    private String ownerId;

    private String ownerName;

    private String ownerNick;

    /**
     * Defaults to 0 until set.
     */
    private int photosNum;

    /**
     * Title and description are stored as given, null included.
     */
    private String title;

    private String description;

    private String coverId;

    /**
     * The cover picture is kept as separate pieces named like Photo's bucket, key, host, dir and
     * filename; this class does not join them into an address.
     */
    private String coverBucket;

    private String coverKey;

    private String coverHost;

    private String coverDir;

    private String coverFilename;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    public void setOwnerName(String ownerName)
    {
        this.ownerName = ownerName;
    }

    public void setOwnerNick(String ownerNick)
    {
        this.ownerNick = ownerNick;
    }

    public int getPhotosNum()
    {
        return photosNum;
    }

    public void setPhotosNum(int photosNum)
    {
        this.photosNum = photosNum;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getCoverId()
    {
        return coverId;
    }

    public void setCoverId(String coverId)
    {
        this.coverId = coverId;
    }

    public void setCoverBucket(String coverBucket)
    {
        this.coverBucket = coverBucket;
    }

    public void setCoverKey(String coverKey)
    {
        this.coverKey = coverKey;
    }

    public void setCoverHost(String coverHost)
    {
        this.coverHost = coverHost;
    }

    public void setCoverDir(String coverDir)
    {
        this.coverDir = coverDir;
    }

    public void setCoverFilename(String coverFilename)
    {
        this.coverFilename = coverFilename;
    }
}
