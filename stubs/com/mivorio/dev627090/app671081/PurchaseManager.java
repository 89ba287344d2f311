package com.mivorio.dev627090.app671081;

/**
 * Stand-in for the in-app billing service. It holds no purchases: the app runs unpaid.
 */
public final class PurchaseManager {
    private PurchaseManager() {
    }

    public static final class Holder {
        public static final PurchaseManager INSTANCE = new PurchaseManager();
    }
}
