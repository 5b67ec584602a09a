/*
 * Sets up and renders a 3D scene of one model with a separate glow layer, a blurred glow pass and
 * a colour-composited overlay texture, and keeps the user's settings for it. defaultWorld builds
 * the entities, camera and lights, and onScreenChanged rebuilds the render pass chain and the
 * overlay composition whenever the screen changes. The setters and preferenceChanged push values
 * into that live world under the inherited lock. A private WorldSettings object is the shared
 * state: the setters write it, loadSettings and preferenceChanged fill it from SharedPreferences,
 * and onPause writes it back.
 */
package com.renneza.guardianangel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.opengl.GLES20;

import com.renneza.engine3d.Filter2D;
import com.renneza.engine3d.Light;
import com.renneza.engine3d.RenderPass;
import com.renneza.engine3d.RenderPass.eTarget;
import com.renneza.engine3d.Updater;
import com.renneza.engine3d.World;
import com.renneza.engine3d.WorldRenderer;
import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.entity.Parent;
import com.renneza.engine3d.entity.ai.IdleIntelligence;
import com.renneza.engine3d.entity.ai.IdleIntelligence.BehaviorDistribution;
import com.renneza.engine3d.entity.ai.SlaveIntelligence;
import com.renneza.engine3d.model.Skin;
import com.renneza.engine3d.model.Skin.SurfaceLevel;
import com.renneza.engine3d.physics.PhysicalProperties.eResistance;
import com.renneza.glutil.FrameBuffer;
import com.renneza.glutil.Point2Di;
import com.renneza.glutil.Point3df;
import com.renneza.glutil.texture.Texture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Live wallpaper style renderer. Setters store the value in settings first, then push it into the
 * world only if the render lock is taken within 250 ms; the stored value is still saved on pause.
 * setArmorColor writes both whether or not the lock was taken.
 */
public class GuardianAngelRenderer extends WorldRenderer implements Updater {
	
	/**
	 * Picks one of four colour slots. Each value maps to one WorldSettings colour and to one vec3
	 * uniform set on both the armor_overlay and helm_overlay filters.
	 */
	public enum eArmorArea
	{
		MAIN,
		MAIN_ACCENT,
		SECONDARY,
		SECONDARY_ACCENT,
	}
	
	/**
	 * The armor pass (index 0) and the helm pass (index 1). They render to textures and are not
	 * part of the per-frame pass list; generateArmorTexture queues them only when the colours need
	 * redrawing.
	 */
	private ArrayList<RenderPass> armorComposition = new ArrayList<RenderPass>();
	/**
	 * Holds the current user values. It is read and written by every setter and getter and by the
	 * load and save paths, so it is the one source the world is rebuilt from.
	 */
	private WorldSettings settings = new WorldSettings();

	public GuardianAngelRenderer(World world) {
		super(world);
	}
	
