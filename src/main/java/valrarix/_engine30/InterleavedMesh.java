/*
 * Uploads a MeshData into two GL buffers, one holding every attribute of each vertex side by side
 * and one holding 16-bit triangle indices. load generates tangents if asked, lays out byte offsets
 * with computeOffsets, takes the flattened floats from MeshData.getInterleaved, converts them to
 * half floats when supported, and uploads both buffers. render reads the stride, offsets, dataType
 * and buffer names that load stores, so load must run first.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

/**
 * Mesh that interleaves all of the data when loading in.
 * Used for single-frame meshes.
 * 
 */
public class InterleavedMesh extends Mesh {
	
	private int vertexBuffer;
	
	private int stride = 0;
    private int frames;
    
    /**
     * Byte offsets of each attribute inside one vertex record; -1 marks an attribute the data did
     * not have.
     */
    private int positionOffset = -1;
    private int normalOffset = -1;
    private int texCoordOffset = -1;
    private int colorOffset = -1;
    private int boneWeightOffset = -1;
    private int boneIndexOffset = -1;
    private int tangentOffset = -1;
    
	/**
	 * Walks the attributes in the same order MeshData.buildInterleaved writes them, so each offset
	 * lands on its values. Example with positions, normals and texture coordinates as 4-byte
	 * floats: offsets 0, 12 and 24, stride 32; as half floats the same data gives 0, 6, 12 and
	 * stride 16.
	 */
	private void computeOffsets(MeshData md, boolean useTanSpace, boolean halfFloats) {
		stride = 0;
		
		int bytesPerFloat = 4;
		if (halfFloats)
			bytesPerFloat = 2;
		
		if (md.positions != null) {
			positionOffset = stride;
			stride += bytesPerFloat * 3;
		}
		
		if (md.normals != null) {
			normalOffset = stride;
			stride += bytesPerFloat * 3;
		}
		
		if (md.texCoords != null) {
			texCoordOffset = stride;
			stride += bytesPerFloat * 2;
		}

		if (md.colors != null) {
			colorOffset = stride;
			stride += bytesPerFloat * 4;
		}
		
		if (md.boneIndices != null) {
			boneIndexOffset = stride;
			stride += bytesPerFloat * 4;
		}

		if (md.boneWeights != null) {
			boneWeightOffset = stride;
			stride += bytesPerFloat * 4;
		}

		if (md.tangents != null) {
			tangentOffset = stride;
			stride += bytesPerFloat * 4;
		}
	}
	
    @Override
    public int getLastFrame() {
    	return frames - 1;
    }

	@Override
    public synchronized void load(MeshData md, boolean useTanSpace) {
	
		name = (md.name != null) ? md.name : "CreatedFromData";
		extras = md.extras;
		
		vertexCount = md.getVertexCount();
		
		// Tangents have to exist before computeOffsets and getInterleaved run, or they get neither
		// a slot in the stride nor values in the array.
		if (useTanSpace && md.tangents == null) {
			Logger.info("  - No tangents in data, generating");
			md.generateTangents();
		}
	
	    // Generate buffers
		
		IntBuffer bufs = Utility.newIntBuffer(2);
		GL20.gl.glGenBuffers(2, bufs);
	    	
	    indexBuffer = bufs.get(0);		
		vertexBuffer = bufs.get(1);

		// Sets both the byte width used for offsets and the element type passed to the attribute
		// bindings, so the two agree.
		boolean halfFloats = GL20.gl.supportsHalfFloat();
		// 36193 is GL_HALF_FLOAT_OES
		dataType = halfFloats ? 36193 : GLES20.GL_FLOAT;  
		
		computeOffsets(md, useTanSpace, halfFloats);
		
	    int vBytes = 0;
	    
	    float [] interleaved = md.getInterleaved(true);
	    // Byte count for glBufferData: for example 96 floats take 384 bytes as floats or 192 as
	    // half floats.
	    vBytes = interleaved.length * (halfFloats ? 2 : 4);
	        
	    Buffer vb;
	    
	    if (halfFloats) {
        	ShortBuffer sb = Utility.newShortBuffer(interleaved.length);
        	vb = sb;
        	
        	for (int i=0, len=interleaved.length; i<len; i++)
        		sb.put(Utility.toHalfFloat(interleaved[i]));
	    
	    } else {
        	FloatBuffer fb= Utility.newFloatBuffer(interleaved.length);
        	vb = fb;
            Utility.copyToBuffer(interleaved, 0, fb, interleaved.length);
	    }
        
	    vb.position(0);
	    
        // Store into a vertex buffer
        GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);        
        GL20.gl.glBufferData(GLES20.GL_ARRAY_BUFFER, vBytes, vb, GLES20.GL_STATIC_DRAW);
        GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        // Store the indices into a different buffer
        // TODO: Do we have to enhance the indices?
        ShortBuffer sb = Utility.newShortBuffer(md.indices.length);

        sb.put(md.indices);

        sb.position(0);
        
        GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
        GL20.gl.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, md.indices.length * 2, sb, GLES20.GL_STATIC_DRAW);	        
        GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	        
        frames = md.frameCount;
	        
        indexCount = sb.capacity();
    }


    /**
     * Render a given frame of the model.  
     * Be sure to clear any unused attributes from the render program!
     */
    @Override
    public void render(AttribBinder binder, int frameNum, int unusedInt, float unusedFloat) {
    	
    	// An out-of-range frame is logged and drawn as frame 0 instead of reading past the buffer.
    	if (frameNum >= frames || frameNum < 0) {
    		Logger.error("ERROR: InterleavedMesh.render (" + name + ") given a frameNum outside of frames: " + frameNum);
    		frameNum = 0;
    	}
    	
        // Render the given frame...
        int frameOffset = vertexCount * frameNum * stride;

        // Frames sit one after another, so a frame starts vertexCount * frameNum * stride bytes
        // in; with 100 vertices and a 32-byte stride, frame 1 starts at 3200. Slot 0 gets
        // positions, 1 normals and 4 texture coordinates.
        binder.bindAttribute(0, vertexBuffer, dataType, false, stride, frameOffset + positionOffset);
        binder.bindAttribute(1, vertexBuffer, dataType, false, stride, frameOffset + normalOffset);
        binder.bindAttribute(4, vertexBuffer, dataType, false, stride, frameOffset + texCoordOffset);

        // Optional attributes are bound only when their offset is positive: colors to slot 2, bone
        // indices to 13, bone weights to 14 and tangents to 3.
        if (colorOffset > 0)
        	binder.bindAttribute(2, vertexBuffer, dataType, false, stride, frameOffset + colorOffset);
        
        if (boneIndexOffset > 0)
        	binder.bindAttribute(13, vertexBuffer, dataType, false, stride, frameOffset + boneIndexOffset);

        if (boneWeightOffset > 0)
        	binder.bindAttribute(14, vertexBuffer, dataType, false, stride, frameOffset + boneWeightOffset);
        	
        if (tangentOffset > 0)
        	binder.bindAttribute(3, vertexBuffer, dataType, false, stride, frameOffset + tangentOffset);
        
        // Select index buffer
        GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
    }

}
