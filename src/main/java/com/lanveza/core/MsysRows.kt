package com.lanveza.core

import java.lang.reflect.Field

/**
 * Reflective reader for MSYS result sets. The storage arrays are resolved by
 * *shape* (one `Object[]`, one `long[]`), and the per-column type array tells us
 * which column holds which kind of value.
 */
object MsysRows {
    // Column type codes: low 6 bits of the types byte.
    const val T_LONG: Int = 2
    const val T_STRING: Int = 5

    private var fOffsets: Field? = null
    private var fObjCount: Field? = null
    private var fLongCount: Field? = null
    private var fRowCount: Field? = null
    private var fStorage: Field? = null
    private var fObjects: Field? = null
    private var fLongs: Field? = null
    // Volatile, so a thread that sees it set also sees every field bound before it.
    @Volatile private var fTypes: Field? = null

    private fun bind(rs: Any) {
        // fTypes is assigned last, so a non-null value means every other field is bound. If
        // binding throws partway, the next call rebinds. Fields are taken from the first result
        // set's class and reused for all later ones.
        if (fTypes != null) return
        val c = rs.javaClass
        fun f(n: String) = c.getDeclaredField(n).apply { isAccessible = true }
        fOffsets = f("mColumnValueOffsets"); fObjCount = f("mObjectCount")
        fLongCount = f("mLongCount"); fRowCount = f("mRowCount")
        fStorage = f("mStorage")
        val sc = fStorage!!.type
        // The first declared Object[] and long[] fields are used. If the storage class has none,
        // first throws NoSuchElementException.
        fObjects = sc.declaredFields.first { it.type == Array<Any>::class.java }
            .apply { isAccessible = true }
        fLongs = sc.declaredFields.first { it.type == LongArray::class.java }
            .apply { isAccessible = true }
        fTypes = c.getDeclaredField("mColumnTypes").apply { isAccessible = true }
    }

    fun types(rs: Any): ByteArray { bind(rs); return fTypes!!.get(rs) as ByteArray }
    fun rowCount(rs: Any): Int { bind(rs); return fRowCount!!.getInt(rs) }
    /**
     * Only the low 6 bits are the type code. For example, 0x45 gives 5 (T_STRING).
     */
    fun type(types: ByteArray, col: Int): Int = types[col].toInt() and 0x3F

    /** String value of [col] in [row], or null if it isn't a TEXT column. */
    fun str(rs: Any, row: Int, col: Int): String? {
        bind(rs)
        if (type(types(rs), col) != T_STRING) return null
        // An out-of-range index yields null.
        return objects(rs).getOrNull(objIndex(rs, row, col)) as? String
    }

    /** Writes [value] into the TEXT cell [str] reads for [col] in [row]. */
    fun setStr(rs: Any, row: Int, col: Int, value: String) {
        bind(rs)
        objects(rs)[objIndex(rs, row, col)] = value
    }

    @Suppress("UNCHECKED_CAST")
    private fun objects(rs: Any) = fObjects!!.get(fStorage!!.get(rs)) as Array<Any?>

    private fun objIndex(rs: Any, row: Int, col: Int): Int {
        val off = fOffsets!!.get(rs) as ShortArray
        // Objects are stored row by row, mObjectCount per row. For row 3, an object count of 4 and
        // column offset 1, the index is 13.
        return row * fObjCount!!.getShort(rs) + off[col].toInt()
    }

    /** Long value of [col] in [row], or null if it isn't an INT column. */
    fun long(rs: Any, row: Int, col: Int): Long? {
        bind(rs)
        if (type(types(rs), col) != T_LONG) return null
        val off = fOffsets!!.get(rs) as ShortArray
        // With no long storage, every INT read returns null.
        val longs = fLongs!!.get(fStorage!!.get(rs)) as LongArray? ?: return null
        return longs.getOrNull(row * fLongCount!!.getShort(rs) + off[col].toInt())
    }

    /** Stable fingerprint of a column-type layout so a format change is obvious in logs. */
    fun signature(types: ByteArray): String {
        // Equal layouts give equal strings, but different layouts can collide on the hash.
        return "${types.size}:${types.contentHashCode()}"
    }
}
