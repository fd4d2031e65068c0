package com.quavivex.util;

import java.io.EOFException;
import java.io.PrintStream;
import java.io.StreamCorruptedException;
import java.io.StreamTokenizer;

/**
 * Every call is delegated to content: OrderedDict for maps, DictionaryVector for vectors,
 * StringValue for strings. readFrom replaces content.
 */
public class MapNode implements ConfigDocument {
    private static final char QUOTE_CHAR = '"';
    private static final String PATH_SEPARATOR = ".";

    protected Value content;

    public MapNode() {
        content = new OrderedDict();
    }

    /**
     * The int is only the capacity of an empty vector node.
     */
    public MapNode(int size) {
        content = new DictionaryVector(size);
    }

    /**
     * readFrom creates children with null content and fills them from input, hence the null checks
     * in isList, isMap and isString.
     */
    private MapNode(Value content) {
        this.content = content;
    }

    public MapNode(String content) {
        this.content = new StringValue(content);
    }

    /**
     * Clear/remove all content of this MapNode.
     */
    public void clear() {
        content.clear();
    }

    /**
     * Copies the MapNode.
     * 
     * @return a copy of this object.
     */
    public ConfigDocument copy() {
        // Wraps content.copy() in a new node; for vectors, each element is copied too.
        return new MapNode(content.copy());
    }

    /**
     * Merges the content of this MapNode into another destination.
     * 
     * @param destination
     */
    public void mergeInto(ConfigDocument destination) {
        content.mergeInto(destination);
    }

    /**
     * Copy all values of this MapNode into another destination.
     * Missing values are copied too, existing values are replaced by value
     * copied from this MapNode.
     * 
     * @param destination
     */
    public void copyChangesInto(ConfigDocument destination) {
        content.copyChangesInto(destination);
    }

    /**
     * Removes the specified entry by index.
     * 
     * @param index
     *            the index of the specified entry.
     */
    public void removeAt(int index) {
        content.removeAt(index);
    }

    /**
     * Returns Index of value for specified key.
     * 
     * @param key
     *            key to look for
     */
    public int indexOfKey(String key) {
        return content.indexOfKey(key);
    }

    public void removePath(String path) {
        removeAtPath(path, PATH_SEPARATOR);
    }

    /**
     * Removes the specified entry by key.
     * 
     * @param path
     *            the path to the specified entry.
     * @param separator
     *            the separator string between attributes.
     */
    public void removeAtPath(String path, String separator) {
        String[] ps = splitPath(path, separator);
        if (ps[1].equals("")) {
            int index = indexOfKey(ps[0]);
            if (index != -1) {
                removeAt(index);
            }
        } else {
            ConfigDocument subNode = getNode(ps[0]);
            if (subNode != null) {
                subNode.removeAtPath(ps[1], separator);
            }
        }
    }

    /**
     * Removes the specified entry by value.
     * 
     * @param node
     *            the value equals the specified entry.
     * @return the index of the specified entry or -1 if no entry was found.
     */
    public int removeElement(ConfigDocument node) {
        return content.removeElement(node);
    }

    /**
     * Map nodes compare their content against obj as given; all other nodes compare by identity.
     */
    public boolean equals(Object obj) {
        if (this.isMap()) {
            return content.equals(obj);
        }
        return super.equals(obj);
    }

    /**
     * Returns the index of the specified value.
     * 
     * @param node
     *            the specified value.
     * @return the index of the specified value.
     */
    public int indexOf(Object node) {
        return content.indexOf(node);
    }

    /**
     * Returns the value as string of element specified by index.
     * 
     * @param index
     *            the index of the requested element.
     * @return the element specified by index.
     */
    public String getStringAt(int index) {
        return content.getStringAt(index);
    }

    public String keyAt(int index) {
        return content.keyAt(index);
    }

    public ConfigDocument getNodeAt(int index) {
        return content.getElementAt(index);
    }

    /**
     * Returns the element specified by key.
     * 
     * @param key
     *            the key specifies the requested element.
     * @return the element specified by key.Valid key: "section1".
     */
    public ConfigDocument getNode(String key) {
        return content.getValue(key);
    }

