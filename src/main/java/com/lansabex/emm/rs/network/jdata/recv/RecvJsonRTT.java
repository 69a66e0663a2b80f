/*
 * Gson target holding the CURRNETTIMEMILLIS string exactly as the key is spelled.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonRTT
{
    public String CURRNETTIMEMILLIS;


    public String getCURRNETTIMEMILLIS()
    {
        return CURRNETTIMEMILLIS;
    }
}
