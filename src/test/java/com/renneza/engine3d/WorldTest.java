/*
 * Tests World on Robolectric with a GLES20 shadow that counts draw calls and records clear colours
 * and 2-float uniforms. Small builders make a flat square model, entities, and filters and
 * entities that log. Through those logs the tests check the order of World.update and
 * World.render. Other tests cover the floor lookup, licence filtering, skin lookup and a round
 * trip through store and load, including older stream versions. The shadow's static lists persist
 * across tests, so a test clears them before reading them.
 */
package com.renneza.engine3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Xml;

import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.entity.ai.DefaultIntelligence;
import com.renneza.engine3d.entity.ai.IdleIntelligence;
import com.renneza.engine3d.entity.ai.Intelligence;
import com.renneza.engine3d.input.Controller;
import com.renneza.engine3d.model.Animation;
import com.renneza.engine3d.model.AnimationState;
import com.renneza.engine3d.model.BonePartition;
import com.renneza.engine3d.model.Frame;
import com.renneza.engine3d.model.Mesh;
import com.renneza.engine3d.model.Model;
import com.renneza.engine3d.model.Skin;
import com.renneza.engine3d.physics.PhysicalProperties;
import com.renneza.glutil.FrameBuffer;
import com.renneza.glutil.MatrixGroup;
import com.renneza.glutil.Point2Di;
import com.renneza.glutil.Point3df;
import com.renneza.glutil.texture.Texture;
import com.renneza.guardianangel.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * The counting shadow replaces GLES20 for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorldTest.CountingGles.class)
public class WorldTest {

  /** Robolectric's GL, with the count of each draw kept, and the clear colours and 2-float uniforms set. */
  @Implements(GLES20.class)
  public static class CountingGles extends ShadowGLES20 {
    /**
     * The index count of each glDrawElements call, from either overload, in call order.
     */
    static final List<Integer> draws = new ArrayList<>();
    /**
     * Values as text built by float concatenation, for example "clear 0.1 0.2 0.3 1.0".
     */
    static final List<String> values = new ArrayList<>();

    @Implementation
    protected static void glClearColor(float red, float green, float blue, float alpha) {
      values.add("clear " + red + " " + green + " " + blue + " " + alpha);
    }

    @Implementation
    protected static void glUniform2f(int location, float x, float y) {
      values.add("uniform2f " + x + " " + y);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
      draws.add(count);
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
      draws.add(count);
    }
  }

  /** A 20 x 20 square at height z, mesh "0-0", shared by every frame of animations "0", "1", ... */
  public static Model square(float z, int... frameCounts) {
    Mesh mesh = new Mesh();
    ArrayList<BonePartition> partitions = new ArrayList<>();
    // Indices (0, 1, 2) and (0, 2, 3) split the square along its diagonal from (-10, -10) to (10,
    // 10); the floor test expects no face on that line.
    partitions.add(new BonePartition(ShortBuffer.wrap(new short[] {0, 1, 2, 0, 2, 3}), new HashMap<>()));
    ArrayList<ArrayList<BonePartition>> surfaces = new ArrayList<>();
    surfaces.add(partitions);
    // Positions are the four corners at height z, three floats each; the other buffers hold only
    // zeros.
    mesh.setGlData(FloatBuffer.wrap(new float[] {-10, -10, z, 10, -10, z, 10, 10, z, -10, 10, z}),
        FloatBuffer.allocate(8), FloatBuffer.allocate(12), surfaces, null, null, FloatBuffer.allocate(12),
        FloatBuffer.allocate(12));
    mesh.getBoundsP1().set(-10, -10, z);
    mesh.getBoundsP2().set(10, 10, z);
    Model model = new Model();
    model.addMesh(0, 0, mesh);
    // Each count makes one animation, named by its index, whose frames all share the one mesh;
    // square(0, 2, 3) has "0" with two frames and "1" with three.
    for (int i = 0; i < frameCounts.length; i++) {
      Animation animation = new Animation();
      for (int j = 0; j < frameCounts[i]; j++) {
        Frame frame = new Frame();
        frame.setMesh(mesh);
        animation.addFrame(frame);
      }
      model.addAnimation(String.valueOf(i), animation);
    }
    return model;
  }

