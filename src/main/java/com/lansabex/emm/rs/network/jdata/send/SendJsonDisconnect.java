/*
 * Bean for the type 4 disconnect packet. The numeric code travels as a string next to MSG and
 * VERIFYSEQ.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonDisconnect
{
    public String CODE;
    public String MSG;
    public String VERIFYSEQ;


    public SendJsonDisconnect(String code, String msg, String verifyseq)
    {
        this.CODE = code;
        this.MSG = msg;
        this.VERIFYSEQ = verifyseq;
    }
}
