/*
 * Shows the page at a URL, passed as a string argument, in a WebView under this screen's own
 * toolbar. The URL is read in onCreate and loaded once the view exists.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.ui.MainActivity;

/**
 * Shows one web page, such as the terms and conditions.
 */
public class WebViewFragment extends Fragment {

    private static final String TAG = "WebViewFragment";
    /**
     * Bundle key for the URL, written by newInstance and read in onCreate.
     */
    private static final String ARGUMENT_KEY_URL = "Url";

    private MainActivity mMainActivity;
    private String mUrl;

    /**
     * Same pattern as the other screens: one committed replace transaction, with exceptions
     * printed and swallowed.
     */
    public static WebViewFragment newInstance(String url, FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        WebViewFragment fragment = null;
        try {
            fragment = new WebViewFragment();
            Bundle arguments = new Bundle();
            arguments.putString(ARGUMENT_KEY_URL, url);
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires MainActivity as host, because the toolbar setup below calls its
        // methods.
        mMainActivity = (MainActivity) getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            mUrl = arguments.getString(ARGUMENT_KEY_URL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_view, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.web_view_fragment_toolbar);
        // Installs this screen's toolbar as the activity's action bar, with an empty title and the
        // logo.
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }

        WebView webView = (WebView) view.findViewById(R.id.webview);
        // Links open inside this screen rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        // Without a URL argument the WebView stays blank.
        if (mUrl != null) {
            webView.loadUrl(mUrl);
        }
    }
}
