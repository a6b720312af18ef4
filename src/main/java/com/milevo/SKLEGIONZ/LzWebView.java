package com.milevo.SKLEGIONZ;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

public class LzWebView {

    private Activity actInstance = null;

    private WebView m_webView = null;
    private LinearLayout m_webLayout = null;
    private Button m_backBTN = null;
    private Button m_exitBTN = null;
    private Intent m_intent = null;

	/**
	 * Must run before any other method, since every one uses actInstance.
	 */
	public void Initialize(Activity act) {
		actInstance = act;
	}

    public void ShowWebview(int x, int y, int width, int height, String strClose, String strBack)
    {
        actInstance.runOnUiThread(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                LayoutInflater inflate =
                        (LayoutInflater)actInstance.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent, then added over the activity's existing content at full
                // size.
                m_webLayout = (LinearLayout)inflate.inflate(R.layout.webview, null);
                actInstance.addContentView(m_webLayout,
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));

                // The views are found only after the layout has been added, because the lookups go
                // through the activity's content.
                m_webView = (WebView)actInstance.findViewById(R.id.webView1);
                m_backBTN = (Button)actInstance.findViewById(R.id.button1);
                m_exitBTN = (Button)actInstance.findViewById(R.id.button2);

                m_backBTN.setText(strBack);
                m_exitBTN.setText(strClose);

		        m_backBTN.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
                        goBack();
			        }
		        });

		        m_exitBTN.setOnClickListener(new View.OnClickListener() {
			        @Override
			        public void onClick(View v) {
                        removeWebView();
			        }
		        });

                // These settings are applied on every show: no cache, JavaScript on.
                m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                m_webView.getSettings().setAppCacheEnabled(false);
                m_webView.getSettings().setJavaScriptEnabled(true);

                m_webView.setWebViewClient(new WebViewClient(){
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Store links go through updateURL, which opens the store. Returning false
                        // keeps every other navigation inside this web view.
                        if (url.startsWith("market://")) {
                            updateURL(url);
                            return true;
                        }
                        return false;
                    }
                });

                m_webView.requestFocus();
            }
        });
    }

    /**
     * Posted to the UI thread, and the null checks let it run more than once, for example from
     * goBack and updateURL. The web view is destroyed before its layout is detached.
     */
    public void removeWebView() {
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (m_webView != null) {
                    m_webView.destroy();
                    m_webView = null;
                }

                if (m_webLayout != null) {
                    m_webLayout.removeAllViews();
                    ((ViewManager) m_webLayout.getParent()).removeView(m_webLayout);
                    m_webLayout = null;
                }

            }
        });
    }

    public void updateURL(final String url){
        actInstance.runOnUiThread(new Runnable() {
            @Override
            public void run() {

				if(url.startsWith("market://"))
				{
					m_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (m_intent.resolveActivity(actInstance.getPackageManager()) != null)
					{
						actInstance.startActivity(m_intent);
					}
					removeWebView();
				}
				else {
					m_webView.loadUrl(url);
				}
            }
        });

    }

    /**
     * Runs on the caller's thread, which is the UI thread when called from the back button.
     * Returns false only when there is no web view; with no history left it closes the overlay and
     * still returns true.
     */
    public boolean goBack() {
        boolean ret = true;

        if(m_webView == null) {
            ret = false;
        } else {
            if(m_webView.canGoBack()) {
                m_webView.goBack();
            } else {
                removeWebView();
            }
        }

        return ret;
    }
}
