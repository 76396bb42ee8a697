// Stand-in for SQLCipher (its native library does not load on this JVM): a cursor over a query.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
