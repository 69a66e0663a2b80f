/*
 * Forwards each decoded touch or key event straight to the InputHandler returned by createInstance
 * for the stored context. No state is kept between events apart from that context.
 */
package com.lansabex.emm.rs.network.tranceiver;

import android.content.Context;

import com.lansabex.emm.rs.input.InputHandler;
import com.lansabex.emm.rs.network.ConnectionManager;

/**
 * Takes the helper's touch (40) and key (41) packets, decoded by ConnectionListener, and hands them
 * to InputHandler.
 */
public class EventTranceiver
{
    public static final String TAG = "ERS_" + EventTranceiver.class.getSimpleName();
    public final Context context;


    public EventTranceiver(final Context context, final ConnectionManager connectionManager)
    {
        this.context = context;
    }


    public void onTouch(final int action, final int x, final int y)
    {
        // Action and coordinates are passed exactly as received, with no scaling here.
        InputHandler.createInstance(context).injectTouch(action, x, y);
    }


    public void onKey(final int action, final int keyCode)
    {
        InputHandler.createInstance(context).injectKey(action, keyCode);
    }
}
