/*
 * Keeps process-wide branding state in static fields and applies it to views and drawables. A
 * branding response stored with setBranding is turned by applyBranding into two maps: color
 * overrides keyed by resource id, and text overrides keyed by name and language. applyBranding
 * then starts a logo refresh. resolveColor and the text lookups check those maps first and
 * otherwise use the app's resources, so the styling helpers show branded colors only after
 * applyBranding or the setters have run. Logos are fetched with Glide and cached as PNG files in
 * an images folder on external storage. loadLogo and loadInfoPage reuse that file until
 * deleteCachedLogo removes it.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.log.AppLogger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.ikusicloud.SmartParrot.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class Branding {
    private static final String logTag = Branding.class.getName();

    /**
     * Maps a color resource id to an ARGB int. setColorMap stores the caller's map itself, not a
     * copy, so later changes by the caller show through here.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<Integer, Integer>();
    /**
     * Maps a text name to a map from language code to string. applyBranding builds it; when a name
     * and language pair repeats, the last entry wins.
     */
    private static Map<String,Map<String,String>> textOverrides = new HashMap<String, Map<String, String>>();

    public static void setColorMap(Map<Integer, Integer> colorMap) {
        colorOverrides = colorMap;
    }

    /**
     * Expects a leading '#' that is dropped unchecked. Six hex digits get full alpha added, so
     * "#FF0000" becomes 0xFFFF0000. Eight digits are taken as given. Empty or null input returns
     * -1, which is also opaque white, so callers check the input rather than the result.
     */
    public static int parseColor(String hexStringColor) {
        int ret = -1;
        if (!TextUtils.isEmpty(hexStringColor)) {
            // A body that is not hex makes Long.parseLong throw NumberFormatException, which
            // reaches the caller. A short body such as "#FFF" has at most six digits, so it still
            // gets alpha added: 0xFFF + 0xFF000000 gives 0xFF000FFF.
            String colorSubstring = hexStringColor.substring(1);
            // Eight digits above 7FFFFFFF are parsed as a long and wrapped to a negative int.
            ret = (int) (Long.parseLong(colorSubstring, 16) +
                    ((colorSubstring.length() > 6) ? 0 : 0xFF000000));
        }

        return ret;
    }

    /**
     * Ids are looked up as boxed Integers. Any id not in the override map falls through to the
     * color defined in resources.
     */
    public static int resolveColor(Context context, int colorResourceId) {
        if(colorOverrides.containsKey(colorResourceId)) {
            // A key mapped to null would unbox to a NullPointerException here. applyBranding only
            // stores its fallback colors when PrimaryBackground is present.
            return colorOverrides.get(colorResourceId);
        }
        else {
            return ContextCompat.getColor(context, colorResourceId);
        }
    }

    public static void setTextMap(Map<String, Map<String, String>> textMap){
        textOverrides = textMap;
    }

    /**
     * Only one string id has an override path. Its entry under a fixed name is read for the
     * current language code, then for "en". The resource string is returned when both are empty,
     * when the name has no entry, or for any other id. Unlike lookupText, an empty string counts
     * as missing.
     */
    public static String getBrandedString(Context context, int stringResourceId) {
        String brandedText = null;
        switch(stringResourceId) {
            case R.string.broadworks_anywhere:{
                final String name = "BroadWorks Anywhere";
                if (textOverrides.containsKey(name)) {
                    brandedText = textOverrides.get(name).get(IrisUtils.getLanguageCode());
                    if (TextUtils.isEmpty(brandedText)) {
                        final String en = textOverrides.get(name).get("en");
                        if (!TextUtils.isEmpty(en))
                            return en;
                        // Leaves the switch, so control reaches the resource lookup below.
                        break;
                    }
                    return brandedText;
                }
                break;
            }
        }

        return context.getResources().getString(stringResourceId);
    }


    /**
     * Builds the whole switch palette from one color. The checked track is onColor moved 70%
     * toward white, so 0xFF0000FF gives about 0xFFB2B2FF. The unchecked colors come from
     * SymbolicGray, which may be overridden, and the disabled thumb keeps 30% of its alpha. The
     * context comes from IrisUtils, not from the switch.
     */
    public static void tintSwitch(SwitchCompat switchCompat, int onColor) {
        Context context = IrisUtils.getContext();
        int newThumbColorOn = onColor;
        int trackColorOn = lighten(newThumbColorOn, 0.70f);
        int trackColorOff = resolveColor(context, R.color.SymbolicGray);
        int thumbColorOff = lighten(trackColorOff, 0.90f);
        int trackColorDisabled = lighten(trackColorOff, 0.70f);
        int thumbColorDisabled = scaleAlpha(thumbColorOff, 0.30f);
        // ColorStateList uses the first row whose states match. The disabled row must come before
        // the checked row, or a disabled checked switch would show the active color. The empty row
        // matches anything, so it is the default.
        ColorStateList thumbTintList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled},
                        new int[] { android.R.attr.state_checked },
                        new int[] { } },
                new int[] {
                        thumbColorDisabled,
                        newThumbColorOn,
                        thumbColorOff });
        ColorStateList trackTintList = new ColorStateList(
                new int[][] {
                        new int[] { -android.R.attr.state_enabled},
                        new int[] { android.R.attr.state_checked },
                        new int[] { } },
                new int[] {
                        trackColorDisabled,
                        trackColorOn,
                        trackColorOff });


        switchCompat.setThumbTintList(thumbTintList);
        switchCompat.setTrackTintList(trackTintList);
    }

    /**
     * Scales only alpha and rounds it. For example, alpha 255 with factor 0.30 gives round(76.5) =
     * 77. A factor between 0 and 1 keeps alpha within 0..255.
     */
    public static int scaleAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * The cast truncates. For example, channel 100 with ratio 0.5 gives (100*0.5/255 + 0.5) * 255
     * = 177.5, stored as 177. Ratio 0 leaves the color as it is, ratio 1 gives white, and alpha is
     * kept.
     */
    public static int lighten(int color, float increaseRatio){
        //original: newColor = color + (white-color) * ratio
        //white = 1
        //newColor = color + (1-color) * ratio = color * (1-ratio) + ratio
        int r = (int) ( ((float) Color.red(color) * (1.f-increaseRatio) / (float) 255 + increaseRatio) * (float) 255);
        int g = (int) ( ((float) Color.green(color) * (1.f-increaseRatio) / (float) 255 + increaseRatio) * (float) 255);
        int b = (int) ( ((float) Color.blue(color) * (1.f-increaseRatio) / (float) 255 + increaseRatio) * (float) 255);
        int a = Color.alpha(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Subtracts the ratio from each 0..255 channel value, so 10f lowers each channel by 10. A
     * fractional ratio below 1 lowers each nonzero channel by exactly one after truncation: 200 -
     * 0.5 = 199.5 becomes 199. Alpha is dropped, so the result is opaque.
     */
    public static int darken(int color, float decreaseRatio){
        //original: newColor = color - ratio
        int r = (int) ( ((float) Color.red(color)) - decreaseRatio);
        int g = (int) ( ((float) Color.green(color)) - decreaseRatio);
        int b = (int) ( ((float) Color.blue(color)) - decreaseRatio);
        return Color.rgb(r, g, b);
    }

    /**
     * The background must be a StateListDrawable whose children are GradientDrawables. Its last
     * state gets ContentBackground and the other states get PrimaryBackground.
     */
    public static void applyBackground(Context context, View v) {
        Drawable background = v.getBackground();
        applyStateColors(context, background, R.color.PrimaryBackground, R.color.ContentBackground);
    }

    public static void applyButtonBackground(Context context, Button b) {
        Drawable background = b.getBackground();
        // Drawable.mutate gives this button its own drawable state. Without it, the recoloring
        // below would also change other views that share the same background resource.
        background.mutate();
        // Child 1 takes the selector color and all other non-last children take PrimaryButton.
        // Every child also gets a PrimaryBackground border.
        applyStateColorsWithStroke(context, background, R.color.PrimaryButton, R.color.PrimaryButtonReverse,
                                   R.color.PrimaryBackground, R.color.selector_color);
    }

    public static void applyButtonReverseBackground(Context context, Button b) {
        Drawable background = b.getBackground();
        applyStateColors(context, background, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    public static void applyImageButtonBackground(Context context, ImageButton b) {
        Drawable background = b.getBackground();
        applyStateColors(context, background, R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * A zero-width stroke plus a fill in the same color turns the button into a solid
     * PrimaryButton shape. A background that is not a gradient makes the cast throw
     * ClassCastException; a null background is skipped.
     */
    public static void styleButtonStroke(Context context, Button b) {
        GradientDrawable drawable = (GradientDrawable)b.getBackground();
        if (drawable != null) {
            drawable.setStroke(0, resolveColor(context, R.color.PrimaryButton));
            drawable.setColor(resolveColor(context, R.color.PrimaryButton));
        }
    }


    /**
     * The stroke width of 2 is in pixels and is not scaled by density, unlike the one-dp border in
     * applyStateColorsWithStroke.
     */
    public static void applyViewStroke(Context context,View v) {
        GradientDrawable drawable = (GradientDrawable)v.getBackground();
        if (drawable != null)
            drawable.setStroke(2, resolveColor(context, R.color.PrimaryButton));
    }

    /**
     * colorOne and colorTwo are color resource ids resolved through the overrides. x and y are the
     * gradient center as fractions of the bounds. The 150 px radius is set only on tablets; phones
     * keep the radius the drawable already has.
     */
    public static void applyGradient(Context context, View v, int colorOne, int colorTwo, float x, float y) {
        GradientDrawable drawable = (GradientDrawable)v.getBackground();

        if (drawable != null) {
            drawable.setColors(new int[]{
                    resolveColor(context, colorOne),
                    resolveColor(context, colorTwo)
            });

            drawable.setGradientCenter(x, y);


            if(context.getResources().getBoolean(R.bool.isTablet)) {
                drawable.setGradientRadius(150.0f);
            }
        }
    }

    /**
     * color is a resource id, not an ARGB value, and it is resolved through the overrides.
     */
    public static void setViewColor(Context context, View v, int color) {
        GradientDrawable drawable = (GradientDrawable)v.getBackground();
        if (drawable != null)
            drawable.setColor(resolveColor(context, color));
    }


    /**
     * Passing -1 for both optional ids turns off the highlight branch and the border branch.
     */
    public static void applyStateColors(Context context, Drawable drawable, int colorOneId, int colorTwoId) {
        applyStateColorsWithStroke(context, drawable, colorOneId, colorTwoId, -1, -1);
    }

    /**
     * Unlike the helpers above, this one checks for null and for the background type, so those
     * cases are left untouched instead of throwing.
     */
    public static void applyButtonColor(Context context, Button b) {
        if(b != null) {
            Drawable drawable = b.getBackground();
            if(drawable instanceof GradientDrawable) {
                ((GradientDrawable)drawable).setColor(resolveColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Recolors the children of a StateListDrawable in place, through its constant state. The last
     * child gets colorTwoId, child 1 gets colorOneHighlight_Id when one is given, and every other
     * child gets colorOneId. With three children, 0 and 1 get colorOne (or colorOne and the
     * highlight) and child 2 gets colorTwo. A list with a single child gives it colorTwo. Each
     * child must be a GradientDrawable or the cast throws. Other views that share the constant
     * state see the change unless the drawable was mutated first.
     */
    public static void applyStateColorsWithStroke(Context context, Drawable drawable, int colorOneId, int colorTwoId,
                                                  int borderColorId, int colorOneHighlight_Id)
    {
        StateListDrawable rippleButtonDrawable = ((StateListDrawable) drawable);
        DrawableContainer.DrawableContainerState sld = (DrawableContainer.DrawableContainerState) rippleButtonDrawable.getConstantState();
        final int nStates = sld.getChildCount();
        final Drawable[] gradientDrawables = sld.getChildren();
        for(int i = 0; i < nStates; i++) {
            GradientDrawable gradientDrawable = (GradientDrawable)gradientDrawables[i];
            if (gradientDrawable != null) {
                if (i != (nStates-1)) {
                    if((colorOneHighlight_Id != -1) && (i == 1)) {
                        gradientDrawable.setColor(resolveColor(context, colorOneHighlight_Id));
                    } else {
                        gradientDrawable.setColor(resolveColor(context, colorOneId));
                    }
                } else {
                    gradientDrawable.setColor(resolveColor(context, colorTwoId));
                }

                if (borderColorId != -1) {
                    // Converts one dp to pixels using the system density and truncates. Density
                    // 3.0 gives 3, and density 1.5 gives 1.
                    int STROKE_WIDTH = (int)(1 * Resources.getSystem().getDisplayMetrics().density);
                    gradientDrawable.setStroke(STROKE_WIDTH, resolveColor(context,
                                                                          borderColorId));
                }
            }
        }
    }

    /**
     * colorId is passed to IrisUtils.tintDrawable unchanged; that method decides how it is used.
     */
    public static void tintImage(ImageView image, int colorId) {
        Drawable d = image.getDrawable();
        IrisUtils.tintDrawable(d, colorId);
    }


    /**
     * Uses the same index rule as applyStateColorsWithStroke, but for ColorDrawable children. The
     * last child gets colorTwoId and all others get colorOneId; there is no highlight and no
     * border.
     */
    public static void applyColorDrawableStates(Context context, Drawable drawable, int colorOneId, int colorTwoId) {
        StateListDrawable rippleButtonDrawable = ((StateListDrawable) drawable);
        DrawableContainer.DrawableContainerState sld = (DrawableContainer.DrawableContainerState) rippleButtonDrawable.getConstantState();
        final int nStates = sld.getChildCount();
        final Drawable[] colorDrawables = sld.getChildren();
        for(int i = 0; i < nStates; i++) {
            ColorDrawable colorDrawable = (ColorDrawable)colorDrawables[i];
            if (colorDrawable != null) {
                if (i != (nStates-1)) {
                    colorDrawable.setColor(resolveColor(context, colorOneId));
                } else {
                    colorDrawable.setColor(resolveColor(context, colorTwoId));
                }
            }
        }
    }

    /**
     * Set lazily to the external storage root by loadLogo or deleteCachedLogo. downloadLogo reads
     * it but never sets it.
     */
    public static String storageDir = null;
    /**
     * Folder under storageDir that holds cached logo files. loadLogo creates it the first time it
     * runs.
     */
    public static String imagesPath = "/Images/";
    /**
     * When this is null or empty, loadLogo and loadInfoPage use bundled resources for any view
     * they are given. setLogoBaseUrl sets it.
     */
    public static String logoBaseUrl = null;

    /**
     * Returns the base name used for both the cached file and the download URL. Only logo_top has
     * one, and any other id gives null, which loadLogo treats as "show the bundled drawable".
     * deleteCachedLogo and loadInfoPage repeat the same name, so renaming it means changing all
     * three places.
     */
    public static String drawableFileName(int drawableTag) {
        String fileName = null;

        switch(drawableTag)
        {
            case R.drawable.logo_top:
                fileName = "logo-top";
                break;
        }

        return fileName;
    }

    /**
     * Tries three sources in order: the bundled drawable when no base URL is set, then a cached
     * file, then a download that also refreshes the cache. setLogoBaseUrl passes a null image so
     * the call only fills the cache.
     */
    public static void loadLogo(Context context, ImageView image, int drawableFallback) {
        // The storage root and images folder are set up once per process, on the first call.
        if(storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory().toString();
            IrisUtils.createDirectory(storageDir, imagesPath);
        }

        if(TextUtils.isEmpty(logoBaseUrl) && image != null) {
            image.setImageDrawable(ContextCompat.getDrawable(context, drawableFallback));
        }
        else {
            final String fileName = drawableFileName(drawableFallback);
            if(fileName == null) {
                image.setImageDrawable(ContextCompat.getDrawable(context,drawableFallback));
                return;
            }

            File myDir = new File(storageDir, imagesPath);

            File file = new File(myDir, fileName);
            // BitmapFactory.decodeFile returns null for a file it cannot decode, and that null is
            // set on the view with an early return. Only an exception falls through to the
            // download.
            if(file.exists()) {
                try {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    if (image != null)
                        image.setImageBitmap(bitmap);
                    return;
                } catch (Exception e) {
                    AppLogger.logException(logTag, e.getMessage(), e);
                }
            }

            // Reached when there is no cached file or reading it threw.
            loadLogoFromUrl(context, fileName, image, drawableFallback);
        }
    }

    /**
     * Same as downloadLogo, with no completion callback.
     */
    public static void loadLogoFromUrl(final Context context, final String fileName, final ImageView image, int drawableFallback) {
        downloadLogo(context, fileName, image, drawableFallback, null);
    }
    /**
     * Glide reports the result through this target. On failure the fallback drawable is shown. On
     * success the bitmap is shown at once and then written as a PNG on a new thread, keeping disk
     * work off the callback thread. downloadFinished runs after the failure handling, or after the
     * write attempt whether or not it succeeded.
     */
    public static void downloadLogo(final Context context, final String fileName, final ImageView imageView, int drawableFallback, final Runnable downloadFinished) {
        SimpleTarget target = new SimpleTarget<BitmapDrawable>() {
            @Override
            public void onLoadFailed(Drawable placeholder) {
                AppLogger.logError(logTag, "onLoadFailed: Glide error");
                if (imageView != null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, drawableFallback));
                }
                if(downloadFinished != null)
                    downloadFinished.run();
            }

            @Override
            public void onResourceReady(final BitmapDrawable glideBitmap, Transition<? super BitmapDrawable> glideAnimation) {
                AppLogger.logDebug(logTag, "onResource ready");

                Bitmap bitmap = glideBitmap.getBitmap();
                if (imageView != null)
                    imageView.setImageBitmap(bitmap);

                // The Handler is created on the thread that delivers the Glide callback. So
                // downloadFinished is posted back to that thread, not run on the writer thread.
                Handler handler = new Handler();
                new Thread(new Runnable(){
                    @Override public void run() {
                        File myDir = new File(storageDir, imagesPath);
                        File file = new File(myDir, fileName);
                        // The old file is removed before writing. If opening or compressing then
                        // fails, no cached logo is left, and the next loadLogo downloads again.
                        if (file.exists()) {
                            file.delete();
                        }
                        try {
                            FileOutputStream out = new FileOutputStream(file);
                            // The quality value of 100 has no effect for PNG, which is lossless.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            AppLogger.logException(logTag, e.getMessage(), e);
                        } finally {
                            if(downloadFinished != null)
                                handler.post(downloadFinished);
                        }
                    }
                }).start();
            }
        };

        // Avoid cached images in glide.
        final String urlString = logoBaseUrl + fileName + "-" + densityBucket(context) + ".png?timestamp" + System.currentTimeMillis();
        // On a density-2.0 screen the request is the base URL + logo-top-xhdpi.png, followed by a
        // query of the word timestamp directly followed by the current milliseconds. Each call is
        // therefore a distinct URL.
        AppLogger.logDebug(logTag, "Downloading logo image " + urlString);
        // Glide.with throws for a destroyed activity context. That exception is only logged, so
        // neither the fallback drawable nor downloadFinished runs in that case.
        try {
            //noinspection deprecation
            Glide.with(context).load(urlString).into(target);
        }catch (Exception e){
            AppLogger.logDebug(logTag, "Glide Exception(Activity might be destroyed)");
            AppLogger.logException(logTag, e.getMessage(), e);
        }
    }

    /**
     * Calls loadLogo with no view. An existing cached file is decoded and kept without a new
     * download; otherwise the logo is fetched and saved.
     */
    public static void setLogoBaseUrl(String logoBaseUrl) {
        Branding.logoBaseUrl = logoBaseUrl;
        loadLogo(IrisUtils.getContext(), null, R.drawable.logo_top); // Downloads/Saves logo.
    }

    /**
     * Without a base URL, the bundled info page is shown as is. Otherwise a script is appended to
     * the same page that points its first img element at the cached logo file, and JavaScript and
     * file access are turned on for it. The script is added only when that file exists, and its
     * path is rebuilt from the external storage root rather than from storageDir.
     */
    public static void loadInfoPage(WebView wv, Context context) {
        if(TextUtils.isEmpty(logoBaseUrl) ) {
            String content = readRawResource(R.raw.info, context);
            wv.loadDataWithBaseURL("file:///android_res/raw/", content, "text/html", null, null);
        }
        else {
            wv.getSettings().setAllowFileAccess(true);
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wv.getSettings().setAllowContentAccess(true);
            wv.getSettings().setJavaScriptEnabled(true);

            String path = Environment.getExternalStorageDirectory().toString();
            File myDir = new File(path, Branding.imagesPath);
            File file = new File(myDir, "logo-top");

            String content = readRawResource(R.raw.info, context);

            if(file.exists()) {
                content += "<script>document.getElementsByTagName('img')[0].src = 'file://" + file.getAbsolutePath().toString() + "';</script>";
            }

            // WebView treats a null MIME type as text/html, the same type the other branch gives
            // explicitly.
            wv.loadDataWithBaseURL("file:///android_res/raw/", content, null, null, null);
        }
    }

    /**
     * Reads the whole resource and decodes the bytes with the platform default charset.
     */
    public static String readRawResource(int resourceId, Context context)
    {
        InputStream is = context.getResources().openRawResource(resourceId);
        return (is != null) ? new String(IrisUtils.readAllBytes(is)) : null;
    }

    /**
     * Picks the highest density bucket whose threshold the screen density reaches. For example,
     * 2.625 gives xhdpi, 1.0 gives mdpi, and anything below 1.0 gives ldpi. The result becomes the
     * file-name suffix in the logo URL.
     */
    public static String densityBucket(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (density >= 4.0) {
            return "xxxhdpi";
        }
        if (density >= 3.0) {
            return "xxhdpi";
        }
        if (density >= 2.0) {
            return "xhdpi";
        }
        if (density >= 1.5) {
            return "hdpi";
        }
        if (density >= 1.0) {
            return "mdpi";
        }
        return "ldpi";
    }

    /**
     * Removes each cached logo file named by the inline switch; a missing file is skipped. Every
     * tag needs a case in the switch, because new File(dir, null) throws NullPointerException.
     */
    public static void deleteCachedLogo(Context context) {
        if(storageDir == null) {
            storageDir = Environment.getExternalStorageDirectory().toString();
        }

        final int[] tags = {R.drawable.logo_top};

        for(int i = 0; i < tags.length; i++)
        {
            String fileName = null;

            switch(tags[i])
            {
                case R.drawable.logo_top:
                    fileName = "logo-top";
                    break;
            }

            File myDir = new File(storageDir, imagesPath);
            File file = new File(myDir, fileName);
            if(file.exists()) {
                file.delete();
            }
        }
    }
    
    
    /**
     * Turns the stored response into fresh override maps. Each color whose name matches a color
     * resource and has a hex value becomes an override, and text entries are grouped by name and
     * language. It then saves the paste/edit preference and starts the logo refresh from the image
     * base URL. It does nothing when no branding is stored, so the previous overrides stay. The
     * new maps replace the old ones; they are not merged.
     */
    public static void applyBranding(Context context){
        DynamicBrandingResponse.Branding branding = brandingResponse != null ? brandingResponse.getBranding() : null;
        if(branding != null) {
            Map<Integer, Integer> colorMap = new HashMap<Integer, Integer>();
            Map<String, Map<String, String>> textMap = new HashMap<String, Map<String, String>>();

            for(DynamicBrandingResponse.Color color : branding.getColors()) {
                // get the resource color id of the color
                int colorId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
                if (colorId != 0) // Only add the color if found.
                {
                    // parseColor runs before the emptiness check, but it returns -1 for empty
                    // input, and that value is then discarded.
                    int colorHex = Branding.parseColor(color.getHex());
                    if (!TextUtils.isEmpty(color.getHex()))
                        colorMap.put(colorId, colorHex);
                }
            }
            // AccentText, ChatPrimaryText and SecondaryGradient use PrimaryBackground as fallback if not explicitly set
            if (!colorMap.containsKey(R.color.AccentText) && colorMap.containsKey(R.color.PrimaryBackground))
                colorMap.put(R.color.AccentText, colorMap.get(R.color.PrimaryBackground));
            if (!colorMap.containsKey(R.color.ChatPrimaryText) && colorMap.containsKey(R.color.PrimaryBackground))
                colorMap.put(R.color.ChatPrimaryText, colorMap.get(R.color.PrimaryBackground));
            if (!colorMap.containsKey(R.color.SecondaryGradient) && colorMap.containsKey(R.color.PrimaryBackground))
                colorMap.put(R.color.SecondaryGradient, colorMap.get(R.color.PrimaryBackground));
            Branding.setColorMap(colorMap);

            for(DynamicBrandingResponse.Text text : branding.getText()) {
                String name = text.getName();
                // Creates the inner language map the first time a name appears.
                Map<String, String> m = textMap.get(name);
                if(m == null) {
                    m = new HashMap<String, String>();
                    textMap.put(name, m);
                }
                m.put(text.getLanguage(), text.getString());
            }
            Branding.setTextMap(textMap);

            DynamicBrandingResponse.Image images = branding.getImages();
            // A branding with no images passes null to setLogoBaseUrl. After that, loadLogo shows
            // bundled drawables for any view it is given.
            String imageBaseUrl = images != null ? images.getSrc() : null;

            //Save Secure Boolean for UsernameAndPassword
            PreferenceUtil.putUserBoolean("secureInputText",
                    branding.isUsernameAndPasswordPasteEditActionEnabled(context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled)));
            Branding.setLogoBaseUrl(imageBaseUrl);
        }
    }

    /**
     * Set by setBranding. The getters below return null until a response has been stored.
     */
    private static DynamicBrandingResponse brandingResponse;
    public static void setBranding(DynamicBrandingResponse br) { brandingResponse = br; }
    public static DynamicBrandingResponse getBranding() { return brandingResponse; }
    public static String getEndpointUrl() { return brandingResponse == null ? null : brandingResponse.getXsiEndpointUrl(); }
    public static String getActionsPath() { return brandingResponse == null ? null : brandingResponse.getXsiActionsPath(); }

    /**
     * Returns the string for the current language, then for English, else null. An empty string is
     * returned as found, and unlike getBrandedString there is no resource fallback.
     */
    public static String lookupText(Context context, String name) {
        Map<String,String> texts = textOverrides.get(name);
        String result = null;
        if(texts != null) {
            String lang = IrisUtils.getLanguageCode();
            result = texts.get(lang);

            if(result == null) {
                // if missing then try english
                result = texts.get("en");
            }
        }

        return result;
    }
    
    /**
     * Clears the map in place, so a map passed to setColorMap is emptied for its caller as well.
     */
    public static void clearColorOverrides() {
        if(colorOverrides != null)
            colorOverrides.clear();
    }
    
    /**
     * Builds a filled rectangle with a stroke in the second color. The layer is then pushed out by
     * twice the stroke width on the left, top and right, so those strokes lie outside the bounds
     * and only the bottom border shows. For a 3 px width, the inset is -6 on three sides and 0 at
     * the bottom.
     */
    private static LayerDrawable createBorderLayer(int fillColor, int fillColorFocused, int width) {
        GradientDrawable mDrawable;

        mDrawable = new GradientDrawable();
        mDrawable.setShape(GradientDrawable.RECTANGLE);
        mDrawable.setColor(fillColor);
        mDrawable.setStroke(width, fillColorFocused);

        int inset = width * 2;
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{mDrawable});
        layerDrawable.setLayerInset(0, -inset, -inset, -inset, 0);

        return layerDrawable;
    }

    /**
     * Both kinds of state fill with ContentBackground. Focus draws a viewOffsetMicro-wide border
     * in PrimaryBackground, and other states draw a viewOffsetPico-wide border in
     * PrimaryContentText. Entries are matched in the order added, so the focused entry must stay
     * first.
     */
    private static StateListDrawable createEditTextBackground(Context ctx) {
        StateListDrawable retval = new StateListDrawable();

        int width_1 = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetMicro);
        int width_2 = ctx.getResources().getDimensionPixelOffset(R.dimen.viewOffsetPico);

        int fillColor =  resolveColor(ctx, R.color.PrimaryBackground);
        int fillColorFocused = resolveColor(ctx, R.color.ContentBackground);
        int borderColor = resolveColor(ctx, R.color.PrimaryContentText);

        LayerDrawable focus = createBorderLayer(fillColorFocused, fillColor, width_1);

        LayerDrawable otherStates = createBorderLayer(fillColorFocused, borderColor, width_2);

        retval.addState(new int[]{android.R.attr.state_focused}, focus);

        retval.addState(new int[]{-android.R.attr.state_focused}, otherStates);

        retval.addState(new int[]{android.R.attr.state_pressed}, focus);

        retval.addState(new int[]{android.R.attr.enabled}, otherStates);

        retval.addState(new int[]{-android.R.attr.enabled}, otherStates);

        retval.addState(StateSet.WILD_CARD, otherStates);

        return retval;
    }

    /**
     * Sets the branded background, then recolors the text cursor through reflection. It reads
     * TextView's private cursor resource id and its editor object, then replaces the editor's
     * cursor drawable array with tinted drawables. If any of these private fields is absent or has
     * another type, the exception is logged and only the background change remains.
     */
    public static void applyEditTextBranding3(EditText editText)
    {
        Context ctx = editText.getContext();

        Drawable drawable = createEditTextBackground(ctx);
        editText.setBackground(drawable);

        // cursor
        int cursorColor = resolveColor(ctx, R.color.PrimaryBackground);

        try {
            Field f;

            int mCursorDrawableRes;

            // get cursor id
            f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            // A cursor resource id of 0 makes ContextCompat.getDrawable throw, which ends in the
            // catch below.
            mCursorDrawableRes = f.getInt(editText);

            final Drawable[] drawables = new Drawable[2];

            // get editor
            f = TextView.class.getDeclaredField("mEditor");
            f.setAccessible(true);
            Object editor = f.get(editText);

            // set custom cursor for 2 states
            Field cursorDrawableField = editor.getClass().getDeclaredField("mCursorDrawable");
            cursorDrawableField.setAccessible(true);

            // Each slot gets its own drawable from the resource. The SRC_IN filter keeps the
            // cursor's shape and alpha but paints it in cursorColor.
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = ContextCompat.getDrawable(ctx, mCursorDrawableRes);
                drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
            }

            cursorDrawableField.set(editor, drawables);
        } catch (Exception e){
            AppLogger.logException("DynamicBranding", "applyEditTextBranding() failed", e);
        }
    }
}
