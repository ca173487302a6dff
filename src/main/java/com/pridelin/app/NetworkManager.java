/*
 * Runs HTTP and HTTPS requests for native code and reports connectivity changes back to it.
 * createHttpRequest posts to the UI thread. There an HTTPHandler is built, kept in m_HttpRequests
 * and started as an AsyncTask. Its background step builds and sends the request with a fresh
 * client. On completion, httpRequestFinished passes the caller ID, success flag and response bytes
 * to native code on the UI thread and drops the handler from the list. initialize must be given an
 * Activity before network state can be reported, since that is when the connectivity receiver is
 * registered; deinitialize unregisters it.
 */
package com.pridelin.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.pridelin.app.Logging.W3_Log;

import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

class NetworkManager
{
	/**
	 * Request type codes read in doInBackground. HTTP_POST and HTTP_BINARY build the same
	 * urlencoded POST, and only HTTPS_GET and HTTPS_PUT get native Date and Authorization headers.
	 * Any value not listed here, like 7, falls to the default case and sends a plain GET.
	 */
	public final static int HTTP_GET = 0;
	public final static int HTTP_POST = 1;
	public final static int HTTP_DDPUB = 2;
	public final static int HTTP_BINARY = 3;
	public final static int HTTPS_GET = 4;
	public final static int HTTPS_PUT = 5;

	/**
	 * Bit flags ORed into the value passed to nativeUpdateNetworkState. Only the active network is
	 * examined, so at most one bit is set; 0 means not connected or an unlisted type.
	 */
	public static final int NETWORK_WIFI_AVAILABLE = 0x00000001;
	public static final int NETWORK_WIMAX_AVAILABLE = 0x00000002;
	public static final int NETWORK_MOBILE_AVAILABLE = 0x00000004;
	
	private static NetworkManager ms_instance = null;
	
	private Activity m_activity = null;
	
	/**
	 * Handlers that have started but not yet finished. It is changed only on the UI thread: added
	 * in createHttpRequest's runnable and removed from onPostExecute.
	 */
	private final Vector<HTTPHandler> m_HttpRequests = new Vector<HTTPHandler>( 0 );
	
