/*
 * Bean sending a CURRNETTIMEMILLIS string under that key.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonRTT
{
    public String CURRNETTIMEMILLIS;


    public SendJsonRTT(String currnettimemillis)
    {
        this.CURRNETTIMEMILLIS = currnettimemillis;
    }
}
