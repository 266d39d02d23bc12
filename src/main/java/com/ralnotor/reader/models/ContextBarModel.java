/*
 * Builds a page's breadcrumb trail for the context bar by walking up from the page's vertex to its
 * table ancestor. Each ancestor is inserted at the front, so the table comes first. The page
 * itself is left out. The item id is the vertex id, which HTMLMediator uses to jump to a tapped
 * crumb.
 */
package com.ralnotor.reader.models;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.ArrayList;

/**
 * The breadcrumb trail of a page: its ancestors up to its table, the table first. The item id is
 * the vertex id.
 */
public class ContextBarModel extends BaseAdapter {
    private final Context context;
    private final ArrayList<Integer> ids = new ArrayList<Integer>();
    private final ArrayList<String> names = new ArrayList<String>();

    public ContextBarModel(Context context, CGDB db, int vertexId) {
        this.context = context;
        CGCursor cursor = new CGCursor(db, vertexId);
        // The walk moves up first and then records, and it stops once a "table" vertex has been
        // recorded. For example, page 9 under section 5 under table 2 gives ids [2, 5]. A vertex
        // that is itself a table gives an empty trail.
        while (!cursor.getVertex().getVertexType().equals("table") && cursor.goUp()) {
            ids.add(0, cursor.getId());
            names.add(0, cursor.getVertex().toString());
        }
    }

    public int getCount() {
        return names.size();
    }

    public Object getItem(int position) {
        return names.get(position);
    }

    public long getItemId(int position) {
        // Returns the vertex id, not the position.
        return ids.get(position);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(names.get(position));
        view.setTextColor(Color.WHITE);
        view.setTextSize(16);
        view.setPadding(16, 12, 16, 12);
        return view;
    }
}
