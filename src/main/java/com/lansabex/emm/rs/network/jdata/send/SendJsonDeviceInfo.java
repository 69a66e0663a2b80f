/*
 * Bean that JsonData serialises for the type 3 device-info packet. CommonTranceiver fills it with
 * Build values, the app version and the display's real pixel width and height, all as strings.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonDeviceInfo
{
    public String MODEL;
    public String MANUFACTURER;
    public String OSVERSION;
    public String AGENTVER;
    public String WIDTH;
    public String HEIGHT;


    public SendJsonDeviceInfo(String model, String manufacturer, String osversion, String agentver, String width, String height)
    {
        this.MODEL = model;
        this.MANUFACTURER = manufacturer;
        this.OSVERSION = osversion;
        this.AGENTVER = agentver;
        this.WIDTH = width;
        this.HEIGHT = height;
    }
}
