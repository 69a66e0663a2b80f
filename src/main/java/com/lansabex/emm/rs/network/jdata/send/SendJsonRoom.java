/*
 * Bean for the room packets. FileTranceiver passes a null PUBLICKEY, which Gson then leaves out.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonRoom
{
    public String ROOMNO;
    public String PUBLICKEY;


    public SendJsonRoom(String roomno, String publickey)
    {
        this.ROOMNO = roomno;
        this.PUBLICKEY = publickey;
    }
}
