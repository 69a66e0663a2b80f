/*
 * Bean for the type 20 screen packet, holding the JPEG byte count and the scaled frame width and
 * height as strings.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonScreenInfo
{
    public String SIZE;
    public String WIDTH;
    public String HEIGHT;


    public SendJsonScreenInfo(String size, String width, String height)
    {
        this.SIZE = size;
        this.WIDTH = width;
        this.HEIGHT = height;
    }
}
