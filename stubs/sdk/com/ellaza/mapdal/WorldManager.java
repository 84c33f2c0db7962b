// Stand-in for the maker's map engine (com.ellaza.mapdal): the engine's world data (map tiles,
// regions). Nothing of the engine is rebuilt; init only requires NativeEnv.init first.
package com.ellaza.mapdal;

public class WorldManager {

    private static final WorldManager INSTANCE = new WorldManager();

    public static WorldManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        if (!NativeEnv.isInitialized()) {
            throw new IllegalStateException("NativeEnv.init must be called first");
        }
    }
}
