/*
 * Gson target for a received object with one AESKEY string, null when that key is absent.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonAESKey
{
    public String AESKEY;


    public String getAESKEY()
    {
        return AESKEY;
    }
}
