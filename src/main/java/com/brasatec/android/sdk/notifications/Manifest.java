package com.brasatec.android.sdk.notifications;

/**
 * The permission string keeps the com.wellavio.baccarat prefix, not this class's package.
 */
public final class Manifest
{
    public static final class permission
    {
        /**
         * Same permission name as the other Manifest classes.
         */
        public static final String C2D_MESSAGE =
                "com.wellavio.baccarat.permission.C2D_MESSAGE";
    }
}
