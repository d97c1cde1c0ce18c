/*
 * Pins the exact output of three helpers: the file size text from formatFileSize, base URL joining
 * in prependBaseUrl, and ProgressBarUpdate's percent label.
 */
package com.ixsania;

import com.ixsania.api.AppConfig;
import com.ixsania.download.UtilsKt;
import com.ixsania.view.view.ProgressBarUpdate;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;

public class RulesTest extends AppTestSupport {
    @Test
    public void formatFileSizeUsesMegabytesOnlyAboveOne() {
        assertEquals("3.0M", UtilsKt.formatFileSize(3 * 1048576L));
        // Exactly 1048576 bytes is one megabyte, not more than one, so the K unit stays and the
        // text reads 1024.0K.
        assertEquals("1024.0K", UtilsKt.formatFileSize(1048576L));
        assertEquals("1.47K", UtilsKt.formatFileSize(1500L));
    }

    @Test
    public void prependBaseUrlOnlyForRelativePaths() {
        // AppTestSupport sets baseUrl again before every test, so this value cannot leak into
        // later tests.
        AppConfig.Companion.setBaseUrl("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080/pay/done", UtilsKt.prependBaseUrl("pay/done"));
        assertEquals("https://example.com/a", UtilsKt.prependBaseUrl("https://example.com/a"));
        assertEquals("www.example.com/a", UtilsKt.prependBaseUrl("www.example.com/a"));
    }

    @Test
    public void progressBarShowsIntegerPercentOfMax() {
        ProgressBarUpdate bar = new ProgressBarUpdate(RuntimeEnvironment.getApplication());
        bar.setMax(200);
        bar.setProgress(37);
        // 37 of 200 is 18.5 percent. The label is a whole number, and this case must show 18%.
        assertEquals("18%", ReflectionHelpers.getField(bar, "text"));
    }
}
