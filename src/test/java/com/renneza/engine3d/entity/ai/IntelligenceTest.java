/*
 * Checks two intelligences on entities built from test models. One is an idle intelligence that
 * alternates an idle behavior with a weighted bored one; its starts are recorded through listeners
 * on its named behaviors. The other is a slave that copies the animation its master's intelligence
 * chose. Updates are driven by hand, so the tick order and which object gets updated decide each
 * result.
 */
package com.renneza.engine3d.entity.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.renneza.engine3d.WorldTest;
import com.renneza.engine3d.entity.Behavior;
import com.renneza.engine3d.entity.Entity;
import com.renneza.engine3d.model.AnimationState;
import com.renneza.engine3d.model.Model;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntelligenceTest {

  static Entity entity(Model model, Intelligence ai) {
    Entity entity = new Entity();
    entity.setModel(model);
    entity.setIntelligence(ai);
    return entity;
  }

  @Test
  public void idlePlaysIdleItsRepeatCountThenBored() {
    // "0" lasts 83 ms, "1" 124 ms
    IdleIntelligence ai = new IdleIntelligence("0", 2, 0,
        new ArrayList<>(Arrays.asList(new IdleIntelligence.BehaviorDistribution("1", 5))));
    entity(WorldTest.square(0, 2, 3), ai);
    final List<String> starts = new ArrayList<>();
    for (Map.Entry<String, Behavior> named : ai.behaviors.entrySet()) {
      final String name = named.getKey();
      final Behavior behavior = named.getValue();
      behavior.addBehaviorListener(event -> {
        if (event.getCode() == 2)
          starts.add(name + "@" + behavior.getStart());
      });
    }
    // Ticks come every 10 ms, yet the starts fall on exact sums of lengths: 207 is 83 + 124 and
    // 290 is 207 + 83.
    for (long tick = 0; tick <= 600; tick += 10)
      ai.update(tick, tick - 10);
    // the first idle goes straight to bored; later ones repeat; each starts where the last ended
    assertEquals(Arrays.asList("0@0", "1@83", "0@207", "0@290", "1@373", "0@497", "0@580"), starts);
    // after a long gap the next one starts now, not in the past
    ai.update(2000, 600);
    // The last start was 0@580. After two idles the pattern calls for bored, and it starts at 2000
    // rather than at 663, where that idle ended.
    assertEquals("1@2000", starts.get(starts.size() - 1));
  }

  @Test
  public void slavePlaysWhatItsMasterPlays() {
    Model model = WorldTest.square(0, 2);
    DefaultIntelligence masterAi = new DefaultIntelligence();
    Entity master = entity(model, masterAi);
    SlaveIntelligence slaveAi = new SlaveIntelligence(masterAi);
    Entity slave = entity(model, slaveAi);

    // The master's intelligence and model state advance together every 50 ms, and the master's
    // current animation is last started at 150.
    for (long tick = 0; tick <= 200; tick += 50) {
      masterAi.update(tick, tick - 50);
      master.getModelState().update(tick, tick - 50);
      // the slave joins late
      if (tick >= 100)
        slaveAi.update(tick, tick - 50);
    }
    // One model-state update of the slave at 200 gives the master's animation, initial tick and
    // frame 1, even though the slave missed every tick before 100.
    slave.getModelState().update(200, 150);
    AnimationState mine = slave.getModelState().getAnimationState();
    AnimationState its = master.getModelState().getAnimationState();
    assertSame(model.getAnimation("0"), mine.getAnimation());
    assertEquals(150, its.initialTick);
    assertEquals(its.initialTick, mine.initialTick);
    assertEquals(1, mine.getCurrentFrame());
  }
}
