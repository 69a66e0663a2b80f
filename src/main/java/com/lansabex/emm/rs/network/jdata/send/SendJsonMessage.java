/*
 * Bean for the type 6 message packet, holding a TYPE string and MSG text.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonMessage
{
    public String TYPE;
    public String MSG;


    public SendJsonMessage(String type, String msg)
    {
        this.TYPE = type;
        this.MSG = msg;
    }
}
