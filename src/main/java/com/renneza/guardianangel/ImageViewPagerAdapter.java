/*
 * Pager adapter that maps each position to an image resource id. It builds one ImageFragment per
 * position on first request and keeps it in an array parallel to the resource array. Later
 * requests for that position return the same instance, and the page count is the number of
 * resources.
 */
package com.renneza.guardianangel;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Maintains a pool of ImageFragments to be shown within a ViewPager.
 */
public class ImageViewPagerAdapter extends FragmentStatePagerAdapter {
	/***********************************************************/
	int[] imageResources = null;
	/**
	 * One slot per image resource, null until getItem first fills it.
	 */
	Fragment[] imageFragments = null;
	

	/***********************************************************/
	public ImageViewPagerAdapter(FragmentManager fm, int[] _imageResources) {
		super(fm);
		
		imageResources = _imageResources;
		// Sized from the resource array, so a null array throws here and every position from 0 to
		// length-1 has a slot.
		imageFragments = new Fragment[imageResources.length];
	}


	/***********************************************************/
	@Override
	public Fragment getItem(int position) {
		// Create the fragment on first request and reuse it afterwards.
		if (imageFragments[position] == null) {
			imageFragments[position] = ImageFragment.newInstance(imageResources[position]);
		}
		
		return imageFragments[position];
	}
	
	
	/***********************************************************/
	@Override
	public int getCount() {
		return imageResources.length;
	}
	
	

}
