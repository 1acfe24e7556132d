/*
 * Holds one comment's id, author details, creation time and text as plain strings.
 */
package com.ellatra.yupooj.model;

public class Comment
{
    /**
     * Ids are strings, so no numeric range applies.
     */
    private String id;

    private String authorId;

    private String authorname;

    private String authoricon;

    /**
     * The creation time is kept as the raw string; nothing here parses it or checks its form.
     */
    private String datecreate;

    private String content;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getAuthorId()
    {
        return authorId;
    }

    public void setAuthorId(String authorId)
    {
        this.authorId = authorId;
    }

    public void setAuthorname(String authorname)
    {
        this.authorname = authorname;
    }

    public void setAuthoricon(String authoricon)
    {
        this.authoricon = authoricon;
    }

    public void setDatecreate(String datecreate)
    {
        this.datecreate = datecreate;
    }

    public String getContent()
    {
        return content;
    }

    public void setContent(String content)
    {
        this.content = content;
    }
}