	/**
	 * Rebuilds the two overlay passes and their filters, then reapplies the stored colours to the
	 * new filters. It must run after the world's filter layers are cleared, as onScreenChanged
	 * does, because setArmorColor fetches the first filter of each overlay layer.
	 */
	private void generateArmorComposition()
	{
		// Frees the GL frame buffers from the previous call before the list is dropped, since
		// every call allocates new ones.
		for (RenderPass pass : armorComposition)  //Release frame buffers
			if (pass.getFrameBuffer() != null)
				pass.getFrameBuffer().releaseFrameBuffer();
		armorComposition.clear();
		Point2Di res = new Point2Di(1024, 1024);

		
		World world = getWorld();
		
		RenderPass pass = new RenderPass();
		pass.setIncludeBackground(false);
		pass.setIncludeSkybox(false);
		pass.getFilterLayers().add("armor_overlay");
		pass.getResolution().set(res);
		pass.setTarget(eTarget.TEXTURE);
		// Creates the target texture under ARMOR_OVERLAY at the pass resolution of 1024 by 1024.
		Texture frameTexture = getWorld().getTextureDB().genProceduralTexture("ARMOR_OVERLAY", res);
		FrameBuffer frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		pass.setFrameBuffer(frameBuffer);
		
		Filter2D filter = new Filter2D("overlay");
		filter.getTextures().add(world.getTextureDB().find("Armor_D_overlay.pkm"));
		filter.getTextures().add(world.getTextureDB().find("Armor_D_main_mask.pkm"));
		filter.getTextures().add(world.getTextureDB().find("Armor_D_filigree.pkm"));
		filter.setAlphaBlend(false);
		// The layer name has to match the filter layer added to the pass above and the lookup in
		// setArmorColor.
		world.addFilter("armor_overlay", filter);
		
		armorComposition.add(pass);
				
		// The same res object is reused for the 256 by 256 helm pass; the armor pass resolution
		// was already set from it above.
		res.set(256, 256);
		pass = new RenderPass();
		pass.setIncludeBackground(false);
		pass.setIncludeSkybox(false);
		pass.getFilterLayers().add("helm_overlay");
		pass.getResolution().set(res);
		pass.setTarget(eTarget.TEXTURE);
		frameTexture = getWorld().getTextureDB().genProceduralTexture("HELM_OVERLAY", res);
		frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		pass.setFrameBuffer(frameBuffer);
		
		filter = new Filter2D("overlay");
		filter.getTextures().add(world.getTextureDB().find("Helm_D_overlay.pkm"));
		filter.getTextures().add(world.getTextureDB().find("Helm_D_main_mask.pkm"));
		filter.getTextures().add(world.getTextureDB().find("Helm_D_filigree.pkm"));
		filter.setAlphaBlend(false);
		world.addFilter("helm_overlay", filter);
		
		armorComposition.add(pass);
		
		// This runs only after both filters are registered, because setArmorColor reads both
		// filter layers. It loads the saved colours into the fresh uniforms, but the textures are
		// not redrawn until generateArmorTexture queues the passes.
		setArmorColor(eArmorArea.MAIN, settings.mainColor);
		setArmorColor(eArmorArea.MAIN_ACCENT, settings.mainAccentColor);
		setArmorColor(eArmorArea.SECONDARY, settings.secondaryColor);
		setArmorColor(eArmorArea.SECONDARY_ACCENT, settings.secondaryAccentColor);
	}
	
