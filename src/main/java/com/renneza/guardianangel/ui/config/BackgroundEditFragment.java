/*
 * A settings screen edits the renderer's background: a fade slider and a spinner for choosing
 * among eight sky textures. onCreateView fills both from the renderer's current state and attaches
 * listeners that write changes back. It also acts as a gesture listener whose flings step the
 * spinner selection one item at a time, which in turn changes the texture through the spinner's
 * listener. The renderer must be set before the view is created.
 */
package com.renneza.guardianangel.ui.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renneza.guardianangel.GuardianAngelRenderer;
import com.renneza.guardianangel.R;

public class BackgroundEditFragment extends Fragment implements GestureDetector.OnGestureListener{
   private GuardianAngelRenderer renderer;
   private SeekBar fade;
   private Spinner bgSpinner;

   public void setRenderer(GuardianAngelRenderer _renderer){
      renderer = _renderer;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      // Inflate the XML
      ViewGroup rootView = (ViewGroup) inflater.inflate(
            R.layout.background_edit_fragment, container, false);

      // Get local handles for our controls
      fade = (SeekBar) rootView.findViewById(R.id.background_edit_fragment_fade);

      // Set up handlers for our controls
      fade.setMax(100);
      // Fade 0.0–1.0 maps to progress 0–100; 0.5 becomes 50.
      fade.setProgress((int) (renderer.getBackgroundFade() * 100.0));
      fade.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 50 sets a fade of 0.5.
            renderer.setBackgroundFade((float) progress / 100.0f);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar){}

         @Override
         public void onStopTrackingTouch(SeekBar seekBar){}
      });

      bgSpinner = (Spinner) rootView.findViewById(R.id.background_edit_fragment_bg_spn);
      // Load for the spinner source list
      String[] names = new String[8];
      for(int i = 1; i <= 8; i++){
         // The two-digit padding gives "sky_01" through "sky_08", matching the texture file base
         // names.
         names[i - 1] = String.format("sky_%02d", i);
      }
      ArrayAdapter<String> listModel = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, names);
      bgSpinner.setAdapter(listModel);

      // Set the spinner to the current background
      String currentBackground = renderer.getBgTexture().split("\\.")[0];
      for(int i = 0; i < 8; i++){
         // "sky_03" matches index 2; if no name matches, the spinner keeps its default selection.
         if(names[i].equals(currentBackground)){
            bgSpinner.setSelection(i);
            break;
         }
      }

      bgSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
         @Override
         public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id){
            // Positions are zero-based, so position 2 selects "sky_03.pkm".
            renderer.setBgTexture(String.format("sky_%02d.pkm", position + 1));
         }

         @Override
         public void onNothingSelected(AdapterView<?> arg0){}
      });

      return rootView;
   }

   @Override
   public boolean onDown(MotionEvent e){
      // Only flings are handled; the other gesture callbacks do nothing and return false.
      return false;
   }

   @Override
   public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
      int maxCount = bgSpinner.getCount();

      // A positive velocityX steps back one item and a negative one steps forward; nothing changes
      // at either end of the list.
      if(velocityX > 0.0f && bgSpinner.getSelectedItemPosition() > 0){
         bgSpinner.setSelection(bgSpinner.getSelectedItemPosition() - 1);
      }else if(velocityX < 0.0f && bgSpinner.getSelectedItemPosition() < maxCount - 1){
         bgSpinner.setSelection(bgSpinner.getSelectedItemPosition() + 1);
      }
      // The fling is reported as handled even when the selection was already at an end.
      return true;
   }

   @Override
   public void onLongPress(MotionEvent e){

   }

   @Override
   public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
      return false;
   }

   @Override
   public void onShowPress(MotionEvent e){

   }

   @Override
   public boolean onSingleTapUp(MotionEvent e){
      return false;
   }
}
