// Replacement for xUtils 3's DbException, written from this app's calls.
package org.xutils.ex;

public class DbException extends Exception {

    public DbException(Throwable cause) {
        super(cause);
    }
}
