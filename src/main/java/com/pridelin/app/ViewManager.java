/*
 * Starts outside activities for native code: viewing a URL, an email chooser and a contact picker.
 * It also routes picker results back. viewContacts records a ContactInformation under a free
 * request code before starting the picker. The host activity must forward onActivityResult, which
 * finds that entry by code, lets it turn the result into native callbacks, and removes it.
 * initialize must supply an Activity first, because every view call uses m_activity.
 */
package com.pridelin.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.Html;
import android.widget.Toast;

import com.pridelin.app.Logging.W3_Log;

import java.util.ArrayList;
import java.util.Vector;

class ViewManager
{
	private static ViewManager ms_instance = null;
	
	private Vector<IntentInformation> m_intentInfoList = new Vector<IntentInformation>( 0 );
	
	private Activity m_activity = null;	
	
	/**
	 * Pending startActivityForResult call keyed by its request code; the base ParseResult ignores
	 * the result.
	 */
	private class IntentInformation
	{
		public int m_requestCode = 0;
		
		public void ParseResult( int resultCode, Intent data )
		{
		}
		
		public IntentInformation( int requestCode )
		{
			m_requestCode = requestCode; 
		}
	}
	
	private class ContactInformation extends IntentInformation
	{
		public ContactInformation( int requestCode )
		{
			super( requestCode );
		}
		
		/**
		 * With RESULT_OK, collects every phone number and email of the picked contact; any other
		 * result code reports cancellation.
		 */
		public void ParseResult( int resultCode, Intent data )
		{
	    	if( resultCode == Activity.RESULT_OK )
	    	{
	    		ArrayList<String> phones = new ArrayList<String>(0);
	    		ArrayList<String> emails = new ArrayList<String>(0);
	    		
	    		Uri contactData = data.getData();
				ContentResolver cr = Main.App.getContentResolver();
				Cursor cur = cr.query( contactData, null, null, null, null );
				
				// Errors are caught per contact row, so a failing row is logged and skipped while
				// already-collected values are kept.
				while( cur.moveToNext() )
				{
					try
					{
						String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
						String hasPhone = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
	
						// The phone table is queried only when the contact's has-phone column
						// parses to a value above 0; emails are always queried.
						if( Integer.parseInt(hasPhone) > 0 )
						{
							Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
							
							while (pCur.moveToNext())
							{
								String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								
								phones.add( number );
							}
								
							pCur.close();
						}
						
						Cursor emailCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] { id }, null );
						
						while( emailCur.moveToNext() )
						{ 
							String email = emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							
							emails.add( email );
						}
						
						emailCur.close();
						
					}
					catch( Exception e )
					{
						W3_Log.Log( "Contact pick exception: " + e.toString() );
					}
				}
				
				cur.close();
				
				// Arrays may be empty, for example for a contact with no phone and no email.
				nativeContactSelected( emails.toArray( new String[0] ), phones.toArray( new String[0] ) );
	    	}
	    	else
	    		nativeContactPickerCancelled();
		}
	}

	/**
	 * Returns the smallest code from 1 up not held by a pending entry. The scan restarts after
	 * each hit, so {1, 2} gives 3 and {2} gives 1.
	 */
	private int findAvailableRequestCode()
	{
		int returnValue = 1;
		boolean bFound = true;
		
		while( bFound )
		{
			bFound = false;
			for( int i = 0; i < m_intentInfoList.size(); i++ )
			{
				if( m_intentInfoList.get( i ).m_requestCode == returnValue )
				{
					returnValue++;
					bFound = true;
					break;
				}
			}
		}
		
		return returnValue;
	}
	
	private ViewManager()
	{
		
	}
	
	public static ViewManager getInstance()
	{
		if( ms_instance == null )
		{
			ms_instance = new ViewManager();
		}
		
		return ms_instance;
	}

	public void initialize( Activity activity )
	{
		m_activity = activity; 
	}
	
	public void deinitialize()
	{
		m_activity = null;
	}
	
	/**
	 * Only the first entry with a matching code is parsed and then removed; results for unknown
	 * codes are ignored.
	 */
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		for( int i = 0; i < m_intentInfoList.size(); i++ )
		{
			IntentInformation intentInfo = m_intentInfoList.get( i );
			
			if( intentInfo.m_requestCode == requestCode )
		    {
				intentInfo.ParseResult( resultCode, data );
				
				m_intentInfoList.remove( i );
				break;
		    }
		}
	}
	
	private native void nativeContactSelected( String[] emails, String[] phones );
	private native void nativeContactPickerCancelled();
	
	/**
	 * Failures to parse the URL or to find a viewer are logged, not thrown.
	 */
	public void viewURL( String URL )
	{
		Intent intent = new Intent( Intent.ACTION_VIEW );
		
		try
		{
	        intent.setData( Uri.parse( URL ) );
	        
	        m_activity.startActivity( intent );
		}
		catch( Exception e )
		{
        	String message = e.getMessage();
            W3_Log.Log( "URL View exception: " + e.toString() );
            
            if( message != null )
            	W3_Log.Log( "URL View exception message: " + message );
		}
	}

	public void viewEmail( String[] recipients, String subject, String message, boolean isHTML )
	{
		Intent intent = new Intent( Intent.ACTION_SEND );

		intent.putExtra( Intent.EXTRA_SUBJECT, subject );

		if( isHTML )
		{
			intent.setType( "text/html" );
	        intent.putExtra( Intent.EXTRA_TEXT, Html.fromHtml( message ) );
		}
		else
		{
			intent.setType( "text/plain" );
			intent.putExtra( Intent.EXTRA_TEXT, message );			
		}
		
		// Recipients are attached only when the array is non-null and non-empty.
		if( recipients != null && recipients.length > 0 )
			intent.putExtra( Intent.EXTRA_EMAIL, recipients );
		
		try
		{
			m_activity.startActivity( Intent.createChooser( intent, "Send mail..." ) );
		}
		catch( ActivityNotFoundException ex )
		{
			// If no app can handle the chooser, a short toast is shown on the UI thread instead.
			m_activity.runOnUiThread( new Runnable()
			{
				@Override
				public void run()
				{
					Toast toast = Toast.makeText( m_activity, "No e-mail client installed", Toast.LENGTH_SHORT );
					
					if( toast != null )
					{
						toast.show();
					}
				}
			} );
			
		}
	}
	
	public void viewContacts()
	{
		int requestCode = findAvailableRequestCode();
	    Intent intent = new Intent( Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI );
	    
	    // The entry is registered before the picker starts, so onActivityResult can find it by
	    // requestCode.
	    m_intentInfoList.add( new ContactInformation( requestCode ) );
	    	    
        m_activity.startActivityForResult( intent, requestCode );
	}
}
