/*
 * Free edition of the main activity, which shows a FreeMessageDlg once the base activity has
 * finished creating itself and keeps its settings in a separate preference file.
 */
package com.renneza.guardianangel.free;

import android.os.Bundle;

import com.renneza.guardianangel.MainActivity;
import com.renneza.util.FreeMessageDlg;

public class FreeMainActivity extends MainActivity {

   @Override
   public void onCreate(Bundle savedInstanceState){
      super.onCreate(savedInstanceState);
      FreeMessageDlg dlg = new FreeMessageDlg();
      dlg.show(getSupportFragmentManager(), null);
   }

   @Override
   protected String getSharedPrefsName(){
      // Preference file name used in place of the base activity's, so free-edition settings are
      // stored apart.
      return "free_prefs";
   }
}
