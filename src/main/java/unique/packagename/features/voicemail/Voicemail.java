/*
 * Reads and changes the user's voicemail configuration on the server by posting form pairs to the
 * VOICEMAIL_VS_METHOD endpoint, always starting with the stored user name and password.
 * sendVoicemailSettings adds the mode and email pairs and treats the exact reply "200" as success.
 * requestVoicemailSettings sends only the credentials and returns the raw reply.
 * retrieveVoicemailSettings parses that reply as JSON into a Settings. An empty email in Settings
 * is sent as the VOICEMAIL_EMAIL_NONE marker, and the marker is turned back into an empty string
 * when read.
 */
package unique.packagename.features.voicemail;

import com.jalvatra.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import unique.packagename.VippieApplication;
import unique.packagename.http.FastPostHttp;
import unique.packagename.settings.AndroidSettings;

public class Voicemail 
{
	/** Visual */
	public static final String VOICEMAIL_VIDEO = "1";
	
	/** Audio */
	public static final String VOICEMAIL_AUDIO = "0";
	
	/** Disabled */
	public static final String VOICEMAIL_DISABLED = "-1";
	
	/**
	 * Both the update and the query post to this same path; the only difference is whether the
	 * mode and email pairs are present.
	 */
	public static final String VOICEMAIL_VS_METHOD = "/vm.ashx";
	
	/** email part for voicemail requests */
	public static final String VOICEMAIL_EMAIL_PART = "em";
	
	/**
	 * The same key names the mode in the posted form and in the JSON reply; its value is one of
	 * VOICEMAIL_VIDEO, VOICEMAIL_AUDIO or VOICEMAIL_DISABLED.
	 */
	public static final String VOICEMAIL_MODE_PART = "vm";
	
	/** email part value for voicemail messages none is passed */
	public static final String VOICEMAIL_EMAIL_NONE = "NULL";
		

	
	/**
	 * One voicemail configuration, built by retrieveVoicemailSettings or by a caller before
	 * sendVoicemailSettings.
	 */
	public static class Settings 
	{
		/** empty string if none */
		public String email;		
		public String mode;
		
		
		@Override
		public boolean equals(Object o) 
		{
			// The instanceof test rejects null and other types before the cast; otherwise mode and
			// email are compared by value, and the other object's fields are dereferenced.
			boolean res = false;
			if (!(o instanceof Settings))
			{
				return false;
			}
			if (o == this) 
			{
				res = true;
			}
			else
			{
				Settings v =(Settings)o;
				res = v.mode.equals(this.mode) 
				  && v.email.equals(this.email);	
			} 
			return res;	
		}
		
		@Override
		public String toString() 
		{
			return String.format(
					  "mode(%s) email(%s)"
					, mode
					, email);
		}
	}

	
	/**
	 * Returns false when the reply is anything other than exactly "200", and also when the request
	 * throws, in which case the error is logged.
	 */
	public static boolean sendVoicemailSettings(Settings s)
	{				
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		
		AndroidSettings as = VippieApplication.getSettings();
		
		nameValuePairs.add(new BasicNameValuePair("l", as.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", as.getPassword()));
		nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_MODE_PART, s.mode));
		
		String email = s.email;
		// s.email must be non-null here; an empty email becomes the explicit "NULL" marker so the
		// server receives a value meaning no email.
		if(email.equals("")) 
		{
			nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, VOICEMAIL_EMAIL_NONE));
		}
		else
		{
			nameValuePairs.add(new BasicNameValuePair(VOICEMAIL_EMAIL_PART, email));
		}
				
		FastPostHttp ph = new FastPostHttp();
		boolean res = false;
		try 
		{
			String response = ph.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
			// The constant is on the left, so a null reply gives false without throwing.
			res = "200".equals(response);
		}
		catch (Exception e) 
		{
			Log.e("Error setting voicemail attachmend send email ",e);
		}
					
		return res;
	}
	
	/**
	 * Returns the raw reply body, or null if the request throws.
	 */
	public static String requestVoicemailSettings()
	{
		AndroidSettings as = VippieApplication.getSettings();
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("l", as.getUserName()));
		nameValuePairs.add(new BasicNameValuePair("p", as.getPassword()));
		
		FastPostHttp ph = new FastPostHttp();
		String response = null;
		
		try 
		{ 
			response = ph.request(nameValuePairs, VippieApplication.getWAServersProvider().createUri(VOICEMAIL_VS_METHOD));
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}

		return response;
	}
	
	/** 
	 * Request voicemail settings from VS
	 */
	public static Settings retrieveVoicemailSettings()
	{
		String str = Voicemail.requestVoicemailSettings();
		Log.v("Voicemail response: " + str);

		Settings settings = null;
		// A failed request yields null Settings rather than an empty one.
		if(str != null) 
		{
			try 
			{
				JSONObject voicemail = new JSONObject(str);			
				settings = new Settings();
				// getString throws when a key is missing, so an incomplete reply ends in the catch
				// below.
				String tmp = voicemail.getString(Voicemail.VOICEMAIL_EMAIL_PART);
				settings.email = VOICEMAIL_EMAIL_NONE.equals(tmp) ? "" : tmp;
				settings.mode  = voicemail.getString(Voicemail.VOICEMAIL_MODE_PART);
			}
			catch (Exception e) 
			{
				Log.e("MainVoicemailActivity: problem parsing response",e);
				// Resets the object created above, so a partly filled Settings is never returned.
				settings = null;
			}
		}							
		return settings;					
	}

	/**
	 * Yields "" for null settings, a null email or the "NULL" marker, and the stored email
	 * otherwise; for example, an email of "NULL" gives "".
	 */
	protected String emailOf(Settings settings) 
	{
		return (null != settings) ?
				(null == settings.email || Voicemail.VOICEMAIL_EMAIL_NONE.equals(settings.email) ? "" : settings.email)
			  :
				"";
	}
}
