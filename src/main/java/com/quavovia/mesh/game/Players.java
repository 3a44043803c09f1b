/*
 * Maps player ids to display names and returns "anon" for unknown ids; adding an id again replaces
 * its name.
 */
package com.quavovia.mesh.game;

import java.util.HashMap;

public class Players {
  private HashMap<String, String> names = new HashMap<String, String>();

  public void clear() {
    names.clear();
  }

  public void addName(String id, String name) {
    names.put(id, name);
  }

  public String name(String id) {
    String s = names.get(id);
    return s == null ? "anon" : s;
  }
}
