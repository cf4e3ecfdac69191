/*
 * Exports one log, opens WebViewActivity on its history row and checks the url and the toolbar
 * title for each page the report asks for through its JavaScript navigate call. Requests that lack
 * the expected fields, or that are not JSON, add no page, which shows in the count of fragments.
 */
package com.dorravex.bosch.tdl.history;

import static com.dorravex.bosch.tdl.history.LogFixtures.*;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.bosch_connectivity.tdl.R;
import com.dorravex.bosch.tdl.views.activities.WebViewActivity;
import com.dorravex.bosch.tdl.webview.WebViewJsInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/** How the report page is addressed and titled for each screen the page asks for. */
@RunWith(RobolectricTestRunner.class)
public class ReportPageRulesTest {

    @Test
    public void screensGetTheirAddressAndTitleAndBadRequestsAreIgnored() throws Exception {
        // The name holds a space and a plus, so the url must encode them as %20 and %2B.
        Uri row = export(logger("Log 1+2", 130, 0), records(regular(T0, false)));
        String folder = logFolder(row).getName();
        WebViewActivity report = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("uri", row)).setup().get();
        // Every page address is the file url of log_files/index.html, followed by a hash-bang
        // route that starts with the log's folder.
        String base = "file://" + new File(report.getExternalFilesDir(null), "log_files/index.html").getAbsolutePath() + "#!" + folder;
        assertEquals(base + "/overview?logfilename=Log%201%2B2&temperatureUnit=C", url(report));

        WebViewJsInterface page = js(report);
        // navigate takes JSON with path, params and query. Here the title comes from params.value,
        // humidity, which shows as "Humidity".
        page.navigate("{\"path\":\"" + folder + "/sensor/humidity\",\"params\":{\"value\":\"humidity\"},\"query\":{}}");
        await(() -> url(report).contains("humidity"));
        assertEquals(base + "/sensor/humidity?logfilename=Humidity&temperatureUnit=C", url(report));

        // The path already carries year and month, and logfilename and temperatureUnit are
        // appended after them. Year 2024 with month 3 becomes the title "March 2024".
        page.navigate("{\"path\":\"" + folder + "/day?year=2024&month=3\",\"params\":{},\"query\":{\"year\":2024,\"month\":3}}");
        await(() -> url(report).contains("/day"));
        assertEquals(base + "/day?year=2024&month=3&logfilename=March%202024&temperatureUnit=C", url(report));
        assertEquals("March 2024", ((TextView) report.findViewById(R.id.toolBarTitle)).getText().toString());

        page.navigate("{\"path\":\"" + folder + "/day\"}");
        page.navigate("not json");
        ShadowLooper.idleMainLooper();
        // Three fragments: the overview plus the two accepted pages. The request without params or
        // query and the text that is not JSON added none.
        assertEquals(3, report.getSupportFragmentManager().getFragments().size());
    }
}
