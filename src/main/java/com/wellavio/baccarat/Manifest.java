package com.wellavio.baccarat;

public final class Manifest
{
    /**
     * The permission string matches this package's own prefix.
     */
    public static final class permission
    {
        /**
         * Same permission name as the other Manifest classes.
         */
        public static final String C2D_MESSAGE =
                "com.wellavio.baccarat.permission.C2D_MESSAGE";
    }
}
