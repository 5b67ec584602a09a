package com.renneza.guardianangel;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Generic Fragment that renders a single ImageView using an image lazily loaded using a resource id.
 */
public class ImageFragment extends Fragment {
	/*****************************************************************/
	private int imageResource = 0;
	
	
	
	/*****************************************************************/
	public static ImageFragment newInstance(int imageResource) {
		ImageFragment ret = new ImageFragment();
		
	    Bundle args = new Bundle();
	    // The id is kept in the arguments Bundle rather than a field because the framework
	    // recreates fragments with the no-arg constructor and restores only their arguments.
	    args.putInt("imageResource", imageResource);
	    ret.setArguments(args);
		
		return ret;
	}
	
	
	/*****************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment built without newInstance has no arguments and falls back to sky_01.
		imageResource = (getArguments() != null) ?  getArguments().getInt("imageResource") : R.drawable.sky_01;
		
		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.image_fragment, container, false);
		ImageView imageView = (ImageView)rootView.findViewById(R.id.image_fragment_imageView);
		
		// This fragment is lazily instantiated, which means that its view is only created if this fragment is in
		//   the ViewPager's visibility range.  That means that we can keep resource allocation as lazy as well.
		imageView.setImageResource(imageResource);
		
		return rootView;
	}
	
	
	/*****************************************************************/	
	
}
