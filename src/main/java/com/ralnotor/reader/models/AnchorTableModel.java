/*
 * Finds the named anchors in a page's HTML with a regular expression, in document order, and
 * serves them as a list adapter. Each anchor's label is its link text with the markup removed, or
 * its name when that text is empty. HTMLMediator shows this list in a popup and scrolls the page
 * to the name that is tapped.
 */
package com.ralnotor.reader.models;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The anchors of a page, in the order they stand in its HTML.
 */
public class AnchorTableModel extends BaseAdapter {
    /**
     * name must be the first attribute after "a". The name stops at a quote, whitespace or ">",
     * and the text runs lazily to the first "</a>". DOTALL lets the text span lines. For example,
     * <A NAME='top'>Start</a> gives name "top" and label "Start".
     */
    private static final Pattern ANCHOR = Pattern.compile(
            "<a\\s+name\\s*=\\s*['\"]?([^'\"\\s>]+)['\"]?[^>]*>(.*?)</a>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** A named place in a page. */
    public static class Anchor {
        public final String name;
        public final String label;

        public Anchor(String name, String label) {
            this.name = name;
            this.label = label;
        }
    }

    private final Context context;
    private final Vector<Anchor> anchors = new Vector<Anchor>();

    public AnchorTableModel(Context context, String html) {
        this.context = context;
        Matcher m = ANCHOR.matcher(html);
        while (m.find()) {
            // Html.fromHtml drops tags and decodes entities. For example, "<b>Intro &amp; use</b>"
            // becomes "Intro & use", while <a name="x"></a> gets the label "x".
            String label = Html.fromHtml(m.group(2)).toString().trim();
            anchors.add(new Anchor(m.group(1), label.length() > 0 ? label : m.group(1)));
        }
    }

    public Vector<Anchor> getAnchors() {
        return anchors;
    }

    public int getCount() {
        return anchors.size();
    }

    public Object getItem(int position) {
        return anchors.get(position);
    }

    public long getItemId(int position) {
        // The item id is the position, not an anchor property.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled TextView when the list offers one.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(anchors.get(position).label);
        view.setTextColor(Color.BLACK);
        view.setTextSize(18);
        view.setPadding(16, 16, 16, 16);
        return view;
    }
}
