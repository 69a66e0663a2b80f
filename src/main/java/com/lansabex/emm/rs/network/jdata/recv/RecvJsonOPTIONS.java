/*
 * Gson target for received options with one SCALELEVEL string, null when absent.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonOPTIONS
{
    public String SCALELEVEL;


    public String getSCALELEVEL()
    {
        return SCALELEVEL;
    }
}
