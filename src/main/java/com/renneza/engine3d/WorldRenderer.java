/*
 * Abstract renderer base that drives a World from Android's GL callbacks, used both by a
 * GLSurfaceView and by the wallpaper renderer interface. init loads settings, registers a
 * preference listener, initialises the world and has the subclass build it through defaultWorld;
 * the surface callbacks then set GL state, viewport and camera. Each onDrawFrame runs queued GL
 * commands, filter commands and pending preference changes, advances simulation time with lag
 * handling, and renders. The lock guards the callbacks and noRender, prefsChanged carries keys
 * from the listener thread to the GL thread, and glThreadCommands is guarded by synchronizing on
 * the list itself.
 */
package com.renneza.engine3d;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.renneza.glutil.GLWallpaperService;
import com.renneza.glutil.MatrixGroup;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class WorldRenderer implements GLSurfaceView.Renderer, GLWallpaperService.Renderer
{
	/**
	 * Chooses what onDrawFrame does when the gap since the last frame exceeds timeLagThreshold:
	 * REAL_TIME passes the whole gap to one update, FILL_SIMULATION replays it in 17 ms steps,
	 * LIMITED_FILL does the same after capping the gap at fillLimit, and PAUSED shrinks it to 17
	 * ms.
	 */
	public enum eTimeLagMode {REAL_TIME, FILL_SIMULATION, PAUSED, LIMITED_FILL};
	/**
	 * FOV sizes the camera from the fov angle; TOTAL_HEIGHT uses totalViewHeight and
	 * targetViewDistance through setCameraViewAutoZoom.
	 */
	public enum eFovMode {FOV, TOTAL_HEIGHT};
	private Context context = null;
	private Handler exceptionHandler = null;
	/**
	 * Every GL callback only tries this lock, so a subclass or other thread holding it makes
	 * frames and surface setup be skipped rather than wait.
	 */
	protected ReentrantLock lock = new ReentrantLock();
	private int width = -1;
	private int height = -1;
	private World world = null;
	private eFovMode fovMode = eFovMode.TOTAL_HEIGHT;
	private float fov = 50f;
	private float totalViewHeight = 1f;
	private float targetViewDistance = 2f;
	private boolean preview = false;
	private eTimeLagMode timeLagMode = eTimeLagMode.PAUSED;
	/**
	 * Gap in milliseconds between frames above which the lag mode is applied; smaller gaps always
	 * go to a single update.
	 */
	private long timeLagThreshold = 500;
	private long fillLimit = 2000;
	/**
	 * Counts consecutive frames that threw; once it passes 2, onDrawFrame returns before doing any
	 * work.
	 */
	private int failedRenderAttempts = 0;
	private SharedPreferences sharedPrefs = null;
	private String sharedPrefsName = "prefs";
	private SharedPreferences.OnSharedPreferenceChangeListener prefListener = null;
	/**
	 * Filled by the preference listener on whatever thread fires it and drained only on the GL
	 * thread inside onDrawFrame.
	 */
	private BlockingQueue<String> prefsChanged = new LinkedBlockingQueue<String>();
	private LinkedList<Runnable> glThreadCommands = new LinkedList<Runnable>();
	private boolean noRender = false;
	
	
    private long startTick = -1;
    private int frames = -1;
    private long lastTick = -1;
    protected boolean showFPS = false;
    public boolean debugTiming = false;
    /**
     * Fixed ticks 1000 ms apart, fed to the world in order and cycled when debugTiming is set, in
     * place of the real clock and lag handling.
     */
    private long[] timeArray = {0, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 11000, 12000, 13000, 14000, 15000, 16000, 17000, 18000, 19000, 20000, 21000, 22000, 23000, 24000, 25000, 26000};
    private int timeIndex = 0;
	
	
	public WorldRenderer (World _world)
	{
		setWorld(_world);
	}
	
	public Context getContext()
	{
		return(this.context);
	}
	
	public void setContext (Context source)
	{
		this.context = source;
	}
	
	public Handler getExceptionHandler()
	{
		return this.exceptionHandler;
	}
	
	public void setExceptionHandle (Handler _handler)
	{
		this.exceptionHandler = _handler;
	}
	
	public int getWidth()
	{
		return(this.width);
	}
	
	public int getHeight()
	{
		return(this.height);
	}
	
	public World getWorld()
	{
		return(this.world);
	}
	
	public void setWorld (World _world)
	{
		this.world = _world;
	}
	
	public eFovMode getFovMode()
	{
		return(this.fovMode);
	}
	
	public void setFovMode (eFovMode source)
	{
		this.fovMode = source;
	}
	
	public float getFov()
	{
		return(this.fov);
	}
	
	public void setFov (float source)
	{
		this.fov = source;
	}
	
	public float getTotalViewHeight()
	{
		return(this.totalViewHeight);
	}
	
	public void setTotalViewHeight (float source)
	{
		this.totalViewHeight = source;
	}
	
	public float getTargetViewDistance()
	{
		return(this.targetViewDistance);
	}
	
	public void setTargetViewDistance (float source)
	{
		this.targetViewDistance = source;
	}
	
	public boolean isPreview()
	{
		return(this.preview);
	}
	
	public void setIsPreview (boolean source)
	{
		this.preview = source;
	}
	
	public eTimeLagMode getTimeLagMode()
	{
		return(this.timeLagMode);
	}
	
	public void setTimeLagMode (eTimeLagMode source)
	{
		this.timeLagMode = source;
	}
	
	public long getTimeLagThreshold()
	{
		return(this.timeLagThreshold);
	}
	
	public void setTimeLagThreshold (long source)
	{
		this.timeLagThreshold = source;
	}
	
	public long getFillLimit()
	{
		return fillLimit;
	}

	public void setFillLimit(long _fillLimit)
	{
		this.fillLimit = _fillLimit;
	}
	
	public String getSharedPrefsName()
	{
		return(this.sharedPrefsName);
	}
	
	public void setSharedPrefsName (String source)
	{
		this.sharedPrefsName = source;
	}
	
	/**
	 * The command runs on the GL thread during the next frame that gets past the lock, noRender
	 * and failure checks, and is then dropped from the list.
	 */
	public void addGlCommand (Runnable runnable)
	{
		synchronized (this.glThreadCommands)
		{
			this.glThreadCommands.add(runnable);
		}
	}
	
	/**
	 * Waits up to 500 ms for the lock; if it is not obtained the flag is left unchanged and only
	 * an error is logged.
	 */
	public void setNoRender (boolean _noRender)
	{
		boolean locked = false;
		try
		{
			locked = this.lock.tryLock(500, TimeUnit.MILLISECONDS);
			if (!locked)
			{
				Log.e("[WorldRenderer.setNoRender", "Unable to access the lock.");
				return;
			}
			
			this.noRender = _noRender;
			Log.d("[WorldRenderer.setNoRender]", "noRender set to: " + String.valueOf(this.noRender));
		}
		catch (InterruptedException e)
		{}
		finally
		{
			if (locked)
			{
				this.lock.unlock();
			}
		}
		this.noRender = _noRender;
	}
	
	/**
	 * If the lock is not obtained within 500 ms the flag is still read, just without the lock
	 * held.
	 */
	public boolean getNoRender()
	{
		boolean locked = false;
		boolean ret = false;
		try
		{
			locked = this.lock.tryLock(500, TimeUnit.MILLISECONDS);
			if (!locked)
			{
				Log.e("[WorldRenderer.getNoRender]", "Unable to access lock.");
			}
			ret = this.noRender;
		}
		catch (InterruptedException e)
		{}
		finally
		{
			if (locked)
			{
				this.lock.unlock();
			}
		}
		return(ret);
	}
	
	/**
	 * Unregisters the listener before dropping the preferences so no more keys are queued, then
	 * releases and clears the world.
	 */
	public void releaseSystem()
	{
		if (this.sharedPrefs != null)
		{
			this.sharedPrefs.unregisterOnSharedPreferenceChangeListener(this.prefListener);
			this.sharedPrefs = null;
		}
		
		if (this.world != null)
		{
			this.getWorld().releaseSystem();
			this.world = null;
		}
		this.context = null;
	}
	
	/**
	 * Order matters: settings load before the listener exists, world.init runs before
	 * initResourcesLoaded, and defaultWorld runs last so the subclass sees loaded resources.
	 */
	public void init (Context pContext, int skinsResource, int materialsResource)
	{
		this.context = pContext;
		
		this.loadSettings();
		
		// listen for changes in preferences
		if (this.sharedPrefs == null)
		{
			// Registration happens only on the first init, because sharedPrefs stays non-null
			// until releaseSystem.
			this.sharedPrefs = context.getSharedPreferences(this.sharedPrefsName, Context.MODE_PRIVATE);
			this.prefListener = new SharedPreferences.OnSharedPreferenceChangeListener()
			{
				
				@Override
				public void onSharedPreferenceChanged (SharedPreferences prefs, String key)
				{
					// Only queues the key, so preferenceChanged later runs on the GL thread with
					// the lock held.
					prefsChanged.add(key);
				}
			};
			this.sharedPrefs.registerOnSharedPreferenceChangeListener(this.prefListener);
		}
		
		this.world.init(context, skinsResource, materialsResource);
		
		this.initResourcesLoaded();
		FileInputStream fis = null; 
		
		try
		{
			
			this.defaultWorld();
		}
		catch (Exception e)
		{
			Log.d("WorldRenderer.init", "Caught world load exception.");
			
			try
			{
				fis.close();
			}
			catch (Exception e1)
			{				
			}
			
			// After a failed build the world is built again and the result is written to the
			// app-private file world.dat via World.store.
			defaultWorld();
			try
			{
	             FileOutputStream fos = this.context.openFileOutput("world.dat", Context.MODE_PRIVATE);
	            BufferedOutputStream bos = new BufferedOutputStream(fos);
	            try
	            {
	            	this.world.store(bos);
	            	bos.flush();
	            }
	            finally
	            {
	            	fos.close();
	            }
			}
			catch (Exception e1)
			{
				Log.e("WorldRenderer.init", "", e1);
			}
		}
	}
	
	protected void loadSettings()
	{
		
	}
	
	protected void initResourcesLoaded()
	{
			
	}
	
	/**
	 * Subclasses fill the world here; init calls it, and calls it again if the first attempt
	 * throws.
	 */
	protected abstract void defaultWorld();
	
	/**
	 * Called once per queued key from onDrawFrame, on the GL thread.
	 */
	protected void preferenceChanged (SharedPreferences prefs, String key)
	{
		
	}
	
	/***********OnDrawFrame functionality.********/
	@Override
	public void onDrawFrame (GL10 gl, float xPos, float yPos, float xStep, float yStep)
	{
		this.onDrawFrame(gl);
	}
	
	@Override
	public void onDrawFrame (GL10 gl)
	{
		boolean locked = false;
		
		try
		{
			// A zero wait keeps the GL thread from ever blocking; if another thread holds the lock
			// this frame is skipped.
			locked = this.lock.tryLock(0, TimeUnit.SECONDS);
			if (!locked)
			{
				return;
			}
			
			if (this.noRender)
			{
				return;
			}
			
			if (this.failedRenderAttempts > 2)
			{
				return;
			}
			
			// run pending gl thread commands
			synchronized (this.glThreadCommands)
			{
				for (Runnable command : this.glThreadCommands)
				{
					command.run();
				}
				this.glThreadCommands.clear();
			}
			
			// Filter commands are run on every frame and not cleared here, unlike
			// glThreadCommands.
			Map<String, ArrayList<Filter2D>> filters = this.world.getFilterLayers();
			for (String layerName : filters.keySet())
			{
				ArrayList<Filter2D> layer = filters.get(layerName);
				for (Filter2D filter : layer)
				{
					for (Runnable command : filter.getGlThreadCommands())
					{
						command.run();
					}
				}
			}
			
			// handle changes in preferences
			if (!this.prefsChanged.isEmpty())
			{
				// ensure that any remaining changes get handled
				SharedPreferences prefs = this.context.getSharedPreferences(this.sharedPrefsName, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
				// Draining into a local list lets the listener keep adding keys while these are
				// handled; later keys wait for the next frame.
				LinkedList<String> keys = new LinkedList<String>();
				this.prefsChanged.drainTo(keys);
				for (String key : keys)
				{
					this.preferenceChanged (prefs, key);
				}
			}
			
			long tick = SystemClock.uptimeMillis();
			// On the first frame the previous tick equals the current one, so the first update
			// covers a zero-length step.
			if (this.lastTick == -1)
			{
				this.lastTick = tick;
			}
			
			// In debug timing the lag branch is skipped entirely, so every update spans the 1000
			// ms between array entries.
			if (this.debugTiming)
			{
				tick = this.timeArray[this.timeIndex];
				this.timeIndex++;
				this.timeIndex %= this.timeArray.length;
				if (this.timeIndex == 0)
				{
					this.lastTick = tick;
				}
			}
			
			else if (tick - this.lastTick > this.timeLagThreshold)
			{
				// catch up by dropping calls to World.render()
				if (this.timeLagMode == eTimeLagMode.FILL_SIMULATION ||
					this.timeLagMode == eTimeLagMode.LIMITED_FILL)
				{	
					// if in limited fill mode, check if the fill interval has been exceeded
					if (this.timeLagMode == eTimeLagMode.LIMITED_FILL)
					{
						long delta = tick - this.lastTick;
						// Example: with fillLimit 2000 and a 5000 ms gap, lastTick is moved to
						// tick - 2000, so only 2000 ms are replayed.
						if (delta > this.fillLimit)
						{
							this.lastTick = tick - this.fillLimit; 
						}
					}
					
					
					// how far behind are we?
					long replayTime = this.lastTick + 17;
					// Example: a 600 ms gap runs 34 steps of 17 ms covering 578 ms, leaving 22 ms
					// for the final update below.
					while (tick - replayTime > 17)
					{
						this.world.update(replayTime, this.lastTick);
						this.lastTick = replayTime;
						replayTime += 17;
					}
				}
				else if (this.timeLagMode == eTimeLagMode.PAUSED)
				{
					// The lost time is discarded; the final update sees exactly 17 ms.
					this.lastTick = tick - 17;
				}
			}
			
			this.world.update(tick, this.lastTick);
			this.lastTick = tick;
			
			
			MatrixGroup.reset();	
			
			
			this.world.render();
			
			
			// Any successful frame clears the failure count.
			this.failedRenderAttempts = 0;
			
			this.frames++;
			if (this.showFPS)
			{
				if (SystemClock.uptimeMillis() - this.startTick >= 2000)
				{
					// Frames are counted over a 2000 ms window, so 120 frames log an FPS of 60.
					float fps = (float)this.frames / 2f;	
					Log.d("WorldRenderer.onDrawFrame", String.format("FPS %f", fps));
					this.frames = 0;
					this.startTick = SystemClock.uptimeMillis();
				}
			}
		}
		catch (InterruptedException e)
		{}
		catch (Exception e1)
		{
			this.failedRenderAttempts++;
			// Only the first failure of a run is logged, so a frame that keeps failing does not
			// flood the log.
			if (this.failedRenderAttempts == 1)
			{
				Log.e("[WorldRenderer.onDrawFrame]", "Unable to render world.", e1);
			}
			return;
		}
		finally
		{
			if (locked)
			{
				this.lock.unlock();
			}
		}
	}
	
	/******** OnSurfaceChanged functionality.******/
	@Override
	public void onSurfaceChanged (GL10 gl, int width, int height)
	{
		boolean locked = false;
		
		try
		{
			// If the lock is held the new size is not applied, and width and height keep their
			// previous values.
			locked = this.lock.tryLock(0, TimeUnit.SECONDS);
			if (!locked)
			{
				Log.e("[WorldRenderer.onSurfaceChanged]", "Could not get thread lock.");
				return;
			}
			
			if (this.noRender)
			{
				return;
			}
			
			GLES20.glViewport(0, 0, width, height);	
			this.world.getViewPortSize().set(width, height);
			this.world.getScreenSize().set(width, height);
			
			if (this.fovMode == eFovMode.FOV)
			{
				float fovScale = 1f;
				if (width > height)
				{
					// Landscape narrows the angle by height over width; at 1920x1080 with fov 50
					// the camera gets 28.125 degrees.
					fovScale = (float)height / width;
				}
				
				// Near and far planes are fixed at 0.5 and 40 in both modes.
				this.world.getCamera().setCameraView(this.fov * fovScale, (float)width / height, 0.5f, 40);
			}
			else
			{
				this.world.getCamera().setCameraViewAutoZoom(this.totalViewHeight, this.targetViewDistance, (float)width / height, 0.5f, 40);
			}
			
			// Width and height stay at -1 until the first call that gets past the lock and
			// noRender checks.
			this.width = width;
			this.height = height;
			
			this.onScreenChanged();
		}
		
		catch (InterruptedException e)
		{}
		finally
		{
			if (locked)
			{
				this.lock.unlock();
			}
		}
	}
	
	protected void onScreenChanged()
	{
		
	}
	
	/******** OnSurfaceCreated functionality.*****/
	@Override
	public void onSurfaceCreated (GL10 gl, EGLConfig config)
	{
		boolean locked = false;
		
		try
		{
			locked = this.lock.tryLock(0, TimeUnit.SECONDS);
			if (!locked)
			{
				Log.e("[WorldRenderer.onSurfaceCreated]", "Could not get thread lock.");
				return;
			}
			
			if (this.noRender)
			{
				return;
			}
			
			int[] imageUnits = new int[1];
			// The hardware limits queried here are only logged and not kept.
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, imageUnits, 0);
			Log.d("[WorldRenderer.onSurfaceCreated]", "Number of image units: " + imageUnits[0]);
			
			int[] vertexUniforms = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, vertexUniforms, 0);
			Log.d("[WorldRenderer.onSurfaceCreated]", "GL_MAX_VERTEX_UNIFORM_VECTORS: " + vertexUniforms[0]);
			
			int[] maxVertAttrib = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_ATTRIBS, maxVertAttrib, 0);
			Log.d("[WorldRenderer.onSurfaceCreated]", "GL_MAX_VERTEX_ATTRIBS: " + maxVertAttrib[0]);
			
			int[] maxVaryingVec = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_VARYING_VECTORS, maxVaryingVec, 0);
			Log.d("[WorldRenderer.onSurfaceCreated]", "GL_MAX_VARYING_VECTORS: " + maxVaryingVec[0]);
			
			int[] range = new int[2]; 
			int[] precision = new int[2];
			GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER,
								GLES20.GL_MEDIUM_FLOAT,
								range, 0,
								precision, 0);
			
			Log.d("[WorldRenderer.onSurfaceCreated]", String.format("mediump float range (%d, %d) precision (%d, %d)", range[0], range[1], precision[0], precision[1]));
			
			GLES20.glGetShaderPrecisionFormat(GLES20.GL_FRAGMENT_SHADER,
					GLES20.GL_HIGH_FLOAT,
					range, 0,
					precision, 0);
			
			Log.d("[WorldRenderer.onSurfaceCreated]", String.format("highp float range (%d, %d) precision (%d, %d)", range[0], range[1], precision[0], precision[1]));
	
			// The world's GL setup runs before depth testing, back-face culling and source-alpha
			// blending are enabled.
			this.world.onSurfaceCreated();
			
			GLES20.glEnable( GLES20.GL_DEPTH_TEST );
		    GLES20.glEnable( GLES20.GL_CULL_FACE);
		    
			gl.glEnable(GL10.GL_BLEND);
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		catch (InterruptedException e)
		{}
		finally
		{
			if (locked)
			{
				this.lock.unlock();
			}
		}
	}

	/**
	 * Empty hook for subclasses to handle a tap at screen coordinates.
	 */
	public void singleTap(int x, int y)
	{
				
	}
	
}