    /**
     * Returns the element specified by path.
     * 
     * @param path
     *            the path specifies the requested element. Path with separator
     *            ".", valid path: "section1.section1a.key1".
     * @return the element specified by path.
     */
    public ConfigDocument getNodeAtPath(String path) {
        return getNodeAtPath(path, PATH_SEPARATOR);
    }

    /**
     * Returns the element specified by path, separated by a specified
     * separator.
     * 
     * @param path
     *            the path specifies the requested element. Path with separator
     *            separator, valid path: "section1:section1a:key1" with separator ":"
     * @param separator
     *            the specified separator.
     * @return the element specified by path.
     */
    public ConfigDocument getNodeAtPath(String path, String separator) {
        // Descends one level per call, splitting at the first separator. "a.b.c" looks up "a",
        // then "b.c" inside it. A missing step yields null.
        String[] ps = splitPath(path, separator);
        String prefix = ps[0];
        String subPath = ps[1];

        if (subPath.equals("")) {
            return getNode(prefix);
        }

        ConfigDocument subNode = getNode(prefix);
        if (subNode != null) {
            return subNode.getNodeAtPath(subPath, separator);
        }

        return null;
    }

    /**
     * Returns true if the specified key exists.
     * 
     * @param key
     *            the specified key.
     * @return true if the key exists.
     */
    public boolean hasKey(String key) {
        return content.containsKey(key);
    }

    public boolean contains(Object node) {
        return content.contains(node);
    }

    public void insertAt(int index, ConfigDocument node) {
        content.insertAt(index, node);
    }

    public void insertNodeAt(String key, int index, ConfigDocument node) {
        content.insertAt(key, index, node);
    }

    public boolean isList() {
        return content != null && content.isVector();
    }

    public boolean isMap() {
        return content != null && content.isDict();
    }

    public boolean isString() {
        return content != null && content.isString();
    }

    public void printTo(PrintStream p) {
        printTo(p, "");
    }

    public void printTo(PrintStream p, String indent) {
        content.dump(p, indent);
    }

    public String asString() {
        return content.toText();
    }

    public void readFrom(Parser parser) {
        // These settings are reapplied on every recursive call: line ends are ignored, '"' quotes
        // strings and '#' starts a comment.
        parser.eolIsSignificant(false);
        parser.quoteChar(QUOTE_CHAR);
        parser.commentChar('#');

        try {
            int c = parser.nextToken();
            if (StreamTokenizer.TT_EOF == c) {
                throw new EOFException();
            }
            // Map form: key = value pairs with no separator between them, until '}'. Keys may be
            // quoted or word tokens, and both carry their text in sval.
            if ('{' == c) {
                content = new OrderedDict();
                String key = null;
                ConfigDocument node = null;
                while (true) {
                    c = parser.nextToken();
                    if (StreamTokenizer.TT_EOF == c) {
                        throw new EOFException();
                    } else if (QUOTE_CHAR == c) {
                        key = parser.sval;
                    } else if (StreamTokenizer.TT_WORD == c) {
                        key = parser.sval;
                    } else if ('}' == c) {
                        break;
                    } else {
                        String strMsg = "Expected a key. Character " + (char) c + " in line " + parser.lineno();
                        throw new StreamCorruptedException(strMsg);
                    }
                    c = parser.nextToken();
                    if (StreamTokenizer.TT_EOF == c) {
                        throw new EOFException();
                    } else if ('=' != c) {
                        String strMsg = "Expected \"=\" Invalid Character " + (char) c + " in line " + parser.lineno();
                        throw new StreamCorruptedException(strMsg);
                    }
                    // The child starts without content and reads its own value recursively before
                    // being stored under the key.
                    node = new MapNode((Value) null);
                    node.readFrom(parser);
                    putNode(key, node);
                }
            } else if ('[' == c) {
                // "[]" gives an empty vector. Otherwise the peeked token is pushed back so the
                // first element reads it.
                content = new DictionaryVector(0);
                c = parser.nextToken();

                if (StreamTokenizer.TT_EOF == c) {
                    throw new EOFException();
                } else if (']' == c) {
                    return;
                } else {
                    parser.pushBack();
                }

                ConfigDocument node;
                do {
                    node = new MapNode((Value) null);
                    node.readFrom(parser);
                    setNodeAt(-1, node);

                    // A ',' between elements is consumed; any other token but ']' is pushed back
                    // and starts the next element, so the ',' is not required between elements.
                    c = parser.nextToken();
                    if (StreamTokenizer.TT_EOF == c) {
                        throw new EOFException();
                    }
                    if (',' == c) {
                        continue;
                    } else if (']' != c) {
                        parser.pushBack();
                    }
                } while (']' != c);
            } else if (QUOTE_CHAR == c) {
                // Quoted scalar. Any other token leaves content unchanged, which is null for a
                // child node.
                content = new StringValue(parser.sval);
            }
        } catch (EOFException ex) {
            // end of input stops reading silently
            return;
        } catch (Throwable ex) {
            // Reached by StreamCorruptedException for a missing key or '=' and by any other
            // failure. Only the message survives into the Error. End of input instead returns
            // quietly, keeping what was read so far.
            System.err.println("content read failed: " + content);
            throw new Error(ex.getMessage());
        }
    }

