/*
 * Gson target for a received touch event. ACTION, X and Y arrive as strings, so the coordinates
 * need parsing.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonTouch
{
    public String ACTION;
    public String X;
    public String Y;


    public String getACTION()
    {
        return ACTION;
    }


    public String getX()
    {
        return X;
    }


    public String getY()
    {
        return Y;
    }
}
