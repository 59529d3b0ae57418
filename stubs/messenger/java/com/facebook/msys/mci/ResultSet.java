// Stands in for Messenger's MSYS result set: the rows of one query (messages of a thread, the thread
// list, ...) handed from native code to Java, values kept column-typed in shared storage arrays.
package com.facebook.msys.mci;

public class ResultSet {
    public static final byte LONG = 2, STRING = 5;

    /** Per column: its index among the row's objects (or longs, for a LONG column). */
    private final short[] mColumnValueOffsets;
    private final short mObjectCount;
    private final short mLongCount;
    private final int mRowCount;
    private final Storage mStorage;
    private final byte[] mColumnTypes;

    static final class Storage {
        final Object[] mObjects;
        final long[] mLongs;

        Storage(Object[] objects, long[] longs) { mObjects = objects; mLongs = longs; }
    }

    /** What Messenger builds when a query's rows arrive: [rows] holds each row's values in column order. */
    public ResultSet(byte[] columnTypes, Object[][] rows) {
        mColumnTypes = columnTypes;
        mColumnValueOffsets = new short[columnTypes.length];
        short objs = 0, longs = 0;
        for (int c = 0; c < columnTypes.length; c++)
            mColumnValueOffsets[c] = columnTypes[c] == LONG ? longs++ : objs++;
        mObjectCount = objs;
        mLongCount = longs;
        mRowCount = rows.length;
        mStorage = new Storage(new Object[rows.length * objs], new long[rows.length * longs]);
        for (int r = 0; r < rows.length; r++)
            for (int c = 0; c < columnTypes.length; c++) {
                if (columnTypes[c] == LONG) mStorage.mLongs[r * longs + mColumnValueOffsets[c]] = (Long) rows[r][c];
                else mStorage.mObjects[r * objs + mColumnValueOffsets[c]] = rows[r][c];
            }
    }
}
