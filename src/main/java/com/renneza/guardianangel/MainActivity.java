/*
 * Main screen with action-bar tabs, a ViewPager of editor fragments, and a GLSurfaceView drawing a
 * shared GuardianAngelRenderer beneath them. The renderer lives in a static field: it is created
 * on the first onCreate, repointed to each new activity, and handed to every fragment through a
 * reflective setRenderer call. Tab and page selection follow each other both ways. Touches go
 * through a gesture detector, and each gesture is forwarded to the current page's fragment when it
 * implements OnGestureListener. onDestroy releases the renderer and clears the field.
 */
package com.renneza.guardianangel;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.renneza.engine3d.World;
import com.renneza.guardianangel.ui.config.ArmorEditFragment;
import com.renneza.guardianangel.ui.config.BackgroundEditFragment;
import com.renneza.guardianangel.ui.config.GlowFragment;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MainActivity extends ActionBarActivity implements ActionBar.TabListener,
	GestureDetector.OnGestureListener {
	/*****************************************************************/
	private static GuardianAngelRenderer renderer = null;
	/**
	 * Built in onCreate with this activity as its listener, then fed from onTouchEvent.
	 */
	private GestureDetectorCompat gestureDetector;
	
	/**
	 * Created in onCreate. onPause and onResume are forwarded to it.
	 */
	private GLSurfaceView glView 	= null;
	private ViewPager viewPager 	= null;
	
	
	/*****************************************************************/
	private final TabInfo[] TAB_INFO = new TabInfo[] {
		new TabInfo("Background", BackgroundEditFragment.class, renderer),
		new TabInfo("Armor", ArmorEditFragment.class, renderer),
		new TabInfo("Glow", GlowFragment.class, renderer)
	};
	

	/*****************************************************************/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		gestureDetector = new GestureDetectorCompat(this, this);
		
		setContentView(R.layout.activity_main);
		
		// Set up tabs and register myself as the TabListener for each.
		viewPager = (ViewPager)findViewById(R.id.activity_main_pager);
		// The pager must have its adapter before tabs are added, because adding the first tab
		// selects it and onTabSelected moves the pager.
		viewPager.setAdapter(new TabPagerAdapter(getSupportFragmentManager()));
		// A swiped or restored page selects its own tab.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Pages are indexed like TAB_INFO, so the page position is also the tab index.
				getSupportActionBar().setSelectedNavigationItem(position);
			}
		});
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);
		
		
		// Tabs are added in TAB_INFO order, matching the page order in TabPagerAdapter.
		for (TabInfo tabInfo : TAB_INFO) {
			ActionBar.Tab tab = actionBar.newTab().setText(tabInfo.text).setTabListener(this);
			actionBar.addTab(tab);
		}
		
		
		// The GuardianAngelRenderer instance is intended to be a singleton for the context of the MainActivity,
		//   so we'll just cache it as a static member variable.  Since all Fragments need a reference to the
		//   same Renderer instance, we'll inject it one by one as they're created.
		if (renderer == null) {
			// Built only when no renderer survives from an earlier instance. The prefs name is set
			// before init runs.
			renderer = new GuardianAngelRenderer(new World());
			renderer.setSharedPrefsName( getSharedPrefsName() );
			renderer.init(this, R.xml.skins, R.xml.materials);
		} else {
			// A surviving renderer is kept and pointed at the new activity instead of being
			// rebuilt.
			renderer.setContext(this);
		}
		
		
		// When the MainActivity gets recreated (i.e. context reset), we want to ensure
		//   that all previously created Fragments have their internal References to the
		//   old MainActivity/Renderer updated.
		FragmentManager mgr = getSupportFragmentManager();
		// getFragments can return null when no fragment has been added yet, and holds null for each
		// removed one. This runs after the renderer is created, because restored pages get no
		// getItem call and create their views in onStart.
		if (mgr.getFragments() != null) {
			for (Fragment fragment : getSupportFragmentManager().getFragments()) {
				if (fragment != null) {
					setRenderer(fragment);
				}
			}
		}
		
		
		// Set up the GLSurfaceView
		glView = new GLSurfaceView(this);
		// Requests an OpenGL ES 2.0 context.
		glView.setEGLContextClientVersion(2);
		// Asks for a config that includes a depth buffer.
		glView.setEGLConfigChooser(true);
		// GLSurfaceView needs the renderer set before setRenderMode is called.
		glView.setRenderer(renderer);
		glView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		
		FrameLayout frameLayout = (FrameLayout)findViewById(R.id.activity_main_frameLayout);
		// Index 0 draws the GL view first, so the other children of the frame layout sit on top of
		// it.
		frameLayout.addView(glView, 0);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stops drawing before release, then clears the static field so the next onCreate builds a
		// new renderer instead of reusing the released one.
		renderer.setNoRender(true);
		renderer.releaseSystem();
		renderer = null;
	}

	
	@Override
	public void onPause() {
		super.onPause();
		
		// Pausing the view stops its render thread. The renderer is then paused too, and onResume
		// only resumes the view.
		glView.onPause();
		renderer.onPause();
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		glView.onResume();
	}
	
	
	/*****************************************************************/
	@Override
	public void onTabReselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}

	
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction arg1) {
		// Check the selected tab against our tab info metadata and swap out Fragments accordingly.
		for (int i = 0; i < TAB_INFO.length; i++) {
			// First tab whose text matches wins, so tab texts must be unique. With no match, the
			// pager stays put.
			if (tab.getText().equals(TAB_INFO[i].text)) {
				// Moving the pager fires onPageSelected, which points the action bar at this same
				// tab.
				viewPager.setCurrentItem(i);
				break;
			}
		}
	}
	
	

	@Override
	public void onTabUnselected(ActionBar.Tab arg0, FragmentTransaction arg1) {}

	
	

	/*****************************************************************/
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector's result is ignored, and the activity's default handling decides the return
		// value.
		this.gestureDetector.onTouchEvent(event);
		
		return super.onTouchEvent(event);
	}
	
	
	@Override
	public boolean onDown(MotionEvent e) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		// getItemAt gives only the fragment recorded by instantiateItem. It returns null for a
		// page never instantiated, which fails the instanceof check and yields false.
		Fragment fragment = adapter.getItemAt(viewPager.getCurrentItem());
		
		// The fragment that acts as my delegate needs to implement GestureDetector.OnGestureListener.
		boolean ret = false;
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			ret = gestureListener.onDown(e);
		}
		
		return ret;
	}


	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		Fragment fragment = adapter.getItemAt(viewPager.getCurrentItem());
		
		boolean ret = false;
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			ret = gestureListener.onFling(e1, e2, velocityX, velocityY);
		}
		
		return ret;
	}


	@Override
	public void onLongPress(MotionEvent e) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		Fragment fragment = adapter.getItemAt(viewPager.getCurrentItem());
		
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			gestureListener.onLongPress(e);;
		}
	}


	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		Fragment fragment = adapter.getItemAt(viewPager.getCurrentItem());
		
		boolean ret = false;
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			ret = gestureListener.onScroll(e1, e2, distanceX, distanceY);
		}
		
		return ret;
	}


	@Override
	public void onShowPress(MotionEvent e) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		// Unlike the other gesture callbacks, this uses getItem, which returns the cached fragment
		// or builds a new unattached instance, and calls setRenderer on it.
		Fragment fragment = adapter.getItem(viewPager.getCurrentItem());
		
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			gestureListener.onShowPress(e);;
		}
	}


	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		TabPagerAdapter adapter = (TabPagerAdapter)viewPager.getAdapter();
		Fragment fragment = adapter.getItemAt(viewPager.getCurrentItem());
		
		boolean ret = false;
		if (fragment instanceof GestureDetector.OnGestureListener) {
			GestureDetector.OnGestureListener gestureListener = (GestureDetector.OnGestureListener)fragment;
			ret = gestureListener.onSingleTapUp(e);
		}
		
		return ret;
	}

	

	/*****************************************************************/
	protected String getSharedPrefsName() {
		// TODO Do this some other way besides hard-coded 
		return "prefs";
	}
		
	
	/*****************************************************************/
	private void setRenderer(Fragment fragment) {
		try {
			// getMethod finds only public methods, inherited ones included, whose single parameter
			// is exactly GuardianAngelRenderer.
			Method setRenderer = fragment.getClass().getMethod("setRenderer", GuardianAngelRenderer.class);
			// An exception thrown inside setRenderer arrives as InvocationTargetException and is
			// swallowed as well.
			setRenderer.invoke(fragment, renderer);
			
		} catch (NoSuchMethodException | IllegalArgumentException |
				InvocationTargetException | IllegalAccessException e) {
			// Fragments without a setRenderer(..) method are skipped.
		}
	}
	
	
	/*****************************************************************/
	private class TabPagerAdapter extends FragmentPagerAdapter {	
		/*****************************************************************/	
		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		
		
		/*****************************************************************/
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The superclass reuses a fragment already in the FragmentManager and calls getItem
			// only when none exists. Caching here therefore also records restored fragments that
			// getItem never sees.
			Object obj = super.instantiateItem(container, position);
			TAB_INFO[position].cachedFragment = (Fragment)obj;
			
			return obj;
		}


		/*****************************************************************/	
		@Override
		public Fragment getItem(int position) {	
			Fragment ret = null;
			try {
				if (TAB_INFO[position].cachedFragment == null) {
					// Needs a public no-argument constructor. If that fails, the exception is
					// swallowed and null is returned.
					ret = (Fragment)TAB_INFO[position].fragmentClass.newInstance();
				} else {
					ret = TAB_INFO[position].cachedFragment;
				}
				
				// Runs on every getItem, so new and cached fragments alike get the current
				// renderer.
				setRenderer(ret);
				
			} catch (InstantiationException | IllegalAccessException e) {}
			
			return ret;
		}
		
		
		/*****************************************************************/
		public Fragment getItemAt(int position) {
			// Null until instantiateItem has run for this position.
			return TAB_INFO[position].cachedFragment;
		}
		
		
		/*****************************************************************/	
		@Override
		public int getCount() {
			// One page per TAB_INFO entry.
			return TAB_INFO.length;
		}
	}
	
	
	/*****************************************************************/
	private static class TabInfo {
		/**
		 * Used both as the tab label and as the key onTabSelected matches against.
		 */
		public String text;
		public Class fragmentClass;
		/**
		 * Holds the static renderer's value from when the activity instance was constructed, which
		 * is before onCreate assigns it. Later assignments do not update it.
		 */
		public GuardianAngelRenderer renderer;
		/**
		 * Written by TabPagerAdapter.instantiateItem and read by getItem and getItemAt.
		 */
		public Fragment cachedFragment;
		
		/*****************************************************************/
		public TabInfo(String _text, Class _fragmentClass, GuardianAngelRenderer _renderer) {
			text = _text;
			fragmentClass = _fragmentClass;
			renderer = _renderer;
		}
	}
	

}
