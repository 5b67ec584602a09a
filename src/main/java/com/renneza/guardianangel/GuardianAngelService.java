/*
 * Live wallpaper service in which each engine draws a GuardianAngelRenderer over its own World.
 * createRenderer builds the renderer and initializes it from the skins and materials XML
 * resources. The engine installs that renderer to draw continuously, tells it whether it is a
 * preview before the surface is created, and on destroy stops and releases it.
 */
package com.renneza.guardianangel;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

import com.renneza.engine3d.World;
import com.renneza.glutil.GLWallpaperService;


public class GuardianAngelService extends GLWallpaperService {
	
	@Override
	public WallpaperService.Engine onCreateEngine() {
		// Every onCreateEngine call builds a fresh World and renderer, so engines never share one.
		return new GuardianAngelEngine(this, createRenderer(this));
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	
	public GuardianAngelRenderer createRenderer(Context context) {
		World world = new World();
		
		GuardianAngelRenderer renderer = new GuardianAngelRenderer(world);
		
		try {
			renderer.init(context, R.xml.skins, R.xml.materials);
		} catch (Exception e) {
			Log.e("[GuardianAngelService.createRenderer]", "Failed to init GuardianAngelRenderer.", e);
			// A failed init is logged and passed on, but the renderer is still returned below.
			handleRenderException(e);
		}
		
		return renderer;
	}
	

	
	/*******************************************************************************/
	class GuardianAngelEngine extends GLWallpaperService.GLEngine {
		private GuardianAngelRenderer renderer = null;
		

		public GuardianAngelEngine(Context context, GuardianAngelRenderer pRenderer) {
			super();
			renderer	= pRenderer;
			
			setRenderer(renderer);
			// Frames are drawn back to back, not only when a redraw is requested.
			setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		}
		
		
		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			// Set before super.onSurfaceCreated so the preview flag is already in place when the
			// surface is passed on.
			renderer.setIsPreview( isPreview() );
			
			super.onSurfaceCreated(holder);
		}

		
		@Override
		public void onDestroy() {
			super.onDestroy();
			
			// Stop rendering before the renderer releases its resources.
			if (renderer != null) {
				renderer.setNoRender(true);
				renderer.releaseSystem();	
			}
			
			// Once cleared, a repeated onDestroy fails the null check above and does not release
			// the renderer twice.
			renderer		= null;
		}
	
	
	}	// End GuardianAngelEngine
	
	

}	// End class GuardianAngelService
