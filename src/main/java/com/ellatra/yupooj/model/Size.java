/*
 * Holds one rendition's label, source, url and pixel size; width and height are ints that read 0
 * until set, and nothing checks that they are positive.
 */
package com.ellatra.yupooj.model;

public class Size
{
    private String label;

    /**
     * Both source and url are kept as given; nothing here relates one to the other.
     */
    private String source;

    private String url;

    private int width;

    private int height;

    public String getLabel()
    {
        return label;
    }

    public void setLabel(String label)
    {
        this.label = label;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public int getWidth()
    {
        return width;
    }

    public void setWidth(int width)
    {
        this.width = width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setHeight(int height)
    {
        this.height = height;
    }
}
