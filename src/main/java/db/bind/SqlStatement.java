/*
 * Holds an SQL string with positional bind arguments and converts them for Android SQLite. bindTo
 * binds each argument to an SQLiteProgram by type, and getBindArgsArray returns a new array after
 * the same conversion. Lists of Integers become byte arrays. equals compares the SQL text and each
 * argument, byte arrays by content. hashCode uses only the SQL text, which keeps it consistent
 * with equals.
 */
package db.bind;

import android.database.sqlite.SQLiteProgram;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class SqlStatement {
    private final List<Object> bindArgs;
    private final String sql;

    public SqlStatement(String str, List<Object> list) {
        this.sql = str;
        // A null list becomes an empty ArrayList so later size calls work. A non-null list is kept
        // by reference, so changes the caller makes later show through.
        this.bindArgs = list == null ? new ArrayList<>() : list;
    }

    private Object[] toArgArray(List<Object> list) {
        ArrayList arrayList = new ArrayList();
        if (list != null) {
            Iterator<Object> it = list.iterator();
            while (it.hasNext()) {
                arrayList.add(normalizeArg(it.next()));
            }
        }
        return arrayList.toArray(new Object[0]);
    }

    /**
     * A List becomes a byte array through byteValue, which keeps the low 8 bits, so 255 becomes -1
     * and 256 becomes 0. A non-Integer element throws ClassCastException. Any other object is
     * returned unchanged.
     */
    private static Object normalizeArg(Object obj) {
        if (obj == null) {
            return null;
        }
        if (!(obj instanceof List)) {
            return obj;
        }
        List list = (List) obj;
        byte[] bytes = new byte[list.size()];
        for (int i = 0; i < list.size(); i++) {
            bytes[i] = ((Integer) list.get(i)).byteValue();
        }
        return bytes;
    }

    public void bindTo(SQLiteProgram program) {
        Object normalizeArg;
        List<Object> list = this.bindArgs;
        if (list != null) {
            int size = list.size();
            int position = 0;
            while (position < size) {
                Object obj = this.bindArgs.get(position);
                // The position is incremented first because SQLiteProgram indexes from 1. The
                // error message subtracts 1 to report the 0-based list index.
                position++;
                if (obj == null) {
                    normalizeArg = null;
                } else {
                    normalizeArg = normalizeArg(obj);
                }
                if (normalizeArg == null) {
                    program.bindNull(position);
                } else if (normalizeArg instanceof byte[]) {
                    program.bindBlob(position, (byte[]) normalizeArg);
                } else if (normalizeArg instanceof Double) {
                    program.bindDouble(position, ((Double) normalizeArg).doubleValue());
                } else if (normalizeArg instanceof Integer) {
                    // Integer and Long both bind as long, and Boolean binds as 1 or 0. Types such
                    // as Float or Short reach the exception branch.
                    program.bindLong(position, ((Integer) normalizeArg).intValue());
                } else if (normalizeArg instanceof Long) {
                    program.bindLong(position, ((Long) normalizeArg).longValue());
                } else if (normalizeArg instanceof String) {
                    program.bindString(position, (String) normalizeArg);
                } else if (normalizeArg instanceof Boolean) {
                    program.bindLong(position, ((Boolean) normalizeArg).booleanValue() ? 1L : 0L);
                } else {
                    throw new IllegalArgumentException("Could not bind " + normalizeArg + " from index " + (position - 1) + ": Supported types are null, byte[], double, long, boolean and String");
                }
            }
        }
    }

    public List<Object> getBindArgs() {
        return this.bindArgs;
    }

    public String getSql() {
        return this.sql;
    }

    public Object[] getBindArgsArray() {
        return toArgArray(this.bindArgs);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SqlStatement)) {
            return false;
        }
        SqlStatement sqlStatement = (SqlStatement) obj;
        String str = this.sql;
        if (str != null) {
            if (!str.equals(sqlStatement.sql)) {
                return false;
            }
        } else if (sqlStatement.sql != null) {
            return false;
        }
        if (this.bindArgs.size() != sqlStatement.bindArgs.size()) {
            return false;
        }
        for (int i = 0; i < this.bindArgs.size(); i++) {
            // Arguments are compared as stored, not normalized, so a byte array and a List of
            // Integers holding the same values are unequal.
            if ((this.bindArgs.get(i) instanceof byte[]) && (sqlStatement.bindArgs.get(i) instanceof byte[])) {
                if (!Arrays.equals((byte[]) this.bindArgs.get(i), (byte[]) sqlStatement.bindArgs.get(i))) {
                    return false;
                }
            } else if (this.bindArgs.get(i) == null ? sqlStatement.bindArgs.get(i) != null : !this.bindArgs.get(i).equals(sqlStatement.bindArgs.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Statements that differ only in their arguments share a hash.
        String str = this.sql;
        if (str != null) {
            return str.hashCode();
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.sql);
        List<Object> list = this.bindArgs;
        // Arguments are appended after a space only when present. For example, "SELECT ?" with one
        // argument 1 gives "SELECT ? [1]".
        builder.append((list == null || list.isEmpty()) ? "" : " " + this.bindArgs);
        return builder.toString();
    }
}
