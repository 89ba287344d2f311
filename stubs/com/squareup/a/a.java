package com.squareup.a;

/**
 * Stand-in for the obfuscated singleton com.squareup.a.a of a library no registry serves under this
 * name. The app only takes its shared instance.
 */
public class a {
    public static final a a = new a();
}
