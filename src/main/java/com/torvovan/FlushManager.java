/*
 * Runs in the background to resend every report that Dispatcher cached, one POST per entry, then
 * empties the cache.
 */
package com.torvovan;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class FlushManager extends AsyncTask<Void, Void, Void> {

	private Context ref;
	public FlushManager(Context parent)
	{
		this.ref = parent;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		HttpPost post;
		String dt = "";	
		StringEntity entity;	
		HttpResponse response;
		HttpClient client;
		try
		{
			String existingdispatchCache = ref.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE).getString("DSPT_CACHE", "");
			if(existingdispatchCache!=null)
			{
				if(!existingdispatchCache.equalsIgnoreCase(""))
				{
					// split drops the trailing empty piece, so "A----------B----------" yields [A,
					// B].
					String[] fullRequests = existingdispatchCache.split("----------");
					// One request object is reused for every entry; each pass replaces its entity.
					post = new HttpPost("http://api.crashrelay.example/dispatch.php");
					client = new DefaultHttpClient();
					for(String eachRequest:fullRequests)
					{
						// Entries were stored unencoded, so each one gets the request= prefix and
						// URL encoding here.
						dt = "request="+URLEncoder.encode(eachRequest, "UTF-8");
						entity = new StringEntity(dt);
						post.setEntity(entity);	
						post.setHeader("Content-Type", "application/x-www-form-urlencoded");
						response = client.execute(post);
						String resString = EntityUtils.toString(response.getEntity());
						// An empty response throws here, leaving the cache in place
						resString.charAt(0);
					}
					// Reached only if every entry got a non-empty response; any exception skips
					// this line and keeps all entries for the next run.
					ref.getSharedPreferences("TORVOVAN_DISPATCH_CACHE", Context.MODE_PRIVATE).edit().putString("DSPT_CACHE", "").commit();
				}
			}
		}
		catch(Exception e)
		{
			// Failures are only printed; nothing is reported to the caller.
			e.printStackTrace();
		}
		return null;
	}

}
