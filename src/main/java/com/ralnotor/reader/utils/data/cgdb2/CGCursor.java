package com.ralnotor.reader.utils.data.cgdb2;

/**
 * A position in the content graph that moves to parents and children.
 */
public class CGCursor {
    private final CGDB db;
    private int id;

    public CGCursor(CGDB db, int id) {
        this.db = db;
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public CGVertex getVertex() {
        return new CGVertex(db, id);
    }

    /** Moves to the parent; false at the root. */
    public boolean goUp() {
        int parent = db.getParent(id);
        if (parent < 0) {
            return false;
        }
        id = parent;
        return true;
    }

    /** Moves up until the vertex has the type, staying on a vertex that has it. */
    public boolean goUp(String type) {
        int current = id;
        while (!db.getType(current).equals(type)) {
            current = db.getParent(current);
            if (current < 0) {
                return false;
            }
        }
        id = current;
        return true;
    }

    /** Moves to the first child of the type; false, staying, when there is none. */
    public boolean goToFirstChild(String type) {
        for (int child : db.getChildren(id)) {
            if (db.getType(child).equals(type)) {
                id = child;
                return true;
            }
        }
        return false;
    }
}
