/*
 * Stand-in for the system's wallpaper host (not project code): on SDK 35 Engine.isPreview() reads
 * a field that only the system's attach sets, so this shadow answers the preview flag that the
 * launcher sets.
 */
package com.renneza.stubs;

import android.graphics.PixelFormat;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.android.internal.view.BaseSurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {
  private static volatile boolean preview = false;

  public static void setPreview(boolean value) {
    preview = value;
  }

  /** Hands the engine its surface and shows it, as the system does: engine callbacks, then the holder's. */
  public static void attach(WallpaperService.Engine engine, int width, int height) {
    SurfaceHolder holder = engine.getSurfaceHolder();
    engine.onCreate(holder);
    engine.onSurfaceCreated(holder);
    for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks())
      callback.surfaceCreated(holder);
    engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    for (SurfaceHolder.Callback callback : ((BaseSurfaceHolder) holder).getCallbacks())
      callback.surfaceChanged(holder, PixelFormat.RGBA_8888, width, height);
    engine.onVisibilityChanged(true);
  }

  @Implementation
  protected boolean isPreview() {
    return preview;
  }
}
