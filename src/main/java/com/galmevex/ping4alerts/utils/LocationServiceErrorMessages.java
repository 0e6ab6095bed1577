package com.galmevex.ping4alerts.utils;

import android.content.Context;
import android.content.res.Resources;

import com.galmevex.ping4alerts.mass.R;

/**
 * Static helper that turns a numeric connection error code into a user-facing message taken from
 * string resources. The private constructor blocks instantiation.
 */
public class LocationServiceErrorMessages {

	private LocationServiceErrorMessages() {}

	/**
	 * Codes are matched as plain numbers from 1 to 11. Any other value, including 0 and negatives,
	 * returns the unknown-error message. Resources are read on every call, so the text follows the
	 * context's current locale.
	 */
	public static String getErrorString(Context context, int errorCode) {
		Resources mResources = context.getResources();

		switch (errorCode) {
			case 1:
				// Google Play services is missing on this device.
				return mResources.getString(R.string.connection_error_missing);

			case 2:
				// The installed version of Google Play services is out of date.
				return mResources.getString(R.string.connection_error_outdated);

			case 3:
				// The installed version of Google Play services has been disabled on this device.
				return mResources.getString(R.string.connection_error_disabled);

			case 4:
				// The client attempted to connect to the service but the
				// user is not signed in.
				return mResources.getString(R.string.connection_error_sign_in_required);

			case 5:
				// The client attempted to connect to the service with an invalid
				// account name specified.
				return mResources.getString(R.string.connection_error_invalid_account);

			case 6:
				// Completing the connection requires some form of resolution.
				return mResources.getString(R.string.connection_error_needs_resolution);

			case 7:
				// An network error occurred. Retrying should resolve the problem
				return mResources.getString(R.string.connection_error_network);

			case 8:
				// An internal error occurred. Retrying should resolve the problem
				return mResources.getString(R.string.connection_error_internal);

			case 9:
				// Terminal error. The version of the Google Play services is not valid.
			{
				// Terminal errors usually require a user to uninstall and reinstall a new version
				// of Google Play services to be able to use apps that depend on it.
				return mResources.getString(R.string.connection_error_invalid);
			}

			case 10:
				// Terminal error. The application is misconfigured.
			{
				return mResources.getString(R.string.connection_error_misconfigured);
			}

			case 11:
				// The application is not licensed to the user.
				return mResources.getString(R.string.connection_error_license_check_failed);
			default:
				return mResources.getString(R.string.connection_error_unknown);
		}
	}

}
