/*
 * Sends one error report to the relay endpoint as a form-encoded POST. When the host cannot be
 * resolved, it appends the report to a shared-preferences cache that FlushManager later resends.
 */
package com.torvovan;

import android.content.Context;

import java.net.URLEncoder;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Dispatcher {
	
	/**
	 * Used only to reach the shared preferences that hold the offline cache.
	 */
	private Context parent;
	
	public Dispatcher(Context c)
	{
		this.parent = c;
	}
	
	public void dispatchError(String exceptionStack,String appID,String eventMode)
	{
		HttpClient client;
		HttpPost post;
		String dt = "";	
		StringEntity entity;	
		HttpResponse response;
		
		try
		{
			client = new DefaultHttpClient();
			post = new HttpPost("http://api.crashrelay.example/dispatch.php");
			// exceptionStack goes in unquoted as the JSON "log" value, so the caller must pass
			// valid JSON text.
			dt = "request={\"method\":\"sendDispatch\",\"appid\":\""+appID+"\",\"eventmode\":\""+eventMode+"\",\"log\":"+exceptionStack+"}";
			// Only the JSON after the first "=" is URL-encoded, so the body is request=<encoded
			// JSON>.
			entity = new StringEntity("request="+URLEncoder.encode(dt.split("=", 2)[1], "UTF-8"));
			post.setEntity(entity);	
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			response = client.execute(post);
			String resString = EntityUtils.toString(response.getEntity());
			// An empty response throws here and is reported below
			resString.charAt(0);
		}
		catch(UnknownHostException ex)
		{
			// Android will throw this when no internet is available; cache the request for a later flush unless eventMode is "2"
			try{
				if(!eventMode.equalsIgnoreCase("2"))
				{
					String[] requestParts = dt.split("=", 2);
					// The cache keeps the raw JSON without the request= prefix; FlushManager adds
					// the prefix and encodes it again.
					String currentDispatch = requestParts[1];
					String existingdispatchCache = parent.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE).getString("DSPT_CACHE", "");
					// Entries are separated by ten dashes, e.g. "A----------B----------".
					existingdispatchCache = existingdispatchCache+currentDispatch+"----------";
					parent.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE).edit().putString("DSPT_CACHE", existingdispatchCache).commit();
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		catch(Exception e)
		{
			// Any other failure, including an empty response, is printed and the report is
			// dropped.
			e.printStackTrace();
		}
	}

}
