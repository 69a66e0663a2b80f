/*
 * Shows a modal popup with a title, scrollable message text and one close button, built from the
 * popup layout on an Activity context. show builds a new PopupWindow on the UI thread and replaces
 * any open one; close, scrollBottom and updateContents also post their work to the UI thread,
 * while appendContents, clear and getButtonRect touch the views on the calling thread. popupWindow
 * and popupView are the shared state: show sets both, close or the close button clears them, and
 * isVisible reports whether a window is set. The context must be an Activity, since every
 * UI-thread post casts it.
 */
package com.lansabex.emm.rs.activity.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;
import com.lansabex.emm.rs.util.AsyncRunner;
import com.lansabex.emm.rs.util.CommonUtil;

public class Popup {
    public static final String TAG = "ERS_"+Popup.class.getSimpleName();
    public final Context context;
    /**
     * Last resolved popup size in pixels, after any zero input has been replaced by 90% of the
     * visible frame.
     */
    public int width;
    public int height;
    public View popupView;
    public PopupWindow popupWindow;
    /**
     * Applied to the message text only, and only when non-null.
     */
    public Typeface typeface = null;
    /**
     * Base text size in sp; title and button use 1.2 times it, and a value of 0 or less leaves the
     * layout's own sizes.
     */
    public float textSize = 13.33f;

    public Popup(Context context, Typeface typeface, float textSize) {
        this.context = context;
        this.typeface = typeface;
        this.textSize = textSize;
    }

    /**
     * Keeps the default 13.33 sp size and no typeface.
     */
    public Popup(Context context) {
        this.context = context;
    }

    public void appendContents(String contents) {
        // Runs on the calling thread, so call it from the UI thread and only after show's posted
        // work has created popupView; otherwise it throws.
        final TextView txtMsg = (TextView) popupView.findViewById(R.id.contentsView);
        txtMsg.append(contents);
    }

    public void clear() {
        final TextView txtMsg = (TextView) popupView.findViewById(R.id.contentsView);
        txtMsg.setText("");
    }

