/*
 * Resolves an alarm's location in the background and writes the result back into the alarm.
 * Coordinates are reverse-geocoded; otherwise the location text is geocoded by the platform
 * Geocoder, with GeocodeTaskForStrings as the fallback. Before returning a found address, the
 * background thread briefly waits for the activity's maps. onPostExecute then fills in the missing
 * coordinates or location text in the alarm's parameters and passes the alarm to
 * MainActivity.setLocation, or shows a toast on failure.
 */
package com.jalrenia.amobile.logic;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.AlarmData;
import com.jalrenia.amobile.data.Result;
import com.jalrenia.amobile.helper.CrashlyticsWrapper;
import com.jalrenia.amobile.ui.MainActivity;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.pmw.tinylog.Logger;

public class GeocodeTask extends AsyncTask<Void, Void, Result<Address>>{
	private Geocoder geocoder;
	private MainActivity activity;
	private AlarmData ad;
	
	public GeocodeTask(MainActivity activity, AlarmData ad) {
		geocoder = new Geocoder(activity, Locale.getDefault());
		this.activity = activity;
		this.ad = ad;
	}

	/**
	 * Returns null only for a missing alarm, which onPostExecute ignores. Every failure returns a
	 * Result carrying msg_geocode_failed.
	 */
	@Override
	protected Result<Address> doInBackground(Void... params) {		
		if (ad==null) return null;

		if (ad.hasLatLng()){
			try {
				// alarm contains coordinates
				LatLng latLng = ad.getLatLng();
				// hasLatLng can be true while getLatLng gives null; that case falls through to the
				// text geocoding below.
				if (latLng != null) {
					List<Address> addresses = geocoder.getFromLocation(
							latLng.latitude,
							latLng.longitude,
							1);
					if (addresses.size() == 0) {
						Logger.error(String.format("could not calculate address from latlng '%s'", latLng));
						return new Result<Address>(null, false, R.string.msg_geocode_failed);
					}
					Address addressResult = addresses.get(0);
					Logger.info("calculated {} from latlong {}", addressResult, latLng);
					waitIfNecessary();
					return new Result<Address>(addressResult, true, 0);
				}

				return doSecondStageGeocoding();

			}
			catch (IOException e) {
				// Geocoder I/O errors are only logged, while any other exception is also reported
				// through CrashlyticsWrapper.
				Logger.error("Error geocoding address", e);
				return new Result<Address>(null, false, R.string.msg_geocode_failed);
			}
			catch (Exception e) {
				Logger.error("Error geocoding address", e);
				CrashlyticsWrapper.logException(e);
				return new Result<Address>(null, false, R.string.msg_geocode_failed);
			}
		} else 
			return doSecondStageGeocoding();
	}

	/**
	 * Tries the platform Geocoder with the location text first. Both an empty answer and an
	 * exception fall back to GeocodeTaskForStrings.doAlternativeGeocoding, and only a null from
	 * that gives failure. A null location fails at once, without trying the fallback.
	 */
	private Result<Address> doSecondStageGeocoding() {
		try {
			if (ad.getLocation() == null) {
				Logger.warn("alarmData neither contains latlong nor an address string, returning...");
				return new Result<Address>(null, false, R.string.msg_geocode_failed);
			}

			List<Address> addressStrings = geocoder.getFromLocationName(
					ad.getLocation(), 1);
			if (addressStrings.size() == 0) {
				Logger.error(
						"could not calculate address from string: "
								+ ad.getLocation());
				// use custom implemented geocode service as a fallback
				Address addressResult = GeocodeTaskForStrings.doAlternativeGeocoding(ad.getLocation());
				if(addressResult!=null){
					waitIfNecessary();
					return new Result<Address>(addressResult, true, 0);
				}
				return new Result<Address>(null, false,	R.string.msg_geocode_failed);
			}

			Address addressResult = addressStrings.get(0);
			Logger.info("calculated address: {} from string {}",
					addressResult, ad.getLocation());
			
			waitIfNecessary();
			return new Result<Address>(addressResult, true, 0);

		} catch (Exception e) {
			Logger.error("Error geocoding address from string: "
							+ ad.getLocation(), e);
			// use custom implemented geocode service as a fallback
			Address addressResult = GeocodeTaskForStrings.doAlternativeGeocoding(ad.getLocation());
			if(addressResult!=null){
				waitIfNecessary();
				return new Result<Address>(addressResult, true, 0);
			}
			return new Result<Address>(null, false,	R.string.msg_geocode_failed);
		}
	}

	@Override
	protected void onPostExecute(Result<Address> result) {
		// no alarm data was given, nothing to show
		if (result == null) {
			return;
		}
		if (!result.isSuccess()){
			Toast.makeText(activity, result.getMessageId(), Toast.LENGTH_LONG).show();
			return;
		}

		if (ad!=null){
			if (!ad.hasLatLng()){
				// store calculated coordinate as parameter
				ad.getParameters().put("lat", Double.toString(result.getResult().getLatitude()));
				ad.getParameters().put("lng", Double.toString(result.getResult().getLongitude()));
				Logger.debug("currentAd now contains coordinates: {}", ad.getLatLng());
			}
			if(ad.getLocation() == null || ad.getLocation().equals("")){
				Logger.trace("Object does not contain a location string, storing calculated value as parameter now");
				// getMaxAddressLineIndex is -1 when the address has no lines, and then the
				// locality is used if present. With the lines "Main St 1" and "Town" at indexes 0
				// and 1, location_dest becomes "Main St 1 Town".
				int maxAddrIdx = result.getResult().getMaxAddressLineIndex();
				if (maxAddrIdx >= 0){
					// reconstruct address string
					StringBuffer locationString = new StringBuffer();
					for (int i = 0; i <= maxAddrIdx; i++) {
						locationString.append(result.getResult().getAddressLine(i));
						locationString.append(" ");
					}
					ad.getParameters().put("location_dest", locationString.toString().trim());
				}else if (result.getResult().getLocality() != null) {
					ad.getParameters().put("location_dest", result.getResult().getLocality());
				}
				
			}
			
			// The activity can be finishing by the time the background work ends, so it is only
			// updated while still alive.
			if (activity!=null && !activity.isFinishing())
				activity.setLocation(ad);
		}
	}
	
	/**
	 * Polls areBothMapsInitialized up to six times at 200 ms each, so at most about 1.2 seconds
	 * pass before the result is returned either way. Interruptions are ignored. It runs on the
	 * background thread, so the UI is not blocked.
	 */
	private void waitIfNecessary() {
		int tries = 0;
		while(tries < 6 ){
			if(!this.activity.areBothMapsInitialized()) {
				Logger.warn("maps not yet initialized, waiting 200ms, try: {}", ++tries);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}else{
				Logger.debug("maps are initialized, no need to wait");
				return;
			}
		}
	}

}