  /**
   * Sets the model, intelligence and centre only; the caller adds the entity to a world.
   */
  static Entity entity(Model model, Intelligence ai, float x, float y, float z) {
    Entity entity = new Entity();
    entity.setModel(model);
    entity.setIntelligence(ai);
    entity.getCenter().set(x, y, z);
    return entity;
  }

  /** A filter that logs its updates and draws (with the pass size) instead of drawing. */
  static class LoggingFilter extends Filter2D {
    final List<String> log;
    final String name;

    LoggingFilter(String name, List<String> log) {
      // "none" is the program name passed up; render is overridden, so nothing is drawn.
      super("none");
      this.name = name;
      this.log = log;
    }

    @Override
    public void update(long tick, long lastTick) {
      log.add(name);
      super.update(tick, lastTick);
    }

    @Override
    public void render(Point2Di dimension) {
      // filters and the background draw in pixels: an ortho projection of the pass
      float[] ortho = new float[16];
      Matrix.orthoM(ortho, 0, 0, dimension.x, 0, dimension.y, -1, 1);
      // For a 480 x 800 pass, this is orthoM(0, 480, 0, 800, -1, 1).
      assertArrayEquals(ortho, MatrixGroup.get(MatrixGroup.PROJECTION).getCurrent(), 1e-6f);
      // Logs text such as "bg@(480, 800)", using Point2Di's string form.
      log.add(name + "@" + dimension);
    }
  }

  /** An entity that logs its updates and draws, checking it is drawn through the world's camera. */
  static Entity loggingEntity(final String name, final List<String> log, final Camera camera) {
    // A null camera is passed only where the entity is updated and never rendered, because render
    // reads it.
    return new Entity() {
      @Override
      public void update(long tick, long lastTick) {
        log.add(name);
      }

      @Override
      public void render() {
        float[] view = new float[16];
        camera.getViewMatrix(view);
        // While the entity draws, the view and projection on the matrix stacks must equal the
        // camera's own.
        assertArrayEquals(view, MatrixGroup.get(MatrixGroup.VIEW).getCurrent(), 1e-6f);
        assertArrayEquals(camera.getProjectionMatrix(), MatrixGroup.get(MatrixGroup.PROJECTION).getCurrent(), 1e-6f);
        log.add(name);
      }
    };
  }

  @Test
  public void updateRunsEveryPartInOrderAndMovesEntities() {
    final List<String> log = new ArrayList<>();
    World world = new World();
    world.addUpdateListener((tick, lastTick) -> log.add("listener"));
    world.setBackgroundFilter(new LoggingFilter("background", log));
    world.setSkybox(loggingEntity("skybox", log, null));
    // Logs, then runs the normal camera update.
    world.setCamera(new Camera(world) {
      @Override
      public void update(long tick, long lastTick) {
        log.add("camera");
        super.update(tick, lastTick);
      }
    });
    world.addController(new Controller() {
      @Override
      public void update(long tick, long lastTick) {
        log.add("controller");
      }
    });
    Model model = square(0, 2, 3);
    // The ground is a one-frame square whose face is at z 2, on the _GROUND layer.
    Entity ground = entity(square(2, 1), new DefaultIntelligence(), 0, 0, 0);
    ground.getPhysicalProperties().setResistance(PhysicalProperties.eResistance.GHOST);
    world.addEntity(World._GROUND, ground);
    // The angel starts one unit above that face, at (1, -3, 3), with a two-frame animation "0".
    Entity angel = entity(model, new DefaultIntelligence(), 1, -3, 3);
    // a zero cap on a still axis keeps it still
    angel.getPhysicalProperties().getMaxVelocity().x = 0;
    world.addEntity("a", angel);
    world.addEntity("b", loggingEntity("b", log, null));
    LoggingFilter blur = new LoggingFilter("filter", log);
    blur.setAgePeriod(300);
    world.addFilter("fx", blur);
    // Layer "removed" has no entities and must be passed over; "b" is updated before "a" and the
    // ground.
    world.getLayerUpdateOrder().addAll(Arrays.asList("b", "removed", "a", World._GROUND));

    world.update(100, 0);
    // Expected order: listeners, background, skybox, camera, controllers, layers in update order,
    // then filters; "a" and the ground log nothing.
    assertEquals(Arrays.asList("listener", "background", "skybox", "camera", "controller", "b", "filter"), log);
    // Four more 100 ms steps, up to tick 500.
    for (long tick = 200; tick <= 500; tick += 100)
      world.update(tick, tick - 100);

    // it fell under gravity and came to rest on the ground's face at z 2
    assertEquals(2f, angel.getCenter().z, 0);
    assertEquals(1f, angel.getCenter().x, 0);
    assertEquals(0f, angel.getPhysicalProperties().getVelocity().z, 0);
    // its intelligence plays animation "0" again each time it ends
    AnimationState state = angel.getModelState().getAnimationState();
    assertSame(model.getAnimation("0"), state.getAnimation());
    // Animation "0" was started again at tick 500.
    assertEquals(500, state.initialTick);
    world.update(550, 500);
    // 50 ms after that restart, the animation is on its second frame, index 1.
    assertEquals(1, state.getCurrentFrame());
    // 150 is 450 ms since the filter's first update at tick 100, wrapped by its 300 ms period.
    assertEquals(Long.valueOf(150), ReflectionHelpers.getField(blur, "objectAge"));

    // with no update order, every layer is updated
    World plain = new World();
    plain.addEntity("only", loggingEntity("only", log, null));
    plain.update(600, 550);
    // The last log entry is the update of the only layer.
    assertEquals("only", log.get(log.size() - 1));
    plain.addEntity("later", loggingEntity("later", log, null));
    plain.update(650, 600);
    // A layer added after the first update is also reached.
    assertTrue(log.contains("later"));
  }

