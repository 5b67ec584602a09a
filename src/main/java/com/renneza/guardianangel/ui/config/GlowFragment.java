/*
 * A settings screen lets the user change the renderer's glow color. Its single button opens a
 * color dialog that starts from the current glow color and writes the chosen color back to the
 * renderer when confirmed. setRenderer must be called before the button is used.
 */
package com.renneza.guardianangel.ui.config;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.renneza.guardianangel.GuardianAngelRenderer;
import com.renneza.guardianangel.R;

import yuku.ambilwarna.AmbilWarnaDialog;

public class GlowFragment extends Fragment{
   private GuardianAngelRenderer renderer = null;
   private Button colorBtn = null;

   public void setRenderer(GuardianAngelRenderer source){
      renderer = source;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
      // Inflate the XML
      ViewGroup rootView = (ViewGroup) inflater.inflate(
            R.layout.glow_edit_fragment, container, false);

      colorBtn = (Button) rootView.findViewById(R.id.glow_edit_fragment_colorBtn);
      colorBtn.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(View v){
            pickColor();
         }
      });

      return rootView;
   }

   private void pickColor(){
      // The glow color is already a packed int, so it goes straight to the dialog without
      // conversion.
      int color = renderer.getGlowColor();

      AmbilWarnaDialog dialog = new AmbilWarnaDialog(getActivity(), color, new AmbilWarnaDialog.OnAmbilWarnaListener(){
         @Override
         public void onCancel(AmbilWarnaDialog dialog){
         }

         @Override
         public void onOk(AmbilWarnaDialog dialog, int color){
            // The chosen color is passed on as an int, with no texture rebuild, unlike the armor
            // colors.
            renderer.setGlowColor(color);
         }
      });
      dialog.show();
   }

}
