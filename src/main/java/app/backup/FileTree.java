/*
 * Holds two in-memory indexes that callers fill and query, directly through the public fields or
 * through these wrappers. One is a map from a key to its list of child strings; the other maps a
 * name to a path, paired with a set of registered paths.
 */
package app.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class FileTree {
    public HashMap<String, String> pathToName = new HashMap<String, String>();
    public HashMap<String, ArrayList<String>> childrenByKey = new HashMap<String, ArrayList<String>>();
    public Set<String> pathSet = new HashSet<String>();

    public void putChildren(String key, ArrayList<String> children) {
        childrenByKey.put(key, children);
    }

    public void replaceChildren(String key, ArrayList<String> children) {
        childrenByKey.put(key, children);
    }

    /**
     * The arguments come as path then name, but the map is keyed by name. Registering a name again
     * replaces its path, while the earlier path stays in pathSet.
     */
    public void registerPath(String path, String name) {
        pathToName.put(name, path);
        pathSet.add(path);
    }

    public void clearChildren() {
        childrenByKey.clear();
    }

    public void clearPaths() {
        pathToName.clear();
        pathSet.clear();
    }

    public boolean hasChildren(String key) {
        return childrenByKey.containsKey(key);
    }

    public boolean hasPath(String name) {
        return pathToName.containsKey(name);
    }

    public ArrayList<String> getChildren(String key) {
        return childrenByKey.get(key);
    }

    public Set<String> getPathSet() {
        return pathSet;
    }

    /**
     * Counts keys, not the children inside the lists.
     */
    public int childCount() {
        return childrenByKey.size();
    }

    public Set<String> getChildKeys() {
        return childrenByKey.keySet();
    }

    public ArrayList<String> getChildList(String key) {
        return childrenByKey.get(key);
    }

    public String getPath(String name) {
        return pathToName.get(name);
    }

    public void removeChildren(String key) {
        childrenByKey.remove(key);
    }
}