	/**
	 * Queues both composition passes as on-demand passes, so the armor and helm textures are
	 * rendered again with the current colour uniforms. Call it after changing armor colours. Nothing
	 * is queued if the render lock is not taken within 250 ms.
	 */
	public void generateArmorTexture()
	{
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false) //We couldn't get the lock
				return;
			World world = getWorld();
			world.getOnDemandPasses().addAll(armorComposition);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	/**
	 * Clears all entities, controllers and listeners, then re-registers this renderer as an update
	 * listener, so repeated calls leave one scene and one listener.
	 */
	@Override
	protected void defaultWorld() {
		showFPS = true;
		World world = getWorld();
		world.clearAllEntities();
		world.clearAllControllers();
		world.clearUpdateListeners();
		world.addUpdateListener(this);
		// Layers update in list order, so the default layer is updated before the glow layer.
		world.getLayerUpdateOrder().add("default");
		world.getLayerUpdateOrder().add("glow");
		
		Filter2D bgFilter = new Filter2D("upscale");
		// setBgTexture later replaces texture index 0 of this filter.
		bgFilter.getTextures().add(world.getTextureDB().find(settings.bgTextureName));
		world.setBackgroundFilter(bgFilter);
		
		// This has to follow setBackgroundFilter, because setBackgroundFade writes into that
		// filter's uniforms.
		setBackgroundFade(settings.backgroundFade);
		
		// All six faces use the same image, so the ENVIRONMENT cube map looks the same in every
		// direction.
		String[] faces = {"bg_01.pkm", "bg_01.pkm", "bg_01.pkm", "bg_01.pkm", "bg_01.pkm", "bg_01.pkm"};
		world.getTextureDB().createCubeMap("ENVIRONMENT", faces);
		
		Entity background = new Entity();
		
		Entity thinker = new Entity();
		// When true, the normalTest model is loaded instead and the camera orbits at distance 10
		// rather than 3.5.
		boolean textureTest = false;
		String modelName = "GuardianAngel_01";
		if (textureTest)
			modelName = "normalTest";
		thinker.setModel(world.getModelLibrary().findModel(modelName));
		// Uses the stored skin name; setSkinName swaps it later without rebuilding the entity.
		Skin skin = world.getSkinDB().findSkin(modelName, settings.skinName);
		thinker.getModelState().setSkin(skin);
		thinker.getPhysicalProperties().setResistance(eResistance.GHOST);
		ArrayList<BehaviorDistribution> boredBehaviors = new ArrayList<BehaviorDistribution>();
		// Two behaviours, each with weight 1.
		boredBehaviors.add(new BehaviorDistribution("1", 1.f));
		boredBehaviors.add(new BehaviorDistribution("2", 1.f));
		thinker.setIntelligence(new IdleIntelligence("0", 3, 2, boredBehaviors));
		thinker.getCenter().set(0, 0, 0.13f);
		thinker.getEulerRotation().set(0, 0, 0);
		world.addEntity("default", thinker);
		// This must come after addEntity, because setReflectivity finds its targets through
		// getEntitiesUsingModel. Called earlier, it would find no entity.
		setReflectivity(settings.reflectivity);
		
		Entity player = thinker;
		
		// This must also follow addEntity, for the same lookup-by-model reason.
		setArmorShaderName(settings.armorShaderName);
		
		//Glow layer
		Entity parent = player;		
		// Uses the same model as the main entity but the glow_map skin, and lives in the glow
		// layer that only the glow pass draws. The setters skip entities with this skin.
		Entity glowMask = new Entity();
		glowMask.setModel(world.getModelLibrary().findModel(modelName));
		glowMask.getModelState().setSkin(world.getSkinDB().findSkin(modelName, "glow_map"));
		glowMask.getPhysicalProperties().setResistance(eResistance.GHOST);
		glowMask.setIntelligence(new SlaveIntelligence(player.getIntelligence()));
		
		// setGlowColor edits the glow_map skin in the skin database, not an entity, so it works
		// before glowMask is added.
		setGlowColor(settings.glowColor);
		
		// The entity is parented to the main entity and built with a SlaveIntelligence that wraps
		// the main entity's intelligence.
		glowMask.setParent(new Parent(parent));
		world.addEntity("glow", glowMask);
		
		Point3df focus = new Point3df();
		focus.z = 1.f;
		world.getCamera().orbit(focus, 3.5f, -90, 90, 0);
		if (textureTest)
			world.getCamera().orbit(focus, 10.0f, -90, 90, 0);
		
		
		// The list is cleared first so repeated defaultWorld calls don't stack lights. The white
		// light has full diffuse 1,1,1 at (-1,-1,1).
		ArrayList<Light> lights = world.getLights();
		lights.clear();
		Light white = new Light(world);
		lights.add(white);
		white.getLocation().set(-1, -1, 1);  
		white.getDiffuse()[0] = 1.0f;
		white.getDiffuse()[1] = 1.0f;
		white.getDiffuse()[2] = 1.0f; 
		
		Light black = new Light(world);
		black.getLocation().set(-1, -1, 1);
		black.getDiffuse()[0] = 0.0f;
		black.getDiffuse()[1] = 0.0f;
		black.getDiffuse()[2] = 0.0f;
		
		Light fill = new Light(world);
		fill.getLocation().set(-1, -1, 1);
		fill.getDiffuse()[0] = 0.0f;
		fill.getDiffuse()[1] = 0.0f;
		fill.getDiffuse()[2] = 1.0f; 

		setTotalViewHeight(1.8f);
		setTargetViewDistance(3.f);
		setFovMode(eFovMode.TOTAL_HEIGHT);
	}

