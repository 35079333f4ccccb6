package com.mivorio.dev663676.app715551;

/** The ad networks a helper can report from getAdNetwork(). */
public final class AdType {
    /** No network: the helper is disabled. The banner helpers return it too. */
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
