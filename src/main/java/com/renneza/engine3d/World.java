package com.renneza.engine3d;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.opengl.GLES20;
import android.util.Log;

import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.entity.ai.DefaultIntelligence;
import com.renneza.engine3d.entity.ai.Intelligence;
import com.renneza.engine3d.input.Controller;
import com.renneza.engine3d.model.Skin;
import com.renneza.glutil.FrameBuffer;
import com.renneza.glutil.GlUtil;
import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.MatrixStack;
import com.renneza.glutil.Point2Di;
import com.renneza.glutil.Point3df;
import com.renneza.glutil.shader.ShaderDB;
import com.renneza.glutil.texture.TextureDB;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class World {
	
	private LinkedList<Updater> updateListeners = new LinkedList<Updater>();
	
	public static final String _GROUND = "ground";
	
	private Map<String,ArrayList<Entity>> layers = new HashMap<String,ArrayList<Entity>>();
	private ArrayList<String> layerUpdateOrder = new ArrayList<String>();	// used to control the order in which layers are updated
	private LinkedList<Controller> controllers = new LinkedList<Controller>();
	private ModelLibrary modelLibrary = new ModelLibrary();
	private TextureDB textures = new TextureDB();
	private SkinDB skins = new SkinDB();
	private MaterialDB materials = new MaterialDB();
	private ShaderDB shaders = new ShaderDB();
	private Camera camera = new Camera(this);
	private ArrayList<Light> lights = new ArrayList<Light>();
	
	private Point2Di viewPortSize = new Point2Di();
	private Point2Di screenSize = new Point2Di();
	
	/** Passes for the current rendering phase. If this list is empty, a default pass
	 * is simply rendered with this frame, including all of the entities and filters in
	 * the world. 
	 */
	private ArrayList<RenderPass> renderPasses = new ArrayList<RenderPass>();
	/** Passes rendered once before the next frame's renderPasses, then cleared.
	 */
	private ArrayList<RenderPass> onDemandPasses = new ArrayList<RenderPass>();

	private Entity skybox = null;
	
	private Map<String,ArrayList<Filter2D>> filterLayers = new HashMap<String,ArrayList<Filter2D>>();
	
	private boolean initHasBeenCalled = false;
	
	private Filter2D backgroundFilter = null;
	
	public void addUpdateListener(Updater agent) {
		this.updateListeners.add(agent);
	}
	
	public void removeUpdateListener(Updater agent) {
		this.updateListeners.remove(agent);
	}
	
	public void clearUpdateListeners() {
		this.updateListeners.clear();
	}
	
	public ArrayList<String> getLayerUpdateOrder() {
		return this.layerUpdateOrder;
	}
	
	public void addController(Controller controller) {
		controllers.add(controller);
	}
	
	public void removeController(Controller controller) {
		controllers.remove(controller);
	}
	
	public void clearAllControllers() {
		controllers.clear();
	}
	
	public ModelLibrary getModelLibrary() {
		return modelLibrary;
	}
	
	public TextureDB getTextureDB() {
		return textures;
	}

	public SkinDB getSkinDB() {
		return skins;
	}

	public MaterialDB getMaterialDB() {
		return materials;
	}
	
	public ShaderDB getShaderDB() {
		return shaders;
	}
	
	public ArrayList<Light> getLights() {
		return lights;
	}
	
	public Light getLight(int index) {
		return lights.get(index);
	}
	
	public int getLightCount() {
		return lights.size();
	}
	
	public Point2Di getViewPortSize() {
		return viewPortSize;
	}
	
	public Point2Di getScreenSize() {
		return screenSize;
	}
	
	public Point2Di getScreenTextureSize() {
		
		// screen texture dimensions must be a power of 2
		
		if (screenSize.y >= screenSize.x) {
					
			return new Point2Di(512,1024);
			
		} 
		else {

			return new Point2Di(2048,512);
		}
	}
	
	public ArrayList<RenderPass> getRenderPasses() {
		return renderPasses;
	}
	
	public ArrayList<RenderPass> getOnDemandPasses() {
		return onDemandPasses;
	}
	
	public void clearRenderPasses() {
				
		for(RenderPass pass: renderPasses) {
			if (pass.getFrameBuffer() != null) {
				pass.getFrameBuffer().releaseFrameBuffer();
			}
		}
		
		renderPasses.clear();
	}
	
	public void setSkybox(Entity source) {
		skybox = source;
		skybox.setCenter(camera.getCurrentCenter());
	}
	
	public Entity getSkybox() {
		return skybox;
	}
	
	public Map<String,ArrayList<Filter2D>> getFilterLayers() {
		return this.filterLayers;
	}
	public void init(Context context, int skinsResource, int materialResource) {
		if (!initHasBeenCalled) {
			initHasBeenCalled = true;
			
			textures.loadTextures(context.getAssets());
			modelLibrary.loadFromAssets( context.getAssets() );
			
			XmlResourceParser xpp = context.getResources().getXml(materialResource);
			materials.load(xpp);
			xpp.close();

			xpp = context.getResources().getXml(skinsResource);
			skins.load(xpp, textures, materials);
			xpp.close();
			
			shaders.loadAssets(context.getAssets());
			
		}
	}
	
	public void release() {
		releaseGpu();
		releaseSystem();
	}
	
	/** Releases the graphics resources held by the modelLibrary and textureDB.
	 */
	public void releaseGpu() {
		modelLibrary.releaseGpu();
		textures.releaseGpu();
	}
	
	public void releaseSystem() {
		modelLibrary.releaseSystem();
		textures.releaseSystem();
	}

	/** Called when an EGL context is created. Caches models, textures, programs
	 * and frame buffers for the new context.
	 */
	public void onSurfaceCreated() {
		cacheModels();
		cacheTextures();
		cachePrograms();
		cacheFrameBuffers();
	}	
	
	/** Marks all GPU resources as "invalid".
	 */
	private void invalidateGpuData() {
		invalidateModels();
		invalidateTextures();
		invalidatePrograms();
		invalidateFrameBuffers();
	}
	
	private void invalidateModels() {
		modelLibrary.invalidateModels();		
	}
	
	private void invalidateTextures() {
		textures.invalidateTextures();
	}
	
	private void invalidatePrograms() {
		shaders.invalidateShaders();
	}
	
	private void invalidateFrameBuffers() {
		for(RenderPass pass : renderPasses) {
			FrameBuffer frameBuffer = pass.getFrameBuffer();
			
			if (frameBuffer != null) {
				frameBuffer.invalidateFrameBuffer();
			}
		}		
	}
	
	public void cacheModels() {
		modelLibrary.cacheModels();		
	}
	
	public void cacheTextures() {
		textures.cacheTextures();
	}
	
	public void cachePrograms() {
		shaders.compileShaders();
	}
	
	/** Allow the render passes to create any frame buffers they need.
	 */
	public void cacheFrameBuffers() {
		for(RenderPass pass : renderPasses) {
			FrameBuffer frameBuffer = pass.getFrameBuffer();
			
			if (frameBuffer != null) {
				frameBuffer.allocateFrameBuffer();
			}
		}
		
	}
	
	public void setCamera(Camera source) {
		this.camera = source;
	}
	
	public Camera getCamera() {
		return camera;
	}
	
	public void clearAllEntities() {
		layers.clear();
	}
	
	public void addEntity(String layer, Entity source) {
		
		ArrayList<Entity> entities = layers.get(layer);

		if (entities == null) {
			entities = new ArrayList<Entity>();
			entities.add(source);
			layers.put(layer,entities);
		}
		else {
			entities.add(source);
		}
		
		source.setWorld(this);
	}
	
	public void removeLayer( String layer ) {
		layers.remove(layer);
	}
	
	public ArrayList<Entity> getEntitiesOnLayer( String layer ) {
		getEntitiesOfType(DefaultIntelligence.class);
		return layers.get(layer);
	}
	
	/** Return a list of all the entities of a given Intelligence.
	 */
	public LinkedList<Entity> getEntitiesOfType( Class clazz ) {
				
		LinkedList<Entity> ret = new LinkedList<Entity>();
		
		// Intelligence are not packaged by layer, so we have to search in each layer
		for(ArrayList<Entity> layer: layers.values() ) {
			
			for(Entity entity: layer) {

				if ( clazz.isInstance( entity.getIntelligence() ) ) {
					ret.add(entity);
				}
			}
		}

		return ret;
	}

	public LinkedList<Entity> getEntitiesUsingModel( String prefix ) {
				
		LinkedList<Entity> ret = new LinkedList<Entity>();
		
		// models are not packaged by layer, so we have to search in each layer
		for(ArrayList<Entity> layer: layers.values() ) {
			
			for(Entity entity: layer) {

				if ( entity.getModel().getName().startsWith( prefix ) ) {
					ret.add(entity);
				}
			}
		}

		return ret;
	}

	public void removeEntity(Entity source) {
		for(ArrayList<Entity> layer: layers.values() ) {
			layer.remove(source);
		}		
	}
	
	public void addFilter( String layerName, Filter2D filter ) {
		ArrayList<Filter2D> filters = filterLayers.get(layerName);
		
		if (filters == null) {
			filters = new ArrayList<Filter2D>();
			filterLayers.put(layerName,filters);
		}
		
		filters.add(filter);
		
		// associate the filter with this world so the filter can access the ModelLibrary and DBs.
		filter.setWorld(this);
	}
	
	
	public void update(long tick, long lastTick) {

		// update all agents in this world
		for(Updater agent : updateListeners) {
			agent.update(tick,lastTick);
		}
		
		// update background filter
		if (backgroundFilter != null) backgroundFilter.update( tick, lastTick );
		
		// update the skybox
		if (skybox != null) skybox.update(tick, lastTick);
		
		// update the camera
		camera.update(tick,lastTick);

		// run the controllers
		for(Controller controller : controllers) {
			controller.update(tick, lastTick);
		}
		
		// if no update order has been set, update all layers in an arbitrary order.
		ArrayList<String> updateOrder = layerUpdateOrder;
		if ( updateOrder.isEmpty() ) {
			updateOrder = new ArrayList<String>( layers.keySet() );
		}
		
		// run the entities in each layer
		for(String layerName: updateOrder) {
			ArrayList<Entity> entities = layers.get(layerName);

			// the layer may have been removed since the update order was set
			if (entities == null) {
				continue;
			}

			for(Entity entity : entities) {
				entity.update(tick,lastTick);
			}
		}
		
		Collection<ArrayList<Filter2D>> filterLists = filterLayers.values();
		
		for(ArrayList<Filter2D> filters : filterLists) {
			for(Filter2D filter : filters) {
				filter.update(tick, lastTick);
			}
		}

	}

	/** Loads a world data stream and populates this world with data (and the necessary models) needed by it.
	 * Render passes, controllers, agents and listeners are NOT loaded here.
	 */
	public void load(InputStream is) throws Exception {

		DataInputStream dis = new DataInputStream(is);
		
		try {
			int version = dis.readInt();
			
			if (version < 3) {
				throw new Exception("File loading error, v1 and v2 not supported.");
			}
			else if (version == 3) {
				loadv3(dis);
			}
			else {
			
				// load the camera
				camera = new Camera(this);
				camera.orbit(new Point3df(
						dis.readFloat(),
						dis.readFloat(),
						dis.readFloat()), 
						dis.readFloat(),
						dis.readFloat(),
						dis.readFloat(),
						0
				);
				
				// load the layers
				this.layers.clear();

				int layerCount = dis.readInt();
				for(int j=0; j<layerCount; j++) {
					
					String layerName = dis.readUTF();
					ArrayList<Entity> entities = new ArrayList<Entity>();
					
					int entityCount = dis.readInt();
					
					for(int i=0; i<entityCount; i++) {
						
						Entity entity = new Entity();
						
						Point3df center = entity.getCenter();
						center.set( 
								dis.readFloat(),
								dis.readFloat(),
								dis.readFloat()
								);
						
						Point3df eulerRotation = entity.getEulerRotation();
						eulerRotation.set(
								dis.readFloat(),
								dis.readFloat(),
								dis.readFloat()
								);
						
						String modelName = dis.readUTF();
						
						entity.setModel( modelLibrary.findModel(modelName) );
						
						String intelligenceName = dis.readUTF();
						entity.setIntelligence((Intelligence)Class.forName(intelligenceName).newInstance());
						
						// find the skin and apply it to the entity
						String skinModelName = dis.readUTF();
						String skinName = dis.readUTF();
						
						entity.getModelState().setSkin(skins.findSkin(skinModelName, skinName));
						
						/** Now set the state of the skin's texture levels to the same as
						 * what was previously saved.
						 */
						Skin skin = entity.getModelState().getSkin();
						ArrayList<Skin.SurfaceLevel> surfaceLevels = skin.getSkins();
						for(Skin.SurfaceLevel surface: surfaceLevels) {
							for(Skin.TextureLevel texture: surface.textures) {
								
								texture.enabled = dis.readBoolean();
							}
						}
						
						entity.setWorld(this);
						entities.add(entity);
					}
					
					this.layers.put(layerName, entities);
				}
			}
		}
		catch(Exception e1) {
			Log.e("World.load","Error loading file.",e1);
			throw e1;
		}
	}
	
	public void loadv3(DataInputStream dis) throws Exception {
		try {
	
			camera = new Camera(this);
			camera.orbit(new Point3df(
					dis.readFloat(),
					dis.readFloat(),
					dis.readFloat()), 
					dis.readFloat(),
					dis.readFloat(),
					dis.readFloat(),
					0
			);
			
			// load the layers
			this.layers.clear();

			int layerCount = dis.readInt();
			for(int j=0; j<layerCount; j++) {
				
				String layerName = dis.readUTF();
				ArrayList<Entity> entities = new ArrayList<Entity>();
				
				int entityCount = dis.readInt();
				
				for(int i=0; i<entityCount; i++) {
					
					Entity entity = new Entity();
					
					Point3df center = entity.getCenter();
					center.set( 
							dis.readFloat(),
							dis.readFloat(),
							dis.readFloat()
							);
					
					Point3df rotationRay = new Point3df();
					rotationRay.set( dis.readFloat(), dis.readFloat(), dis.readFloat() );
					float rotation = dis.readFloat();
	
					entity.getEulerRotation().set(0,0,rotation);
					
					String modelName = dis.readUTF();
					
					entity.setModel( modelLibrary.findModel(modelName) );
					
					String intelligenceName = dis.readUTF();
					entity.setIntelligence((Intelligence)Class.forName(intelligenceName).newInstance());
					
					// find the skin and apply it to the entity
					String skinModelName = dis.readUTF();
					String skinName = dis.readUTF();
					
					entity.getModelState().setSkin(skins.findSkin(skinModelName, skinName));
					
					/** Now set the state of the skin's texture levels to the same as
					 * what was previously saved.
					 */
					Skin skin = entity.getModelState().getSkin();
					ArrayList<Skin.SurfaceLevel> surfaceLevels = skin.getSkins();
					for(Skin.SurfaceLevel surface: surfaceLevels) {
						for(Skin.TextureLevel texture: surface.textures) {
							
							texture.enabled = dis.readBoolean();
						}
					}
					
					entity.setWorld(this);
					entities.add(entity);
				}
				
				this.layers.put(layerName, entities);
			}
		}
		catch(Exception e1) {
			Log.e("World.load","Error loading file.",e1);
			throw e1;
		}
	}
	
	/** Removes any scene elements that are not licensed. This clears out unlicensed
	 * scene items, but leaves behind licensed items. Layers left empty are removed.
	 */
	public void clearUnlicensed(LicenseManager licenseManager) {

		TreeSet<String> removedLayers = new TreeSet<String>();
		
		// get all keys into a set
		Set<String> keys = layers.keySet();
		
		for(String layer: keys) {
			ArrayList<Entity> entities = layers.get(layer);
			
			// walk backwards so we don't end up realigning the array after deleting elements
			for(int i=entities.size()-1; i>=0; i--) {
				Entity entity = entities.get(i);
				
				Skin skin = entity.getModelState().getSkin();
				
				if (!licenseManager.isAllowed("Skin", skin.getModelName() + "/" + skin.getName())) {
					entities.remove(i);
				}
			}
			
			if (entities.size() == 0) {
				removedLayers.add(layer);
			}
		}
		
		// remove all layers that have been marked for removal
		for(String layer: removedLayers) {
			layers.remove(layer);
		}
		
	}
	
	public void store(OutputStream os) throws IOException {

		DataOutputStream dos = new DataOutputStream(os);
		
		try {
		
			// saves as version 4 scenes.
			dos.writeInt( 4 );
			
			// store camera.
			Point3df origin = camera.getOrbitOrigin();
			dos.writeFloat(origin.x);
			dos.writeFloat(origin.y);
			dos.writeFloat(origin.z);
			dos.writeFloat( camera.getOrbitRadius() );
			dos.writeFloat( camera.getTheta() );
			dos.writeFloat( camera.getPhi() );
			
			// store layers
			dos.writeInt(layers.size());		// number of layers
			
			// loop through each layer and write out its data
			Set<String> keys = layers.keySet();
			for(String layer: keys) {
				// write out name of layer
				dos.writeUTF(layer);
				
				// get the entities in this layer
				ArrayList<Entity> entities = layers.get(layer);
				
				// write out number of entities
				dos.writeInt(entities.size());
				
				// write out each entity
				for(Entity entity: entities) {
					
					// center		3x32-bit floats
					Point3df center = entity.getCenter();
					dos.writeFloat(center.x);
					dos.writeFloat(center.y);
					dos.writeFloat(center.z);
					
					// rotation		3x32-bit floats
					Point3df eulerRotation = entity.getEulerRotation();
					dos.writeFloat(eulerRotation.x);
					dos.writeFloat(eulerRotation.y);
					dos.writeFloat(eulerRotation.z);
					
					// model name	UTF string
					dos.writeUTF( entity.getModel().getName() );
					
					// intelligence type	UTF string
					dos.writeUTF( entity.getIntelligence().getClass().getName() );
					
					// skin			UTF string x2 (model name, skin name)
					Skin skin = entity.getModelState().getSkin();
					dos.writeUTF( skin.getModelName() );
					dos.writeUTF( skin.getName() );
					
					// skin texture levels		boolean for each texture in the skin
					ArrayList<Skin.SurfaceLevel> surfaceLevels = skin.getSkins();
					for(Skin.SurfaceLevel surface: surfaceLevels) {
						for(Skin.TextureLevel textureLevel: surface.textures) {
							dos.writeBoolean( textureLevel.enabled );
						}
					}
				}
			}
			
			dos.flush();
		}
		catch(Exception e1) {
			throw e1;
		}
	}
	
	public void render() {		

		// render any on-demand passes first
		for(RenderPass pass : onDemandPasses) {
			renderPass( pass );
		}
		
		onDemandPasses.clear();
		
		// render the main pass for this frame.
		if (renderPasses.isEmpty()) {
			
			// we have no defined render passes, so render the background layer (if one is set)
			// and then our entities, and lastly the filters
			
			RenderPass defaultPass = new RenderPass();
			defaultPass.setIncludeBackground(true);
			defaultPass.setIncludeSkybox(true);
			defaultPass.getEntityLayers().addAll(layers.keySet() );
			defaultPass.getFilterLayers().addAll( filterLayers.keySet() );
			defaultPass.getResolution().set( screenSize );
			defaultPass.setTarget( RenderPass.eTarget.SCREEN );
			renderPass( defaultPass );
			
		}
		else {
			
			for(RenderPass pass : renderPasses) {
				renderPass( pass );
			}
		}
		
	}
	
	private void renderPass(RenderPass renderPass) {
		
		// set the default matrix stack states
		MatrixGroup.reset();

		// start by setting the viewport to the size needs by the pass
		GLES20.glViewport(0, 0, renderPass.getResolution().x, renderPass.getResolution().y);
		
		// if needed, set the framebuffer we're targeting
		if (renderPass.getTarget() == RenderPass.eTarget.TEXTURE) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,renderPass.getFrameBuffer().getFrameBufferId());
		}
		else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER,0);
		}
		
		int clearBits = GLES20.GL_DEPTH_BUFFER_BIT;
		
		if (this.backgroundFilter != null && renderPass.getIncludeBackground() ) {
			// the background is drawn in place of the color clear
			renderBackground(renderPass);
		}
		else {
			// we don't have a background filter so let's clear the color bit as well
			clearBits |= GLES20.GL_COLOR_BUFFER_BIT;
		}
		
		if ( renderPass.getClearTarget() ) {
			// configure the clear color in case the background filter isn't used and we have to
			// explicitly clear the background
			renderPass.configureClearColor();
			
			GLES20.glClear(clearBits);

		}

		// set the camera for this pass
		camera.setGLCamera();

		MatrixGroup.get(MatrixGroup.MODEL).setIdentity();
		
		float[] viewMat = MatrixGroup.get(MatrixGroup.VIEW).getCurrent();
		
		for(int i=0; i<lights.size(); i++) {
			Light light = lights.get(i);
			
			light.setWorldLight(viewMat);
		}
		
		if (skybox != null && renderPass.getIncludeSkybox()) {
			renderSkybox();
		}
		
		// run through each layer and render its entities
		for( String entityLayer: renderPass.getEntityLayers() ) {
		
			ArrayList<Entity> entities = layers.get(entityLayer);
			
			// it is possible to specify a layer that does not exist. In this case we will ignore it, as the user
			// may have added a filter to that layer and just doesn't have any entities ready for it yet.
			if (entities != null) {
				for(Entity entity: entities) {
					
					try {
						entity.render();
					}
					catch(Exception e) { 
						Log.e("[World.render]","Unable to render entity: " + entity.getIntelligence().getClass().getName(),e);
						throw new RuntimeException("[World.render] Unable to render entity: " + entity.getIntelligence().getClass().getName(), e);
					}
				}
			}
		}
		
		renderFilters(renderPass);
	}
	
	private void renderBackground(RenderPass renderPass) {		
				
		MatrixStack projection = MatrixGroup.get(MatrixGroup.PROJECTION);
		projection.setIdentity();
		GlUtil.gluOrtho2d(projection.getCurrent(), 0, renderPass.getResolution().x, 0, renderPass.getResolution().y );
		
		MatrixGroup.get(MatrixGroup.VIEW).setIdentity();
		MatrixGroup.get(MatrixGroup.MODEL).setIdentity();
		
		try {
			this.backgroundFilter.render( renderPass.getResolution() );
		}
		catch(Exception e) {
			Log.e("[World.render]","Unable to render the background filter.");
			throw new RuntimeException("[World.render] Unable to render the background filter.", e);
		}
		
		MatrixGroup.reset();		
	}
	
	private void renderSkybox() {
		
		// we don't care about the Z index of the skybox
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		
		try {
			skybox.render();
		}
		catch(Exception e) {
			Log.e("[World.render]","Unable to render skybox entity.",e);
			throw new RuntimeException("[World.render] Unable to render skybox.", e);
		}
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	private void renderFilters(RenderPass renderPass) {
		
		// we don't care about the Z index of filters
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);

		MatrixStack projection = MatrixGroup.get(MatrixGroup.PROJECTION);
		projection.setIdentity();
		GlUtil.gluOrtho2d(projection.getCurrent(), 0, renderPass.getResolution().x, 0, renderPass.getResolution().y );
		
		MatrixGroup.get(MatrixGroup.VIEW).setIdentity();
		MatrixGroup.get(MatrixGroup.MODEL).setIdentity();		
		
		// walk through the layers that the pass needs and render each filter
		for(String filterLayer: renderPass.getFilterLayers() ) {
		
			ArrayList<Filter2D> filters = filterLayers.get(filterLayer);
			
			if (filters == null) {
				Log.d("[World.renderFilters]","Could not find filter layer: " + filterLayer);
				continue;
			}
			
			for(Filter2D filter: filters) {
				try {
					filter.render( renderPass.getResolution() );
				}
				catch(Exception e) {
					Log.e("[World.render]","Unable to render filter.");
					throw new RuntimeException("[World.render] Unable to render filter.", e);
				}
			}
		}
		
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	public Filter2D getBackgroundFilter() {
		return backgroundFilter;
	}
	
	public void setBackgroundFilter( Filter2D _backgroundFilter ) {
		this.backgroundFilter = _backgroundFilter;
		
		this.backgroundFilter.setWorld(this);
	}
	
	/**
	 * Finds the height of the ground directly below the location of the given
	 * point. The test point's X and Y coordinates are tested, returning a new
	 * Point3df with the same X and Y coordinates, but Z coordinate set to the
	 * height returned by the Ground layer. If no ground is found a Z value of
	 * 0 will be set on the return point.
	 * 
	 * The world layer "ground" should contain the model or models that are
	 * considered to be the floor of the scene.
	 * 
	 * @param test This is the point in <x,y,z> space the test will be applied to.
	 * 
	 * @return A new Point3df with the same x & y coordinates, but with the z
	 * coordinate updated to be the height at that X and Y point.
	 */
	public Point3df getFloorHeight(Point3df test) {
		
		ArrayList<Entity> groundEntities = layers.get(_GROUND);
		Point3df ret;
		
		// if we didn't have any ground entities, just set 0 as the floor
		if (groundEntities == null || groundEntities.size() == 0) {
			ret = new Point3df(test);
			ret.z = 0;
			return ret;
		}
		
		for(Entity entity : groundEntities) {
		
			FaceHitTester tester = new FaceHitTester();
			
			tester.setModel(entity.getModel());
			
			// for this method we are only interested in looking straight down
			// to find ground, so let's cast a ray from +100 to -100 in Z.
			Point3df source = new Point3df(test);
			source.z = 100;
			Point3df target = new Point3df(test);
			target.z = -100;
			
			LinkedList<Point3df> hits = tester.hitTest(source, target);
			
			if (hits.size() > 0) {
				return hits.getFirst();
			}
		}

		ret = new Point3df(test);
		ret.z = 0;
		
		return ret;
	}
}
