/*
 * Gson target for a received key event. ACTION and KEYCODE arrive as strings and are parsed
 * elsewhere.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonKey
{
    public String ACTION;
    public String KEYCODE;


    public String getACTION()
    {
        return ACTION;
    }


    public String getKEYCODE()
    {
        return KEYCODE;
    }
}
