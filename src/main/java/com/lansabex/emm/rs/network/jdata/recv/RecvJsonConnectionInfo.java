/*
 * Gson target for received connection info. CLIENTVER, REQAGENTVER, SUPPORTZIP and DOWNPATHLENGTH
 * all stay strings, so any number must be parsed by the caller, and an absent key stays null.
 */
package com.lansabex.emm.rs.network.jdata.recv;

public class RecvJsonConnectionInfo
{
    public String CLIENTVER;
    public String REQAGENTVER;
    public String SUPPORTZIP;
    public String DOWNPATHLENGTH;


    public String getCLIENTVER()
    {
        return CLIENTVER;
    }


    public String getREQAGENTVER()
    {
        return REQAGENTVER;
    }


    public String getSUPPORTZIP()
    {
        return SUPPORTZIP;
    }


    public String getDOWNPATHLENGTH()
    {
        return DOWNPATHLENGTH;
    }
}