    public void close() {
        // Both fields are cleared only when the posted runnable runs, so isVisible can still
        // report true right after close returns.
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                        popupView = null;
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The close button's visible bounds on the screen. Returns null on failure.
     */
    public Rect getButtonRect() {
        try {
            Button btnCloseButton = (Button) popupView.findViewById(R.id.closePopupButton);
            Rect rect = new Rect();
            // Fills rect with the button's visible part in screen coordinates; with no popup
            // shown, popupView is null and the catch below returns null.
            btnCloseButton.getGlobalVisibleRect(rect);
            ERSCommon.Logd(TAG, String.format("ButtonRect : %d,%d,%d,%d", rect.left, rect.top, rect.right, rect.bottom));
            return rect;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Shares the lock with show, but show only posts its work, so this can return false until that
     * runnable has run.
     */
    synchronized public boolean isVisible() {
        return this.popupWindow != null;
    }

    public void scrollBottom() {
        ((Activity)context).runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ScrollView sv = (ScrollView)popupView.findViewById(R.id.contentsScrollView);
                    // The null check covers a layout without the scroll view; a null popupView
                    // throws instead and is logged.
                    if (sv != null) sv.fullScroll(ScrollView.FOCUS_DOWN);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    synchronized public void show(String title, String contents) {
        // Uses the default close label, 90% of the visible frame in both directions and no
        // listener.
        show(title, contents, null, 0, 0, false, null);
    }

    synchronized public void show(String title, String contents, int width, int height, boolean scroll) {
        show(title, contents, null,width,height, scroll, null);
    }

    /**
     * All work is posted to the UI thread; the lock only guards the post, so calls from several
     * threads run in posting order, each newer popup replacing the last.
     */
    synchronized public void show(final String title, final String contents, final String btnText, final int width, final int height,
                                  final boolean scroll, final IPopupClosed listener) {
        try	{
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try	{
                        // Dismisses any open popup first so only one window exists; its listener
                        // is not called.
                        if (Popup.this.popupWindow !=  null)	{
                            Popup.this.popupWindow.dismiss();
                            Popup.this.popupWindow = null;
                            Popup.this.popupView = null;
                        }
                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                        try {
                            Popup.this.popupView = layoutInflater.inflate(R.layout.popup, (ViewGroup)((Activity)context).findViewById(R.id.popupWindow));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        Popup.this.width = width;
                        Popup.this.height = height;

                        Rect rect = new Rect();
                        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
                        ERSCommon.Logd(TAG, "activity rect : "+rect.toString());

                        // A zero dimension means 90% of the visible frame: for a 1080×1920 frame
                        // with width 0 and height 500, the popup becomes 972×500.
                        if (Popup.this.width == 0 || Popup.this.height == 0) {
                            if (Popup.this.width == 0) Popup.this.width = (int)(rect.width() * 0.9);
                            if (Popup.this.height == 0) Popup.this.height = (int)(rect.height() * 0.9);
                        }
                        ERSCommon.Logd(TAG, "popup size : "+Popup.this.width+","+Popup.this.height);

                        // The window covers the whole visible frame; the sized content is centred
                        // inside it by the layout params below.
                        Popup.this.popupWindow = new PopupWindow(popupView,rect.width(),rect.height(),true);

                        RelativeLayout popupRootLayout = (RelativeLayout) popupView.findViewById(R.id.popupRootLayout);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Popup.this.width, Popup.this.height, Gravity.CENTER);
                        popupRootLayout.setLayoutParams(lp);

                        TextView txtTitle = (TextView) popupView.findViewById(R.id.popupTitle);
                        txtTitle.setText(title);
                        if (textSize > 0.0f) {
                            // With the default 13.33 sp, the title is about 16 sp.
                            txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * 1.2));
                        }

                        TextView txtMsg = (TextView) popupView.findViewById(R.id.contentsView);
                        txtMsg.setText(contents);
                        if(Popup.this.typeface != null) txtMsg.setTypeface(typeface);
                        if (textSize > 0.0f) {
                            txtMsg.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                        }

                        Button btnCloseButton = (Button) popupView.findViewById(R.id.closePopupButton);
                        btnCloseButton.setText((btnText != null ? btnText : context.getString(R.string.close)));
                        if (textSize > 0.0f) {
                            btnCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)(textSize * 1.2));
                        }
                        btnCloseButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // onClosing returning false keeps the popup open and skips
                                // onClosed.
                                if (listener != null && !listener.onClosing()) {
                                    return;
                                }
                                ERSCommon.Logd(TAG, "'" + title + "' popup is closed.");
                                // close() or a newer show may already have cleared the window,
                                // hence the check.
                                if (Popup.this.popupWindow != null) {
                                    Popup.this.popupWindow.dismiss();
                                    Popup.this.popupWindow = null;
                                    Popup.this.popupView = null;
                                }
                                if (listener != null) listener.onClosed();
                            }
                        });

                        Popup.this.popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                        if (scroll) {
                            // Waits 300 ms off the UI thread before scrollBottom posts back, so
                            // the scroll runs in a later UI pass than the one that showed the
                            // window.
                            AsyncRunner.start(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        CommonUtil.sleep(300);
                                        scrollBottom();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no popup is shown; unlike appendContents it replaces the text and moves
     * the work to the UI thread. The fields are checked on the caller's thread, so an already
     * posted close can still clear popupView before the runnable reads it, and that failure is
     * logged.
     */
    public void updateContents(final String contents) {
        try {
            if (context == null || this.popupWindow == null || this.popupView == null) {
                return;
            }
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ERSCommon.Logd(TAG, "Update Popup Contents : "+contents);
                        TextView txtMsg = (TextView) Popup.this.popupView.findViewById(R.id.contentsView);
                        txtMsg.setText(contents);
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 팝업창 닫기 이벤트를 정의하기 위한 callback interface
     */
    public interface IPopupClosed {
        /**
         * @return true(닫기), false(닫지 않음)
         */
        boolean onClosing();

        /**
         * Called after the window is dismissed, and only when onClosing returned true.
         */
        void onClosed();
    }

}
