package com.jalrenia.wasserkarte_plugin;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.jalrenia.amobile.R;
import com.jalrenia.amobile.data.Result;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

/**
 * Needs at least two Double params, which are passed in order to getHydrants. Each point is
 * published as soon as its icon is handled, so markers appear one by one.
 */
public class GetWasserentnahmestellenFromServer extends AsyncTask<Double, Wasserentnahmestelle, Result<WasserentnahmestelleResult>> {

    private static final String TAG = GetWasserentnahmestellenFromServer.class.getName();

    /**
     * Multiplier for icon sizes; a 20x20 icon becomes 30x30 at 1.5. Read in doInBackground, so set
     * it before execute.
     */
    private double SCALE_FACTOR = 1.5;
    private final Context context;
    private Resources res;
    /**
     * Set by showOnMaps before execute. If it is null, adding a marker throws; the exception is
     * caught and logged per point.
     */
    private GoogleMap[] googleMaps;
    private int numberOfWKPoints = 10;
    private String wk_api_key = "";
    private boolean useDemoData = false;
    private String wk_source_type = "";
    /**
     * Search range passed to the helper; setRange describes it in meters.
     */
    private double wk_range = 0.5;

    /**
     * Initialize the job
     * @param context needed for communication with system
     */
    public GetWasserentnahmestellenFromServer(Context context){
        this.context = context;
        res = context.getResources();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.v(TAG, res.getString(R.string.wasserkarte_start_fetch));

        // Only logs the connection state; the task runs even without a network.
        checkInternetConnectionType();
    }

