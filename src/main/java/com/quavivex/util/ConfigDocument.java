/*
 * Declares the operations of a configuration dictionary node: kind tests, look-ups by key, index
 * or separated path, changes, and printing and reading. Value's mergeInto and copyChangesInto take
 * a ConfigDocument as their destination, so one node's content is written into another node
 * through this interface.
 */
package com.quavivex.util;

import java.io.PrintStream;

/**
 * A node of the configuration dictionary: a map, a vector or a string. MapNode implements it.
 */
public interface ConfigDocument
{
    void clear();
    ConfigDocument copy();
    void mergeInto(ConfigDocument destination);
    void copyChangesInto(ConfigDocument destination);

    int size();
    boolean isList();
    boolean isMap();
    boolean isString();

    ConfigDocument getNode(String key);
    ConfigDocument getNodeAt(int index);
    ConfigDocument getNodeAtPath(String path);
    ConfigDocument getNodeAtPath(String path, String separator);
    String getStringAt(int index);
    String keyAt(int index);
    int indexOfKey(String key);
    int indexOf(Object node);
    boolean hasKey(String key);
    boolean contains(Object node);

    void putNode(String key, ConfigDocument node);
    void putString(String key, String value);
    void putNodeAtPath(String path, ConfigDocument node);
    void putNodeAtPath(String path, String separator, ConfigDocument node);
    void putStringAtPath(String path, String value);
    void putStringAtPath(String path, String separator, String value);
    void setValue(String value);
    void setNodeAt(int index, ConfigDocument node);
    void setValueAt(int index, String value);
    void insertAt(int index, ConfigDocument node);
    void insertNodeAt(String key, int index, ConfigDocument node);
    void insertStringAt(int index, String value);

    void removeAt(int index);
    void removePath(String path);
    void removeAtPath(String path, String separator);
    int removeElement(ConfigDocument node);

    void printTo(PrintStream p);
    void printTo(PrintStream p, String indent);
    String asString();
    /**
     * Reads through a Parser, whose word characters are exactly the set Value.formatKey leaves
     * unquoted, so a key written bare comes back as one word token; for example "a.b-1" stays
     * bare, while "a b" is quoted.
     */
    void readFrom(Parser parser);
}
