/*
 * Holds four visibility flags as ints rather than booleans, so any value is stored as given and an
 * unset flag reads 0; the contact flag has a setter but no getter.
 */
package com.ellatra.yupooj.model;

public class Perms
{
    private int ispublic;

    private int iscontact;

    private int isfriends;

    private int isfamily;

    public int getIspublic()
    {
        return ispublic;
    }

    public void setIspublic(int ispublic)
    {
        this.ispublic = ispublic;
    }

    public void setIscontact(int iscontact)
    {
        this.iscontact = iscontact;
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
}
