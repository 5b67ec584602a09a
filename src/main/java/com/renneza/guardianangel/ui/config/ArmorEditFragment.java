/*
 * A settings screen edits the armor's look on a shared GuardianAngelRenderer: reflectivity,
 * shading shader and four area colors. onCreateView reads the renderer's current values to set up
 * the controls, then attaches listeners that write each change straight back to the renderer. The
 * color buttons open a color dialog through pickColor, and the shading radio group goes through
 * onRadioButtonClicked. setRenderer must be called before the view is created, because
 * onCreateView reads from the renderer.
 */
package com.renneza.guardianangel.ui.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.renneza.glutil.Point3df;
import com.renneza.guardianangel.GuardianAngelRenderer;
import com.renneza.guardianangel.GuardianAngelRenderer.eArmorArea;
import com.renneza.guardianangel.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class ArmorEditFragment extends Fragment{
   private GuardianAngelRenderer renderer;
   private SeekBar reflectivityBar = null;
   private RadioGroup shadingRadio = null;
   /**
    * Name of the shader picked in the radio group; stays null if the renderer's shader matches
    * none of the three known names.
    */
   private String currentArmorShader = null;
   private float currentReflectivity = 0.25f;
   private Button mainColorBtn = null;
   private Button mainAccentColorBtn = null;
   private Button secondaryColorBtn = null;
   private Button secondaryAccentColorBtn = null;
   /**
    * Area whose color dialog is open, read back when the dialog is confirmed.
    */
   private eArmorArea currentArea = eArmorArea.MAIN;

   public void setRenderer(GuardianAngelRenderer _renderer){
      renderer = _renderer;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Inflate the XML
      ViewGroup rootView = (ViewGroup) inflater.inflate(
            R.layout.armor_edit_fragment, container, false);

      // Get local handles for our controls
      reflectivityBar = (SeekBar) rootView.findViewById(R.id.armor_edit_fragment_reflectivity);

      // Set up handlers for our controls
      reflectivityBar.setMax(40);
      // The bar's 0–40 range maps to reflectivity 0.00–0.40; for example 0.25 becomes progress 25,
      // and the cast drops any fraction.
      reflectivityBar.setProgress((int)(renderer.getReflectivity() * 100.0f));
      reflectivityBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
         @Override
         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
            // Progress is scaled back down by 100, so progress 25 sets reflectivity 0.25.
            currentReflectivity = (float)progress / 100.0f;
            renderer.setReflectivity((float)progress / 100.0f);
         }

         @Override
         public void onStartTrackingTouch(SeekBar seekBar){}

         @Override
         public void onStopTrackingTouch(SeekBar seekBar){}
      });

      shadingRadio = (RadioGroup) rootView.findViewById(R.id.armor_edit_fragment_shadingGroup);
      String armorShader = renderer.getArmorShaderName();

      // Only these three shader names select a radio button; any other name leaves none checked.
      if(armorShader.equals("perPixel_B_reflect")){
         currentArmorShader = "perPixel_B_reflect";
         shadingRadio.check(R.id.armor_edit_fragment_reflectRadio);
      }else if(armorShader.equals("perPixel_B_DSN")){
         currentArmorShader = "perPixel_B_DSN";
         shadingRadio.check(R.id.armor_edit_fragment_shinyRadio);
      }else if(armorShader.equals("perPixel_B_DN")){
         currentArmorShader = "perPixel_B_DN";
         shadingRadio.check(R.id.armor_edit_fragment_matteRadio);
      }
      // Reflectivity only applies to the reflect shader, so the bar is disabled otherwise,
      // including when no shader matched.
      reflectivityBar.setEnabled("perPixel_B_reflect".equals(currentArmorShader));
      // The listener is attached after the initial check() calls, so setting up the UI does not
      // write a shader back to the renderer.
      shadingRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(RadioGroup group, int id){
            // The checked id is turned back into its button so onRadioButtonClicked can compare
            // view ids.
            View view = group.findViewById(id);
            onRadioButtonClicked(view);
         }
      });

      mainColorBtn = (Button) rootView.findViewById(R.id.armor_edit_fragment_mainBtn);
      mainColorBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            pickColor(eArmorArea.MAIN);
         }
      });
      mainAccentColorBtn = (Button) rootView.findViewById(R.id.armor_edit_fragment_mainAccentBtn);
      mainAccentColorBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            pickColor(eArmorArea.MAIN_ACCENT);
         }
      });
      secondaryColorBtn = (Button) rootView.findViewById(R.id.armor_edit_fragment_secondBtn);
      secondaryColorBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            pickColor(eArmorArea.SECONDARY);
         }
      });
      secondaryAccentColorBtn = (Button) rootView.findViewById(R.id.armor_edit_fragment_secondAccentBtn);
      secondaryAccentColorBtn.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            pickColor(eArmorArea.SECONDARY_ACCENT);
         }
      });

      return rootView;
   }

   private void pickColor(eArmorArea area){
      // The dialog starts from the area's current color, converted from the renderer's Point3df to
      // a packed ARGB int.
      Point3df sourceColor = renderer.getArmorColor(area);
      int color = sourceColor.getARGB();
      // Remembered in the field so onOk, which runs later, writes to the area that opened the
      // dialog.
      currentArea = area;

      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
         @Override
         public void onCancel(AmbilWarnaDialog dialog) {
         }

         @Override
         public void onOk(AmbilWarnaDialog dialog, int color) {
            Point3df targetColor = new Point3df();
            // The chosen ARGB int is unpacked into a Point3df for the renderer.
            targetColor.setARGB(color);
            renderer.setArmorColor(currentArea, targetColor);
            // The armor texture is rebuilt so the new color takes effect.
            renderer.generateArmorTexture();
         }
      });
      dialog.show();
   }

   public void onRadioButtonClicked(View view){
      // Pick the shader for the selected button; reflectivity only applies to the reflect shader
      if(view.getId() == R.id.armor_edit_fragment_reflectRadio){
         currentArmorShader = "perPixel_B_reflect";
         reflectivityBar.setEnabled(true);
      }else if(view.getId() == R.id.armor_edit_fragment_shinyRadio){
         currentArmorShader = "perPixel_B_DSN";
         reflectivityBar.setEnabled(false);
      }else if(view.getId() == R.id.armor_edit_fragment_matteRadio){
         currentArmorShader = "perPixel_B_DN";
         reflectivityBar.setEnabled(false);
      }
      // If the id matched no button, the previous shader name is sent again unchanged.
      renderer.setArmorShaderName(currentArmorShader);
   }
}
