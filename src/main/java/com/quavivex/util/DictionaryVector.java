/*
 * A list of ConfigDocument elements held in a Vector, with an optional keyIndex from key strings
 * to positions that indexOf and removeElement use instead of scanning. keyOf gives a key only for
 * String objects, and rehashFrom discards the whole index when any element from the given position
 * on has no key. Inserts, sets and removals rewrite the index so stored positions keep matching
 * element positions. mergeInto and copyChangesInto walk the elements into another list-type
 * document.
 */
package com.quavivex.util;

import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

public class DictionaryVector extends Value {
    private static final String ID_FIELD = "id";
    /**
     * Key string to Integer position; null means no index, and lookups scan the elements.
     */
    private Hashtable keyIndex;
    private Vector elements;

    public DictionaryVector(int size) {
        if (size == 0) {
            elements = new Vector();
        } else {
            elements = new Vector(size);
        }
    }

    public void clear() {
        elements.removeAllElements();
        // The index is dropped together with the elements so no stale positions remain.
        keyIndex = null;
    }

    public Value copy() {
        // Each setElementAt call with index equal to the current size falls into the append
        // branch, so the copy is filled in order with deep copies.
        DictionaryVector v = new DictionaryVector(this.size());
        for (int i = 0; i < this.size(); i++) {
            v.setElementAt(i, this.getElementAt(i).copy());
        }
        return v;
    }

    public void mergeInto(ConfigDocument dest) {
        if (!dest.isList()) {
            throw new DictError(this.getClass() + ".mergeInto: dest is not a vector!");
        }
        for (int i = 0; i < elements.size(); i++) {
            ConfigDocument e = getElementAt(i);
            // Elements that dest already has, found by dest.indexOf, are merged into the match.
            // The rest are appended as copies.
            int index = dest.indexOf(e);
            if (index != -1) {
                // A match found by dest.indexOf receives this element merged into it;
                // setNodeAt(-1, ...) appends because -1 is out of range.
                e.mergeInto(dest.getNodeAt(index));
            } else {
                dest.setNodeAt(-1, e.copy());
            }
        }
    }

    public void copyChangesInto(ConfigDocument dest) {
        if (!dest.isList()) {
            throw new DictError(this.getClass() + ".copyChangesInto: dest is not a vector!");
        }
        for (int i = 0; i < elements.size(); i++) {
            ConfigDocument e = (ConfigDocument) elements.elementAt(i);
            // Positional sync: element i updates dest's i-th node when it exists, otherwise a copy
            // is appended.
            if (dest.size() > i) {
                e.copyChangesInto(dest.getNodeAt(i));
            } else {
                dest.setNodeAt(-1, e.copy());
            }
        }
        // clean up dest
        while (dest.size() > this.size()) {
            // Removes from the end until dest has exactly this.size() elements; e.g. this 2 and
            // dest 4 gives two removals.
            dest.removeAt(dest.size() - 1);
        }
    }

    public void removeAt(int index) {
        // The key is read before removal, because afterwards elementAt(index) would return the
        // following element.
        if (keyIndex != null) {
            Object key = keyOf(elements.elementAt(index));
            keyIndex.remove(key.toString());
        }
        if (elements.size() > index) {
            elements.remove(index);
        }
        // fix hashes!
        if (keyIndex != null) {
            // Elements after index have moved down by one, so their positions are rewritten from
            // index on.
            rehashFrom(index);
        }
    }

    public int removeElement(ConfigDocument node) {
        if (keyIndex != null) {
            Object key = keyOf(node);
            if (key != null) {
                Integer index = (Integer) keyIndex.get(key.toString());
                if (index != null) {
                    elements.remove(index.intValue());
                    keyIndex.remove(key.toString());
                    // fix hashes!
                    rehashFrom(index.intValue());
                    return index.intValue();
                }
            }
            // With an index present, a node without a key or with an unknown key reports -1
            // without scanning.
            return -1;
        }

        int index = indexOf(node);
        if (index != -1) {
            elements.remove(index);
            return index;
        }
        return -1;
    }

