package com.mivorio.dev627090.app671081;

/**
 * Base of the top-level screens, which have no parent to go up to.
 */
public abstract class DashboardActivity extends MivorioActivity {
}
