/*
 * Gson target for a received disconnect with one CODE string, null when absent.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonDisconnect
{
    public String CODE;


    public String getCODE()
    {
        return CODE;
    }
}
