/*
 * Acts as an uncaught-exception handler that turns a crash into a JSON report and hands it,
 * together with the thread, throwable and previous handler, to ServiceDispatchHelper. The report
 * combines the stack trace and cause with app and device readings taken from the SystemVariables
 * singleton and from live Context queries, plus the caller-supplied metadata. Building it
 * dereferences the stored PackageInfo and the metadata object, so both must be set before a crash
 * occurs. Otherwise building throws, the exception is printed, and the crash goes straight to the
 * previous handler.
 */
package com.torvovan;

import android.content.Context;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TorvovanExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	/**
	 * The handler that was in place before this one. When it is null, a failed report ends crash
	 * handling here.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;

	private Context context;
    
	private String appIdentifier = "";
	/**
	 * Caller-supplied extra data, serialised into the report's metaData field; it must not be
	 * null.
	 */
	private JSONObject crashMetaData;

	public TorvovanExceptionHandler(Thread.UncaughtExceptionHandler defaultExceptionHandler,
			Context context, String appIdentifier, JSONObject metaData){
		
		this.defaultExceptionHandler = defaultExceptionHandler;
		this.context = context;
		this.appIdentifier = appIdentifier;
		this.crashMetaData = metaData;
	}
    
    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
    	
    	// Any exception while building or dispatching the report is printed and the crash goes on to
    	// the previous handler, so a failure in reporting never propagates out of the handler itself.
    	try{
    		
    		String outBoundPayload = processDispatchPacket(throwable);
    		outBoundPayload.toCharArray();
    		// The previous handler goes along with the payload, so passing the crash on after a
    		// successful send is left to the helper.
    		ServiceDispatchHelper serviceDispatchHelper = new ServiceDispatchHelper(outBoundPayload, thread, throwable, context, appIdentifier, defaultExceptionHandler, "1");
        	serviceDispatchHelper.execute();
    	}catch(Exception e){
    		e.printStackTrace();
    		if(defaultExceptionHandler!=null)
    		{
    			defaultExceptionHandler.uncaughtException(thread, throwable);
    		}
    	}
	}

	private String processDispatchPacket(Throwable throwable) throws JSONException {

		final StringWriter writer = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(writer);
		// The printed trace includes any "Caused by" chain, so error_dmp carries the full nested
		// causes.
		throwable.printStackTrace(printWriter);
		String errorDump = writer.toString();
		// The literal text "null" is sent when there is no cause, so the field is always a
		// non-empty string.
		String causedBy = "null";
		String errorLocation = "";
		
		if (throwable.getCause() != null) {
			causedBy = throwable.getCause().toString();
			
		}
		
		JSONObject dispatchPacket = new JSONObject();
		dispatchPacket.put("lib_client", SystemVariables.getInstance().getCLIENT());
		dispatchPacket.put("lib_version", SystemVariables.getInstance().getCLIENT_VERSION());
		
		dispatchPacket.put("apptoken", appIdentifier);
		dispatchPacket.put("caused_by", causedBy);
		dispatchPacket.put("error_location", errorLocation);
		dispatchPacket.put("app_package",
				SystemVariables.getInstance().getPackageInfo().packageName);
		dispatchPacket.put("app_version",
				SystemVariables.getInstance().getPackageInfo().versionCode);
		dispatchPacket.put("app_name",
				SystemVariables.getInstance().getPackageInfo().applicationInfo.loadLabel(context.getPackageManager()).toString());
		dispatchPacket.put("device_os_ver", Build.VERSION.SDK_INT);
		dispatchPacket.put("device_manufacturer", Build.MANUFACTURER);
		dispatchPacket.put("device_brand", Build.BRAND);
		dispatchPacket.put("device_locale", context.getResources()
				.getConfiguration().locale.getDisplayName());

		dispatchPacket.put("system_dateString", DateFormat
				.getDateTimeInstance().format(new Date()));

		// This key is written again further down, and JSONObject.put replaces the earlier value,
		// so the report carries the stored SystemVariables orientation, not this Configuration
		// value.
		dispatchPacket.put("device_orientation", context.getResources()
				.getConfiguration().orientation);
		dispatchPacket.put("device_root_access", SystemVariables.isRooted());
		dispatchPacket.put("error_dmp", errorDump);

		// Display and memory figures come from the singleton as last set; any never set are
		// reported as 0 or false.
		dispatchPacket.put("device_density", SystemVariables.getInstance()
				.getDensity());
		dispatchPacket.put("device_width", SystemVariables.getInstance()
				.getWidth_pixel());
		dispatchPacket.put("device_height", SystemVariables.getInstance()
				.getHeight_pixel());
		dispatchPacket.put("device_xdpi", SystemVariables.getInstance()
				.getX_dpi());
		dispatchPacket.put("device_ydpi", SystemVariables.getInstance()
				.getY_dpi());
		dispatchPacket.put("device_orientation", SystemVariables.getInstance()
				.getOrientation());

		dispatchPacket.put("device_total_memory",
				SystemVariables.getInstance().getTotal_memory());
		dispatchPacket.put("device_max_memory", SystemVariables.getInstance()
				.getMax_memory());
		dispatchPacket.put("device_is_low_memory", SystemVariables
				.getInstance().isIs_low_mem());
		dispatchPacket.put("device_free_memory", SystemVariables.getInstance()
				.getFree_memory());

		// 1 if any mobile network is connected, else 0, including when network-state permission is
		// missing.
		dispatchPacket.put("device_data", SystemVariables.getStatus(context,
				"MOBILE"));
		dispatchPacket.put("device_wifi", SystemVariables.getStatus(context,
				"WIFI"));
		// -1 without fine-location permission, otherwise 1 or 0 for GPS enabled or disabled.
		dispatchPacket.put("device_gps",
				SystemVariables.getStatusLocation(context));
		// Embedded as a JSON string rather than a nested object, so a receiver must parse this
		// field a second time.
		dispatchPacket.put("metaData", crashMetaData.toString());

		return dispatchPacket.toString();
	}
}