	private final BroadcastReceiver m_NetworkStateReceiver = new BroadcastReceiver()
	{
		// Last state reported to native code. These are written inside the UI-thread runnable, not
		// when the broadcast arrives.
		private boolean bInitialized = false;
		private boolean bNetworkActive = false;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			ConnectivityManager connManager = (ConnectivityManager)context.getSystemService( Context.CONNECTIVITY_SERVICE );
			// Null when no network is active; the bitfield then stays 0 and connected stays false.
			NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

			int nNetworkActive = 0;
			boolean bNetworkConnected = false;

			if( networkInfo != null )
			{
				// Connecting counts as connected. It is compared below with the last reported state.
				bNetworkConnected = networkInfo.isConnectedOrConnecting();
				
				if( bNetworkConnected )
				{
					switch( networkInfo.getType() )
					{
						case ConnectivityManager.TYPE_WIFI: 
							nNetworkActive |= NETWORK_WIFI_AVAILABLE; 
							break;
						case ConnectivityManager.TYPE_MOBILE: 
							nNetworkActive |= NETWORK_MOBILE_AVAILABLE; 
							break;
						// Other types count as connected but leave the bitfield 0.
						case ConnectivityManager.TYPE_WIMAX:
							nNetworkActive |= NETWORK_WIMAX_AVAILABLE; 
							break;
					}
				}
			}	

			// Only the first broadcast and changes of connected state are reported. For example,
			// Wi-Fi connected first sends 1. A later switch to mobile while still connected
			// compares true with true, so the new bitfield 4 is not sent.
			if( !bInitialized || bNetworkConnected != bNetworkActive )
			{
				final int finalType = nNetworkActive;
				final boolean finalIsConnected = bNetworkConnected;
				
				m_activity.runOnUiThread( new Runnable()
				{
					@Override
					public void run()
					{
						nativeUpdateNetworkState( finalType );
						bNetworkActive = finalIsConnected;
						bInitialized = true;
					}
				} );
			}
		}
	};
	
	private NetworkManager()
	{
	}
	
	/**
	 * Lazily created, unsynchronized singleton; HTTPHandler.onPostExecute reaches the manager
	 * through it.
	 */
	public static NetworkManager getInstance()
	{
		if( ms_instance == null )
		{
			ms_instance = new NetworkManager();
		}
		
		return ms_instance;
	}
	
	/**
	 * A second call while an activity is held is ignored, so deinitialize must come first to
	 * switch activities.
	 */
	public void initialize( Activity activity )
	{
		if( m_activity == null )
		{
			m_activity = activity;
			
			IntentFilter filter = new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION );
			
			m_activity.registerReceiver( m_NetworkStateReceiver, filter );
		}
	}
	
	/**
	 * Safe to call twice in the sense that the second call finds m_activity null and does nothing.
	 */
	public void deinitialize()
	{
		if( m_activity != null )
		{
			m_activity.unregisterReceiver( m_NetworkStateReceiver );
			m_activity = null;
		}
	}

	/**
	 * Each call builds a new client with a 3000 ms connect timeout and a 30000 ms read timeout,
	 * registering http on port 80 and https on 443.
	 */
	private HttpClient getHttpClient()
	{
	    HttpParams params = new BasicHttpParams();
	    
	    // Set the timeout in milliseconds until a connection is established.
	    int timeoutConnection = 3000;
	    HttpConnectionParams.setConnectionTimeout( params, timeoutConnection );
	    // Set the default socket timeout (SO_TIMEOUT) 
	    // in milliseconds which is the timeout for waiting for data.
	    int timeoutSocket = 30000;
	    HttpConnectionParams.setSoTimeout( params, timeoutSocket );

	    HttpClient client;
	    
	    try
	    {
	        // Default factory: verifies the server certificate chain and host name
	        SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	        HttpProtocolParams.setVersion( params, HttpVersion.HTTP_1_1 );
	        HttpProtocolParams.setContentCharset( params, HTTP.UTF_8 );

	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register( new Scheme( "http", PlainSocketFactory.getSocketFactory(), 80 ) );
	        registry.register( new Scheme( "https", sf, 443 ) );

	        ClientConnectionManager ccm = new ThreadSafeClientConnManager( params, registry );
	        
	        client = new DefaultHttpClient( ccm, params );
	    }
	    catch( Exception e )
	    {
	        // If building the registry or connection manager throws, the same params object is
	        // used with the client's default connection setup.
	        client = new DefaultHttpClient( params );    
	    }
	    
	    return client;
	}
	
	/**
	 * Date and Authorization are fetched per caller ID from the background thread in
	 * doInBackground; the other two natives are called on the UI thread.
	 */
	private native String nativeHttpsRequestGetDate( int requestID );
	private native String nativeHttpsRequestGetAuthorization( int requestID );
	private native void nativeHttpRequestCompleted( int requestID, boolean success, byte[] responseData );
	private native void nativeUpdateNetworkState( int bitfield );
	
	/**
	 * Called from onPostExecute on the UI thread. When Main.App is null, native code is never told
	 * and the handler stays in m_HttpRequests.
	 */
	private void httpRequestFinished( HTTPHandler request, Boolean result )
	{
		if( Main.App == null )
			W3_Log.Log( "httpRequestFinished :: Main.App == null : Not sending request." );
		else
		{
			final HTTPHandler finalRequest = request;
			final Boolean finalResult = result;
			
			Main.App.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					nativeHttpRequestCompleted( finalRequest.m_CallerID, finalResult, finalRequest.m_ResponseData );
				}
			} );
			
			// The handler is removed right away; the posted runnable still holds finalRequest, so
			// its caller ID and response bytes stay available to the native call.
			m_HttpRequests.remove( request );
		}
	}
	
	/**
	 * Callable from any thread. Creating and executing the AsyncTask is done inside a UI-thread
	 * runnable.
	 */
	public void createHttpRequest( final int callerID, final int type, final String url, final String apiPlatform, final byte[] data )
	{
		if( Main.App == null )
			W3_Log.Log( "createHttpRequest :: Main.App == null : Not Creating request." );
		else
		{
			Main.App.runOnUiThread( new Runnable()
			{
				@Override 
				public void run()
				{
					HTTPHandler request = new HTTPHandler( callerID, type, url, data, apiPlatform );
					
					try
					{
						// Vector.add returns true, and the list changes only on the UI thread, so
						// lastElement is the handler just added.
						if( m_HttpRequests.add( request ) )
							m_HttpRequests.lastElement().execute();
					}
					catch( Exception e )
					{
						W3_Log.Log( "NetworkManager::createHttpRequest threw an exception!! : " + e );
					}
				}
			} );
		}
	}
	
	private class HTTPHandler extends AsyncTask<Void, Integer, Boolean>
	{
		/**
		 * Used only for HTTP_DDPUB's content type; the request bytes are sent unchanged, so they
		 * must already be multipart-encoded with this boundary.
		 */
		private static final String s_boundary = "---------------------------14737809831466499882746641449";
		
		private String m_URL = null;
		private byte[] m_RequestData = null;
		/**
		 * Stays null unless a 200 response with an entity arrives; it is passed to native code as
		 * is either way.
		 */
		private byte[] m_ResponseData = null;
		private int m_CallerID = 0;
		private int m_Type = 0;
		private int m_Progress = 0;
		private String m_Platform = null;
		
		public byte[] getResponseData() { return m_ResponseData; }
		
		public HTTPHandler( int callerID, int type, String url, byte[] data, String platform )
		{
			m_CallerID = callerID;
			m_Type = type;
			m_URL = url;
			m_RequestData = data;
			m_Platform = platform;
		}
		
		protected void onPreExecute()
		{
		}
		
		/**
		 * Runs on the UI thread with doInBackground's return value.
		 */
		protected void onPostExecute( Boolean result )
		{
			NetworkManager.getInstance().httpRequestFinished( this, result );
		}
		
		protected void onCancelled( Boolean result )
		{
		}
		
		/**
		 * Builds the request for m_Type, adds headers, sends it and keeps the body only on
		 * success. The finally block shuts the client down whatever the outcome.
		 */
		protected Boolean doInBackground( Void... request )
		{
			HttpClient httpClient = getHttpClient();
			HttpUriRequest httpRequest;
			BasicHttpContext httpContext = new BasicHttpContext();
			
			boolean returnValue = false;
			
			try
			{
				switch( m_Type )
				{
					case HTTP_POST :
					case HTTP_BINARY :
					{
						HttpPost postRequest = new HttpPost( m_URL );
						
						// With null data the POST is sent with no body.
						if( m_RequestData != null )
						{
							ByteArrayEntity data = new ByteArrayEntity( m_RequestData );
							data.setContentType( "application/x-www-form-urlencoded" );
							postRequest.setEntity( data );	
						}
						httpRequest = postRequest;
						
						break;
					}
					
					case HTTP_DDPUB :
					{
						HttpPost postRequest = new HttpPost( m_URL );
						
						if( m_RequestData != null )
						{
							ByteArrayEntity data = new ByteArrayEntity( m_RequestData );
							data.setContentType( "multipart/form-data; boundary=" + s_boundary );
							postRequest.setEntity( data );
						}
						httpRequest = postRequest;
						break;
					}
					
					case HTTPS_PUT :
					{
						HttpPut putRequest = new HttpPut( m_URL );
						
						if( m_RequestData != null )
						{
							ByteArrayEntity data = new ByteArrayEntity( m_RequestData );
							data.setContentType( "application/octet-stream" );
							putRequest.setEntity( data );
						}
						httpRequest = putRequest;
						break;
					}
					
					case HTTPS_GET :
					default:
					{
						httpRequest = new HttpGet( m_URL );
						break;
					}
				}
				
				// Both native header values are requested for the same caller ID before the
				// request is sent.
				if( m_Type == HTTPS_GET || m_Type == HTTPS_PUT )
				{
					httpRequest.addHeader( "Date", nativeHttpsRequestGetDate( m_CallerID ) );
					httpRequest.addHeader( "Authorization", nativeHttpsRequestGetAuthorization( m_CallerID ) );
				}
				
				if(m_Platform != null)
				{
					W3_Log.Log("DEVON addHeader platform : " + m_Platform);
					httpRequest.addHeader("Api-Platform", m_Platform);
				}
				
				HttpResponse response = httpClient.execute( httpRequest, httpContext );
				W3_Log.Log("<----------- Just before we check the responce!!");
				// Only status 200 counts. A 204 or a redirect left unresolved returns false and
				// keeps no body.
				if( response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK )
				{
					W3_Log.Log("<----------- responce != NULL !!!!");
					
					HttpEntity httpEntity = response.getEntity();
					
					if( httpEntity != null )
					{
						W3_Log.Log("<----------- entity != NULL !!!!");
						m_ResponseData = EntityUtils.toByteArray( httpEntity );
						
						returnValue = true;
					}
				}
			}
			catch( Exception e )
			{
				W3_Log.Log( "HTTP connection exception: " + e.toString() );
			}
			finally
			{
				// Each request has its own client, so its connections are closed with it.
				httpClient.getConnectionManager().shutdown();
			}
			
			// False after any exception, non-200 status or missing entity.
			return returnValue;
		}
		
		protected void onProgressUpdate( Integer... values )
		{
			m_Progress = values[0];
		}
	}
}
