package com.lansabex.emm.rs.network;

import static org.junit.Assert.assertTrue;

import com.lansabex.emm.rs.filemanager.FileSender;
import com.lansabex.emm.rs.service.ERSService;

import relay.RelayStub;

/** Test helper: ends what a test started so none of it runs into the next test (they share the statics). */
public class SessionEnd
{
    /** Closes the relay, waits until the app's session threads have ended, then destroys the service. */
    public static void end(RelayStub relay, ERSService service) throws InterruptedException
    {
        if (relay != null)
        {
            relay.close();
        }
        long end = System.currentTimeMillis() + 10000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AsyncRunner")
                || t instanceof PacketReceiver || t instanceof FileSender.FileSendThread))
        {
            assertTrue("session threads still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        service.onDestroy();
        ConnConfig.heartBeatLimit = 15000;
    }
}