	/**
	 * Rebuilds the whole pass chain, because the intermediate resolutions depend on the viewport
	 * aspect. Clearing the filter layers also drops the previous overlay filters, which
	 * generateArmorComposition then re-adds.
	 */
	@Override
	protected void onScreenChanged() {
		World world = getWorld();
		world.clearRenderPasses();
		world.getFilterLayers().clear();
		
		// The composition comes first, so its filters exist before generateArmorTexture queues its
		// passes.
		generateArmorComposition();
		generateArmorTexture();
		
		Point2Di res = null;
		Point2Di fxRes = null;
		
		// For example, a 1080 by 1920 viewport gives an aspect of 0.5625, which is below 1, so the
		// portrait sizes are used.
		float aspect = (float)(world.getViewPortSize().x)/world.getViewPortSize().y;
		if (aspect < 1)
		{
			res = new Point2Di(512, 1024);
			fxRes = new Point2Di(512, 1024);
		}
		else
		{
			res = new Point2Di(1024, 512);
			fxRes = new Point2Di(1024, 512);
		}
		// res is reduced by 4 and fxRes stays full size. Portrait gives a glow and blur resolution
		// of 128 by 256 and a detail resolution of 512 by 1024; landscape gives 256 by 128 and
		// 1024 by 512.
		int downSize = 4;
		res.divide(downSize);
		fxRes.divide(1);

		
		// Only the glow layer is drawn, cleared to transparent black, so anything outside the glow
		// mask stays zero through both blurs.
		RenderPass glowPass = new RenderPass();
		glowPass.setIncludeBackground(false);
		glowPass.setIncludeSkybox(false);
		glowPass.getEntityLayers().add("glow");
		glowPass.getResolution().set(res);
		glowPass.setClearColor(0, 0, 0, 0);
		glowPass.setTarget(eTarget.TEXTURE);
		Texture frameTexture = getWorld().getTextureDB().genProceduralTexture("GLOW", res);
		FrameBuffer frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		glowPass.setFrameBuffer(frameBuffer);
		world.getRenderPasses().add(glowPass);

		// The main entity with background and skybox is drawn into the DOWNSAMPLER texture, which
		// the upscaler later draws to the screen.
		RenderPass detailPass = new RenderPass();
		detailPass.setIncludeBackground(true);
		detailPass.setIncludeSkybox(true);
		detailPass.getEntityLayers().add("default");
		detailPass.setTarget(eTarget.TEXTURE);
		detailPass.getResolution().set(fxRes);
		frameTexture = getWorld().getTextureDB().genProceduralTexture("DOWNSAMPLER", fxRes);
		frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		detailPass.setFrameBuffer(frameBuffer);
		world.getRenderPasses().add(detailPass);
		
		//Horizontal blur
		RenderPass hPass = new RenderPass();
		hPass.setIncludeBackground(false);
		hPass.setIncludeSkybox(false);
		hPass.getFilterLayers().add("hBlur");
		hPass.getResolution().set(res);
		hPass.setTarget(eTarget.TEXTURE);
		frameTexture = getWorld().getTextureDB().genProceduralTexture("H_BLUR", res);
		frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		hPass.setFrameBuffer(frameBuffer);
		world.getRenderPasses().add(hPass);
		
		Filter2D hFilter = new Filter2D("horizontalBlur");
		// Looks up by name the texture the glow pass renders into.
		hFilter.getTextures().add(world.getTextureDB().find("GLOW"));
		hFilter.setAlphaBlend(false);
		
		hFilter.getTextures().add(frameTexture);
		world.addFilter("hBlur", hFilter);
		
		//Vertical blur
		RenderPass vPass = new RenderPass();
		vPass.setIncludeBackground(false);
		vPass.setIncludeSkybox(false);
		vPass.getFilterLayers().add("vBlur");
		vPass.getResolution().set(res);
		vPass.setTarget(eTarget.TEXTURE);
		frameTexture = getWorld().getTextureDB().genProceduralTexture("V_BLUR", res);
		frameBuffer = new FrameBuffer(frameTexture);
		frameBuffer.allocateFrameBuffer();
		vPass.setFrameBuffer(frameBuffer);
		world.getRenderPasses().add(vPass);
		
		Filter2D vFilter = new Filter2D("verticalBlur");
		// Reads the horizontal blur result, so the two passes together blur in both directions.
		vFilter.getTextures().add(world.getTextureDB().find("H_BLUR"));
		vFilter.setAlphaBlend(false);

		vFilter.getTextures().add(frameTexture);
		world.addFilter("vBlur", vFilter);
		
		//Upscale the detail render to the screen
		RenderPass upscaler = new RenderPass();
		upscaler.setIncludeBackground(false);
		upscaler.setIncludeSkybox(false);
		upscaler.getResolution().set(world.getScreenSize());
		upscaler.setClearTarget(true);
		upscaler.getFilterLayers().add("upscale");
		upscaler.setTarget(eTarget.SCREEN);
		world.getRenderPasses().add(upscaler);
		
		Filter2D upscaleFilter = new Filter2D("upscale");
		upscaleFilter.getFloatUniforms().put("uFade", 1.0f);
		upscaleFilter.getTextures().add(world.getTextureDB().find("DOWNSAMPLER"));
		upscaleFilter.setAlphaBlend(true);
		world.addFilter("upscale", upscaleFilter);
		
		
		//Blend the blurred glow over the screen
		RenderPass output = new RenderPass();
		output.setIncludeBackground(false);
		output.setIncludeSkybox(false);
		output.getResolution().set(world.getScreenSize());
		output.setClearTarget(false);
		output.getFilterLayers().add("glow");
		output.setTarget(eTarget.SCREEN);
		world.getRenderPasses().add(output);
		
		Filter2D outputFilter = new Filter2D("upscale");
		outputFilter.getFloatUniforms().put("uFade", 1.0f);
		outputFilter.getTextures().add(world.getTextureDB().find("V_BLUR"));
		outputFilter.setAlphaBlend(true);
		// The destination factor GL_ONE keeps the upscaled image at full weight, so the blurred
		// glow adds to it instead of replacing it.
		outputFilter.setDestBlendFactor(GLES20.GL_ONE);
		world.addFilter("glow", outputFilter);
	}

