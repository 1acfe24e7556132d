/*
 * Holds a photo's four counters as ints; each reads 0 until set, and only the view count has a
 * getter.
 */
package com.ellatra.yupooj.model;

public class Statistics
{
    private int comments;

    private int views;

    private int notes;

    private int favorites;

    public void setComments(int comments)
    {
        this.comments = comments;
    }

    public int getViews()
    {
        return views;
    }

    public void setViews(int views)
    {
        this.views = views;
    }

    public void setNotes(int notes)
    {
        this.notes = notes;
    }

    public void setFavorites(int favorites)
    {
        this.favorites = favorites;
    }
}
