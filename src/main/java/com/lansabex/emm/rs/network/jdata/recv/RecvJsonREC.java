/*
 * Gson target for a received REC status with one STATUS string.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonREC
{
    public String STATUS;


    public String getSTATUS()
    {
        return STATUS;
    }
}
