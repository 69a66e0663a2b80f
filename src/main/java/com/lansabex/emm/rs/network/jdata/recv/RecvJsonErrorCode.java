/*
 * Gson target for a received error with one CODE string, null when absent.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonErrorCode
{
    public String CODE;


    public String getCODE()
    {
        return CODE;
    }
}
