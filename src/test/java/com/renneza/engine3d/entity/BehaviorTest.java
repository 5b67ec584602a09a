/*
 * Drives behaviors by hand with synthetic ticks and checks their timing and the events they fire.
 * Small helpers build timer behaviors, feed them lists of ticks, and log every event as a string,
 * so a test can compare the exact sequence. The tests cover chain, compound, timer, velocity and
 * UV-animation behaviors, and how settings and the parent entity pass between behaviors. Behaviors
 * keep state between calls, so the order of run calls and property changes inside a test decides
 * the result.
 */
package com.renneza.engine3d.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.renneza.engine3d.entity.ai.ConditionTest;
import com.renneza.engine3d.model.Skin;
import com.renneza.glutil.Point2Df;
import com.renneza.glutil.Point3df;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BehaviorTest {

  /** Records "name:code@tick" for every event the behaviors fire. */
  static List<String> listen(Behavior... behaviors) {
    // The prefix is the behavior's position in the argument list: in listen(chain, first, second)
    // the chain is 0, first is 1 and second is 2.
    final List<String> events = new ArrayList<>();
    for (int i = 0; i < behaviors.length; i++) {
      final int index = i;
      behaviors[i].addBehaviorListener(event -> events.add(index + ":" + event.getCode() + "@" + event.getTick()));
    }
    return events;
  }

  static Behavior timed(long duration) {
    Behavior behavior = new TimerBehavior();
    behavior.setDuration(duration);
    return behavior;
  }

  /**
   * Each tick is paired with a previous tick 50 below it, whatever was passed before, so run(b,
   * 1000, 1100) sends update(1000, 950) and then update(1100, 1050).
   */
  static void run(Behavior behavior, long... ticks) {
    for (long tick : ticks)
      behavior.update(tick, tick - 50);
  }

  /**
   * This end test holds at every check, so a behavior given it counts as done at once.
   */
  static final ConditionTest ENDED = new ConditionTest(null) {
    @Override
    public boolean test() {
      return true;
    }
  };

  /**
   * The copy takes the end test through copyExecutionSettings and so is done at tick 0. After set
   * from a timer started at 0 with a duration of 100, it is done at 100 but not at 50, so the
   * timer's settings then decide.
   */
  @Test
  public void copiesKeepTheSourcesEndTest() {
    Behavior ended = timed(100);
    ended.setEndTest(ENDED);
    Behavior copy = new Behavior();
    copy.copyExecutionSettings(ended);
    assertTrue(copy.isDone(0, 0));
    Behavior timed = timed(100);
    timed.setStart(0);
    copy.set(timed);
    assertTrue(copy.isDone(100, 50));
    assertFalse(copy.isDone(50, 0));
  }

  /**
   * Both parents get the entity before any child is added, so the children can only receive it
   * when they are added.
   */
  @Test
  public void childrenAddedLaterGetTheEntity() {
    Entity entity = new Entity();
    ChainBehavior chain = new ChainBehavior();
    CompoundBehavior compound = new CompoundBehavior();
    chain.setParent(entity);
    compound.setParent(entity);
    Behavior inChain = timed(100);
    Behavior inCompound = timed(100);
    chain.addBehavior(inChain);
    compound.addBehavior(inCompound);
    assertSame(entity, inChain.getParent());
    assertSame(entity, inCompound.getParent());
  }

  /**
   * The timeout makes a loop that never exits fail the test instead of hanging. The second end
   * test is set only after the first update has started the chain, so at tick 50 every child is
   * done and the looping chain must stop rather than cycle.
   */
  @Test(timeout = 10000)
  public void loopingChainWhoseChildrenAreAllDoneEnds() {
    Behavior first = timed(100);
    Behavior done = timed(100);
    done.setEndTest(ENDED);
    ChainBehavior loop = new ChainBehavior(Arrays.asList(first, done));
    loop.setSkipDoneTasks(true);
    loop.setLoop(true);
    loop.setActive(true);
    run(loop, 0);
    first.setEndTest(ENDED);
    run(loop, 50);
    assertFalse(loop.isRunning());
  }

  /**
   * localToWorld of the origin lands on the center, so facing is measured from (10, 5): (10, -20)
   * lies straight along -Y and (30, 5) straight along +X.
   */
  @Test
  public void entityFacesItsTargetFromItsOwnCenter() {
    Entity entity = new Entity();
    entity.getCenter().set(10, 5, 0);
    Point3df origin = new Point3df();
    entity.localToWorld(origin);
    assertEquals(10f, origin.x, 1e-6f);
    assertEquals(5f, origin.y, 1e-6f);
    // the front is -Y: a target straight ahead needs no turn, one to the side a quarter turn
    assertEquals(0f, entity.getFacingDelta(new Point3df(10, -20, 0)), 1e-4f);
    assertEquals(90f, entity.getFacingDelta(new Point3df(30, 5, 0)), 1e-4f);
  }

  @Test
  public void chainRunsItsChildrenInTurnThenEnds() {
    Behavior first = timed(100);
    Behavior second = timed(100);
    ChainBehavior chain = new ChainBehavior(Arrays.asList(first, second));
    List<String> events = listen(chain, first, second);
    chain.setActive(true);
    // The first child runs from 0 to 100. The second is not started on that same update but on the
    // next one, at 150, and ends at 250.
    run(chain, 0, 50, 100);
    assertFalse(second.isRunning());
    run(chain, 150, 200);
    assertEquals(150, second.getStart());
    assertTrue(chain.isRunning());
    run(chain, 250);
    assertFalse(chain.isRunning());
    // 1:2@0 and 1:1@100 belong to the first child, 2:2@150 and 2:1@250 to the second, and the
    // chain's single event comes between them with tick -1.
    assertEquals(Arrays.asList("1:2@0", "1:3@-1", "1:1@100", "2:2@150", "2:3@-1", "0:1@-1", "2:1@250"), events);

    // looping starts the first child again; done children can be skipped
    Behavior done = timed(100);
    done.setEndTest(new ConditionTest(null) {
      @Override
      public boolean test() {
        return true;
      }
    });
    Behavior last = timed(100);
    ChainBehavior loop = new ChainBehavior(Arrays.asList(first, done, last));
    loop.setSkipDoneTasks(true);
    loop.setLoop(true);
    loop.setActive(true);
    // first runs from 1000 to 1100, the always-done child is skipped, last runs from 1150 to 1250,
    // and the loop then restarts first at 1300.
    run(loop, 1000, 1100, 1150, 1250, 1300);
    assertFalse(done.isRunning() || done.getStart() >= 1000);
    assertEquals(1150, last.getStart());
    assertEquals(1300, first.getStart());
    assertTrue(loop.isRunning());
  }

  @Test
  public void compoundRunsItsChildrenTogetherUntilAllAreDone() {
    Behavior shortOne = timed(100);
    Behavior longOne = timed(200);
    CompoundBehavior both = new CompoundBehavior(Arrays.asList(shortOne, longOne));
    List<String> events = listen(both);
    both.setActive(true);
    run(both, 0);
    assertTrue(shortOne.isRunning() && longOne.isRunning());
    // The compound's end tick is the latest child end, 0 + 200 from the longer child, and the
    // compound fires only one event, at 200.
    assertEquals(200, both.getEndTick());
    run(both, 100);
    assertFalse(shortOne.isRunning());
    assertTrue(both.isRunning());
    run(both, 200);
    assertFalse(both.isRunning() || longOne.isRunning());
    assertEquals(Arrays.asList("0:1@200"), events);

    both.setActive(true);
    run(both, 300);
    both.cancel();
    assertFalse(shortOne.isRunning() || longOne.isRunning() || both.isRunning());
  }

  @Test
  public void timerSignalsEachPeriodAndOnceMoreAtItsEnd() {
    Behavior timer = timed(100);
    timer.setExecutionModes(false, true, true);
    List<String> events = listen(timer);
    timer.setActive(true);
    // By 250 the start has moved to 200, not 250, which fits restarts placed on whole periods
    // counted from the first start.
    run(timer, 0, 100, 250);
    assertEquals(200, timer.getStart());
    // Deactivating lets the current period run out: the timer still runs at 280 and stops at 300,
    // the end of the period that began at 200.
    timer.setActive(false);
    run(timer, 280);
    assertTrue(timer.isRunning());
    run(timer, 300);
    assertFalse(timer.isRunning());
    assertEquals(Arrays.asList("0:2@0", "0:3@-1", "0:3@-1", "0:3@-1", "0:1@300"), events);
  }

  @Test
  public void velocityBehaviorPushesItsParentWhileActive() {
    Entity entity = new Entity();
    VelocityBehavior push = new VelocityBehavior();
    push.setParent(entity);
    push.setVelocity(new Point3df(1, 0, 0.5f));
    push.setActive(true);
    // Each active update adds the velocity to the parent once, whatever the 50 ms step is. Two
    // updates give x 2 and z 1, and the two inactive updates add nothing.
    run(push, 0, 16);
    push.setActive(false);
    run(push, 32, 48);
    Point3df velocity = entity.getPhysicalProperties().getVelocity();
    assertEquals(2f, velocity.x, 0);
    assertEquals(1f, velocity.z, 0);
    assertFalse(push.isRunning());
  }

  @Test
  public void uvAnimationStepsTheSurfaceOffsetThroughItsKeyFrames() {
    Entity entity = new Entity();
    Skin skin = new Skin("model", "skin");
    for (String name : new String[] {"body", "flame"}) {
      Skin.SurfaceLevel surface = new Skin.SurfaceLevel();
      surface.name = name;
      surface.index = skin.getSkins().size();
      skin.getSkins().add(surface);
    }
    entity.getModelState().setSkin(skin);
    UvAnimation flame = new UvAnimation("flame", new Point2Df(0.25f, 0.5f), new Point2Df(1, -1), Arrays.asList(
        new UvAnimation.UvKeyFrame(0, 0), new UvAnimation.UvKeyFrame(0.5f, 3), new UvAnimation.UvKeyFrame(0.9f, 1)));
    flame.setParent(entity);
    flame.setDuration(1000);
    flame.setExecutionModes(false, true, true);
    flame.setActive(true);
    run(flame, 0);
    assertSame(flame, entity.getModelState().getUvAnimation(1));
    assertEquals(null, entity.getModelState().getUvAnimation(0));
    // At 600 of 1000 the fraction is 0.6, so the key frame at 0.5 with value 3 applies. The
    // numbers fit the first point times that value times the second point on each axis: 0.25 * 3 =
    // 0.75 and 0.5 * 3 * -1 = -1.5.
    run(flame, 600);
    assertEquals(0.75f, flame.getCurrentOffset().x, 1e-6f);
    assertEquals(-1.5f, flame.getCurrentOffset().y, 1e-6f);
    // At 950 the fraction 0.95 is past the 0.9 key frame, whose value 1 gives 0.25 * 1 = 0.25.
    run(flame, 950);
    assertEquals(0.25f, flame.getCurrentOffset().x, 1e-6f);
    // a new period registers it again and starts over from the first key frame
    entity.getModelState().clearUvAnimation(1);
    run(flame, 1100);
    assertSame(flame, entity.getModelState().getUvAnimation(1));
    // Early in the new period, before the 0.5 key frame, the first key frame's value 0 gives an
    // offset of 0.
    run(flame, 1200);
    assertEquals(0f, flame.getCurrentOffset().x, 0);
  }
}
