/*
 * Holds a model's vertex attributes as flat arrays, with positions, normals and tangents repeated
 * for each animation frame and texture coordinates, colors and bone data stored once and reused by
 * every frame. generateTangents fills the tangent array by summing per-triangle directions through
 * accumulateTangents, then orthogonalizing and packing each vertex through packTangent.
 * getInterleaved flattens everything into one float array, one record per vertex per frame, and
 * caches it.
 */
package valrarix._engine30;

import java.util.LinkedHashMap;

/**
 * A read-in model file, to be loaded into a mesh.
 *
 */
public class MeshData {

	public String name;
	
    public final float[] positions;
    public final byte[] normals;
    public final float[] texCoords;
    public final short[] indices;
    public final byte[] colors;
    public byte[] tangents;  // Created on-demand if used
    
    public byte[] boneIndices;  // Sets of 4 bone indices, one set per vertex.
    public byte[] boneWeights;  // Each byte is a percentage (0=0%, 255=100%).  Sets of 4, one per vertex.
    
    public final int frameCount;
    
    public LinkedHashMap<String, Tag> extras;
       
    /**
     * Keeps the given array references as they are, so later changes to those arrays show through.
     */
    public MeshData(float[] positions, byte[] normals, byte[] tangents, byte[] boneIndices, byte[] boneWeights,
    		float[] texCoords, byte[] colors, short[] indices, int frames) {

        this.positions = positions;
        this.normals = normals;
        this.tangents = tangents;
        this.boneIndices = boneIndices;
        this.boneWeights = boneWeights;
        this.texCoords = texCoords;
        this.colors = colors;
        this.indices = indices;
        this.frameCount = frames;
    }


    /**
     * Scratch vectors used while generating tangent space information.
     */
    
    private static final Vector3 scratchA = new Vector3();
    private static final Vector3 scratchB = new Vector3();
    
	/**
	 * Makes the summed tangent perpendicular to the normal by subtracting the normal scaled by
	 * their dot product, then sets a fourth component of 1 or -1 by whether the cross of normal
	 * and tangent points along the summed bitangent. Components are scaled by 127 into signed
	 * bytes, so 1.0 becomes 127 and -0.5 becomes -63.
	 */
	private static void packTangent(byte [] tangents, float[] tan, float[] biTan, byte [] norms, int tangOffset, int vertIndex) {
		int normOffset = vertIndex * 3;
		
		// Pass in already allocated objects so we don't create more on each call.
		scratchA.set(norms[normOffset], norms[normOffset + 1], norms[normOffset + 2]);
		scratchA.normalize();
		scratchB.set(tan[normOffset], tan[normOffset + 1], tan[normOffset + 2]);
		
		// Gram-Schmidt orthogonalize 
	    float dp = scratchA.dot(scratchB);
	    scratchA.scale(dp);
	    
	    scratchB.subtract(scratchA);
	    scratchB.normalize();
	    
	    // Calculate handedness
	    
	    scratchA.set(norms[normOffset], norms[normOffset+1], norms[normOffset+2]);
	    scratchA.normalize();
	    Vector3.cross(scratchA, scratchA, scratchB);
	    dp = scratchA.dot(biTan[normOffset], biTan[normOffset+1], biTan[normOffset+2]);  // It's < 0 when they're pointing away...
	    
	    float w = 1;
	    if (dp < 0)
	    	w = -1;

	    // Pack into a byte range, losing some precision.
	    tangOffset *= 4;
	    
	    tangents[tangOffset + 0] = (byte) (scratchB.x * 127);
	    tangents[tangOffset + 1] = (byte) (scratchB.y * 127);
	    tangents[tangOffset + 2] = (byte) (scratchB.z * 127);
	    tangents[tangOffset + 3] = (byte) (w * 127);

	}
    
