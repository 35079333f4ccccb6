package com.mivorio.dev663676.app715551;

/** Hands out request codes, each one distinct, so that no PendingIntent replaces another. */
public final class IdGenerator {
    private static int lastId;

    private IdGenerator() {
    }

    public static synchronized int nextId() {
        return ++lastId;
    }
}
