/*
 * Runs the system screen-capture consent dialog once, hands a granted MediaProjection to the
 * running ScreenTranceiver, then closes itself. onCreate starts the request only on a fresh start,
 * so a recreated activity does not ask twice. onActivityResult receives the answer and always ends
 * in finish(). A refusal, a missing result Intent or a missing ScreenTranceiver instance only logs
 * a warning, so no projection is set and no room is joined.
 */
package com.lansabex.emm.rs.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;

import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.network.tranceiver.ScreenTranceiver;

/**
 * Asks for the screen-capture consent (ScreenMode 2). Started by ERSActivityUtil.startMediaProjection
 * with the boolean extra JOIN_ROOM. The granted MediaProjection goes to the running ERSService
 * through its ScreenTranceiver; with JOIN_ROOM the service then joins its saved room.
 */
public class MediaProjectionActivity extends Activity {
    public static final String TAG = "ERS_" + MediaProjectionActivity.class.getSimpleName();
    /**
     * Request code that onActivityResult checks to tell the consent answer apart from any other
     * result.
     */
    public static final int REQUEST_MEDIA_PROJECTION = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreation the consent dialog from the first run is still pending, so it is not
        // launched again.
        if (savedInstanceState == null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_MEDIA_PROJECTION) {
            return;
        }

        ScreenTranceiver screenTranceiver = ScreenTranceiver.getInstance();
        MediaProjection mediaProjection = null;
        // getMediaProjection is asked only with RESULT_OK and a result Intent; otherwise
        // mediaProjection stays null and the warning branch below is taken.
        if (resultCode == RESULT_OK && data != null) {
            MediaProjectionManager manager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
        }

        if (mediaProjection == null || screenTranceiver == null) {
            ERSCommon.Logw(TAG, "screen capture not granted (resultCode = " + resultCode + ") or no service");
        } else {
            // Set before the room join starts, so the service already holds the projection when it
            // joins.
            screenTranceiver.setMediaProjection(mediaProjection);
            if (getIntent().getBooleanExtra("JOIN_ROOM", false)) {
                screenTranceiver.service.startRoomJoin();
            }
        }
        // Reached for every consent result, granted or not, so this screen never stays open after
        // the answer.
        finish();
    }
}
