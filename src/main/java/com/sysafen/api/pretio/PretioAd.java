/*
 * Loads ads for named placements in the background, caches each parsed JSON payload, and opens
 * PretioActivity to show one, reporting every step to a PretioEventListener. Build it with a
 * Context, then call initialize before loadAd, because loadAd and isAdLoaded do nothing useful
 * until the API key is set. loadAd starts a GetPretioAdTask. The task gathers a stored user id,
 * the advertising id, the last known location, a country code and the public IP address, and posts
 * them as a form to the ad endpoint. Its result goes to onAdLoaded, which caches it, or to
 * onAdError, which drops it. showAd needs an Activity context and a cached payload with a "url"
 * field; the dismissal comes back through PretioActivityResultReceiver.
 */
package com.sysafen.api.pretio;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class PretioAd { 
	final String PREFS_FILE = "FGL_pretio_preferences";
	final String PREFS_USER_ID = "user_id_str";
	private Context m_context;
	private boolean m_testMode;
	private String m_userIPAddress;
	private String m_advertisingId;
	private String m_apiKey;
	private String m_appCategory;
	private PretioEventListener m_eventListener;
	/**
	 * Parsed ad payloads keyed by placement id. A new successful load overwrites the entry and a
	 * failed load removes it; showing an ad leaves it in place.
	 */
	private Map<String, JSONObject> m_loadedAd;

	/**
	 * Receives the result that PretioActivity.finish sends. Only code 100 is handled, and it turns
	 * into onAdDismissed for the placement id carried in the bundle; other codes are only logged.
	 */
	class PretioActivityResultReceiver extends ResultReceiver
	{	    
	    public PretioActivityResultReceiver( Handler handler ) 
	    {
	         super( handler );
	    }

	    @Override
	    protected void onReceiveResult( int resultCode, Bundle resultData ) 
	    {
	    	try
	    	{
	    		Log.d("fgl.sdk.api.PretioAd", "onReceiveResult: " + resultCode);

		    	// notify dismissed
	            switch ( resultCode )
	            {
	            	case 100 :
	            	{
	        			if ( m_eventListener != null )
	        				m_eventListener.onAdDismissed( resultData.getString( "placementId" ) );
	    	    		break;
	            	}
	    		}
	    	} 
	    	catch( Exception ex )
	        {
	            Log.e( "fgl.sdk.api.PretioAd", "exception in onReceiveResult: " + ex.toString() );
	            ex.printStackTrace();
	        }
	    }
	}
	
	/**
	 * The listener stays null and the API key stays unset until setEventListener and initialize
	 * are called, so every listener call below is null-checked.
	 */
	public PretioAd( Context context )
	{
		m_context = context;
		m_eventListener = null;
		m_loadedAd = new HashMap<String, JSONObject>();
	}
	
	public void initialize( String apiKey, String appCategory )
	{
		Log.d("fgl.sdk.api.PretioAd", "initialize" );
		m_apiKey = apiKey;
		m_appCategory = appCategory;
	}

	public void setTestMode( boolean test )
	{
		m_testMode = test;
	}

	public void setEventListener( PretioEventListener observer )
	{
		m_eventListener = observer;
	}

	/**
	 * TargetApi covers executeOnExecutor, which only runs behind the SDK check. The thread pool
	 * lets loads for several placements run at the same time, while plain execute runs them one
	 * after another. Without a context or API key the call only logs and the listener gets no
	 * callback.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void loadAd( String placementId )
	{
		if ( m_context != null && m_apiKey != null )
		{
			Log.d("fgl.sdk.api.PretioAd", "loadAd with placement: " + placementId );

			if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
			{
				// use thread pool for parallel downloads available on HONEYCOMB and later
				GetPretioAdTask task = new GetPretioAdTask( m_context );
				task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, placementId, m_appCategory );
			}
			else
			{
				// download sequentially
				GetPretioAdTask task = new GetPretioAdTask( m_context );
				task.execute( placementId, m_appCategory );
			}
		}
		else
		{
    		Log.d("fgl.sdk.api.PretioAd", "loadAd: error, ad unit not initialized" );
		}
	}
	
	/**
	 * The Activity check is needed because showAd casts the context to Activity. For example,
	 * after a payload with a "url" field is cached for "menu", isAdLoaded("menu") is true; a
	 * payload without "url" gives false.
	 */
	public boolean isAdLoaded( String placementId )
	{
		// check we have an activity
		if ( m_context != null && m_context instanceof Activity )
		{
			// check the ad unit was initialized
			if ( m_apiKey != null )
			{
				return ( m_loadedAd != null && m_loadedAd.containsKey( placementId ) && m_loadedAd.get( placementId ).has("url") );
			}
		}
		
		return false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void showAd( String placementId )
	{
		// onAdDisplayed fires before the activity starts. If anything in this block throws, such
		// as reading "url", the listener gets onAdDismissed so the displayed callback still has a
		// matching end.
		if ( isAdLoaded( placementId ) )
		{
			try
			{
				// get activity
				Activity activity = (Activity)m_context;

				String url = m_loadedAd.get( placementId ).getString("url");
				Log.d("fgl.sdk.api.PretioAd", "showAd for placement: " + placementId );

				// report displayed
				if ( m_eventListener != null )
					m_eventListener.onAdDisplayed( placementId );

				// create intent
				Intent intent = new Intent( activity, PretioActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
				intent.putExtra( "fgl_pretio_url",  url );
				intent.putExtra( "fgl_pretio_placement", placementId );
				// A ResultReceiver is Parcelable, so it can travel in the intent and let
				// PretioActivity signal back to this object.
				intent.putExtra( "fgl_pretio_receiver", new PretioActivityResultReceiver( null ) );

	            // launch activity
				activity.startActivity( intent );
			}
			catch ( Exception ex )
			{
	    		Log.e("fgl.sdk.api.PretioAd", "exception showing ad for placement: " + placementId );
	    		ex.printStackTrace();

	    		if ( m_eventListener != null )
	    			m_eventListener.onAdDismissed( placementId );
			}
		}
		else
		{
    		Log.d("fgl.sdk.api.PretioAd", "ignore showAd, ad not loaded for placement: " + placementId );
		}
	}
	
	/**
	 * Any parse failure is sent on to onAdError, so each load reports either loaded or error to
	 * the listener. The "url" field is not checked here; isAdLoaded checks it later.
	 */
	void onAdLoaded( String placementId, String response )
	{
    	try 
    	{
    		// parse response
    		JSONObject jobj = new JSONObject( response );

        	// cache payload
        	m_loadedAd.put( placementId, jobj );

        	Log.d("fgl.sdk.api.PretioAd", "onAdLoaded, placement: " + placementId + ", payload: " + jobj );

    		// notify loaded
	    	if ( m_eventListener != null )
	    		m_eventListener.onAdLoaded( placementId );
        } 
    	catch ( Exception ex ) 
        {
        	// exception
    		Log.e("fgl.sdk.api.PretioAd", "error parsing ad payload: " + ex.toString() );
    		ex.printStackTrace();
    		onAdError( placementId );
        } 
	}
	
	/**
	 * Removing the old entry means a failed reload makes isAdLoaded return false even if an
	 * earlier load for this placement succeeded.
	 */
	void onAdError( String placementId )
	{
		Log.d("fgl.sdk.api.PretioAd", "onAdError, placement: " + placementId );

		if ( m_loadedAd.containsKey( placementId ) )
			m_loadedAd.remove( placementId );
		
		// notify error
    	if ( m_eventListener != null )
    		m_eventListener.onAdError( placementId );
	}

    /**
     * Makes a random UUID on the first call and stores it in private preferences, so later calls
     * return the same id. On any exception it returns an empty string, which is then sent in the
     * request as it is.
     */
    String getUserId( Context context ) 
    {
        String userId = "";
        try 
        {
        	SharedPreferences prefs = context.getSharedPreferences( PREFS_FILE, Context.MODE_PRIVATE );
        	userId = prefs.getString( PREFS_USER_ID, null );
        	
            if ( userId != null ) 
            {
            	Log.d( "fgl.sdk.api.PretioAd", "use cached user ID" );
            } 
            else 
            {
            	Log.d( "fgl.sdk.api.PretioAd", "generate user ID" );
                UUID uuid = UUID.randomUUID();
                userId = uuid.toString();
                // commit writes synchronously, which is acceptable here because callers run on the
                // background task thread.
                prefs.edit().putString( PREFS_USER_ID, userId ).commit();
            }
        } 
        catch( Exception ex )
        {
    		Log.e("fgl.sdk.api.PretioAd", "exception in getUserId: " + ex.toString() );
    		ex.printStackTrace();
    		userId = "";
        } 
        
        return userId;
    }

    /**
     * The advertising id lookup blocks, so this runs from the background task. The outer block
     * also catches Error, so a failure inside the library cannot escape the task. A failed lookup
     * is not cached, so the next call tries again. When no id is available the result is
     * "unknown".
     */
    String getAdvertisingId( Context context )
    {
        String advertisingId = null;

        try
        {
        	if ( m_advertisingId == null )
        	{
    	        // wrap in try/catch just to be safe, just means no advertising id will be available
        		try
        		{
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        			advertisingId = adInfo.getId();
        		}
        		catch( Exception ex )
        		{
            		Log.e("fgl.sdk.api.PretioAd", "exception getting advertising ID: " + ex.toString() );
        		}

            	if ( advertisingId != null )
                {
        			Log.d( "fgl.sdk.api.PretioAd", "advertising ID obtained" );
        			m_advertisingId = advertisingId;
                }
        	}
        	else
        	{
    			Log.d( "fgl.sdk.api.PretioAd", "using cached advertising ID" );
    			advertisingId = m_advertisingId;
        	}
        }
        catch ( Exception ex )
        {
    		Log.e("fgl.sdk.api.PretioAd", "exception in getAdvertisingId: " + ex.toString() );
    		ex.printStackTrace();
        }
        catch ( Error err )
        {
    		Log.e("fgl.sdk.api.PretioAd", "error in getAdvertisingId: " + err.toString() );
    		err.printStackTrace();
        }
        
        if ( advertisingId == null )
        	advertisingId = "unknown";
    	
    	return advertisingId;    	
    }

	String getPublicIPAddress( Context context ) 
    {
        String ip = null;

        try 
        {
        	if ( m_userIPAddress != null )
        	{
        		ip = m_userIPAddress;
        		Log.d( "fgl.sdk.api.PretioAd", "using cached public IP address: " + ip );
        	}
        	else
        	{
	            // download response
	            URL url = new URL( "https://api.ipify.org/?format=json" );
	            URLConnection connection = url.openConnection();
	            connection.connect();
	            
	            // read response bytes
	            InputStream input = connection.getInputStream();
	            BufferedInputStream buffer = new BufferedInputStream( input, 8192 );

	            try 
	            {
	                byte data[] = new byte[1024];
	                ByteArrayOutputStream os = new ByteArrayOutputStream();

	                try 
	                {
	            	    int bytesRead;
	            	    
	                    // The whole reply is collected in memory before it is parsed, because
	                    // JSONObject needs the complete text.
	                    while ( ( bytesRead = input.read( data ) ) != -1 )
	            		    os.write( data, 0, bytesRead );
	            	}
	                finally
	                {
	                	os.close();
	                }

	                // get response as string
	                String responseString = os.toString();

	                try
	                {
			            // parse response as JSON to get IP address
	                	JSONObject jsonResponse = new JSONObject( responseString );
			            if ( jsonResponse.has( "ip" ) )
			            {
			            	ip = jsonResponse.getString( "ip" );
			            	if ( ip != null )
					        {
			            		m_userIPAddress = ip;
								Log.d( "fgl.sdk.api.PretioAd", "public IP address: " + ip );
					        }
			            }
	            	}
		            catch( Exception ex )
		            {
		        		Log.e( "fgl.sdk.api.PretioAd", "exception parsing response as JSON: " + ex, ex );
		        		Log.e( "fgl.sdk.api.PretioAd", "response was: " + responseString );
		            }
		        }
	            catch ( Error err )
	            {
            		Log.e( "fgl.sdk.api.PretioAd", "error downloading response: " + err, err );
	            }
	            catch ( Exception ex )
	            {
            		Log.e( "fgl.sdk.api.PretioAd", "exception downloading response: " + ex, ex );
	            }
	            finally
	            {
	                buffer.close();
	                input.close();
	            }
    		}
		} 
        catch ( Exception ex ) 
        {
    		Log.e( "fgl.sdk.api.PretioAd", "exception in getPublicIPAddress: " + ex.toString() );
    		ex.printStackTrace();
		}

        return ip;
	}

    /**
     * Reverse-geocodes the location and uses only the first match, lowercased; for example, a
     * country code of "US" becomes "us". It returns null when there is no match or when anything
     * throws.
     */
    String getCountryCode( Context context, Location location )
    {
    	String countryCode = null;
		
		try
		{
			double longitude = location.getLongitude();
			double latitude = location.getLatitude();
			
	        Geocoder gcd = new Geocoder( context.getApplicationContext(), Locale.getDefault() );
	        List<Address> addresses = gcd.getFromLocation( latitude, longitude, 1 );
	        if ( addresses != null && addresses.size() > 0 )
	        {
	        	Address address = addresses.get(0);
	        	countryCode = address.getCountryCode().toLowerCase();
	    		Log.d( "fgl.sdk.api.PretioAd", "country code: " + countryCode );
	        } 
		}
        catch ( Exception ex )
        {
    		Log.e("fgl.sdk.api.PretioAd", "exception in getCountryCode: " + ex.toString() );
    		ex.printStackTrace();
        }

		return countryCode;
    }
    
    /**
     * Uses the last known GPS fix when GPS is enabled and otherwise the network provider. It
     * returns null when neither provider is enabled, when no fix has been recorded, or when an
     * exception is thrown, for example when location permission is missing.
     */
    Location getDeviceLocation( Context context )
    {
    	Location location = null;
		try
		{
	    	LocationManager manager = (LocationManager)context.getSystemService( Context.LOCATION_SERVICE );
		    if ( manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) )
		    	location = manager.getLastKnownLocation( LocationManager.GPS_PROVIDER );
	        else if ( manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) )
	        	location = manager.getLastKnownLocation( LocationManager.NETWORK_PROVIDER );
	    } 
	    catch ( Exception ex ) 
	    {
	    	Log.e( "fgl.sdk.api.PretioAd", "exception in getDeviceLocation: " + ex.toString() );
	    	ex.printStackTrace();
	    }

		return location;
    }
	
    /**
     * Posts the values as a URL-encoded form, because setDoOutput(true) turns the connection into
     * a POST. The API key goes in the path. The package name is sent as sub_id and the placement
     * as sub_id2. Every argument must be non-null: URLEncoder.encode would throw, and the outer
     * catch would return null.
     */
    String doHttpAdRequest( String apiKey, String userId, String deviceId, String packageName, String placementId, String longitude, String latitude, String category, String ipAddress, String countryCode ) 
    {
        String response = null;
        
        try 
        {
        	String scheme = "https://";
        	String domain = "offers.pretio.in";
            String url = scheme + domain + "/publishers/" + apiKey + "/api/";
    		String charset = "UTF-8";
    		
            String query = String.format( "user_id=%s&device_id=%s&sub_id=%s&sub_id2=%s&lat=%s&lng=%s&category=%s&ip=%s&country_code=%s", 
            		URLEncoder.encode( userId, charset ),
            		URLEncoder.encode( deviceId, charset ),
            		URLEncoder.encode( packageName, charset ),
            		URLEncoder.encode( placementId, charset ),
            		URLEncoder.encode( latitude, charset ),
            		URLEncoder.encode( longitude, charset ),
            		URLEncoder.encode( category, charset ),
            		URLEncoder.encode( ipAddress, charset ),
            		URLEncoder.encode( countryCode, charset ) );

		    // the API key is kept out of the log
		    Log.d( "fgl.sdk.api.PretioAd", "doHttpAdRequest with url: " + scheme + domain + "/publishers/<api key>/api/" + " and query:" + query );

            URLConnection connection = new URL( url ).openConnection();
            connection.setDoOutput( true );
            connection.setRequestProperty( "Accept-Charset", charset );
            connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded;charset=" + charset );
            
            // send post request
            OutputStream output = connection.getOutputStream();
            try
            {
                output.write( query.getBytes( charset ) );
            }
            finally
            {
                output.close();
            }
            
            // read response bytes
            InputStream input = connection.getInputStream();
            BufferedInputStream buffer = new BufferedInputStream( input, 8192 );

            try 
            {
                byte data[] = new byte[8192];
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                try 
                {
            	    int bytesRead;
            	    
                    while ( ( bytesRead = input.read( data ) ) != -1 )
            		    os.write( data, 0, bytesRead );
            	}
                finally
                {
                	os.close();
                }

                // get response as string
                response = os.toString();
            }
            catch ( Error ex )
            {
        		Log.e("fgl.sdk.api.PretioAd", "error downloading response: " + ex, ex );
            }
            catch ( Exception ex )
	            {
            	Log.e("fgl.sdk.api.PretioAd", "exception downloading response: " + ex, ex );
            }
            finally
            {
                buffer.close();
                input.close();
            }

            // get HTTP response code from header
            int responseCode = 500;
            try
            {
	            // With a null key the status line is returned; for example, "HTTP/1.1 200 OK"
	            // splits into tokens whose second entry, "200", is parsed.
	            String header = connection.getHeaderField( null );
	            if ( header != null )
	            {
	            	String[] headerTokens = header.split(" ");
					if ( headerTokens.length >= 2 )
					{
						responseCode = Integer.parseInt( headerTokens[1] );
					}
	            }
            } 
            catch ( Exception ex )
            {
            	Log.e("fgl.sdk.api.PretioAd", "exception getting response code: " + ex.toString() );
            }
            Log.d("fgl.sdk.api.PretioAd", "http response code: " + responseCode );
            
            if ( response != null && response.length() != 0 )
            	Log.d("fgl.sdk.api.PretioAd", "ad payload length: " + response.length() );
    		else
    			Log.d("fgl.sdk.api.PretioAd", "no ad payload" );

            // Only a 200 status with a non-empty body counts as an ad; anything else is treated as
            // an error.
            if ( responseCode != 200 || response == null || response.length() == 0 )
            	response = null;
    	} 
        catch ( Exception ex ) 
        {
    		Log.e("fgl.sdk.api.PretioAd", "exception in doHttpAdRequest: " + ex.toString() );
    		ex.printStackTrace();
		}

        return response;
	}
    
    /**
     * params[0] is the placement id and params[1] is the app category. doInBackground runs on a
     * worker thread, and onPostExecute runs on the main thread where the cache and listener are
     * updated.
     */
    class GetPretioAdTask extends AsyncTask<String, Void, String> 
    {
    	Context m_context;
    	String m_placementId;

        GetPretioAdTask( Context context ) 
        {
            m_context = context;
        }

        @Override
        protected String doInBackground( String... params ) 
        {
            // Stored so that onPostExecute, which only receives the response, knows which
            // placement the response belongs to.
            m_placementId = params[0];
            return getPretioAd( params );
        }

        @Override
        protected void onPostExecute( String response ) 
        {
        	// on error with test mode enabled, provide sample ad
        	if ( response == null && m_testMode )
        	{
        		Log.d("fgl.sdk.api.PretioAd", "no ad and test mode enabled, force one" );
        		response = "{\"banner_url\":\"https://static.pretio.in/assets/creatives/img/prize-grab/prizegrab-banner-v02-25ecb2f4775611e5a5290242ac110019.jpg\"," +
        				"\"code\":200," +
        				"\"payout\":0.24," +
        				"\"pretio_offer_id\":\"req-91eb82ea9f4311e580110242ac110015\"," +
        				"\"reward\":{\"brand\":\"Prize Grab\",\"commission\":24,\"created\":1444931125,\"expiration\":1451606400,\"id\":\"949\",\"images\":{\"icon\":\"https://static.pretio.in/reward/image/icon/prizegrab.png\"," +
        				"\"large\":\"https://static.pretio.in/reward/image/large/prizegrab.png\"," +
        				"\"small\":\"https://static.pretio.in/reward/image/small/prizegrab.png\"," +
        				"\"square\":\"https://static.pretio.in/reward/image/square/prizegrab.png\"},\"label\":\"an entry to win $5,000\"," +
        				"\"quantity\":1234,\"tagline\":\"\",\"tags\":[]},\"url\":\"https://d2rvvlyik0xn2s.cloudfront.net/publishers/PUBLISHER_ID_PLACEHOLDER/creatives/cr-1ad267c4775611e589920242ac110019/view?funnel_id=req-91eb82ea9f4311e580110242ac110015&created=1449754826\"}";
        	}

        	// was ad processed okay?
        	if ( response != null )
        		onAdLoaded( m_placementId, response );
        	else
        		onAdError( m_placementId );
        }
        
        String getPretioAd( String[] params ) 
        {
        	// build request from parameters
            String apiKey = m_apiKey;
            String userId = PretioAd.this.getUserId( m_context );
            String deviceId = PretioAd.this.getAdvertisingId( m_context );
            String packageName = m_context.getPackageName();
            String placementId = params[0];
            String category = params[1];

            // get device location (optional)
            String longitude = "";
        	String latitude = "";
        	String countryCode = null;
        	Location location = PretioAd.this.getDeviceLocation( m_context );

            // get public IP address (required for ad request)
	        String ipAddress = PretioAd.this.getPublicIPAddress( m_context );

	        if ( location != null )
	        {
	        	longitude = Double.toString( location.getLongitude() );
	        	latitude = Double.toString( location.getLatitude() );
	        	// The country code is only looked up when a location exists; otherwise it falls
	        	// back to "us" below.
	        	countryCode = PretioAd.this.getCountryCode( m_context, location );
	        }

	        if ( ipAddress == null )
	        	ipAddress = "127.0.0.1";
	        
	        // if no country code, use us (honestly at this point not sure if there is a better default!)
	        if ( countryCode == null )
	        	countryCode = "us";

            // if test mode, override parameters
            if ( m_testMode )
            {
            	// Test mode replaces the location, IP and country with fixed values no matter what
            	// was found above.
            	longitude = "-84.191607";
                latitude = "39.758948";
                ipAddress = "203.0.113.49";
                countryCode = "us";
            }

            // do HTTP POST request for an ad
            return PretioAd.this.doHttpAdRequest( apiKey, userId, deviceId, packageName, placementId, longitude, latitude, category, ipAddress, countryCode );
        }
    }
}
