/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.ixberix.dictionary;

public final class Manifest {
    public final static class permission {
        public static final String JPUSH_MESSAGE="com.ixberix.dictionary.permission.JPUSH_MESSAGE";
    }
}
