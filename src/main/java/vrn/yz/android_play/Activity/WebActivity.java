/*
 * Opens a page chosen by its caller. start packs the title and URL into the intent under the keys
 * "title" and "url", and onCreate reads them back under the same keys, so renaming one side breaks
 * the other. The back view only finishes the activity.
 */
package vrn.yz.android_play.Activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import vrn.yz.android_play.Base.BaseActivty;
import vrn.yz.android_play.R;

/**
 * A web page under a title bar; links open inside the page.
 */
public class WebActivity extends BaseActivty implements View.OnClickListener {

    public static void start(Context context, String title, String url) {
        Intent starter = new Intent(context, WebActivity.class);
        starter.putExtra("title", title);
        starter.putExtra("url", url);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // The title extra read next is null if the caller passed none, and setText(null) shows an
        // empty title.
        findViewById(R.id.back).setOnClickListener(this);
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("title"));
        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, WebView hands navigations to another app; a default client
        // keeps them in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        }
    }
}
