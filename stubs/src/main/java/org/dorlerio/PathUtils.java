// Stand-in for the org.dorlerio framework's path helpers (the framework can't be had).
package org.dorlerio;

public class PathUtils {
    private PathUtils() {
    }

    public static String separatorsToUnix(String path) {
        return path.replace('\\', '/');
    }
}