  @Test
  public void renderDrawsEachPassThroughItsCameraAndLayers() {
    List<String> log = new ArrayList<>();
    World world = new World();
    world.getScreenSize().set(480, 800);
    Camera camera = world.getCamera();
    camera.lookAt(new Point3df(0, -5, 1), new Point3df(0, 1, 0), 0);
    camera.setCameraView(35, 0.6f, 1, 50);
    world.setBackgroundFilter(new LoggingFilter("bg", log));
    world.setSkybox(loggingEntity("sky", log, camera));
    world.addEntity("a", loggingEntity("a", log, camera));
    world.addEntity("b", loggingEntity("b", log, camera));
    world.addFilter("fx", new LoggingFilter("fx", log));
    RenderPass onDemand = new RenderPass();
    onDemand.setTarget(RenderPass.eTarget.TEXTURE);
    onDemand.setFrameBuffer(new FrameBuffer(new Texture()));
    onDemand.getResolution().set(64, 64);
    onDemand.getEntityLayers().add("b");
    onDemand.getFilterLayers().add("missing");
    world.getOnDemandPasses().add(onDemand);

    // with no passes set, one pass to the screen holds everything
    world.render();
    // The on-demand pass runs first, drawing layer "b" and skipping its missing filter layer. The
    // default pass then draws the background, the skybox, both layers in either order and the
    // filters, at screen size.
    assertEquals(Arrays.asList("b", "bg@(480, 800)", "sky"), log.subList(0, 3));
    assertEquals(new HashSet<>(Arrays.asList("a", "b")), new HashSet<>(log.subList(3, 5)));
    assertEquals(Arrays.asList("fx@(480, 800)"), log.subList(5, log.size()));
    // An on-demand pass is dropped once it has been drawn.
    assertTrue(world.getOnDemandPasses().isEmpty());

    log.clear();
    // This pass does not include the background or skybox, so only its layer and filter appear, at
    // 256 x 128.
    RenderPass glow = new RenderPass();
    glow.getResolution().set(256, 128);
    glow.setClearColor(0.1f, 0.2f, 0.3f, 1);
    glow.getEntityLayers().add("a");
    glow.getFilterLayers().add("fx");
    // The screen pass keeps what is already drawn, adds the background and skybox, and its layer
    // "empty" holds no entities.
    RenderPass screen = new RenderPass();
    screen.getResolution().set(480, 800);
    screen.setIncludeBackground(true);
    screen.setIncludeSkybox(true);
    screen.setClearTarget(false);
    screen.getEntityLayers().add("empty");
    world.getRenderPasses().addAll(Arrays.asList(glow, screen));
    // Cleared so that only this render's values count.
    CountingGles.values.clear();
    world.render();
    assertEquals(Arrays.asList("a", "fx@(256, 128)", "bg@(480, 800)", "sky"), log);
    assertTrue(CountingGles.values.contains("clear 0.1 0.2 0.3 1.0"));
  }

