/*
 * Shows one ad page full-screen in a WebView and tells the launcher when it closes. onCreate reads
 * the page URL, the placement id and a ResultReceiver from the launching intent's extras, which
 * PretioAd.showAd sets. It then builds a JavaScript-enabled WebView that keeps all navigation
 * inside itself and sets it as the content. When finish runs, it sends result code 100 with the
 * placement id to the receiver, if there is one, so the caller can report the ad as dismissed.
 */
package com.sysafen.api.pretio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PretioActivity extends Activity
{
	/**
	 * Kept from the intent so that finish can send it back with the dismissal result.
	 */
	String m_placementId;
	ResultReceiver m_resultReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate( savedInstanceState );
		Log.d("fgl.sdk.api.PretioActivity", "onCreate");

		Intent intent = this.getIntent();
		String url = intent.getExtras().getString("fgl_pretio_url");
		m_placementId = intent.getExtras().getString("fgl_pretio_placement");
		// Null when the extra is missing; finish checks for this before sending.
		m_resultReceiver = intent.getParcelableExtra("fgl_pretio_receiver");

		// setup web view
		WebView webview = new WebView( this );
		webview.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT ) );
		webview.getSettings().setJavaScriptEnabled( true );
		webview.getSettings().setUseWideViewPort( true );
		webview.getSettings().setBuiltInZoomControls( false );
		webview.getSettings().setLoadWithOverviewMode( true );
		webview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);

		// load ad in web view
		webview.loadUrl( url );
		// Loading the URL into the same view and returning true keeps link clicks inside this
		// WebView instead of handing them to another app.
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});

		RelativeLayout parent = new RelativeLayout( this );
		parent.addView( webview );

		this.setContentView( parent, new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT ) );
	}

	@Override
	public void finish()
	{
		Log.d("fgl.sdk.api.PretioActivity", "finish");

		Bundle bundle = new Bundle();
		// The key "placementId" and code 100 must match what
		// PretioActivityResultReceiver.onReceiveResult reads.
		bundle.putString("placementId", m_placementId);

		if ( m_resultReceiver != null )
			m_resultReceiver.send( 100, bundle );

		super.finish();
	}
}