	/**
	 * The world calls this on each update, because defaultWorld registers this renderer with
	 * addUpdateListener.
	 */
	@Override
	public void update(long time, long lastTime) {
		World world = getWorld();
		double deltaSeconds = (time - lastTime)/1000.0;
		double delta = deltaSeconds*45;
		double seconds = time/1000.0;
		double vert = 0.15*Math.sin(seconds);
	}
	
	@Override
	/** Handles when a user changes a preference setting **/
	protected void preferenceChanged(SharedPreferences prefs, String key) {
		// Reloads every value from the changed preferences, then reapplies each one to the world.
		// Only one generateArmorTexture call follows the four colour updates, so a single redraw
		// covers all of them.
		settings.loadFromPrefs(prefs);		
		setBackgroundFade(settings.backgroundFade);
		setBgTexture(settings.bgTextureName);
		setSkinName(settings.skinName);
		setArmorShaderName(settings.armorShaderName);
		setReflectivity(settings.reflectivity);
		setArmorColor(eArmorArea.MAIN, settings.mainColor);
		setArmorColor(eArmorArea.MAIN_ACCENT, settings.mainAccentColor);
		setArmorColor(eArmorArea.SECONDARY, settings.secondaryColor);
		setArmorColor(eArmorArea.SECONDARY_ACCENT, settings.secondaryAccentColor);
		generateArmorTexture();
		setGlowColor(settings.glowColor);
	}

	@Override
	/** Loads all of the user's settings **/
	protected void loadSettings() {
		// This only fills settings. The values reach the world when defaultWorld and
		// generateArmorComposition read them.
		SharedPreferences prefs = getContext().getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
		settings.loadFromPrefs(prefs);
		
	}
	
	public void onPause()
	{
		// Uses the same preferences name and mode as loadSettings, so a save followed by a load
		// round-trips the values.
		SharedPreferences prefs = getContext().getSharedPreferences(getSharedPrefsName(), Context.MODE_PRIVATE);
		settings.saveToPrefs(prefs);
	}
	
	public void setBackgroundFade(float faded)
	{
		settings.backgroundFade = faded;
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false) //We couldn't get the lock
				return;
			World world = getWorld();
			// The background filter carries the uFade uniform; the upscale filters set it to 1.0
			// themselves.
			world.getBackgroundFilter().getFloatUniforms().put("uFade", faded);
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public float getBackgroundFade()
	{
		return settings.backgroundFade;
	}
	
	public void setBgTexture(String textureName)
	{
		settings.bgTextureName = textureName;
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false) //We couldn't get the lock
				return;
			World world = getWorld();
			Filter2D bgFilter = world.getBackgroundFilter();
			ArrayList<Texture> textures = bgFilter.getTextures();
			// Index 0 is the texture that defaultWorld placed first in the background filter.
			textures.set(0, world.getTextureDB().find(settings.bgTextureName));
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public String getBgTexture()
	{
		return settings.bgTextureName;
	}
	
	public float getReflectivity()
	{
		return settings.reflectivity;
	}

	public void setReflectivity(float reflectivity)
	{
		settings.reflectivity = reflectivity;
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false)
				return;
			World world = getWorld();
			List<Entity> entities = world.getEntitiesUsingModel("GuardianAngel_01");
			for (Entity entity : entities)
			{
				// The glow copy shares the model, so it is skipped by its skin name to leave the
				// glow_map materials untouched.
				if (entity.getModelState().getSkin().getName().equals("glow_map"))
						continue;
				// Only materials named metal take the reflectivity value; every other surface
				// keeps its own.
				for (SurfaceLevel level : entity.getModelState().getSkin().getSkins())
					if (level.material.getName().equals("metal"))
						level.material.setReflectivity(settings.reflectivity);
			}
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public String getSkinName()
	{
		return settings.skinName;
	}
	
