/*
 * Shows a titled web page in a PopupWindow over an Activity, with a back button for in-page
 * history and a close button. show() records the first URL, then on the UI thread dismisses any
 * earlier popup, inflates the layout and sizes the content panel. It then points the WebView at
 * the URL and shows the window centered. The inner WebViewClient keeps bundled asset pages inside
 * the popup and hands every other link to an external ACTION_VIEW activity. It shows the back
 * button only when the loading page differs from the recorded URL. updateContents, close and
 * isVisible act on the popupWindow, popupView and webView fields that show() fills.
 */
package com.lansabex.emm.rs.activity.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansabex.emm.ors.R;
import com.lansabex.emm.rs.common.ERSCommon;

/**
 * Popup Activity를 위한 PopupWindow 클래스
 */
public class PopupWebView {
    /** 로그 Tag */
    private static final String LOG_TAG = "ERS_" + PopupWebView.class.getSimpleName();

    /** 팝업 윈도우 폭 */
    private int popupWidth = 0;
    /** 팝업 윈도즈 높이 */
    private int popupHeight = 0;
    /** 최초 표시 Url */
    private String url;

    /** PopupWindow 기본 뷰 */
    private View popupView = null;

    /** PopupWindow 컨텍스트 */
    private final Context context;

    /** 팝업 윈도우 */
    private PopupWindow popupWindow = null;

    /** WebView */
    private WebView webView = null;

    /** Back Button */
    private TextView backButton;

    /**
     * PopupWindow Instance Creator
     *
     * @param targetActivity PopupWindow를 표시해야할 대상 Activity
     */
    public PopupWebView(Context targetActivity) {
        // The context must be an Activity: show, updateContents and close all cast it, and a
        // failed cast is caught and printed, so nothing is shown.
        context = targetActivity;
    }

    /**
     * 팝업창 닫는 콜백이 정의된 인터페이스
     */
    public interface IPopupClosed {
        /**
         * 닫기 명령이 내려졌을때 팝업창을 닫을 지 결정한다.
         *
         * @return 닫아야되면 true, 아니면 false
         */
        boolean onClosing();

        /**
         * 팝업창이 닫힌 후 호출된다.
         */
        void onClosed();
    }

    /**
     * 팝업창 표시
     *
     * @param title    타이틀 문자열
     * @param url      내용 Url
     */
    public synchronized void show(final String title, final String url) {
        // Passes no close text, so the button uses R.string.close. Passes a zero size, so the
        // panel takes 90% of the visible area. Passes no close callback.
        show(title, url, null, 0, 0, false, null);
    }

    /**
     * 팝업창 표시
     *
     * @param title    타이틀 문자열
     * @param url      내용 Url
     * @param width    폭
     * @param height   높이
     * @param disablePadding    사용되지 않음
     */
    public synchronized void show(final String title, final String url, final int width, final int height, final boolean disablePadding) {
        show(title, url, null, width, height, disablePadding, null);
    }

