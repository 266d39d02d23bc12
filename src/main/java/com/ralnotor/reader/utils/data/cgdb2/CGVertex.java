/*
 * Wraps one vertex id: the uid is read once when the vertex is built, while type and name are read
 * from CGDB on each call.
 */
package com.ralnotor.reader.utils.data.cgdb2;

/**
 * One vertex of the content graph.
 */
public class CGVertex {
    private final CGDB db;
    private final int id;
    public final int unique_id;

    public CGVertex(CGDB db, int id) {
        this.db = db;
        this.id = id;
        this.unique_id = db.getUid(id);
    }

    public String getVertexType() {
        return db.getType(id);
    }

    @Override
    public String toString() {
        return db.getName(id);
    }
}
