/*
 * Loads the app's real assets into a World on Robolectric and drives GuardianAngelRenderer through
 * surface setup, frames and setting changes, with a GL10 that ignores every call. One test checks
 * what World.init reads from assets and XML resources and what cachePrograms compiles. The other
 * steps the shadow clock between frames and catches what frames print to System.err. Both fail on
 * any error-level log.
 */
package com.renneza.engine3d;

import static org.junit.Assert.*;

import android.content.Context;
import android.util.Log;

import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.model.AnimationState;
import com.renneza.engine3d.model.Model;
import com.renneza.engine3d.model.Skin;
import com.renneza.guardianangel.GuardianAngelRenderer;
import com.renneza.guardianangel.GuardianAngelRenderer.eArmorArea;
import com.renneza.guardianangel.R;
import com.renneza.glutil.Point3df;
import com.renneza.glutil.texture.TextureDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * The world's assets (model, textures, materials, skins, shaders) as GuardianAngelRenderer uses
 * them, on the host's no-op GL.
 */
@RunWith(RobolectricTestRunner.class)
public class WorldAssetsTest {
	/**
	 * The model name used for both the model library and the skin database lookups.
	 */
	private static final String MODEL = "GuardianAngel_01";
	/**
	 * Each program named here must have a non-zero entry in the shader database after
	 * cachePrograms.
	 */
	private static final String[] PROGRAMS = {"perPixel_B_reflect", "perPixel_B_DSN", "perPixel_B_DN",
			"glow", "overlay", "upscale", "horizontalBlur", "verticalBlur"};
	/** Does nothing: WorldRenderer.onSurfaceCreated only enables blending through it. */
	private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] {GL10.class}, (proxy, method, args) -> null);

	@Test
	public void initLoadsModelTexturesMaterialsSkinsAndPrograms() {
		World world = new World();
		// These are the same skin and material resources that the renderer test passes to init.
		world.init(RuntimeEnvironment.getApplication(), R.xml.skins, R.xml.materials);

		Model model = world.getModelLibrary().findModel(MODEL);
		for (String animation : new String[] {"0", "1", "2"})
			assertTrue(animation, model.getAnimation(animation).animationTime > 0);
		// Mesh 0-0 is expected to have three surfaces and a bone index lookup of two entries.
		assertEquals(3, model.findMesh(0, 0).getSurfaceCount());
		assertEquals(2, model.findMesh(0, 0).getBoneIndexLookup().size());

		TextureDB textures = world.getTextureDB();
		// %02d pads the index, so the names run from sky_01.pkm to sky_08.pkm.
		for (int i = 1; i <= 8; i++)
			assertNotNull(textures.find(String.format("sky_%02d.pkm", i)));
		// Each of these images, ETC1 or PNG, is expected to be 8 pixels wide.
		for (String name : new String[] {"bg_01.pkm", "Armor_D_overlay.pkm", "Armor_D_main_mask.pkm",
				"Armor_D_filigree.pkm", "Helm_D_overlay.pkm", "Helm_D_main_mask.pkm", "Helm_D_filigree.pkm",
				"Wings_D.pkm", "white.png"})
			assertEquals(name, 8, textures.find(name).dimension.x);

		assertEquals(0.25f, world.getMaterialDB().find("metal").getReflectivity(), 0);
		assertEquals(1f, world.getMaterialDB().find("wingGlow").getDiffuseColor().x, 0);

		Skin skin = world.getSkinDB().findSkin(MODEL, "default");
		assertEquals(3, skin.getSkins().size());
		assertEquals("metal", skin.getNamedSurface("armor").material.getName());
		assertEquals("metal", skin.getNamedSurface("helm").material.getName());
		// The first texture of each metal surface names a procedural texture rather than an asset
		// file.
		assertEquals("ARMOR_OVERLAY", skin.getNamedSurface("armor").textures.get(0).textureName);
		assertEquals("HELM_OVERLAY", skin.getNamedSurface("helm").textures.get(0).textureName);
		Skin glow = world.getSkinDB().findSkin(MODEL, "glow_map");
		assertEquals(3, glow.getSkins().size());
		assertEquals("wingGlow", glow.getNamedSurface("wingGlow").material.getName());

		// Programs are built after init, on the host GL, before the shader database is read.
		world.cachePrograms();
		for (String program : PROGRAMS)
			assertNotEquals(program, 0, world.getShaderDB().find(program));
		assertNoErrorLogged();
	}

	@Test
	public void rendererDrawsAnimatesAndAppliesSettings() {
		World world = new World();
		GuardianAngelRenderer renderer = new GuardianAngelRenderer(world);
		renderer.init(RuntimeEnvironment.getApplication(), R.xml.skins, R.xml.materials);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 1080, 1920);

		// After setup at 1080 x 1920, the renderer holds six render passes and two on-demand
		// passes, and has made overlay textures 1024 and 256 pixels wide.
		assertEquals(6, world.getRenderPasses().size());
		assertEquals(2, world.getOnDemandPasses().size());
		assertEquals(1024, world.getTextureDB().find("ARMOR_OVERLAY").dimension.x);
		assertEquals(256, world.getTextureDB().find("HELM_OVERLAY").dimension.x);
		Entity angel = world.getEntitiesOnLayer("default").get(0);
		Entity glowMask = world.getEntitiesOnLayer("glow").get(0);
		AnimationState state = angel.getModelState().getAnimationState();

		// The idle animation advances with the clock; later the bored ones play.
		String output = drawFrames(renderer, 1, 0);
		// The first frame is drawn without moving the clock and still uses up both on-demand
		// passes.
		assertTrue(world.getOnDemandPasses().isEmpty());
		assertSame(angel.getModel().getAnimation("0"), state.getAnimation());
		int frame = state.getCurrentFrame();
		for (int i = 0; i < 2; i++) {
			output += drawFrames(renderer, 1, 100);
			assertSame(angel.getModel().getAnimation("0"), state.getAnimation());
			assertTrue(state.getCurrentFrame() > frame);
			frame = state.getCurrentFrame();
			// The glow mask entity must stay on the same frame as the angel.
			assertEquals(frame, glowMask.getModelState().getAnimationState().getCurrentFrame());
		}
		Set<Object> played = new HashSet<Object>();
		// Forty frames of 50 ms give two seconds of clock, and either bored animation, 1 or 2,
		// passes.
		for (int i = 0; i < 40; i++) {
			output += drawFrames(renderer, 1, 50);
			played.add(state.getAnimation());
		}
		assertTrue(played.contains(angel.getModel().getAnimation("1"))
				|| played.contains(angel.getModel().getAnimation("2")));

		renderer.setBackgroundFade(0.5f);
		assertEquals(0.5f, world.getBackgroundFilter().getFloatUniforms().get("uFade"), 0);
		renderer.setBgTexture("sky_03.pkm");
		assertSame(world.getTextureDB().find("sky_03.pkm"), world.getBackgroundFilter().getTextures().get(0));

		renderer.setReflectivity(0.4f);
		renderer.setArmorShaderName("perPixel_B_DN");
		for (Skin.SurfaceLevel level : angel.getModelState().getSkin().getSkins()) {
			boolean metal = level.material.getName().equals("metal");
			// Only metal surfaces take the new reflectivity and armor shader; the others keep
			// reflectivity 0 and the glow shader.
			assertEquals(metal ? 0.4f : 0f, level.material.getReflectivity(), 0);
			assertEquals(metal ? "perPixel_B_DN" : "glow", level.shaderName);
		}
		for (Skin.SurfaceLevel level : glowMask.getModelState().getSkin().getSkins())
			assertEquals("glow", level.shaderName);

		renderer.setArmorColor(eArmorArea.MAIN, new Point3df(1, 0, 0));
		// The main colour reaches the first filter of both overlay layers as uMainColor.
		for (String layer : new String[] {"armor_overlay", "helm_overlay"})
			assertArrayEquals(new float[] {1, 0, 0},
					world.getFilterLayers().get(layer).get(0).getVec3Uniforms().get("uMainColor"), 0);
		renderer.generateArmorTexture();
		// generateArmorTexture queues the two on-demand passes again, and the next frames use them
		// up.
		assertEquals(2, world.getOnDemandPasses().size());

		renderer.setGlowColor(0xFF336699);
		Point3df glow = glowMask.getModelState().getSkin().getNamedSurface("wingGlow").material.getDiffuseColor();
		// 0xFF336699 gives 0x33/255 = 0.2, 0x66/255 = 0.4 and 0x99/255 = 0.6; alpha is not part of
		// the checked colour.
		assertArrayEquals(new float[] {0.2f, 0.4f, 0.6f}, new float[] {glow.x, glow.y, glow.z}, 1e-6f);

		output += drawFrames(renderer, 3, 50);
		assertTrue(world.getOnDemandPasses().isEmpty());
		// Any text printed during the frames fails here, and the assertion shows it.
		assertEquals("", output);

		// released and started again, it still follows changed settings
		renderer.releaseSystem();
		World again = new World();
		renderer.setWorld(again);
		renderer.init(RuntimeEnvironment.getApplication(), R.xml.skins, R.xml.materials);
		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, 1080, 1920);
		// The fade saved under FADE in the prefs file is expected on the new world's background
		// filter after one frame.
		RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
				.putFloat("FADE", 0.3f).commit();
		assertEquals("", drawFrames(renderer, 1, 50));
		assertEquals(0.3f, again.getBackgroundFilter().getFloatUniforms().get("uFade"), 0);
		assertNoErrorLogged();
	}

	/**
	 * Draws frames, stepping the clock before each, and returns what was printed to System.err:
	 * Animation.render prints and swallows a failing frame's exception.
	 */
	private static String drawFrames(GuardianAngelRenderer renderer, int count, long stepMs) {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream systemErr = System.err;
		// A fresh autoflushing stream each call, so each call returns only its own frames' output.
		System.setErr(new PrintStream(err, true));
		try {
			for (int i = 0; i < count; i++) {
				ShadowSystemClock.advanceBy(Duration.ofMillis(stepMs));
				renderer.onDrawFrame(GL);
			}
		} finally {
			// Restored in finally, so a failing frame does not leave System.err redirected for
			// later tests.
			System.setErr(systemErr);
		}
		return err.toString();
	}

	private static void assertNoErrorLogged() {
		// Any entry at Log.ERROR or above fails, and its tag, message and throwable go into the
		// failure text.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertTrue(item.tag + ": " + item.msg + " " + item.throwable, item.type < Log.ERROR);
	}
}
