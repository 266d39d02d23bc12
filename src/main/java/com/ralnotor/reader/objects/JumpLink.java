/*
 * Represents a target of navigation: an id, a table type and optional parameters. The constructor
 * without a table type looks the type up in the content: it goes up to the vertex's "table"
 * ancestor and reads that ancestor's "table type" child, and gives "" when this fails. The
 * parameter accessors return null when a parameter is missing or is not a number. equals compares
 * the id, the table type and the parameters element by element.
 */
package com.ralnotor.reader.objects;

import com.ralnotor.reader.utils.RALNOTORLogger;
import com.ralnotor.reader.utils.data.cgdb2.CGCursor;
import com.ralnotor.reader.utils.data.cgdb2.CGDB;

import java.util.Arrays;

/**
 * A target of navigation: a vertex of the content, whose table type comes from its table, or a
 * special link with a negative id and a table type of its own, each with parameters.
 */
public class JumpLink {
    private final int id;
    private final String tableType;
    private final Object[] parameters;
    private boolean noSave;

    public JumpLink(int id, Object... parameters) {
        this(id, findTableType(id), parameters);
    }

    public JumpLink(int id, String tableType, Object... parameters) {
        this.id = id;
        this.tableType = tableType;
        this.parameters = parameters;
    }

    private static String findTableType(int id) {
        CGDB db = CGDB.getInstance();
        // Ids outside the content's range, such as the negative ids of special links, get ""
        // without any cursor being created.
        if (id >= 0 && id < db.getVertexCount()) {
            CGCursor cursor = new CGCursor(db, id);
            if (cursor.goUp("table") && cursor.goToFirstChild("table type")) {
                return cursor.getVertex().toString();
            }
        }
        return "";
    }

    public int getId() {
        return id;
    }

    public String getTableType() {
        return tableType;
    }

    public boolean hasParameters() {
        return parameters.length > 0;
    }

    public String getStringAt(int index) {
        // Returns null when the index is past the end or the parameter is null; otherwise returns
        // the parameter's toString.
        return index < parameters.length && parameters[index] != null ? parameters[index].toString() : null;
    }

    public Integer getIntegerAt(int index) {
        try {
            // A missing parameter reaches Integer.valueOf as null and throws
            // NumberFormatException, so it also gives null. For example, "12" gives 12 and "abc"
            // gives null.
            return Integer.valueOf(getStringAt(index));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public boolean isNoSave() {
        return noSave;
    }

    public void dump() {
        RALNOTORLogger.d("JumpLink", id + " [" + tableType + "] " + Arrays.toString(parameters));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof JumpLink)) {
            return false;
        }
        JumpLink other = (JumpLink) o;
        return id == other.id && tableType.equals(other.tableType) && Arrays.equals(parameters, other.parameters);
    }

    @Override
    public int hashCode() {
        // Leaving tableType out still agrees with equals, because equal links always have the same
        // id and parameters.
        return id * 31 + Arrays.hashCode(parameters);
    }
}
