package com.jalrenia.wasserkarte_plugin;

import android.graphics.Bitmap;
import android.util.Size;

import java.io.Serializable;

/**
 * One water source (hydrant, lake, cistern …) as returned by WasserkarteInfoHelper: its name,
 * position and the URL and size of its map icon. GetWasserentnahmestellenFromServer downloads the
 * icon, stores the scaled bitmap here and sets a marker for it.
 */
public class Wasserentnahmestelle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private double latitude;
    private double longitude;
    private String iconUrl;
    /**
     * The icon size is kept as two ints because android.util.Size is not Serializable;
     * getIconSize/setIconSize convert.
     */
    private int iconWidth;
    private int iconHeight;
    /**
     * The downloaded and scaled icon. Not serialized; it is null until the icon was loaded.
     */
    private transient Bitmap bitmap;

    public Wasserentnahmestelle() {
    }

    public Wasserentnahmestelle(String name, double latitude, double longitude, String iconUrl, Size iconSize) {
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iconUrl = iconUrl;
        setIconSize(iconSize);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * @return the URL of the map icon, may be null or empty when the point has none
     */
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * @return the icon size in pixels before scaling
     */
    public Size getIconSize() {
        return new Size(iconWidth, iconHeight);
    }

    public void setIconSize(Size iconSize) {
        this.iconWidth = iconSize != null ? iconSize.getWidth() : 0;
        this.iconHeight = iconSize != null ? iconSize.getHeight() : 0;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public String toString() {
        return "Wasserentnahmestelle{" + name + " @ " + latitude + "," + longitude + "}";
    }
}
