/*
 * Bean that serialises to a JSON object with one CODE string.
 */
package com.lansabex.emm.rs.network.jdata.send;

public class SendJsonErrorCode
{
    public String CODE;


    public SendJsonErrorCode(String code)
    {
        this.CODE = code;
    }
}
