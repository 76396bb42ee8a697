// Stand-in for SQLCipher (its native library does not load on this JVM): a failed SQL statement.
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}
