/*
 * Declares how to reach ConfigDocument nodes: the root, children by name and children by index.
 */
package com.quavivex.util;

public interface Container
{
    ConfigDocument getRoot();
    ConfigDocument getChild(String name);
    ConfigDocument addChild(String name);
    ConfigDocument getChildAt(int index);
}
