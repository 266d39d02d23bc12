/*
 * Holds the content graph as parallel arrays indexed by vertex id (type, name, uid and parent),
 * plus one child list per vertex built from the parent links. load() reads a JSON array from the
 * installed update file when it exists, otherwise from the asset, and replaces the arrays; until
 * it runs the graph has no vertices. Every accessor is synchronized on the single instance, the
 * same lock load holds, so a reader waits while a load is under way. CGCursor and CGVertex move
 * through the graph only by ids and these package methods.
 */
package com.ralnotor.reader.utils.data.cgdb2;

import com.ralnotor.reader.cds.IOUtil;
import com.ralnotor.reader.ui.components.Manager;
import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The content graph: an array of vertices, the index of each its id. Attributes of a vertex are
 * its children. The installed update "update/cgdb.json" is read when present, else the asset.
 */
public class CGDB {
    private static final String FILE_NAME = "cgdb.json";
    private static CGDB instance;

    private String[] types = new String[0];
    private String[] names = new String[0];
    private int[] uids = new int[0];
    private int[] parents = new int[0];
    private ArrayList<ArrayList<Integer>> children = new ArrayList<ArrayList<Integer>>();

    private CGDB() {
    }

    public static synchronized CGDB getInstance() {
        if (instance == null) {
            instance = new CGDB();
        }
        return instance;
    }

    /** Reads the content graph, the installed update first. */
    public synchronized void load() {
        try {
            File update = new File(IOUtil.getDirPath("update/") + FILE_NAME);
            // readText closes whichever stream is opened here, file or asset.
            JSONArray vertices = new JSONArray(Utils.readText(update.exists() ? new FileInputStream(update)
                    : Manager.getInstance().getApplicationContext().getAssets().open(FILE_NAME)));
            int count = vertices.length();
            types = new String[count];
            names = new String[count];
            uids = new int[count];
            parents = new int[count];
            // One empty list per vertex is made before the second loop, so a vertex can be added
            // to a parent that comes later in the array; for example, vertex 0 with parent 3 finds
            // the list for 3 already there.
            children = new ArrayList<ArrayList<Integer>>();
            for (int i = 0; i < count; i++) {
                children.add(new ArrayList<Integer>());
            }
            for (int i = 0; i < count; i++) {
                JSONObject vertex = vertices.getJSONObject(i);
                types[i] = vertex.getString("type");
                names[i] = vertex.getString("name");
                uids[i] = vertex.optInt("uid");
                // A vertex without a parent gets -1, the root mark at which CGCursor.goUp stops.
                parents[i] = vertex.optInt("parent", -1);
                // Roots are left out of every child list.
                if (parents[i] >= 0) {
                    children.get(parents[i]).add(i);
                }
            }
        } catch (Exception e) {
            RALNOTORLogger.e("CGDB", "Unable to load the content", e);
        }
    }

    public synchronized int getVertexCount() {
        return types.length;
    }

    /**
     * An id outside 0 to count-1 throws an index exception; callers pass ids taken from the graph.
     */
    synchronized String getType(int id) {
        return types[id];
    }

    synchronized String getName(int id) {
        return names[id];
    }

    synchronized int getUid(int id) {
        return uids[id];
    }

    synchronized int getParent(int id) {
        return parents[id];
    }

    synchronized ArrayList<Integer> getChildren(int id) {
        return children.get(id);
    }
}
