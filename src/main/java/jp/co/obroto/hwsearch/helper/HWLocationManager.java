/*
 * Gets one device location on request and reports it to a LocationResultListener as
 * prefecture-plus-city text. getLocation checks the activity, the GPS provider and location
 * permission in that order; if one is missing it shows a settings dialog or asks for permission
 * and returns with no result. Otherwise it turns progress on, sets mIsWaitingCallback, starts
 * fused updates and posts a timeout on the main looper. Whichever comes first, the first location
 * in mCallback or the timeout, clears the flag, stops updates and ends progress; the other then
 * finds the flag false and does nothing. Activity and listener are held weakly, so once collected
 * most steps become no-ops.
 */
package jp.co.obroto.hwsearch.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

import jp.co.obroto.hwsearch.Interfaces.LocationResultListener;
import jp.co.obroto.hwsearch.R;

public class HWLocationManager
    extends LocationCallback
{
    /**
     * Passed to requestPermissions; the activity gets the same code back in
     * onRequestPermissionsResult.
     */
    public static final int LOCATION_REQUEST_CODE = 1;

    private WeakReference<Activity> mActivityReference;
    private FusedLocationProviderClient mClient;
    private LocationRequest mRequest;
    private LocationCallback mCallback;
    private WeakReference<LocationResultListener> mListenerReference;
    /**
     * State read by both mCallback and the timeout runnable: true from the start of a lookup until
     * a location or the timeout is handled.
     */
    private boolean mIsWaitingCallback = false;
    /**
     * Bound to the main looper so the timeout runnable, and the dialog it may show, run on the UI
     * thread.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    public HWLocationManager( Activity activity )
    {
        mActivityReference = new WeakReference<>(activity);

        mClient = LocationServices.getFusedLocationProviderClient(activity);

        // Requests updates every 5000 ms at balanced power accuracy; they are removed once a
        // location has been handled or the timeout fires.
        mRequest = new LocationRequest();
        mRequest.setInterval(5000);
        mRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // The reference is null before the first getLocation and empty once the listener
                // is collected; in both cases the location is ignored.
                if ( mListenerReference == null ) {
                    return;
                }

                LocationResultListener listener = mListenerReference.get();
                if ( listener == null ) {
                    return;
                }

                Location lastLocation = locationResult.getLastLocation();
                if ( lastLocation != null ) {
                    // Handles only the first location after getLocation; later deliveries before
                    // removal find the flag false.
                    if ( mIsWaitingCallback ) {

                        // Geocoding runs synchronously on the thread that delivers the callback.
                        String address = getAddressString(lastLocation.getLatitude(), lastLocation.getLongitude());
                        listener.onAddressResult(address);

                        listener.onProgress(false);
                        mIsWaitingCallback = false;

                        if ( mClient != null ) {
                            // Inside the anonymous class, this is mCallback itself, so this
                            // removes the registration made in getLocation.
                            mClient.removeLocationUpdates(this);
                        }
                    }
                }
            }
        };
    }

    public void getLocation( LocationResultListener listener )
    {
        if ( this.mActivityReference == null ) {
            return;
        }

        Activity activity = this.mActivityReference.get();
        if ( activity == null ) {
            return;
        }

        if ( this.mClient == null ) {
            return;
        }

        mListenerReference = new WeakReference<>(listener);

        // Null means the activity or LocationManager is gone; the lookup ends silently, with no
        // dialog.
        Boolean isLocationServiceEnabled = this.isLocationServiceEnabled();
        if ( isLocationServiceEnabled == null ) {
            return;
        }

        if ( !isLocationServiceEnabled ) {

            this.showLocationSettingDialog();

            return;
        }

        // Either fine or coarse permission is enough to continue; when both are missing only fine
        // is requested and this call returns, so a lookup does not start on its own after the
        // grant.
        if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

            ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_REQUEST_CODE);

            return;
        }

        if ( listener != null ) {
            listener.onProgress(true);
        }

        // Set before updates are requested so the callback accepts the first location it receives;
        // the timeout posted below waits the number of milliseconds in
        // R.integer.location_update_timeout.
        this.mIsWaitingCallback = true;
        mClient.requestLocationUpdates(mRequest, mCallback, null);

        // 指定時間内に現在位置が取得できない場合にタイムアウトとする
        // The timeout of an earlier lookup is dropped, so it cannot end this one early.
        mTimeoutHandler.removeCallbacksAndMessages(null);
        // Timeout only acts if no fix has cleared the flag; it stops updates and shows a dialog.
        // If the listener was collected, it only stops the updates.
        mTimeoutHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                // False once a location was handled, so a timeout firing later has no effect.
                if ( mIsWaitingCallback ) {

                    if ( mListenerReference == null ) {
                        return;
                    }

                    LocationResultListener listener = mListenerReference.get();
                    if ( listener == null ) {
                        mClient.removeLocationUpdates(mCallback);
                        return;
                    }

                    listener.onProgress(false);
                    mIsWaitingCallback = false;

                    if ( mClient != null ) {
                        mClient.removeLocationUpdates(mCallback);
                    }

                    showTimeOutDialog();
                }
            }

        }, activity.getResources().getInteger(R.integer.location_update_timeout));
    }


    private Boolean isLocationServiceEnabled( )
    {
        if ( this.mActivityReference == null ) {
            return null;
        }

        Activity activity = this.mActivityReference.get();
        if ( activity == null ) {
            return null;
        }

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if ( locationManager == null ) {
            return null;
        }

        // Only the GPS provider is checked: with GPS off but network location on, this still
        // returns false and getLocation shows the settings dialog.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showLocationSettingDialog( )
    {
        if ( this.mActivityReference == null ) {
            return;
        }

        Activity activity = this.mActivityReference.get();
        if ( activity == null ) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("現在地の取得に失敗しました")
                .setMessage("端末の位置情報サービスが有効になっておりません。ご利用になる場合は設定アプリにて有効にしてください。")
                .setPositiveButton("設定アプリを開く", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick( DialogInterface dialog, int which )
                    {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // Opens the system location settings; coming back from them does not
                        // restart the lookup.
                        activity.startActivity(intent);
                    }
                })
                .setNegativeButton("キャンセル", null)
                .show();
    }

    private void showTimeOutDialog( )
    {
        if ( this.mActivityReference == null ) {
            return;
        }

        Activity activity = this.mActivityReference.get();
        if ( activity == null ) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setTitle("現在地の取得に失敗しました")
                .setMessage("端末の位置情報取得がタイムアウトになりました。しばらく経ってから、再度お試しください。")
                .setPositiveButton("OK", null)
                .show();
    }

    private String getAddressString( double latitude, double longitude )
    {
        if ( this.mActivityReference == null ) {
            return "";
        }

        Activity activity = this.mActivityReference.get();
        if ( activity == null ) {
            return "";
        }

        Geocoder geocoder = new Geocoder(activity, Locale.getDefault());

        try {
            // Asks the geocoder for at most one address; an IOException, or no address found,
            // makes the method return "".
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if ( addresses != null && addresses.size() != 0 ) {

                // Joins prefecture and city with no separator, for example "東京都" and "渋谷区" become
                // "東京都渋谷区".
                return addresses.get(0).getAdminArea() + addresses.get(0).getLocality();
            }

        } catch (IOException e) {

            e.printStackTrace();
        }

        return "";
    }
}