    /**
     * Solves, from a triangle's two edge vectors and UV deltas, the directions in which texture s
     * and t grow, then adds the result to all three corners so shared vertices sum their
     * triangles. Example: s1=1, t1=0, s2=0, t2=1 give r=1, so the tangent equals the first edge
     * and the bitangent the second.
     */
    private static void accumulateTangents(float[] tan, float[] biTan, float[] pos, float[] texCoords, int tanOffset, int posOffset, int ind0, int ind1, int ind2) {
		float x1 = pos[ind1*3 + posOffset + 0] - pos[ind0*3 + posOffset + 0];
		float x2 = pos[ind2*3 + posOffset + 0] - pos[ind0*3 + posOffset + 0];
		float y1 = pos[ind1*3 + posOffset + 1] - pos[ind0*3 + posOffset + 1];
		float y2 = pos[ind2*3 + posOffset + 1] - pos[ind0*3 + posOffset + 1];
		float z1 = pos[ind1*3 + posOffset + 2] - pos[ind0*3 + posOffset + 2];
		float z2 = pos[ind2*3 + posOffset + 2] - pos[ind0*3 + posOffset + 2];
		
		float s1 = texCoords[ind1*2 + 0] - texCoords[ind0*2 + 0];
		float s2 = texCoords[ind2*2 + 0] - texCoords[ind0*2 + 0];
		float t1 = texCoords[ind1*2 + 1] - texCoords[ind0*2 + 1];
		float t2 = texCoords[ind2*2 + 1] - texCoords[ind0*2 + 1];
		
		float r = s1 * t2 - s2 * t1;
		float tanX=0;
		float tanY=0;
		float tanZ=0;
		
		float btX=0;
		float btY=0;
		float btZ=0;
		
		// A zero determinant, as when all three UVs coincide, adds zeros instead of dividing by
		// zero.
		if (r != 0) {
			r = 1.0f / r;
	
			tanX = ((t2 * x1 - t1 * x2) * r);
			tanY = ((t2 * y1 - t1 * y2) * r);
			tanZ = ((t2 * z1 - t1 * z2) * r);
	
			btX = ((s1 * x2 - s2 * x1) * r);
			btY = ((s1 * y2 - s2 * y1) * r);
			btZ = ((s1 * z2 - s2 * z1) * r);
		}

		// Accumulate the sums on all three vertices of the triangle
		tan[ind0*3 + tanOffset + 0] += tanX;
		tan[ind0*3 + tanOffset + 1] += tanY;
		tan[ind0*3 + tanOffset + 2] += tanZ;

		tan[ind1*3 + tanOffset + 0] += tanX;
		tan[ind1*3 + tanOffset + 1] += tanY;
		tan[ind1*3 + tanOffset + 2] += tanZ;

		tan[ind2*3 + tanOffset + 0] += tanX;
		tan[ind2*3 + tanOffset + 1] += tanY;
		tan[ind2*3 + tanOffset + 2] += tanZ;
		
		biTan[ind0*3 + tanOffset + 0] += btX;
		biTan[ind0*3 + tanOffset + 1] += btY;
		biTan[ind0*3 + tanOffset + 2] += btZ;

		biTan[ind1*3 + tanOffset + 0] += btX;
		biTan[ind1*3 + tanOffset + 1] += btY;
		biTan[ind1*3 + tanOffset + 2] += btZ;

		biTan[ind2*3 + tanOffset + 0] += btX;
		biTan[ind2*3 + tanOffset + 1] += btY;
		biTan[ind2*3 + tanOffset + 2] += btZ;
		
	}
    
    /**
     * Calculate missing tangent info from positions, texture
     * coordinates and normals.
     */
	public void generateTangents() {
		int vertexCount = getVertexCount();
		// Needs positions, normals, texture coordinates and indices; indices left over after the
		// last full triangle are dropped by the integer division.
		int triCount = indices.length / 3;
		
		float [] tan = new float[vertexCount * 3];
		float [] biTan = new float[vertexCount * 3];
				
		tangents = new byte[vertexCount * 4 * frameCount];
		
		for (int a=0; a<frameCount;a++) {
			
			// TODO: Should this result be shared by all frames? Averaged?
			for (int i=0; i<triCount;i++) {
				
				int tri = i * 3;
				// Frame a's positions start a * 3 * vertexCount floats in, while indices and
				// texture coordinates are the same for every frame.
				int posOffset = a * 3 * vertexCount;
				
				accumulateTangents(tan, biTan, positions, texCoords, 0, posOffset,
						indices[tri], indices[tri+1], indices[tri+2]);
				
			}
			
			int tangOffset = a * vertexCount;
			
			for (int i=0; i<vertexCount; i++) {
				packTangent(tangents, tan, biTan, normals, tangOffset + i, i);
			}
		}
	}
    
	// Convert our data to a flat float[]
	private float[] interleaved;
    
    private boolean cachedWithNormals;