  @Test
  public void floorHeightIsTheGroundFaceBelowThePoint() {
    World world = new World();
    // With no ground entity, the floor is at z 0 right below the point.
    assertArrayEquals(new float[] {1, 2, 0}, xyz(world.getFloorHeight(new Point3df(1, 2, 9))), 0);
    world.addEntity(World._GROUND, entity(square(2, 1), new Intelligence(), 50, 50, 50));
    // (1, -3) has y below x, so it lies in triangle (0, 1, 2) at z 2, even though the entity's
    // centre is at (50, 50, 50).
    assertArrayEquals(new float[] {1, -3, 2}, xyz(world.getFloorHeight(new Point3df(1, -3, 50))), 1e-5f);
    // off the square, and on its diagonal edge, there is no face: z 0
    assertArrayEquals(new float[] {20, 0, 0}, xyz(world.getFloorHeight(new Point3df(20, 0, 5))), 0);
    assertArrayEquals(new float[] {3, 3, 0}, xyz(world.getFloorHeight(new Point3df(3, 3, 5))), 0);
    // the first ground entity with a face below wins
    world.addEntity(World._GROUND, entity(square(5, 1), new Intelligence(), 0, 0, 0));
    assertEquals(2f, world.getFloorHeight(new Point3df(1, -3, 0)).z, 1e-5f);
    // (3, 3) is on the diagonal that both squares share, so neither gives a face and z stays 0.
    assertEquals(0f, world.getFloorHeight(new Point3df(3, 3, 0)).z, 0);
  }

  static float[] xyz(Point3df point) {
    return new float[] {point.x, point.y, point.z};
  }

