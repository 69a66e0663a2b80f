/*
 * Shows a Popup in a Robolectric activity and checks it from the same package through its
 * popupWindow and popupView fields. show() fills the title and body views and opens the
 * PopupWindow, updateContents() replaces only the body, and clicking the close button hides the
 * window again.
 */
package com.lansabex.emm.rs.activity.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lansabex.emm.ors.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    @Test
    public void showsInOwnWindowAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Popup popup = new Popup(activity);
        popup.show("Title", "Body");

        // The window is kept here so that its showing state can still be read after the close
        // button has been clicked.
        PopupWindow window = popup.popupWindow;
        assertTrue(popup.isVisible());
        assertTrue(window.isShowing());
        assertEquals("Title", ((TextView) popup.popupView.findViewById(R.id.popupTitle)).getText().toString());
        assertEquals("Body", ((TextView) popup.popupView.findViewById(R.id.contentsView)).getText().toString());
        // The popup's root layout is not in the activity's own view tree, so the popup lives in a
        // separate window and is not added to the activity layout.
        assertNull(activity.findViewById(R.id.popupRootLayout));

        popup.updateContents("More");
        assertEquals("More", ((TextView) popup.popupView.findViewById(R.id.contentsView)).getText().toString());

        popup.popupView.findViewById(R.id.closePopupButton).performClick();
        assertFalse(popup.isVisible());
        assertFalse(window.isShowing());
    }
}