    private void buildInterleaved(boolean withNormals) {
        // Sizes the array to exactly what the loop writes: positions, normals and tangents already
        // span every frame, while the once-stored per-vertex arrays are multiplied by frameCount.
        int len = positions.length;
        // Texcoords, colors and bone data are counted once per frame because they are written again
        // for each frame.
        len += texCoords.length * frameCount;
        
        if (withNormals)
        	len += normals.length;
        if (colors != null)
        	len += colors.length * frameCount;
        if (boneIndices != null)
        	len += boneIndices.length * frameCount;
        if (boneWeights != null)
        	len += boneWeights.length * frameCount;
        if (tangents != null)
        	len += tangents.length;
        	
	    
	    interleaved = new float[len];
	    int j=0;
	    
	    Vector3 scratch = new Vector3();
	    
	    int vCount = getVertexCount();
	    int vTotal = vCount * frameCount;
	    
	    // Writes one record per vertex per frame in the order positions, normals, texture
	    // coordinates, colors, bone indices, bone weights, tangents, which
	    // InterleavedMesh.computeOffsets mirrors.
	    for (int i=0; i< vTotal; i++) {
	    	interleaved[j++] = positions[i*3];
	    	interleaved[j++] = positions[i*3 + 1];
	    	interleaved[j++] = positions[i*3 + 2];
	    	
	    	if (withNormals) {
	    		scratch.set(normals[i*3], normals[i*3+1], normals[i*3+2]);
	    		scratch.normalize();
	    	
	    		interleaved[j++] = scratch.x;
	    		interleaved[j++] = scratch.y;
	    		interleaved[j++] = scratch.z;
	    	}
	    	
	    	// Maps a vertex of any frame back to its index in the once-stored arrays; with 4
	    	// vertices per frame, i = 5 gives 1.
	    	int texIndex = (i % vCount);
	    	
	    	interleaved[j++] = texCoords[texIndex*2];
	    	interleaved[j++] = texCoords[texIndex*2 + 1];
	    	
	    	// Color bytes are read unsigned and scaled to 0..1, so 255 becomes 1.0 and 128 about
	    	// 0.502.
	    	if (colors != null) {
	    		// TODO: Load/save sign, and allow > 1.0?
	    		interleaved[j++] = (colors[texIndex*4 + 0] & 0xFF) / 255f;
	    		interleaved[j++] = (colors[texIndex*4 + 1] & 0xFF) / 255f;
	    		interleaved[j++] = (colors[texIndex*4 + 2] & 0xFF) / 255f;
	    		interleaved[j++] = (colors[texIndex*4 + 3] & 0xFF) / 255f;
	    	}
	    	
	    	if (boneIndices != null) {
	    		interleaved[j++] = boneIndices[texIndex*4+0];
	    		interleaved[j++] = boneIndices[texIndex*4+1];
	    		interleaved[j++] = boneIndices[texIndex*4+2];
	    		interleaved[j++] = boneIndices[texIndex*4+3];
	    	}
	    	
	    	if (boneWeights != null) {
	    		interleaved[j++] = (boneWeights[texIndex*4+0] & 0xFF) / 255f;
	    		interleaved[j++] = (boneWeights[texIndex*4+1] & 0xFF) / 255f;
	    		interleaved[j++] = (boneWeights[texIndex*4+2] & 0xFF) / 255f;
	    		interleaved[j++] = (boneWeights[texIndex*4+3] & 0xFF) / 255f;
	    	}

	    	if (tangents != null) {
	    		// Undoes packTangent's scaling: 127 becomes 1.0 and -127 becomes -1.0.
	    		interleaved[j++] = tangents[i*4+0] / 127f;
	    		interleaved[j++] = tangents[i*4+1] / 127f;
	    		interleaved[j++] = tangents[i*4+2] / 127f;
	    		interleaved[j++] = tangents[i*4+3] / 127f;
	    	}
	    }
	    
	    cachedWithNormals = withNormals;
    }

    public int getVertexCount() {
    	// Example: 24 position floats over 2 frames give 4 vertices; a frameCount of 0 throws
    	// ArithmeticException.
    	return positions.length / 3 / frameCount;
    }
    
	public float[] getInterleaved(boolean withNormals) {
		// Rebuilds only on first use or when the normals flag changes; otherwise returns the same
		// array, so callers that modify it change the cache.
		if (interleaved == null || withNormals != cachedWithNormals) 
			buildInterleaved(withNormals);
		
		return interleaved;
	}
	
}
