/*
 * Shows a full-screen splash image with a centered spinner on the activity's mainLayout until
 * removeSplash takes both away. The constructor picks the portrait and landscape asset names at
 * once. It drops table entries whose assets can't be opened and chooses a table by screen-size
 * class, falling back to other tables. It then shifts the density index when a table meant for
 * another size class is used, and searches outward from that index. showSplash loads the image for
 * the current orientation. The tables are static, so entries pruned by one instance stay pruned
 * for later ones.
 */
package com.braletec.android.richmedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.uscc.myaccount.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is in charge of displaying a poster while loading the services and
 * start the first page.
 * 
 */
@SuppressLint("UseSparseArrays")
public class SplashScreen {
    private Activity activity;
    private ImageView imageView = null;
    private ProgressBar progressBar = null;
    private String portraitImageName = null;
    private String landscapeImageName = null;
    /**
     * Size classes: SCREEN_XLARGE and SCREEN_LARGE match those layout sizes, and every other size
     * counts as SCREEN_SMALL.
     */
    private static int SCREEN_SMALL = 1;
    private static int SCREEN_LARGE = 2;
    private static int SCREEN_XLARGE = 3;

    /**
     * Ascending dpi buckets; findSplashImage and the shift arithmetic depend on this index order.
     */
    private static final int densities[] = { 160, 240, 320, 480, 640 };

    private static HashMap<Integer, String> portraitSplashes = new HashMap<Integer, String>(5);
    /**
     * The xlarge tables cover only the first three buckets, 160 to 320 dpi.
     */
    private static HashMap<Integer, String> xlargePortraitSplashes = new HashMap<Integer, String>(3);
    private static HashMap<Integer, String> landscapeSplashes = new HashMap<Integer, String>(5);
    private static HashMap<Integer, String> xlargeLandscapeSplashes = new HashMap<Integer, String>(3);

    static {
        portraitSplashes.put(160, "splash-mdpi-port.png");
        portraitSplashes.put(240, "splash-hdpi-port.png");
        portraitSplashes.put(320, "splash-xhdpi-port.png");
        portraitSplashes.put(480, "splash-xxhdpi-port.png");
        portraitSplashes.put(640, "splash-xxxhdpi-port.png");

        landscapeSplashes.put(160, "splash-mdpi-land.png");
        landscapeSplashes.put(240, "splash-hdpi-land.png");
        landscapeSplashes.put(320, "splash-xhdpi-land.png");
        landscapeSplashes.put(480, "splash-xxhdpi-land.png");
        landscapeSplashes.put(640, "splash-xxxhdpi-land.png");

        xlargePortraitSplashes.put(160, "splash-xlarge-mdpi-port.png");
        xlargePortraitSplashes.put(240, "splash-xlarge-hdpi-port.png");
        xlargePortraitSplashes.put(320, "splash-xlarge-xhdpi-port.png");

        xlargeLandscapeSplashes.put(160, "splash-xlarge-mdpi-land.png");
        xlargeLandscapeSplashes.put(240, "splash-xlarge-hdpi-land.png");
        xlargeLandscapeSplashes.put(320, "splash-xlarge-xhdpi-land.png");
    }

    public SplashScreen(Activity activity) {
        super();
        this.activity = activity;
        selectSplashImages();
    }

    /**
     * Rounds up to the smallest bucket at or above the density, so 280 gives 320 and 160 gives
     * 160; anything above 640 gives 640.
     */
    private static int nearestDensity(int density) {
        int result = 0;

        for (int bucket : densities) {
            if (bucket >= density) {
                return bucket;
            }
        }

        if (result == 0) {
            result = densities[densities.length - 1];
        }

        return result;
    }