	public void setSkinName(String name)
	{
		settings.skinName = name;
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false)
				return;
			World world = getWorld();
			List<Entity> entities = world.getEntitiesUsingModel("GuardianAngel_01");
			for (Entity entity : entities)
			{
				if (entity.getModelState().getSkin().getName().equals("glow_map"))
					continue;
				// Each non-glow entity gets the skin registered under the stored name for the
				// GuardianAngel_01 model.
				entity.getModelState().setSkin(world.getSkinDB().findSkin("GuardianAngel_01", settings.skinName));
			
				// The new skin brings its own wingGlow material, so the stored glow colour is
				// written into it again here.
				for (SurfaceLevel level : entity.getModelState().getSkin().getSkins())
					if (level.material.getName().equals("wingGlow"))
						level.material.getDiffuseColor().setARGB(settings.glowColor);
			}
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public String getArmorShaderName()
	{
		return settings.armorShaderName;
	}
	public void setArmorShaderName(String shaderName)
	{
		settings.armorShaderName = shaderName;
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false)
				return;
			World world = getWorld();
			List<Entity> entities = world.getEntitiesUsingModel("GuardianAngel_01");
			for (Entity entity : entities)
			{
				if (entity.getModelState().getSkin().getName().equals("glow_map"))
					continue;
				for (SurfaceLevel level : entity.getModelState().getSkin().getSkins())
					if (level.material.getName().equals("metal"))
						level.shaderName = settings.armorShaderName;
			}
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public int getGlowColor()
	{
		return settings.glowColor;
	}
	
