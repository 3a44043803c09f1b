/*
 * Keeps game units both in an ordered libGDX Array, used for hit tests and drawing, and in a map
 * keyed by id for lookup. add, remove and clear change both together while holding the array's
 * monitor. Unit costs are kept separately by type, and 10 is the fallback.
 */
package com.quavovia.mesh.game;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;

import java.util.HashMap;

public class Units {
  private Array<GdxGame.Unit> units = new Array<GdxGame.Unit>();
  private HashMap<String, GdxGame.Unit> map = new HashMap<String, GdxGame.Unit>();
  private HashMap<String, Long> cost = new HashMap<String, Long>();

  /**
   * Returns the live array itself, so callers that iterate it should hold the same monitor.
   */
  public Array<GdxGame.Unit> all() {
    return units;
  }

  public GdxGame.Unit get(String id) {
    synchronized (units) {
      return map.get(id);
    }
  }

  /**
   * Each unit gets a 100x100 box centred on it. The first unit in insertion order whose box
   * contains pos is returned, or null if there is none.
   */
  public GdxGame.Unit at(Vector2 pos) {
    Rectangle r = new Rectangle();

    synchronized (units) {
      for (GdxGame.Unit u : units) {
        r.set(u.x - 50, u.y - 50, 100f, 100f);

        if (r.contains(pos)) {
          return u;
        }
      }
    }

    return null;
  }

  public void clear() {
    synchronized (units) {
      units.clear();
      map.clear();
    }
  }

  public void add(GdxGame.Unit u) {
    synchronized (units) {
      units.add(u);
      map.put(u.id, u);
    }
  }

  public void remove(String id) {
    synchronized (units) {
      // get takes the same monitor again; Java locks are reentrant, so this does not block.
      GdxGame.Unit u = get(id);

      if (u != null) {
        units.removeValue(u, true);
        map.remove(id);
      }
    }
  }

  public void addCost(String type, long val) {
    cost.put(type, val);
  }

  public long cost(String type) {
    // Types never given a cost fall back to 10.
    return cost.containsKey(type) ? cost.get(type) : 10L;
  }

  public void draw(SpriteBatch batch, float delta) {
    synchronized (units) {
      for (GdxGame.Unit u : units) {
        u.draw(batch, delta);
      }
    }
  }
}
