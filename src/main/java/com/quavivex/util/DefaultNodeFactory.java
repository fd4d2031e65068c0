package com.quavivex.util;

/**
 * Each call builds a new, unattached node; nothing is stored or looked up.
 */
public class DefaultNodeFactory implements Container {
  public ConfigDocument getRoot() {
    return new MapNode();
  }

  public ConfigDocument getChild(String index) {
    return new MapNode();
  }

  public ConfigDocument addChild(String index) {
    return new MapNode(index);
  }

  public ConfigDocument getChildAt(int index) {
    return new MapNode(index);
  }
}
