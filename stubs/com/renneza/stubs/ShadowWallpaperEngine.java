/*
 * Stand-in for the system's wallpaper host (not project code): on SDK 35 Engine.isPreview() reads
 * a field that only the system's attach sets, so this shadow answers the preview flag that the
 * launcher sets.
 */
package com.renneza.stubs;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
  private static volatile boolean preview = false;

  public static void setPreview(boolean value) {
    preview = value;
  }

  @Implementation
  protected boolean isPreview() {
    return preview;
  }
}