	public void setGlowColor(int argb)
	{
		settings.glowColor = argb;
		boolean locked = false;
		try {
			
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			if (locked == false)
				return;
			World world = getWorld();
			// Edits the shared glow_map skin directly, so every entity wearing it changes colour
			// without an entity search.
			Skin skin = world.getSkinDB().findSkin("GuardianAngel_01", "glow_map");
			for (SurfaceLevel level : skin.getSkins())
			{
				if (level.material.getName().equals("wingGlow"))
				{
					Point3df color = level.material.getDiffuseColor();
					color.setARGB(settings.glowColor);
				}
			}
		} catch (InterruptedException e) {
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	public Point3df getArmorColor(eArmorArea area)
	{
		// Returns a new Point3df filled from settings. Changing the result does not alter the
		// stored colour.
		Point3df ret = new Point3df();
		switch(area)
		{
		case MAIN:
			ret.set(settings.mainColor);
			break;
		case MAIN_ACCENT:
			ret.set(settings.mainAccentColor);
			break;
		case SECONDARY:
			ret.set(settings.secondaryColor);
			break;
		case SECONDARY_ACCENT:
			ret.set(settings.secondaryAccentColor);
			break;
		}
		return ret;
	}
	
	public void setArmorColor(eArmorArea area, Point3df color)
	{
		boolean locked = false;
		try {
			locked = lock.tryLock(250, TimeUnit.MILLISECONDS);
			World world = getWorld();
				
			// Takes the first filter of each overlay layer, as registered by
			// generateArmorComposition. Both filters must exist before this call.
			Filter2D armorFilter = world.getFilterLayers().get("armor_overlay").get(0);
			Filter2D helmFilter = world.getFilterLayers().get("helm_overlay").get(0);
			// The same rgb array is handed to both filters, so the armor and helm get identical
			// values for the slot.
			float[] rgb = new float[3];
			color.get(rgb);
			switch(area)
			{
			case MAIN:
				settings.mainColor.set(color);
				armorFilter.getVec3Uniforms().put("uMainColor", rgb);
				helmFilter.getVec3Uniforms().put("uMainColor", rgb);
				break;
			case MAIN_ACCENT:
				settings.mainAccentColor.set(color);
				armorFilter.getVec3Uniforms().put("uMainAccentColor", rgb);
				helmFilter.getVec3Uniforms().put("uMainAccentColor", rgb);
				break;
			case SECONDARY:
				settings.secondaryColor.set(color);
				armorFilter.getVec3Uniforms().put("uSecondaryColor", rgb);
				helmFilter.getVec3Uniforms().put("uSecondaryColor", rgb);
				break;
			case SECONDARY_ACCENT:
				settings.secondaryAccentColor.set(color);
				armorFilter.getVec3Uniforms().put("uSecondaryAccentColor", rgb);
				helmFilter.getVec3Uniforms().put("uSecondaryAccentColor", rgb);
				break;
			}
				
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (locked)
				lock.unlock();
		}		
	}
	
	/**
	 * Field values are the defaults in use until loadFromPrefs runs. The colours are RGB triples
	 * in 0 to 1, and glowColor is ARGB, where 0xFFFFFFFF is opaque white.
	 */
	private static class WorldSettings
	{
		public float backgroundFade = 1.f;
		public String bgTextureName = "";
		public float reflectivity = 0.25f;
		public String skinName = "default";
		public String armorShaderName = "perPixel_B_reflect";
		public Point3df mainColor = new Point3df(0.66f, 0.66f, 0.66f);
		public Point3df mainAccentColor =  new Point3df(0.556f, 0.439f, 0.f);
		public Point3df secondaryColor =  new Point3df(0.556f, 0.439f, 0.f);
		public Point3df secondaryAccentColor =  new Point3df(0.556f, 0.439f, 0.f);
		public int glowColor = 0xFFFFFFFF;

		/**
		 * Each key that is absent falls back to its default; for example, a missing FADE gives
		 * 1.0. The colour fields are replaced with new objects, not filled in place.
		 */
		public void loadFromPrefs(SharedPreferences prefs)
		{
			backgroundFade = prefs.getFloat("FADE", 1.0f);
			bgTextureName = prefs.getString("BG", "sky_01.pkm");
			reflectivity = prefs.getFloat("REFLECTIVITY", 0.25f);
			skinName = prefs.getString("SKIN_NAME", "default");
			armorShaderName = prefs.getString("ARMOR_SHADER", "perPixel_B_reflect");
			mainColor = loadPoint3df(prefs, "MAIN_COLOR", new Point3df(0.66f, 0.66f, 0.66f));
			mainAccentColor = loadPoint3df(prefs, "MAIN_ACCENT_COLOR", new Point3df(0.556f, 0.439f, 0.f));
			secondaryColor = loadPoint3df(prefs, "SECONDARY_COLOR", new Point3df(0.556f, 0.439f, 0.f));
			secondaryAccentColor = loadPoint3df(prefs, "SECONDARY_ACCENT_COLOR", new Point3df(0.556f, 0.439f, 0.f));
			glowColor = prefs.getInt("GLOW_COLOR", 0xFFFFFFFF);
		}
		
		/**
		 * Each colour is stored as three float keys named base name plus axis. For example,
		 * MAIN_COLOR is read from MAIN_COLORX, MAIN_COLORY and MAIN_COLORZ.
		 */
		private Point3df loadPoint3df(SharedPreferences prefs, String baseName, Point3df defaults)
		{
			Point3df ret = new Point3df();
			ret.x = prefs.getFloat(baseName + "X", defaults.x);
			ret.y = prefs.getFloat(baseName + "Y", defaults.y);
			ret.z = prefs.getFloat(baseName + "Z", defaults.z);
			return ret;
		}
		
		/**
		 * The key names here must match those in loadFromPrefs. commit writes synchronously on the
		 * calling thread.
		 */
		public void saveToPrefs(SharedPreferences prefs)
		{
			Editor editor = prefs.edit();
			editor.putFloat("FADE", backgroundFade);
			editor.putString("BG", bgTextureName);
			editor.putFloat("REFLECTIVITY", reflectivity);
			editor.putString("SKIN_NAME", skinName);
			editor.putString("ARMOR_SHADER", armorShaderName);
			savePoint3df(editor, "MAIN_COLOR", mainColor);
			savePoint3df(editor, "MAIN_ACCENT_COLOR", mainAccentColor);
			savePoint3df(editor, "SECONDARY_COLOR", secondaryColor);
			savePoint3df(editor, "SECONDARY_ACCENT_COLOR", secondaryAccentColor);
			editor.putInt("GLOW_COLOR", glowColor);
			editor.commit();
			
		}
		
		private void savePoint3df(Editor editor, String baseName, Point3df source)
		{
			editor.putFloat(baseName + "X", source.x);
			editor.putFloat(baseName + "Y", source.y);
			editor.putFloat(baseName + "Z", source.z);
		}
	}
	
}
