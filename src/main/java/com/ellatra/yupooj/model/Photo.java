/*
 * Holds one photo's metadata: ids, text, storage location pieces, visibility and permission flags
 * as ints, its owner and its statistics. getMedishUrl combines the host, dir and filename pieces
 * into an image address; the other fields are plain state with no checks.
 */
package com.ellatra.yupooj.model;

public class Photo
{
    private String photoid;

    private String title;

    private String description;

    private String bucket;

    private String key;

    private String host;

    private String dir;

    private String filename;

    /**
     * The secret is stored but not used by getMedishUrl.
     */
    private String secret;

    private String originalformat;

    /**
     * License and the is/can flags are ints; unset ones read 0.
     */
    private int license;

    private int isfavorite;

    /**
     * Named isPublic, unlike the lower-case isfriends and isfamily, so its accessors are
     * getIsPublic and setIsPublic.
     */
    private int isPublic;

    private int iscontacts;

    private int isfriends;

    private int isfamily;

    private int cancomment;

    private int canaddmeta;

    /**
     * The posting time stays as a raw string.
     */
    private String posted;

    /**
     * Owner and stat hold references to the given objects, so changes made through those objects
     * show here.
     */
    private User owner;

    private Statistics stat;

    public String getPhotoid()
    {
        return photoid;
    }

    public void setPhotoid(String photoid)
    {
        this.photoid = photoid;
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

    public void setBucket(String bucket)
    {
        this.bucket = bucket;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey(String key)
    {
        this.key = key;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    public void setDir(String dir)
    {
        this.dir = dir;
    }

    public String getFilename()
    {
        return filename;
    }

    public void setFilename(String filename)
    {
        this.filename = filename;
    }

    public void setSecret(String secret)
    {
        this.secret = secret;
    }

    public void setOriginalformat(String originalformat)
    {
        this.originalformat = originalformat;
    }

    public void setLicense(int license)
    {
        this.license = license;
    }

    public int getIsfavorite()
    {
        return isfavorite;
    }

    public void setIsfavorite(int isfavorite)
    {
        this.isfavorite = isfavorite;
    }

    public int getIsPublic()
    {
        return isPublic;
    }

    public void setIsPublic(int isPublic)
    {
        this.isPublic = isPublic;
    }

    public void setIscontacts(int iscontacts)
    {
        this.iscontacts = iscontacts;
    }

    public int getIsfriends()
    {
        return isfriends;
    }

    public void setIsfriends(int isfriends)
    {
        this.isfriends = isfriends;
    }

    public int getIsfamily()
    {
        return isfamily;
    }

    public void setIsfamily(int isfamily)
    {
        this.isfamily = isfamily;
    }

    public void setCancomment(int cancomment)
    {
        this.cancomment = cancomment;
    }

    public void setCanaddmeta(int canaddmeta)
    {
        this.canaddmeta = canaddmeta;
    }

    public void setPosted(String posted)
    {
        this.posted = posted;
    }

    public User getOwner()
    {
        return owner;
    }

    public void setOwner(User owner)
    {
        this.owner = owner;
    }

    public Statistics getStat()
    {
        return stat;
    }

    public void setStat(Statistics stat)
    {
        this.stat = stat;
    }

    /**
     * 中等尺寸图片的地址：http://{host}/{dir}/{filename}_medish.jpg
     */
    public String getMedishUrl()
    {
        return "http://" + host + "/" + dir + "/" + filename + "_medish.jpg";
    }
}
