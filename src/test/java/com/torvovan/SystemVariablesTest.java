/*
 * Checks SystemVariables' static probes under Robolectric: network status by type name, GPS
 * location status and the root check. installWith grants permissions both in the package info
 * handed to SystemVariables and in the shadow application. networks replaces the shadow
 * connectivity service's networks, so each test sets exactly the device state a probe reads.
 */
package com.torvovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SystemVariablesTest {

	private final Application context = RuntimeEnvironment.getApplication();

	/** Installs the app with these permissions granted, as Android would, and hands its info to SystemVariables. */
	private void installWith(String... permissions) {
		PackageInfo info = new PackageInfo();
		info.packageName = context.getPackageName();
		info.requestedPermissions = permissions;
		// requestedPermissions and requestedPermissionsFlags are parallel arrays. Filling every
		// flag with GRANTED marks each listed permission as granted.
		info.requestedPermissionsFlags = new int[permissions.length];
		Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
		shadowOf(context.getPackageManager()).installPackage(info);
		// Granted here as well as in the flags, so each permission counts as granted whichever of
		// the two SystemVariables consults.
		shadowOf(context).grantPermissions(permissions);
		SystemVariables.getInstance().setPackageInfo(info);
	}

	private NetworkInfo network(String typeName, int type, boolean connected) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// newInstance takes no type name, so mTypeName is set by reflection. This is the name the
		// tests pass to getStatus.
		ReflectionHelpers.setField(info, "mTypeName", typeName);
		return info;
	}

	private void networks(NetworkInfo... infos) {
		ShadowConnectivityManager connectivity = shadowOf(
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Clearing first drops Robolectric's default networks, so only the ones given here exist.
		connectivity.clearAllNetworks();
		for (NetworkInfo info : infos) {
			connectivity.setNetworkInfo(info.getType(), info);
		}
	}

	@Test
	public void networkStatusFollowsTheNamedTypeAndThePermission() {
		networks(network("WIFI", ConnectivityManager.TYPE_WIFI, true),
				network("MOBILE", ConnectivityManager.TYPE_MOBILE, false));
		installWith();
		// Without ACCESS_NETWORK_STATE the answer is 0 even though WIFI is connected.
		assertEquals(0, SystemVariables.getStatus(context, "WIFI"));

		installWith(Manifest.permission.ACCESS_NETWORK_STATE);
		assertEquals(1, SystemVariables.getStatus(context, "WIFI"));
		// Lower-case "wifi" also gives 1, so the name is matched regardless of case. MOBILE exists
		// but is disconnected, hence 0.
		assertEquals(1, SystemVariables.getStatus(context, "wifi"));
		assertEquals(0, SystemVariables.getStatus(context, "MOBILE"));
	}

	@Test
	public void locationStatusFollowsTheGpsProviderAndThePermission() {
		installWith();
		// Without ACCESS_FINE_LOCATION the result is -1, distinct from the 0 of a disabled
		// provider.
		assertEquals(-1, SystemVariables.getStatusLocation(context));

		installWith(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(1, SystemVariables.getStatusLocation(context));
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals(0, SystemVariables.getStatusLocation(context));
	}

	@Test
	public void thisMachineIsNotRooted() {
		assertFalse(SystemVariables.isRooted());
	}
}