    public void insertStringAt(int index, String value) {
        content.insertStringAt(index, value);
    }

    public void setValue(String value) {
        content.setValue(value);
    }

    public void setNodeAt(int index, ConfigDocument node) {
        content.setElementAt(index, node);
    }

    public void setValueAt(int index, String value) {
        // An out-of-range index appends a new string node. An existing node keeps its identity and
        // only its value changes.
        if (index < 0 || index > (size() - 1)) {
            setNodeAt(index, new MapNode(value));
        } else {
            getNodeAt(index).setValue(value);
        }
    }

    public void putNode(String key, ConfigDocument node) {
        content.put(key, node);
    }

    public void putString(String key, String value) {
        // An existing key keeps its node, whose value is replaced; a missing key gets a new string
        // node.
        if (!hasKey(key)) {
            putNode(key, new MapNode(value));
        } else {
            getNode(key).setValue(value);
        }
    }

    public void putNodeAtPath(String path, ConfigDocument element) {
        putNodeAtPath(path, PATH_SEPARATOR, element);
    }

    public void putStringAtPath(String path, String value) {
        putStringAtPath(path, PATH_SEPARATOR, value);
    }

    public void putNodeAtPath(String path, String separator, ConfigDocument node) {
        String[] ps = splitPath(path, separator);
        String prefix = ps[0];
        String subPath = ps[1];

        // Missing intermediate nodes are created as empty maps and stored before descending, so
        // "a.b.c" creates "a" and "b" as needed.
        if (subPath.equals("")) {
            putNode(prefix, node);
        } else {
            ConfigDocument subNode = getNode(prefix);
            if (subNode == null) {
                subNode = new MapNode();
                putNode(prefix, subNode);
            }
            subNode.putNodeAtPath(subPath, separator, node);
        }
    }

    public void putStringAtPath(String path, String separator, String value) {
        String[] ps = splitPath(path, separator);
        String prefix = ps[0];
        String subPath = ps[1];

        // Same descent as putNodeAtPath, ending in putString on the last segment.
        if (subPath.equals("")) {
            putString(prefix, value);
        } else {
            ConfigDocument subNode = getNode(prefix);
            if (subNode == null) {
                subNode = new MapNode();
                putNode(prefix, subNode);
            }
            subNode.putStringAtPath(subPath, separator, value);
        }
    }

    public int size() {
        return content.size();
    }

    /**
     * Resolves a path into prefix and postfix.
     * 
     * @param path
     * @param separator
     * @return The resolved path as array of 2 elements.
     */
    private static String[] splitPath(String path, String separator) {
        // Splits at the first separator only. "a.b.c" gives {"a","b.c"}, and "a." gives {"a",""}.
        // A path without a separator, or one starting with it, stays whole as {path,""}.
        String[] ps = new String[2];

        int pathIndex = 0, i = 0;
        if ((i = path.indexOf(separator)) > 0) {
            pathIndex = i;
        }

        if (pathIndex <= 0) {
            ps[0] = path;
            ps[1] = "";
        } else {
            ps[0] = path.substring(0, pathIndex);
            ps[1] = path.substring(pathIndex + 1, path.length());
        }

        return ps;
    }

    public String toString() {
        return content.toString();
    }

}
