/*
 * Stand-in for the Nuxeo host: the in-memory repository writes at once, so a transaction is only
 * a flag that callers start and commit.
 */
package org.nuxeo.runtime.transaction;

public final class TransactionHelper {

    private static boolean active;

    private TransactionHelper() {
    }

    public static boolean isTransactionActive() {
        return active;
    }

    public static boolean startTransaction() {
        active = true;
        return true;
    }

    public static void commitOrRollbackTransaction() {
        active = false;
    }
}
