/*
 * Exposes the app's custom permission name as a compile-time string constant.
 */
package com.dranonix.ody;

public final class Manifest {
  public static final class permission {
    /**
     * The permission name starts with BuildConfig's APPLICATION_ID value.
     */
    public static final String C2D_MESSAGE="com.epicwaronline.ms.permission.C2D_MESSAGE";
  }
}