    public int indexOf(Object node) {
        if (keyIndex != null) {
            Object key = keyOf(node);
            if (key != null) {
                Integer index = (Integer) keyIndex.get(key.toString());
                if (index != null) {
                    return index.intValue();
                }
            }
            return -1;
        }
        for (int i = 0; i < elements.size(); i++) {
            ConfigDocument e = (ConfigDocument) elements.elementAt(i);
            // Map elements are compared with equals; MapNode.equals delegates to its content when
            // that content is a map.
            if (e.isMap()) {
                if (e.equals(node)) {
                    return i;
                }
            } else if (e.isList()) {
                // check if child has an "id"-child
                ConfigDocument idNode = e.getNode(ID_FIELD);
                // A list element with an "id" child matches when that child equals node.
                if (idNode != null) {
                    if (idNode.equals(node)) {
                        return i;
                    }
                } else {
                    // without "id" compare nodes "completely"
                    if (elements.elementAt(i).equals(node)) {
                        return i;
                    }
                }
            } else {
                // non-node childs: compare nodes "completely"
                if (elements.elementAt(i).equals(node)) {
                    return i;
                }
            }
        }
        return -1;
    }

    public ConfigDocument getElementAt(int index) {
        return (ConfigDocument) elements.elementAt(index);
    }

    public String getStringAt(int index) {
        return getElementAt(index).toString();
    }

    public boolean contains(Object node) {
        return indexOf(node) != -1;
    }

    public void insertAt(int index, ConfigDocument node) {
        // Any index below 0 or at least size appends; e.g. size 3 with index 5 or -1 puts the node
        // last.
        if (index < 0 || index > (elements.size() - 1)) {
            elements.addElement(node);
            rehashFrom(elements.size() - 1);
        } else {
            elements.insertElementAt(node, index);
            rehashFrom(index);
        }
    }

    public void insertStringAt(int index, String value) {
        insertAt(index, new MapNode(value));
    }

    public boolean isVector() {
        return true;
    }

    public void dump(PrintStream p, String indent) {
        // Prints one element per line, indented two spaces past indent and separated by commas,
        // with the closing bracket at indent and no trailing newline.
        p.println("[");
        if (elements.size() > 0) {
            p.print(indent + "  ");
            ConfigDocument q = (ConfigDocument) elements.elementAt(0);
            q.printTo(p, indent + "  ");
            for (int i = 1; i < elements.size(); i++) {
                p.println(",");
                p.print(indent + "  ");
                q = (ConfigDocument) elements.elementAt(i);
                q.printTo(p, indent + "  ");
            }
        }
        p.println();
        p.print(indent + "]");
    }

    public String toText() {
        return toString();
    }

    public void setElementAt(int index, ConfigDocument node) {
        if (index < 0 || index > (elements.size() - 1)) {
            elements.addElement(node);
            rehashFrom(elements.size() - 1);
        } else {
            // On replacement the index entry is moved from the old key to the new one when both
            // exist; if either is missing the whole index is dropped.
            if (keyIndex != null) {
                Object oldKey = keyOf(elements.elementAt(index));
                if (oldKey != null) {
                    Object newKey = keyOf(node);
                    if (newKey != null) {
                        keyIndex.remove(oldKey.toString());
                        keyIndex.put(newKey.toString(), new Integer(index));
                    } else {
                        System.out.println("ATTENTION: XDictionaryVector.setValueByIndex(" + index + ") set hashes to null " + node);
                        keyIndex = null;
                    }
                } else {
                    System.out.println("ATTENTION: XDictionaryVector.setValueByIndex(" + index + ") set hashes to null " + node);
                    keyIndex = null;
                }
            }
            elements.set(index, node);
        }
    }

    public int size() {
        return elements.size();
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append('[');
        if (elements.size() > 0) {
            ConfigDocument q = (ConfigDocument) elements.elementAt(0);
            // Elements are joined by a space and a comma, so two elements a and b give "[a ,b]".
            s.append(q.asString());
            for (int i = 1; i < elements.size(); i++) {
                s.append(' ');
                s.append(',');
                q = (ConfigDocument) elements.elementAt(i);
                s.append(q.asString());
            }
        }
        s.append(']');
        return s.toString();
    }

    private void rehashFrom(int index) {
        // Rewrites positions from index to the end; the index is created lazily, sized to the
        // element count, and a keyless element drops it and stops.
        for (int i = index; i < elements.size(); i++) {
            Object key = keyOf(elements.elementAt(i));
            if (key == null) {
                // one element without key destroys complete HashIndex!
                keyIndex = null;
                return;
            }

            if (keyIndex == null) {
                keyIndex = new Hashtable(elements.size());
            }
            keyIndex.put(key.toString(), new Integer(i));
        }
    }

    private Object keyOf(Object nodeObj) {
        // Only a String has a key, which is the string itself.
        if (nodeObj instanceof String) {
            return nodeObj;
        }
        return null;
    }

}
