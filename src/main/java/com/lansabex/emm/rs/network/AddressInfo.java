/*
 * Holds one relay entry: its region name and code, the host address, and two ports, one for the
 * session and one for file transfer. The fields are public, and only address and ports have
 * getters.
 */
package com.lansabex.emm.rs.network;

public class AddressInfo
{
    public String region;
    public String regionCode;
    public String address;
    public int port;
    public int filePort;


    public AddressInfo(String region, String regionCode, String address, int port, int filePort)
    {
        this.region = region;
        this.regionCode = regionCode;
        this.address = address;
        this.port = port;
        this.filePort = filePort;
    }


    public String getAddress()
    {
        return address;
    }


    public int getPort()
    {
        return port;
    }


    public int getFilePort()
    {
        return filePort;
    }
}