    /**
     * 팝업창 표시
     *
     * @param title    타이틀 문자열
     * @param url      내용 Url
     * @param closeBtnText 팝업창 닫기버튼 텍스트
     * @param width    폭
     * @param height   높이
     * @param disablePadding    사용되지 않음
     * @param onClosed 팝업창 닫는 명령이 내려졌을때 필요한 작업을 하기 위한 인터페이스를 구현한 객체
     */
    public synchronized void show(final String title, final String url, final String closeBtnText, final int width,
                                  final int height, final boolean disablePadding, final IPopupClosed onClosed) {
        // Stored before the UI task runs, so onPageStarted can tell the first page from pages
        // reached by navigation.
        this.url = url;

        // UI 쓰레드에서 팝업창 표시
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A second show replaces the open popup instead of stacking a new one on
                        // top.
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                            popupView = null;
                        }

                        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        try {
                            // If inflation throws NullPointerException, popupView stays null, the
                            // later lookups throw inside the outer try, and no popup appears.
                            popupView = layoutInflater.inflate(R.layout.ers_popupwebview, (ViewGroup) ((Activity) context).findViewById(R.id.popupWindow));
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Resize window
                        popupWidth = width;
                        popupHeight = height;

                        // 최대 크기 확인하기
                        Rect activityRect = new Rect();
                        ((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(activityRect);
                        ERSCommon.Logd(LOG_TAG, "activity rect : " + activityRect.toString());

                        // 팝업사이즈가 0이면 가용영역의 90%사용
                        if (popupWidth == 0 || popupHeight == 0) {
                            if (popupWidth == 0)
                                popupWidth = (int) (activityRect.width() * 0.9);
                            if (popupHeight == 0)
                                popupHeight = (int) (activityRect.height() * 0.9);
                        }
                        ERSCommon.Logd(LOG_TAG, "popup size : " + popupWidth + "," + popupHeight);

                        // 팝업 윈도우 생성
                        popupWindow = new PopupWindow(popupView, activityRect.width(), activityRect.height(), true);

                        RelativeLayout popupRootLayout = (RelativeLayout) popupView.findViewById(R.id.popupRootLayout);
                        // Gives the root layout the chosen size, centered by Gravity.CENTER inside
                        // the full-size window.
                        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(popupWidth, popupHeight, Gravity.CENTER);
                        popupRootLayout.setLayoutParams(frameLayoutParams);

                        TextView popupTitleView = (TextView)popupView.findViewById(R.id.popupTitle);
                        popupTitleView.setText(title);
                        popupTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.996f);

                        backButton = (TextView) popupView.findViewById(R.id.popupBack);
                        backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.996f);
                        // webView is read at click time, after it is assigned below. The button
                        // only steps back in history, and it is hidden on the first page.
                        backButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (webView.canGoBack()) {
                                    webView.goBack();
                                }
                            }
                        });

                        webView = (WebView) popupView.findViewById(R.id.contentsView);
                        webView.getSettings().setSupportZoom(true);
                        webView.getSettings().setBuiltInZoomControls(true);
                        webView.getSettings().setDisplayZoomControls(false);
                        webView.getSettings().setUseWideViewPort(true);
                        webView.setHorizontalScrollBarEnabled(false);
                        // Decides per link whether it opens inside the popup or leaves the app.
                        webView.setWebViewClient(new PopupWebViewClient());
                        // Loads the same URL stored in this.url, so onPageStarted hides the back
                        // button for this first page.
                        webView.loadUrl(url);

                        Button btnOk = (Button) popupView.findViewById(R.id.closePopupButton);
                        // A null closeBtnText falls back to the localized close string.
                        btnOk.setText(closeBtnText != null ? closeBtnText: context.getString(R.string.close));
                        btnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.996f);
                        btnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // If onClosing returns false the close is vetoed, the popup stays
                                // open and onClosed is not called.
                                if (onClosed != null) {
                                    if (!onClosed.onClosing()) {
                                        return;
                                    }
                                }

                                ERSCommon.Logd(LOG_TAG, "'" + title + "' popup is closed.");
                                // Clearing popupWindow makes isVisible return false and makes
                                // updateContents ignore later calls.
                                if (popupWindow != null) {
                                    popupWindow.dismiss();
                                    popupWindow = null;
                                    popupView = null;
                                }

                                if (onClosed != null) {
                                    // Runs only after the window is dismissed and the fields are
                                    // cleared.
                                    onClosed.onClosed();
                                }
                            }
                        });

                        // Shows the full-size window centered with zero offset.
                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * 팝업창에 표시되는 내용의 Url 변경하기
     *
     * @param url     내용의 Url
     */
    public void updateContents(final String url) {
        try {
            // Does nothing when no popup is open, including after close() or the close button has
            // cleared popupWindow.
            if ((context == null) || (popupWindow == null) || (popupView == null))
                return;

            // UI 쓰레드에서 새 Url 로드
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        ERSCommon.Logd(LOG_TAG, "Update Popup Contents url = " + url);
                        // this.url is not changed here, so onPageStarted treats the new page as
                        // not the first page and shows the back button.
                        webView = (WebView) popupView.findViewById(R.id.contentsView);
                        webView.loadUrl(url);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 팝업창 닫기
     */
    public void close() {
        try {
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // 팝윈 윈도우 감추기
                        if (popupWindow != null) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * close Buttonx의 좌표 얻기
     */
    public Rect getButtonRect() {
        // Returns the close button's rectangle in screen coordinates. It returns null when the
        // lookup throws, for example when no popup view has been inflated.
        Rect buttonRect;

        try {
            Button btnOk = (Button) popupView.findViewById(R.id.closePopupButton);
            buttonRect = new Rect();
            btnOk.getGlobalVisibleRect(buttonRect);
            ERSCommon.Logd(LOG_TAG, String.format("ButtonRect : %d,%d,%d,%d", buttonRect.left, buttonRect.top, buttonRect.right, buttonRect.bottom));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return buttonRect;
    }

    /**
     * 표시여부 점검
     *
     * @return 팝업 윈도우가 있으면 true
     */
    public synchronized boolean isVisible() {
        // Becomes true only once the UI task of show() has created the window. Right after show()
        // is called from another thread it can still be false.
        return popupWindow != null;
    }

    /**
     * Bound to the enclosing popup so it can start activities with its context and toggle its back
     * button.
     */
    private class PopupWebViewClient extends WebViewClient {
        /**
         * Older-API callback. It applies the same asset-or-external rule as the request-based
         * overload below.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Only bundled asset pages load inside the popup. Every other link is handed to an
            // external ACTION_VIEW activity and not loaded here; with no app for it, nothing opens.
            if (url.startsWith("file:///android_asset/")) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    // A link with no app to handle it is logged and dropped, and the popup keeps
                    // its current page.
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("file:///android_asset/")) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Compares exact strings, so a redirect or a differently written form of the first URL
            // counts as another page and shows the back button.
            if (url.equals(PopupWebView.this.url)) {
                backButton.setVisibility(View.INVISIBLE);
            } else {
                backButton.setVisibility(View.VISIBLE);
            }

            super.onPageStarted(view, url, favicon);
        }
    }
}