  /** A parser over the given text, handed out as the resources' parser for any id. */
  static Context withXml(final String xml) {
    // Wraps the application so that getXml returns a fresh parser over the same text for any id.
    return new ContextWrapper(RuntimeEnvironment.getApplication()) {
      @Override
      public Resources getResources() {
        Resources base = super.getResources();
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
          @Override
          public XmlResourceParser getXml(int id) {
            return parser(xml);
          }
        };
      }
    };
  }

  static XmlResourceParser parser(String xml) {
    final XmlPullParser pull = Xml.newPullParser();
    try {
      pull.setInput(new StringReader(xml));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    // Forwards each call to the pull parser except close, which XmlPullParser does not declare, so
    // invoking close on it would throw.
    return (XmlResourceParser) Proxy.newProxyInstance(XmlResourceParser.class.getClassLoader(),
        new Class<?>[] {XmlResourceParser.class},
        (proxy, method, args) -> method.getName().equals("close") ? null : method.invoke(pull, args));
  }

  static Entity skinned(String skinName) {
    Entity entity = new Entity();
    // Model "Angel" with the given skin name, to match licence items such as "Angel/gold".
    entity.getModelState().setSkin(new Skin("Angel", skinName));
    return entity;
  }

  @Test
  public void licenceListRemovesUnlicensedSkinsAndEmptiedLayers() {
    // Clears the singleton so this test reads its own list; it is cleared again at the end.
    ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
    // In this demo list, items under a Feature are refused; all other items and features are
    // allowed.
    LicenseManager licence = LicenseManager.getInstance(withXml("<License><IsDemo value=\"TRUE\"/>"
        + "<Feature name=\"Skin\"><Item name=\"Angel/gold\"/><Item name=\"Angel/silver\"/></Feature></License>"), 1);
    assertTrue(licence.isDemo());
    assertFalse(licence.isAllowed("Skin", "Angel/gold"));
    assertTrue(licence.isAllowed("Skin", "Angel/plain"));
    assertTrue(licence.isAllowed("Model", "Angel/gold"));
    // read once: later calls hand back the same list
    assertSame(licence, LicenseManager.getInstance(withXml("<License/>"), 2));
    assertFalse(licence.isAllowed("Skin", "Angel/silver"));

    World world = new World();
    Entity plain = skinned("plain");
    world.addEntity("default", skinned("gold"));
    world.addEntity("default", plain);
    world.addEntity("default", skinned("silver"));
    world.addEntity("glow", skinned("gold"));
    // Entities whose skin is refused are removed, and "glow" loses its only entity, so its layer
    // is gone and the lookup returns null.
    world.clearUnlicensed(licence);
    assertEquals(Arrays.asList(plain), world.getEntitiesOnLayer("default"));
    assertNull(world.getEntitiesOnLayer("glow"));

    // a broken list keeps the features closed before the fault
    licence.load(parser("<License><Feature name=\"A\"><Item name=\"x\"/></Feature><Feature name=\"B\"><Item name=\"y\"/>"));
    assertFalse(licence.isAllowed("A", "x"));
    assertTrue(licence.isAllowed("B", "y"));
    // Skin entries from the first list no longer apply, so load starts from an empty list, and the
    // item under B, where the text ends, is not kept.
    assertTrue(licence.isAllowed("Skin", "Angel/gold"));
    ReflectionHelpers.setStaticField(LicenseManager.class, "instance", null);
  }

  static World assetWorld() {
    World world = new World();
    // Both worlds read the real assets, so names in the stream resolve to loaded models and skins.
    world.init(RuntimeEnvironment.getApplication(), R.xml.skins, R.xml.materials);
    return world;
  }

  @Test
  public void storedWorldLoadsIntoAnotherThatUpdatesAndDraws() throws Exception {
    World world = assetWorld();
    Model model = world.getModelLibrary().findModel("GuardianAngel_01");
    Entity angel = entity(model, new IdleIntelligence(), 1, 2, 3);
    angel.getEulerRotation().set(10, 20, 30);
    Skin skin = world.getSkinDB().findSkin("GuardianAngel_01", "glow_map");
    angel.getModelState().setSkin(skin);
    // One texture flag is turned off before storing, to check that it survives the round trip.
    skin.getSkins().get(1).textures.get(0).enabled = false;
    world.addEntity("default", angel);
    world.getCamera().orbit(new Point3df(0, 0, 1), 3.5f, -90, 80, 0);
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    world.store(stored);
    // a write that fails is not taken for a saved world
    assertThrows(IOException.class, () -> world.store(new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    }));

    World loaded = assetWorld();
    loaded.load(new ByteArrayInputStream(stored.toByteArray()));
    Entity copy = loaded.getEntitiesOnLayer("default").get(0);
    assertSame(loaded, copy.getWorld());
    assertSame(loaded.getModelLibrary().findModel("GuardianAngel_01"), copy.getModel());
    assertArrayEquals(new float[] {1, 2, 3}, xyz(copy.getCenter()), 0);
    assertArrayEquals(new float[] {10, 20, 30}, xyz(copy.getEulerRotation()), 0);
    assertTrue(copy.getIntelligence() instanceof IdleIntelligence);
    Skin copied = copy.getModelState().getSkin();
    // The copy gets the loaded world's own skin object, found by name, with the flags from the
    // stream.
    assertSame(loaded.getSkinDB().findSkin("GuardianAngel_01", "glow_map"), copied);
    assertFalse(copied.getSkins().get(1).textures.get(0).enabled);
    assertTrue(copied.getSkins().get(2).textures.get(0).enabled);
    Camera camera = loaded.getCamera();
    assertArrayEquals(new float[] {0, 0, 1, 3.5f, -90, 80}, new float[] {camera.getOrbitOrigin().x,
        camera.getOrbitOrigin().y, camera.getOrbitOrigin().z, camera.getOrbitRadius(), camera.getTheta(), camera.getPhi()}, 0);
    // The eye is rebuilt from the stored orbit and must match the original within 1e-6.
    assertArrayEquals(xyz(world.getCamera().getCurrentCenter()), xyz(camera.getCurrentCenter()), 1e-6f);

    // the loaded angel plays and draws every partition of its mesh
    loaded.update(0, 0);
    loaded.update(100, 0);
    assertSame(copy.getModel().getAnimation("0"), copy.getModelState().getAnimationState().getAnimation());
    // The faces are given in +X, -X, +Y, -Y, +Z, -Z order and added before onSurfaceCreated.
    loaded.getTextureDB().createCubeMap("ENVIRONMENT", new String[] {"sky_01.pkm", "sky_02.pkm", "sky_03.pkm",
        "sky_04.pkm", "sky_05.pkm", "sky_06.pkm"});
    loaded.setBackgroundFilter(new Filter2D("overlay"));
    Filter2D upscale = new Filter2D("upscale");
    loaded.addFilter("fx", upscale);
    loaded.getScreenSize().set(480, 800);
    loaded.onSurfaceCreated();
    // Expected draws: 6 indices for the background quad, one count for each surface that
    // getMeshSurfaces("0", 0) returns, then 6 for the fx filter.
    List<Integer> expected = new ArrayList<>(Arrays.asList(6));
    for (ShortBuffer faces : model.getMeshSurfaces("0", 0))
      expected.add(faces.capacity());
    expected.add(6);
    CountingGles.draws.clear();
    // With a 480 x 800 screen, the expected uResolution is 512 x 1024, the powers of two just
    // above each side.
    CountingGles.values.clear();
    loaded.render();
    assertEquals(expected, CountingGles.draws);
    // a filter's uResolution is the screen texture's size
    assertTrue(CountingGles.values.contains("uniform2f 512.0 1024.0"));
    // Given no texture, the upscale filter ends up with white.png as its first.
    assertSame(loaded.getTextureDB().find("white.png"), upscale.getTextures().get(0));
  }

  @Test
  public void skinsFindSurfacesByNameAndMeshesDrawWithoutOne() {
    Skin skin = new Skin("model", "skin");
    for (String name : new String[] {"wings", "body"}) {
      Skin.SurfaceLevel surface = new Skin.SurfaceLevel();
      surface.name = name;
      // 1 - size gives index 1 to wings and 0 to body, the reverse of list order, so only a lookup
      // by name finds each surface.
      surface.index = 1 - skin.getSkins().size();
      skin.getSkins().add(surface);
    }
    assertEquals("wings", skin.getNamedSurface("wings").name);
    assertEquals("body", skin.getNamedSurface("body").name);
    assertNull(skin.getNamedSurface("helm"));
    // Expected only not to throw on an empty mesh with null as its last argument.
    new Mesh().setRenderData(0, 0, 0, null);
  }

  @Test
  public void versionThreeStreamsLoadAndOlderOnesFail() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // The version 3 stream is written by hand: version, six camera floats with the radius fourth,
    // layer count, layer name, entity count, seven floats, model name, intelligence class, skin
    // model and name, then one enabled flag for each skin texture.
    out.writeInt(3);
    for (float value : new float[] {0, 0, 1, 4, 90, 90})
      out.writeFloat(value);
    out.writeInt(1);
    out.writeUTF("ground");
    out.writeInt(1);
    // center, then a rotation ray (unused) and an angle about Z
    for (float value : new float[] {5, 6, 7, 1, 1, 1, 45})
      out.writeFloat(value);
    out.writeUTF("GuardianAngel_01");
    out.writeUTF(DefaultIntelligence.class.getName());
    out.writeUTF("GuardianAngel_01");
    out.writeUTF("default");
    for (boolean enabled : new boolean[] {true, false, true})
      out.writeBoolean(enabled);

    World world = assetWorld();
    world.load(new ByteArrayInputStream(bytes.toByteArray()));
    Entity ground = world.getEntitiesOnLayer(World._GROUND).get(0);
    assertSame(world, ground.getWorld());
    assertArrayEquals(new float[] {5, 6, 7}, xyz(ground.getCenter()), 0);
    // A 45 degree angle about Z becomes the Euler rotation (0, 0, 45).
    assertArrayEquals(new float[] {0, 0, 45}, xyz(ground.getEulerRotation()), 0);
    // The second flag, false, disables texture 0 of skin surface 1.
    assertFalse(ground.getModelState().getSkin().getSkins().get(1).textures.get(0).enabled);
    assertEquals(4f, world.getCamera().getOrbitRadius(), 0);
    world.update(0, 0);

    // The same DataOutputStream writes into the emptied buffer, so the stream holds only the int
    // 2.
    bytes.reset();
    out.writeInt(2);
    try {
      world.load(new ByteArrayInputStream(bytes.toByteArray()));
      fail();
    } catch (Exception expected) {
      // An older version is refused with a message that names v1 and v2.
      assertTrue(expected.getMessage().contains("v1 and v2"));
    }
  }
}
