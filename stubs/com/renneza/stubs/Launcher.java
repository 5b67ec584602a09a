/*
 * The host's part (not project code): starts each program on the Robolectric host as Android
 * would, and prints what it shows, read from the running objects. Run one mode with
 *   mvn -q test -Dtest=Launcher -Dstart=main|free|wallpaper|config|colorpicker|imagepager
 */
package com.renneza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.renneza.engine3d.Filter2D;
import com.renneza.engine3d.RenderPass;
import com.renneza.engine3d.World;
import com.renneza.engine3d.WorldRenderer;
import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.model.AnimationState;
import com.renneza.glutil.texture.Texture;
import com.renneza.guardianangel.ConfigActivity;
import com.renneza.guardianangel.GuardianAngelService;
import com.renneza.guardianangel.ImageViewPagerAdapter;
import com.renneza.guardianangel.MainActivity;
import com.renneza.guardianangel.R;
import com.renneza.guardianangel.free.FreeMainActivity;
import com.renneza.util.colorpicker.ColorPicker;
import com.renneza.util.colorpicker.ColorPickerDlg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

  @Test
  public void start() throws Exception {
    String mode = System.getProperty("start", "main");
    switch (mode) {
      case "main": settings(MainActivity.class); break;
      case "free": settings(FreeMainActivity.class); break;
      case "wallpaper": wallpaper(); break;
      case "config": config(); break;
      case "colorpicker": colorPicker(); break;
      case "imagepager": imagePager(); break;
      default: throw new IllegalArgumentException("unknown start mode: " + mode);
    }
  }

  private void settings(Class<? extends MainActivity> activityClass) throws Exception {
    ActivityController<? extends MainActivity> controller = Robolectric.buildActivity(activityClass).setup();
    MainActivity activity = controller.get();
    GLSurfaceView glView = (GLSurfaceView) ((FrameLayout) activity.findViewById(R.id.activity_main_frameLayout)).getChildAt(0);
    // A Robolectric view gets no surface from a window, so the launcher runs its holder's
    // surfaceCreated and surfaceChanged itself at 1080x1920; the GL thread waits for that surface
    // before it draws.
    ShadowGLThreadSurfaceView.giveSurface(glView, 1080, 1920);
    WorldRenderer renderer = ReflectionHelpers.getStaticField(MainActivity.class, "renderer");
    waitForFrames(renderer, 30);

    System.out.println("== " + activityClass.getSimpleName() + " (settings in \"" + renderer.getSharedPrefsName() + "\")");
    ActionBar actionBar = activity.getSupportActionBar();
    ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_main_pager);
    for (int i = 0; i < actionBar.getTabCount(); i++) {
      actionBar.getTabAt(i).select();
      shadowOf(Looper.getMainLooper()).idle();
      System.out.println("tab " + actionBar.getTabAt(i).getText() + " -> page " + pager.getCurrentItem());
      View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
      printControls(page, "  ");
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing())
      System.out.println("dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
    printWorld(renderer);
    controller.pause().stop().destroy();
  }

  private void printControls(View view, String indent) {
    if (view instanceof ViewGroup && !(view instanceof Spinner)) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        printControls(((ViewGroup) view).getChildAt(i), indent);
      return;
    }
    String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
    String state = view.isEnabled() ? "" : " (disabled)";
    if (view instanceof SeekBar)
      System.out.println(indent + "slider " + name + " = " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + state);
    else if (view instanceof Spinner)
      System.out.println(indent + "spinner " + name + " = " + ((Spinner) view).getSelectedItem());
    else if (view instanceof CompoundButton)
      System.out.println(indent + "radio " + ((CompoundButton) view).getText() + (((CompoundButton) view).isChecked() ? " [x]" : " [ ]"));
    else if (view instanceof Button)
      System.out.println(indent + "button " + ((Button) view).getText() + state);
    else if (view instanceof TextView)
      System.out.println(indent + "label " + ((TextView) view).getText());
  }

  /** Lets the GL thread draw; the host's clock (SystemClock) runs only as the main looper idles. */
  private void waitForFrames(WorldRenderer renderer, int frames) throws InterruptedException {
    long end = System.currentTimeMillis() + 30000;
    while ((Integer) ReflectionHelpers.getField(renderer, "frames") < frames && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  private void printWorld(WorldRenderer renderer) {
    World world = renderer.getWorld();
    Map<String, Texture> textures = ReflectionHelpers.getField(world.getTextureDB(), "textures");
    System.out.println("frames drawn: " + (Integer) ReflectionHelpers.getField(renderer, "frames"));
    printEntities(world);
    printFilter("background", world.getBackgroundFilter(), textures);
    for (RenderPass pass : world.getRenderPasses())
      System.out.println("pass -> " + pass.getTarget() + " " + pass.getResolution().x + "x" + pass.getResolution().y
          + " entities " + pass.getEntityLayers() + " filters " + pass.getFilterLayers());
    for (Map.Entry<String, ArrayList<Filter2D>> layer : world.getFilterLayers().entrySet())
      for (Filter2D filter : layer.getValue())
        printFilter(layer.getKey(), filter, textures);
  }

  private void printEntities(World world) {
    Map<String, ArrayList<Entity>> layers = ReflectionHelpers.getField(world, "layers");
    for (Map.Entry<String, ArrayList<Entity>> layer : layers.entrySet()) {
      for (Entity entity : layer.getValue()) {
        AnimationState state = entity.getModelState().getAnimationState();
        Map<String, Object> animations = ReflectionHelpers.getField(entity.getModel(), "animations");
        String animation = null;
        for (Map.Entry<String, Object> entry : animations.entrySet())
          if (entry.getValue() == state.getAnimation())
            animation = entry.getKey();
        System.out.println("layer " + layer.getKey() + ": " + entity.getModel().getName()
            + " skin " + entity.getModelState().getSkin().getName()
            + ", " + entity.getIntelligence().getClass().getSimpleName()
            + ", animation " + animation + " frame " + state.getCurrentFrame());
      }
    }
  }

  private void printFilter(String layer, Filter2D filter, Map<String, Texture> textures) {
    StringBuilder line = new StringBuilder("filter " + layer + ": " + ReflectionHelpers.getField(filter, "shaderName") + " textures");
    for (Texture texture : filter.getTextures())
      for (Map.Entry<String, Texture> entry : textures.entrySet())
        if (entry.getValue() == texture)
          line.append(' ').append(entry.getKey());
    for (Map.Entry<String, Float> uniform : filter.getFloatUniforms().entrySet())
      line.append(' ').append(uniform.getKey()).append('=').append(uniform.getValue());
    for (Map.Entry<String, float[]> uniform : filter.getVec3Uniforms().entrySet())
      line.append(' ').append(uniform.getKey()).append('=').append(Arrays.toString(uniform.getValue()));
    System.out.println(line);
  }

  private void wallpaper() throws Exception {
    ShadowWallpaperEngine.setPreview(false);
    GuardianAngelService service = Robolectric.setupService(GuardianAngelService.class);
    WallpaperService.Engine engine = service.onCreateEngine();
    // Robolectric does not attach wallpaper engines, so ShadowWallpaperEngine.attach runs the
    // engine and holder callbacks in the order the system would, then shows the engine, which
    // resumes its GL view.
    ShadowWallpaperEngine.attach(engine, 1080, 1920);
    // The system sends offsets while the home screen scrolls; here one set is sent by hand:
    // xOffset 0.5 with step 0.25 is the middle of five pages (0, 0.25, 0.5, 0.75, 1), and -540 is
    // half of the 1080 width.
    engine.onOffsetsChanged(0.5f, 0, 0.25f, 0, -540, 0);
    WorldRenderer renderer = ReflectionHelpers.getField(engine, "renderer");
    waitForFrames(renderer, 1);
    System.out.println("== wallpaper, preview " + engine.isPreview() + ", renderer preview " + renderer.isPreview()
        + ", surface " + renderer.getWidth() + "x" + renderer.getHeight());
    for (int i = 1; i <= 8; i++) {
      waitForFrames(renderer, 5 * i);
      printEntities(renderer.getWorld());
    }
    printWorld(renderer);
    engine.onDestroy();
    System.out.println("destroyed: renderer world " + renderer.getWorld());
  }

  private void config() {
    ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
    FragmentActivity activity = controller.get();
    ViewGroup content = activity.findViewById(android.R.id.content);
    System.out.println("== ConfigActivity resumed " + !activity.isFinishing() + ", title " + activity.getTitle()
        + ", views in content " + content.getChildCount());
    controller.pause().stop().destroy();
  }

  private void colorPicker() {
    Activity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    int[] picked = {0};
    ColorPickerDlg picker = new ColorPickerDlg(activity, 0xff3366cc, new ColorPickerDlg.ColorPickerListener() {
      public void onOk(int color) { picked[0] = color; }
      public void onCancel() { System.out.println("cancelled"); }
    });
    picker.show();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    shadowOf(Looper.getMainLooper()).idle();
    // one drawn frame, as the screen would draw it: the bars place their cursors while drawing
    View decor = dialog.getWindow().getDecorView();
    decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    for (int id : new int[] {com.renneza.wallpaperlauncher.R.id.colorPicker1, com.renneza.wallpaperlauncher.R.id.colorPicker3, com.renneza.wallpaperlauncher.R.id.colorPicker2}) {
      ColorPicker bar = dialog.findViewById(id);
      System.out.println("bar " + bar.getResources().getResourceEntryName(id) + " " + bar.getGradientType()
          + " metric " + bar.getMetric() + " laid out " + bar.getWidth() + "x" + bar.getHeight());
    }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("OK gives colour #" + Integer.toHexString(picked[0]));
  }

  private void imagePager() {
    FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    ViewPager pager = new ViewPager(activity);
    pager.setId(View.generateViewId());
    activity.setContentView(pager);
    int[] images = {R.drawable.sky_01, R.drawable.hsv};
    pager.setAdapter(new ImageViewPagerAdapter(activity.getSupportFragmentManager(), images));
    for (int i = 0; i < images.length; i++) {
      pager.setCurrentItem(i);
      shadowOf(Looper.getMainLooper()).idle();
      ImageView image = null;
      for (int c = 0; c < pager.getChildCount(); c++) {
        ImageView candidate = pager.getChildAt(c).findViewById(R.id.image_fragment_imageView);
        if (candidate != null && shadowOf(candidate.getDrawable()).getCreatedFromResId() == images[i])
          image = candidate;
      }
      Drawable drawable = image.getDrawable();
      System.out.println("page " + i + " shows " + activity.getResources().getResourceEntryName(images[i])
          + " (" + drawable.getIntrinsicWidth() + "x" + drawable.getIntrinsicHeight() + ")");
    }
  }
}
