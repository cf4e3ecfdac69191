// Stand-in for com.larswerkman.licenseview.LicenseView (an open source licence list view), which no
// package registry serves. It shows the entries of an XML resource of the form
// <licenses><license name="..." author="..." type="..." url="..."/></licenses>.
package com.larswerkman.licenseview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class LicenseView extends ScrollView {

    private final TextView textView;

    public LicenseView(Context context) {
        this(context, null);
    }

    public LicenseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textView = new TextView(context);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        addView(textView);
    }

    /**
     * Reads the licences from an XML resource and shows them, one block per entry.
     */
    public void setLicenses(int xmlRes) throws Resources.NotFoundException, XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        XmlResourceParser parser = getResources().getXml(xmlRes);
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "license".equals(parser.getName())) {
                    if (text.length() > 0) {
                        text.append("\n\n");
                    }
                    text.append(parser.getAttributeValue(null, "name"));
                    appendLine(text, parser.getAttributeValue(null, "author"));
                    appendLine(text, parser.getAttributeValue(null, "type"));
                    appendLine(text, parser.getAttributeValue(null, "url"));
                }
            }
        } finally {
            parser.close();
        }
        textView.setText(text.toString());
        Linkify.addLinks(textView, Linkify.WEB_URLS);
    }

    private static void appendLine(StringBuilder text, String value) {
        if (value != null) {
            text.append('\n').append(value);
        }
    }
}