    @Override
    protected Result<WasserentnahmestelleResult> doInBackground(Double... params) {

        Log.v(TAG, "doInBackground called");
        // The literal "token" counts as no key configured; the task fails without calling load.
        if(wk_api_key.equals("token")){
            Log.e(TAG, res.getString(R.string.wasserkarte_no_token));
            return new Result<>(new WasserentnahmestelleResult(res.getString(R.string.wasserkarte_no_token)), false, 0);
        } else {

            WasserkarteInfoHelper.getInstance().load(numberOfWKPoints, wk_api_key, wk_source_type, wk_range);

            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context).build();
            ImageLoader imageLoader = ImageLoader.getInstance();
            // ImageLoader is a process singleton, so it is initialized only by the first task;
            // later tasks reuse it.
            if (!imageLoader.isInited()){
                imageLoader.init(config);
            }

            WasserentnahmestelleResult wasserentnahmestelleResult = WasserkarteInfoHelper.getInstance().getHydrants(params[0], params[1], context, useDemoData);
            // An error result ends the task as a failure, and onPostExecute shows its error string
            // as a toast.
            if (wasserentnahmestelleResult.isErrorOccurred()){
                return new Result<>(wasserentnahmestelleResult,false, 0);
            }
            List<Wasserentnahmestelle> wasserentnahmestellen = wasserentnahmestelleResult.getWasserentnahmestellen();


            for (Wasserentnahmestelle we: wasserentnahmestellen){
                String imageUrl = we.getIconUrl();
                // Check if url is available
                if(!TextUtils.isEmpty(imageUrl)) {
                    // Synchronous download, allowed here because this runs off the UI thread. A
                    // null result leaves the point without a bitmap.
                    Bitmap bitmap = imageLoader.loadImageSync(imageUrl);
                    // Check if the icon has downloaded
                    if (!(bitmap == null)) {
                        // Floored after scaling; width 25 at 1.5 gives 37.5, which becomes 37.
                        int scaledWidth = (int) Math.floor(we.getIconSize().getWidth() * SCALE_FACTOR);
                        int scaledHeight = (int) Math.floor(we.getIconSize().getHeight() * SCALE_FACTOR);
                        Bitmap pointBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                        we.setBitmap(pointBitmap);
                    }
                }
                // Published even without an icon; the marker then falls back to the lake drawable.
                publishProgress(we);
            }
            return new Result<>(wasserentnahmestelleResult, true, 0);
        }
    }

    @Override
    protected void onProgressUpdate(Wasserentnahmestelle... we) {
        String name = "Default Title";
        try {
            name = we[0].getName();
            BitmapDescriptor bitmapDescr;

            // A point without a bitmap gets the lake drawable in place of its own icon.
            if (we[0].getBitmap() == null) {
                bitmapDescr = BitmapDescriptorFactory.fromResource(R.drawable.lake);
                Log.i(TAG, String.format(res.getString(R.string.wasserkarte_no_image_for_marker_found_default), name));
            } else {
                bitmapDescr = BitmapDescriptorFactory.fromBitmap(we[0].getBitmap());
            }

            MarkerOptions markerOpt = new MarkerOptions()
                    .position(new LatLng(we[0].getLatitude(), we[0].getLongitude()))
                    .title(name).icon(bitmapDescr);
            // The same MarkerOptions is added to every map, so each map gets an identical marker.
            for (int i = 0; i < googleMaps.length; i++) {
                GoogleMap gmap = googleMaps[i];
                gmap.addMarker(markerOpt);
                Log.d(TAG, String.format("Wasserentnahmestelle %s wurde auf GMap" + i + " gesetzt", name));
            }
        } catch (Exception e) {
            // The marker could not be set; log it and go on with the next one
            Log.i(TAG, String.format(res.getString(R.string.wasserkarte_marker_not_set), name));
            Log.d(TAG, String.valueOf(e.getMessage()));
        }
    }

    @Override
    protected void onPostExecute(Result<WasserentnahmestelleResult> wasserentnahmestellen) {
        if (wasserentnahmestellen.isSuccess()){
            Log.i(TAG, res.getString(R.string.wasserkarte_markers_set));
        } else {
            // Only failed results reach here; their error string is shown as a short toast.
            Toast.makeText(context, wasserentnahmestellen.getResult().getErrorString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Log the intwernet connection type as well as if the connection is available on the debug console
     */
    private void checkInternetConnectionType(){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null){
            Log.i(TAG, res.getString(R.string.system_no_internet));
            return;
        }

        // This is true for any connected network type, not only WLAN.
        boolean isConnected = networkInfo.isConnected();
        Log.i(TAG, res.getString(R.string.system_internet) + isConnected);

        if (isConnected){
            switch (networkInfo.getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    Log.i(TAG, "ConnectionType: MOBILE");
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    Log.i(TAG, "ConnectionType: WIFI");
                    break;
                case ConnectivityManager.TYPE_WIMAX:
                    Log.i(TAG, "ConnectionType: WIMAX");
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    Log.i(TAG, "ConnectionType: ETHERNET");
                    break;
                default:
                    Log.i(TAG, "ConnectionType: "+ networkInfo.getType());
            }
        }
    }

    /**
     * Set demo data on/off
     * @param useDemoData boolean
     */
    public void useDemoData(boolean useDemoData){
        this.useDemoData = useDemoData;
    }

    /**
     * If the server demo data is enabled
     * @return boolean
     */
    public boolean usesDemoData(){return useDemoData;}

    /**
     * Returns the range of usabality for a hydrant to include it in the list
     * @return range
     */
    public String getRange() {
        // Returned as text; the default 0.5 gives "0.5".
        return String.valueOf(wk_range);
    }

    /**
     * Set the range of usabality to get a hydrant
     * @param range value in meter
     */
    public void setRange(double range) {
        this.wk_range = range;
    }

    /**
     * Set the API-Key used to get the Real Hydrants from the server
     * @param key the key given by the server
     */
    public void setAPIKey(String key){
        this.wk_api_key = key;
    }

    /**
     * Get the API-Key used to get the Real Hydrants from the server
     * @return the key given by the server
     */
    public String getAPIKey(){
        return wk_api_key;
    }

    /**
     * Set the type of token, the user provided
     * @param tokenType see WasserkarteInfoHelper for different types
     */
    public void setTokenType(String tokenType){
        this.wk_source_type = tokenType;
    }

    /**
     * Given the current type of API-Key, so we know which data source is used
     * @return String from WasserkarteInfoHelper
     */
    public String getTokenType(){
        return wk_source_type;
    }

    /**
     * The scale factor that is used for the icons on the map
     */
    public void setScaleFactor(double scaleFactor) {
        this.SCALE_FACTOR = scaleFactor;
    }

    /**
     * Returns the currently used scale factor, so that it can be used by other objects
     * @return the current scale factor
     */
    public double getScaleFactor(){
        return SCALE_FACTOR;
    }

    /**
     * Sets the number of points that should be shown on the map
     * @param numberOfWKPoints number of points
     */
    public void numberOfPointsToShowOnMap(int numberOfWKPoints){
        this.numberOfWKPoints = numberOfWKPoints;
    }

    /**
     * Returns the number of points that should be shown on the map
     * @return the number
     */
    public int getNumberOfPointsToShow() {
        return numberOfWKPoints;
    }

    /**
     * Sets where the pushpionters should be set.
     * @param googleMaps the maps that should use this plugin
     */
    public void showOnMaps(GoogleMap... googleMaps){
        // The varargs array is stored as passed. Calling with no maps gives an empty array, and
        // then no markers are added.
        this.googleMaps = googleMaps;
    }
}
