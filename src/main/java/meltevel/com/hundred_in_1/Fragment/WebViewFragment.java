/*
 * Shows a web page given by URL. newInstance stores the URL in the fragment's arguments, and
 * onCreateView reads it from there and loads it into the layout's WebView.
 */
package meltevel.com.hundred_in_1.Fragment;

import meltevel.com.hundred_in_1.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page (privacy policy, terms) in a WebView.
 */
public class WebViewFragment extends Fragment {

    private static final String ARG_URL = "url";

    public WebViewFragment() {
    }

    /**
     * The arguments Bundle is kept by the framework when the fragment is recreated, so the URL
     * survives where a field would not.
     */
    public static WebViewFragment newInstance(String url) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // links open inside the fragment instead of another app
        webView.setWebViewClient(new WebViewClient());
        // Without arguments nothing is loaded and the WebView stays blank.
        if (getArguments() != null) {
            webView.loadUrl(getArguments().getString(ARG_URL));
        }
        return view;
    }
}
