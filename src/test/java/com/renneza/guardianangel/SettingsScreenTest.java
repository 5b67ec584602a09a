/*
 * Robolectric tests of the settings screen. They drive the tabs, sliders, spinner, radio buttons,
 * colour dialogs and swipes, then check the renderer's World that MainActivity holds in a static
 * field. The helpers act on views and then idle the main looper, so listeners have run before each
 * assertion. Tests also check that settings are written to SharedPreferences on pause and read
 * back on the next start, and that tabs still work after a recreate. The free edition is checked
 * for its own notice and preferences file, and ConfigActivity for staying open. All but one test
 * need no GL surface; armorColourDialog gives one so that the GL thread runs and a lock can be
 * contended.
 */
package com.renneza.guardianangel;

import static com.renneza.guardianangel.GuardianAngelServiceTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.renneza.engine3d.Filter2D;
import com.renneza.engine3d.RenderPass;
import com.renneza.engine3d.World;
import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.model.Skin.SurfaceLevel;
import com.renneza.guardianangel.free.FreeMainActivity;
import com.renneza.stubs.ShadowGLThreadSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReentrantLock;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
  /**
   * This is the colour pickRed yields, in the 0..1 per-channel form the materials and uniforms
   * use.
   */
  static final float[] RED = {1, 0, 0};

  /** Each test ends with its activity destroyed, which clears the static renderer for the next. */
  static ActivityController<MainActivity> start() {
    // setup() takes the activity through create, start and resume, so its views and renderer exist
    // when this returns.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static GuardianAngelRenderer renderer() {
    // The renderer is read by reflection from a private static field, so it is whatever the most
    // recently created activity left there.
    return ReflectionHelpers.getStaticField(MainActivity.class, "renderer");
  }

  static World world() {
    return renderer().getWorld();
  }

  static void idle() {
    // Runs every task queued on the main looper, such as listener calls posted by clicks, tab
    // changes or spinner selections.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @SuppressWarnings("unchecked")
  static <T extends View> T find(Activity activity, int id) {
    return (T) activity.findViewById(id);
  }

  static void tab(Activity activity, int index) {
    ((AppCompatActivity) activity).getSupportActionBar().getTabAt(index).select();
    idle();
  }

  static void click(Activity activity, int id) {
    activity.findViewById(id).performClick();
    idle();
  }

  /**
   * No idle follows this call. The tests read the renderer straight after, so they expect the seek
   * bar listener's effect to be applied synchronously.
   */
  static void slide(Activity activity, int id, int progress) {
    ((SeekBar) find(activity, id)).setProgress(progress);
  }

  /** A 50 ms swipe handed to the activity as a finger's events, near the window's foot, over the preview. */
  static void fling(Activity activity, float fromX, float toX) {
    // For example, a decor view 800 px high gives y = 780.
    float y = activity.getWindow().getDecorView().getHeight() - 20;
    long t = SystemClock.uptimeMillis();
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
    // The four MOVE events lie at 1/5 to 4/5 of the way, 10 ms apart. For 280 to 40 they land at x
    // = 232, 184, 136 and 88, and UP lands at 40 after 50 ms.
    for (int i = 1; i <= 4; i++)
      activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 5, y, 0));
    activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, y, 0));
    idle();
  }

  /** A finger on the top of the open AmbilWarna dialog's hue bar and its square's top right corner. */
  static void pickRed(int button) {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    View hue = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
    View square = dialog.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
    // A single ACTION_DOWN on each view is all that sets the picked colour here; no MOVE or UP
    // follows.
    hue.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, square.getWidth(), 0, 0));
    // The button decides whether the dialog keeps or drops the picked colour. The idle then lets
    // its handlers run.
    dialog.getButton(button).performClick();
    idle();
  }

  /**
   * Gathers every surface level whose material is "metal" on the "GuardianAngel_01" entities,
   * skipping those that wear the "glow_map" skin.
   */
  static List<SurfaceLevel> metal() {
    List<SurfaceLevel> levels = new ArrayList<>();
    for (Entity entity : world().getEntitiesUsingModel("GuardianAngel_01"))
      if (!entity.getModelState().getSkin().getName().equals("glow_map"))
        for (SurfaceLevel level : entity.getModelState().getSkin().getSkins())
          if (level.material.getName().equals("metal")) levels.add(level);
    // Failing on an empty list keeps the callers' per-level assertions from passing without
    // checking anything.
    assertFalse(levels.isEmpty());
    return levels;
  }

  static void assertGlowRed() {
    float[] rgb = new float[3];
    // If several "wingGlow" levels exist, the last one read wins. If none exists, rgb stays 0,0,0
    // and the assertion fails.
    for (SurfaceLevel level : world().getSkinDB().findSkin("GuardianAngel_01", "glow_map").getSkins())
      if (level.material.getName().equals("wingGlow")) level.material.getDiffuseColor().get(rgb);
    assertArrayEquals(RED, rgb, 1e-6f);
  }

  static Filter2D bg() {
    return world().getBackgroundFilter();
  }

  static float[] overlay(String layer, String uniform) {
    // Only the first filter of the layer is read. The array is returned as held by the filter,
    // which is why the caller clones it before changing colours.
    return world().getFilterLayers().get(layer).get(0).getVec3Uniforms().get(uniform);
  }

  @Test
  public void tabsMoveThePagerAndPagesSelectTheirTab() {
    ActivityController<MainActivity> controller = start();
    ViewPager pager = find(controller.get(), R.id.activity_main_pager);
    // The order 1, 2, 0 makes each selection a real change, because the pager starts on page 0.
    for (int i : new int[] {1, 2, 0}) {
      tab(controller.get(), i);
      assertEquals(i, pager.getCurrentItem());
    }
    for (int i : new int[] {1, 2, 0}) {
      // No idle happens here, so a page change has to reach the action bar synchronously.
      pager.setCurrentItem(i);
      assertEquals(i, controller.get().getSupportActionBar().getSelectedNavigationIndex());
    }
    controller.pause().stop().destroy();
  }

  @Test
  public void backgroundFadeSkyAndFling() {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    slide(activity, R.id.background_edit_fragment_fade, 40);
    // Slider progress maps to uFade as progress / 100, so 40 gives 0.4.
    assertEquals(0.4f, bg().getFloatUniforms().get("uFade"), 1e-6f);

    Spinner sky = find(activity, R.id.background_edit_fragment_bg_spn);
    sky.setSelection(2);
    idle();
    // Spinner position n selects sky_0(n+1).pkm, so position 2 gives sky_03. The texture must be
    // loaded and must also be the background filter's first texture.
    assertNotNull(world().getTextureDB().find("sky_03.pkm"));
    assertSame(world().getTextureDB().find("sky_03.pkm"), bg().getTextures().get(0));

    // A right-to-left swipe over the preview moves the sky from position 2 to 3, and so to sky_04.
    // The pager stays on page 0, so the swipe does not change pages.
    fling(activity, 280, 40);
    assertEquals(3, sky.getSelectedItemPosition());
    assertSame(world().getTextureDB().find("sky_04.pkm"), bg().getTextures().get(0));
    assertEquals(0, ((ViewPager) find(activity, R.id.activity_main_pager)).getCurrentItem());
    sky.setSelection(0);
    idle();
    // From position 0, a left-to-right swipe leaves the selection at 0 rather than going below the
    // first sky.
    fling(activity, 40, 280);
    assertEquals(0, sky.getSelectedItemPosition());
    controller.pause().stop().destroy();
  }

  @Test
  public void armorReflectivityAndShading() {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    tab(activity, 1);
    // Progress 0 and then 25 must give reflectivity 0 and 0.25 on every metal level.
    for (int progress : new int[] {0, 25}) {
      slide(activity, R.id.armor_edit_fragment_reflectivity, progress);
      for (SurfaceLevel level : metal())
        assertEquals(progress / 100f, level.material.getReflectivity(), 1e-6f);
    }
    int[] radios = {R.id.armor_edit_fragment_shinyRadio, R.id.armor_edit_fragment_matteRadio,
        R.id.armor_edit_fragment_reflectRadio};
    String[] shaders = {"perPixel_B_DSN", "perPixel_B_DN", "perPixel_B_reflect"};
    // Radio i sets shader i on every metal level. The reflectivity slider is enabled only for the
    // reflect radio (i == 2).
    for (int i = 0; i < 3; i++) {
      click(activity, radios[i]);
      for (SurfaceLevel level : metal())
        assertEquals(shaders[i], level.shaderName);
      assertEquals(i == 2, find(activity, R.id.armor_edit_fragment_reflectivity).isEnabled());
    }
    controller.pause().stop().destroy();
  }

  @Test
  public void armorColourDialog() throws Exception {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    // This test needs a running GL thread to contend for the lock, so it gives the view a
    // 1080x1920 surface and waits for frames.
    ShadowGLThreadSurfaceView.giveSurface(ReflectionHelpers.getField(activity, "glView"), 1080, 1920);
    await(() -> (Integer) ReflectionHelpers.getField(renderer(), "frames") > 1);
    tab(activity, 1);

    // Held by the test, the renderer's lock keeps the GL thread's frames out.
    ReentrantLock lock = ReflectionHelpers.getField(renderer(), "lock");
    // ReentrantLock lets its holder take it again, so the UI code that runs on this same thread
    // while the lock is held still gets through.
    lock.lock();
    List<RenderPass> composition = ReflectionHelpers.getField(renderer(), "armorComposition");
    // The test relies on this being the world's own list, so its size can be compared before and
    // after each colour.
    List<RenderPass> queued = world().getOnDemandPasses();
    int[] buttons = {R.id.armor_edit_fragment_mainBtn, R.id.armor_edit_fragment_mainAccentBtn,
        R.id.armor_edit_fragment_secondBtn, R.id.armor_edit_fragment_secondAccentBtn};
    String[] uniforms = {"uMainColor", "uMainAccentColor", "uSecondaryColor", "uSecondaryAccentColor"};
    for (int i = 0; i < 4; i++) {
      int passes = queued.size();
      float[] before = overlay("armor_overlay", uniforms[i]).clone();
      for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
        click(activity, buttons[i]);
        pickRed(button);
        float[] expected = button == AlertDialog.BUTTON_POSITIVE ? RED : before;
        for (String layer : new String[] {"armor_overlay", "helm_overlay"})
          assertArrayEquals(expected, overlay(layer, uniforms[i]), 1e-6f);
      }
      // The cancel and OK of each colour together add exactly one copy of the armour composition.
      // Cancel queues nothing, and OK queues the passes once.
      assertEquals(composition, queued.subList(passes, queued.size()));
    }
    lock.unlock();

    // Held by another thread past the wait, the lock keeps the passes from being queued.
    CountDownLatch held = new CountDownLatch(1), done = new CountDownLatch(1);
    Thread holder = new Thread(() -> {
      lock.lock();
      held.countDown();
      try { done.await(); } catch (InterruptedException e) {}
      lock.unlock();
    });
    holder.start();
    // Waiting on held ensures the other thread owns the lock before generateArmorTexture is
    // called.
    held.await();
    int passes = queued.size();
    renderer().generateArmorTexture();
    assertEquals(passes, queued.size());
    // The holder is released only after the check and then joined, so the lock is free before
    // teardown.
    done.countDown();
    holder.join();
    controller.pause().stop().destroy();
  }

  @Test
  public void glowColourDialog() {
    ActivityController<MainActivity> controller = start();
    tab(controller.get(), 2);
    click(controller.get(), R.id.glow_edit_fragment_colorBtn);
    pickRed(AlertDialog.BUTTON_POSITIVE);
    assertGlowRed();
    controller.pause().stop().destroy();
  }

  @Test
  public void settingsSavedAndShownAgain() {
    ActivityController<MainActivity> controller = start();
    MainActivity activity = controller.get();
    slide(activity, R.id.background_edit_fragment_fade, 40);
    ((Spinner) find(activity, R.id.background_edit_fragment_bg_spn)).setSelection(4);
    idle();
    tab(activity, 1);
    slide(activity, R.id.armor_edit_fragment_reflectivity, 10);
    click(activity, R.id.armor_edit_fragment_matteRadio);
    // Pausing writes the preferences: FADE 0.4, BG sky_05.pkm (spinner position 4), REFLECTIVITY
    // 0.1 (progress 10) and the matte shader.
    controller.pause();
    SharedPreferences prefs = activity.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    assertEquals(0.4f, prefs.getFloat("FADE", 0), 1e-6f);
    assertEquals("sky_05.pkm", prefs.getString("BG", null));
    assertEquals(0.1f, prefs.getFloat("REFLECTIVITY", 0), 1e-6f);
    assertEquals("perPixel_B_DN", prefs.getString("ARMOR_SHADER", null));
    controller.stop().destroy();

    // The second start reads the same "prefs" file. It must restore both the materials and every
    // control, with the slider disabled because matte is chosen.
    controller = start();
    activity = controller.get();
    for (SurfaceLevel level : metal())
      assertEquals(0.1f, level.material.getReflectivity(), 1e-6f);
    assertEquals(40, ((SeekBar) find(activity, R.id.background_edit_fragment_fade)).getProgress());
    assertEquals(4, ((Spinner) find(activity, R.id.background_edit_fragment_bg_spn)).getSelectedItemPosition());
    tab(activity, 1);
    SeekBar reflectivity = find(activity, R.id.armor_edit_fragment_reflectivity);
    assertEquals(10, reflectivity.getProgress());
    assertFalse(reflectivity.isEnabled());
    assertTrue(((RadioButton) find(activity, R.id.armor_edit_fragment_matteRadio)).isChecked());
    controller.pause().stop().destroy();
  }

  @Test
  public void recreatedTabsStillReachTheRenderer() {
    ActivityController<MainActivity> controller = start();
    tab(controller.get(), 2);
    // After recreation the tab and page stay at 2, and the controls on each page must still change
    // the renderer's world.
    MainActivity activity = controller.recreate().get();
    idle();
    ViewPager pager = find(activity, R.id.activity_main_pager);
    assertEquals(2, activity.getSupportActionBar().getSelectedNavigationIndex());
    assertEquals(2, pager.getCurrentItem());
    tab(activity, 0);
    assertEquals(0, pager.getCurrentItem());
    slide(activity, R.id.background_edit_fragment_fade, 30);
    assertEquals(0.3f, bg().getFloatUniforms().get("uFade"), 1e-6f);
    tab(activity, 1);
    slide(activity, R.id.armor_edit_fragment_reflectivity, 20);
    for (SurfaceLevel level : metal())
      assertEquals(0.2f, level.material.getReflectivity(), 1e-6f);
    tab(activity, 2);
    click(activity, R.id.glow_edit_fragment_colorBtn);
    pickRed(AlertDialog.BUTTON_POSITIVE);
    assertGlowRed();
    controller.pause().stop().destroy();
  }

  @Test
  public void freeEditionNoticeAndPrefs() {
    ActivityController<FreeMainActivity> controller = Robolectric.buildActivity(FreeMainActivity.class).setup();
    // The notice must appear on the first start and again after recreate, and OK must close it
    // each time.
    for (int start = 0; start < 2; start++) {
      idle();
      AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(controller.get().getString(R.string.free_message), shadowOf(notice).getMessage().toString());
      assertTrue(notice.isShowing());
      notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertFalse(notice.isShowing());
      if (start == 0) controller.recreate();
    }
    FreeMainActivity activity = controller.get();
    slide(activity, R.id.background_edit_fragment_fade, 40);
    controller.pause();
    // The free edition writes to "free_prefs" and leaves "prefs" without a FADE entry.
    assertEquals(0.4f, activity.getSharedPreferences("free_prefs", Context.MODE_PRIVATE).getFloat("FADE", 0), 1e-6f);
    assertFalse(activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).contains("FADE"));
    controller.stop().destroy();
  }

  @Test
  public void configActivityOpens() {
    ActivityController<ConfigActivity> controller = Robolectric.buildActivity(ConfigActivity.class).setup();
    // The only check is that the activity stays open after setup.
    assertFalse(controller.get().isFinishing());
    controller.pause().stop().destroy();
  }
}
