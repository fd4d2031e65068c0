/*
 * Hands out a fresh MapNode per call: map-backed for getRoot and getChild, string-backed for
 * addChild, list-backed for getChildAt.
 */
package com.quavivex.util;

public class DefaultNodeFactory implements Container {
  public ConfigDocument getRoot() {
    return new MapNode();
  }

  public ConfigDocument getChild(String name) {
    return new MapNode();
  }

  public ConfigDocument addChild(String name) {
    return new MapNode(name);
  }

  public ConfigDocument getChildAt(int index) {
    return new MapNode(index);
  }
}