    /**
     * Removes entries through the iterator, so the map can be edited during the walk; the stream
     * is opened only to test that the asset exists.
     */
    private void removeMissingImages(HashMap<Integer, String> map, AssetManager mgr) {
        Iterator<Map.Entry<Integer, String>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Integer, String> entry = it.next();
            final String value = entry.getValue();
            InputStream is = null;
            try {
                is = mgr.open(value);
            } catch (IOException e) {
                it.remove();
                continue;
            }
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable e) { /* ignored */
            }
        }
    }

    /**
     * Tries the exact bucket, then higher buckets in ascending order, then lower ones in
     * descending order. For index 2 in an xlarge table lacking 320, it finds nothing at 480 or 640
     * and returns the 240 image. It returns null for an empty map.
     */
    private String findSplashImage(HashMap<Integer, String> s, int index) {
        String result = null;

        result = s.get(densities[index]);
        if (result != null) {
            return result;
        }

        for (int i = index + 1; i < densities.length; i++) {
            result = s.get(densities[i]);
            if (result != null) {
                return result;
            }
        }

        for (int i = index - 1; i >= 0; i--) {
            result = s.get(densities[i]);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    private void selectSplashImages() {
        int screen_layout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int deviceClass;
        HashMap<Integer, String> ports, lands;
        int shiftp, shiftl;

        if (screen_layout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            deviceClass = SCREEN_XLARGE;
        } else if (screen_layout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            deviceClass = SCREEN_LARGE;
        } else {
            deviceClass = SCREEN_SMALL;
        }

        AssetManager mgr = activity.getResources().getAssets();
        removeMissingImages(portraitSplashes, mgr);
        removeMissingImages(landscapeSplashes, mgr);
        removeMissingImages(xlargePortraitSplashes, mgr);
        removeMissingImages(xlargeLandscapeSplashes, mgr);

        // A small screen prefers the normal tables; borrowing an xlarge table lowers the density
        // index by two buckets.
        if (deviceClass == SCREEN_SMALL) {
            if (!portraitSplashes.isEmpty()) {
                ports = portraitSplashes;
                shiftp = 0;
            } else if (!xlargePortraitSplashes.isEmpty()) {
                ports = xlargePortraitSplashes;
                shiftp = -2;
            } else if (!landscapeSplashes.isEmpty()) {
                ports = landscapeSplashes;
                shiftp = 0;
            } else {
                ports = xlargeLandscapeSplashes;
                shiftp = -2;
            }
            if (!landscapeSplashes.isEmpty()) {
                lands = landscapeSplashes;
                shiftl = 0;
            } else if (!xlargeLandscapeSplashes.isEmpty()) {
                lands = xlargeLandscapeSplashes;
                shiftl = -2;
            } else if (!portraitSplashes.isEmpty()) {
                lands = portraitSplashes;
                shiftl = 0;
            } else {
                lands = xlargePortraitSplashes;
                shiftl = -2;
            }
        } else {
            if (!xlargePortraitSplashes.isEmpty()) {
                ports = xlargePortraitSplashes;
                shiftp = 0;
            } else if (!portraitSplashes.isEmpty()) {
                ports = portraitSplashes;
                shiftp = 2;
            } else if (!xlargeLandscapeSplashes.isEmpty()) {
                ports = xlargeLandscapeSplashes;
                shiftp = 0;
            } else {
                ports = landscapeSplashes;
                shiftp = 2;
            }
            if (!xlargeLandscapeSplashes.isEmpty()) {
                lands = xlargeLandscapeSplashes;
                shiftl = 0;
            } else if (!landscapeSplashes.isEmpty()) {
                lands = landscapeSplashes;
                shiftl = 2;
            } else if (!xlargePortraitSplashes.isEmpty()) {
                lands = xlargePortraitSplashes;
                shiftl = 0;
            } else {
                lands = portraitSplashes;
                shiftl = 2;
            }
            // Large screens move one bucket lower than the shifts set above. A 240 dpi device
            // (index 1) with only normal portrait images gets a shift of 1 and looks for the 320
            // image first.
            if (deviceClass == SCREEN_LARGE) {
                shiftp -= 1;
                shiftl -= 1;
            }
        }

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int density = nearestDensity(dm.densityDpi);

        // nearestDensity always returns a member of densities, so index is always found.
        int index = -1;
        for (int i = 0; i < densities.length && index == -1; i++) {
            if (density == densities[i]) {
                index = i;
            }
        }

        /* retrieve image for current density class */
        int indexp = index;
        // The shifted index is clamped to 0..4; index 0 with shift -2 stays 0.
        if (shiftp != 0) {
            indexp += shiftp;
            if (indexp < 0)
                indexp = 0;
            if (indexp >= densities.length)
                indexp = densities.length - 1;
        }

        int indexl = index;
        if (shiftl != 0) {
            indexl += shiftl;
            if (indexl < 0)
                indexl = 0;
            if (indexl >= densities.length)
                indexl = densities.length - 1;
        }

        portraitImageName = findSplashImage(ports, indexp);
        landscapeImageName = findSplashImage(lands, indexl);
    }

    /**
     * Restores the splash above views added to the layout after it.
     */
    public void bringSplashToFront() {
        if (imageView != null)
            imageView.bringToFront();
        if (progressBar != null)
            progressBar.bringToFront();
    }

    /**
     * Requires mainLayout to be present. The bitmap is recycled because the image view is dropped
     * here, and RichMedia.resetOverlay runs even when no splash was shown.
     */
    public void removeSplash() {
        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.mainLayout);
        if (imageView != null) {
            layout.removeView(imageView);
            Drawable d = imageView.getDrawable();
            if ((d != null) && (d instanceof BitmapDrawable)) {
                Bitmap b = ((BitmapDrawable) d).getBitmap();
                if (b != null) {
                    b.recycle();
                }
            }
            imageView = null;
        }
        if (progressBar != null) {
            layout.removeView(progressBar);
            progressBar = null;
        }
        RichMedia.resetOverlay();
    }

    public void showSplash() {
        imageView = new ImageView(activity);
        loadSplashImage();

        // The default is opaque black. Only a "0x" setting is read as hex: "0xff336699" keeps full
        // alpha, while "0x336699" gives alpha 0, a transparent background.
        int color = 0xff000000;
        try {
            String colorSetting = activity.getString(R.string.stz_background_color);

            if (colorSetting.startsWith("0x")) {
                color = (int) Long.parseLong(colorSetting.substring(2), 16);
            }
        } catch (Exception e) { /* ignored */
        }
        imageView.setBackgroundColor(color);

        RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.mainLayout);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        layout.addView(imageView, params);

        // Added after the image view so it draws on top. Its layout params are read back after
        // addView because the layout creates them there.
        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar);
        params = (RelativeLayout.LayoutParams) progressBar.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(params);
    }

    /**
     * Chooses the asset by the current orientation. Any failure leaves no bitmap, and imageView is
     * replaced by an empty view, which showSplash then colors and adds.
     */
    public void loadSplashImage() {
        InputStream s = null;
        Bitmap bmp = null;
        try {
            AssetManager mgr = activity.getAssets();
            if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                s = mgr.open(landscapeImageName);
            } else {
                s = mgr.open(portraitImageName);
            }
            bmp = BitmapFactory.decodeStream(s);
        } catch (Exception e) {
            // Ignore errors. Just dont display any graphics
        } finally {
            if (s != null) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
        if (bmp != null) {
            imageView.setImageBitmap(bmp);
            imageView.setAdjustViewBounds(true);
        } else {
            imageView = new ImageView(activity);
        }
    }
}
