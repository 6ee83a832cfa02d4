package com.evlavik.baccarat;

public final class Manifest
{
    public static final class permission
    {
        /**
         * The permission string keeps the com.wellavio.baccarat prefix, not this class's package.
         */
        public static final String C2D_MESSAGE =
                "com.wellavio.baccarat.permission.C2D_MESSAGE";
    }
}
