package valrarix._engine30;

import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Loads, caches, and frees Meshes.
 *
 */
public class MeshManager {

    private HashMap<String, Mesh> meshes = new HashMap<>();

    private String lastName = null;
    private Mesh lastMesh = null;
    
    /**
     * Reads a model from file.
     * 
     * @param filename
     */
    public static MeshData readModel(String filename) throws IOException {
    	InputStream is;
    	
		// Only a missing resource falls back to the asset with ".model" appended. An IOException
		// from that fallback propagates to the caller.
		try {
			is = Assets.openResource(filename);
			
		} catch (Resources.NotFoundException nfe) {
			
			// Fall back to the file with the .model extension added.
			is = Assets.openAsset(filename + ".model");
		}
		
		// So we know when it was read in...
		Logger.info("MeshManager reading " + filename);
		
		MeshData md = Mesh.readMeshData(filename, is);

		// TODO: Make sure these are closed automatically in failure...
		
		try {
			// Errors on close are ignored because the data has already been read.
			is.close();
		} catch (IOException ioe) {}                
		
    	return md;
    }

    
    /**
     * Allows MeshData objects to be converted to Meshes
     * outside of a game asset.  Don't abuse this...
     */
    public synchronized Mesh loadFromData(MeshData md, boolean useTanSpace, Mesh reuseExisting) {
    	// Meshes are cached by md.name, which may differ from the filename that load() checks.
    	if (isLoaded(md.name))
    		return getMesh(md.name);
    	
		if (reuseExisting == null) {
			// Single-frame data becomes an InterleavedMesh, and multi-frame data becomes a Mesh.
			if (md.frameCount == 1)
				reuseExisting = new InterleavedMesh();
			else
				reuseExisting = new Mesh();
		}
		
		reuseExisting.load(md, useTanSpace);
		
        meshes.put(md.name, reuseExisting);
		return reuseExisting;
    }

    public synchronized Mesh load(String filename, boolean useTanSpace, Mesh previous) {
		
		if (isLoaded(filename)) {
			Logger.info("MeshManager: Already loaded " + filename);
			return getMesh(filename);
		}
		
		MeshData md;
		
		// Any read failure yields the placeholder triangle instead of a null mesh, cached under the
		// name that was asked for.
		try {
			md = readModel(filename);
		} catch (Exception ioe) {
			Logger.error("MeshManager: ERROR opening " + filename);
			md = createPlaceholder(filename);
		}
		
		return loadFromData(md, useTanSpace, previous);
    }
	
    
    /**
     * Create a default model to be used when we
     * can't open the real one.
     */
    private synchronized MeshData createPlaceholder(String name) {
        // A single triangle spanning 2x2 units.
        
        float [] pos = { -1,0,-1, 
                         0, 0,1,
                         1,0,-1};
        
        byte [] nor = new byte[] { 127,0,0, 
                		           127,0,0,
                		           127,0,0};
        
        float [] tex = { -1,-1, 
                          0, 1,
                          1,-1};
        
        // The second triangle swaps two indices, which reverses its winding so that one copy faces
        // each way.
        short [] ind = { 0,1,2,
                         1,0,2};
    
        MeshData md = new MeshData(pos, nor, null, null, null, tex, null, ind, 1);
        md.name = name;
        
        return md;
    }
    
    // TODO: Make unload on individual models work?  Delay unloads until more memory is needed?
    // Or, constantly monitor memory and unload whatever we haven't used in a while?
    
    public synchronized void unloadAll() {
    	Logger.info("MeshManager unloading all meshes");
    	
    	Iterator<String> keys = meshes.keySet().iterator();
    	while (keys.hasNext()) {
    		String filename = keys.next();
    		Mesh m = meshes.get(filename);
    		m.unload();
    	}
    	
        meshes.clear();
        
        // Cleared so that getMesh cannot return an unloaded mesh through its shortcut.
        lastName = null;
        lastMesh = null;
    }
    
    /**
     * Whether a Mesh is loaded under the given name.
     * 
     * @param filename
     */
    public boolean isLoaded(String filename) {
    	return meshes.containsKey(filename);
    }
    
    /**
     * Loads a Mesh from the given file.
     * 
     * @param filename  Falls back to adding ".model" if not found.
     */
    public synchronized Mesh loadMesh(String filename) {
        return load(filename, false, null);
    }
    
    
    /**
     * Get a mesh that's already been loaded.
     * If it's not found, we'll attempt to load it.
     * 
     * @param name  Name of model
     */
    public Mesh getMesh(String name) {
        
    	// Compares references, so only the same String object takes this shortcut. Equal strings
    	// go through the map instead.
    	if (name == lastName)
    		return lastMesh;
    	
        Mesh mesh = meshes.get(name);
        
        if (mesh == null) {
            Logger.info("MeshManager: Couldn't find " + name + ", attempting to load...");
            
            loadMesh(name);
            mesh = meshes.get(name);
        }
        
        // A null result is remembered as well.
        lastName = name;
        lastMesh = mesh;
        
        return mesh;
    }
}
