/*
 * Keeps shader programs by name. createShader reads both sources through Assets.openResource,
 * builds an AttribBinder from the texts and stores it, and getShader looks it up.
 */
package valrarix._engine30;

import java.util.HashMap;
import java.util.Scanner;

/**
 * Shader programs by name, built from GLSL sources that are raw resources.
 */
public class ShaderManager {
    /**
     * A second createShader with the same name replaces the first; getShader gives null for a name
     * never built.
     */
    private final HashMap<String, AttribBinder> shaders = new HashMap<>();

    public void createShader(String name, String vertexSource, String pixelSource) {
        Logger.info("ShaderManager building " + name + " from " + vertexSource + ", " + pixelSource);
        shaders.put(name, new AttribBinder(readSource(vertexSource), readSource(pixelSource)));
    }

    public AttribBinder getShader(String name) {
        return shaders.get(name);
    }

    private static String readSource(String name) {
        try (Scanner scanner = new Scanner(Assets.openResource(name), "UTF-8")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // resource as one token; an empty resource makes next() throw NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
