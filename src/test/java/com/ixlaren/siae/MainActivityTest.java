/*
 * Checks which bundled HTML page is chosen for a given screen configuration. It does this first
 * through the WebView of a fully launched activity and then by calling ResolutionLoader directly
 * for a table of Robolectric qualifiers.
 */
package com.ixlaren.siae;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import com.ixlaren.resolutionloader.ResolutionLoader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    @Config(qualifiers = "xlarge-mdpi")
    public void opensThePageForItsScreenWithFixedTextSize() {
        // Runs the whole activity setup so the page is already loaded, then takes the WebView
        // under id 100.
        WebView webView = (WebView) Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(100);

        assertEquals("file:///android_asset/www/index_android-tablet.html", shadowOf(webView).getLastLoadedUrl());
        assertEquals(1, webView.getSettings().getMinimumFontSize());
        assertEquals(100, webView.getSettings().getTextZoom());
    }

    @Test
    public void screenSizeComesBeforeDensityThenExactDensities() {
        // Large and xlarge screens get the tablet page whatever their density, and only normal
        // screens are split by density. Of those, xxhdpi shares the x2 page and tvdpi shares the
        // mdpi page.
        String[][] screens = {
                {"large-xhdpi", "index_android-tablet"}, {"xlarge-hdpi", "index_android-tablet"},
                {"normal-hdpi", "index_android-x1.5"}, {"normal-xhdpi", "index_android-x2"},
                {"normal-xxhdpi", "index_android-x2"}, {"normal-tvdpi", "index_android4"},
                {"normal-mdpi", "index_android4"}};
        for (String[] screen : screens) {
            // Changing qualifiers inside the loop changes the resources each new loader reads, so
            // every row is checked against its own configuration.
            RuntimeEnvironment.setQualifiers(screen[0]);
            assertEquals(screen[0], "file:///android_asset/www/" + screen[1] + ".html",
                    new ResolutionLoader().getStartingPage(RuntimeEnvironment.getApplication().getResources()));
        }
    }
}
