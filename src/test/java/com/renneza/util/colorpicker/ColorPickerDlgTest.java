/*
 * Opens ColorPickerDlg over a bare activity, lets it lay out and draw, and then checks that
 * setColor on the open dialog updates the brightness of the "new colour" swatch.
 */
package com.renneza.util.colorpicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.renneza.wallpaperlauncher.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerDlgTest {

  /**
   * Idles, then draws the view into an off-screen bitmap of its own size, then idles again to run
   * anything posted while drawing.
   */
  static void draw(View view) {
    shadowOf(Looper.getMainLooper()).idle();
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void setColorShowsTheNewBrightness() {
    Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    // A null listener is passed because no button is pressed.
    ColorPickerDlg picker = new ColorPickerDlg(activity, 0xff3366cc, null);
    picker.show();
    Dialog dialog = ShadowDialog.getLatestDialog();
    draw(dialog.getWindow().getDecorView());
    draw(dialog.getWindow().getDecorView());

    picker.setColor(0xff193366); // the same hue and saturation at half the brightness
    float[] hsv = new float[3];
    Color.colorToHSV(((ColorDrawable) dialog.findViewById(R.id.color_picker_dlg_new).getBackground()).getColor(), hsv);
    // 0x3366cc has brightness 0xcc / 255 = 0.8, while 0x193366 has 0x66 / 255 = 0.4. The swatch's
    // HSV value must match that within 0.02.
    assertEquals(0.4f, hsv[2], 0.02f);
  }
}
