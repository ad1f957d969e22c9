package valrarix._engine30;

/**
 * Tags are used within the models to indicate specific
 * points and directions.
 *
 */
public class Tag {


    private String name;
        
    // Animations are generated lazily on-demand.
    
    // These are stored per frame.
    private Quaternion [] animQuats = null;
    private Quaternion [] animPositions = null;

    
    // TODO: Flatten these to conserve memory?
    
    public final int frameCount;
    /**
     * Each array holds 3 floats per frame.
     */
    private final float [] positions;
    private final float [] upVectors;
    private final float [] forwardVectors;

    public Tag (int frameCount) {
        
        this.frameCount = frameCount;
        
        positions = new float[this.frameCount * 3];
        
        upVectors = new float[this.frameCount * 3];
        forwardVectors = new float[this.frameCount * 3];
    }

    /**
     * For each frame, builds a rotation from the right, forward and up axes, plus a position
     * quaternion.
     */
    private void buildAnimations() {
    	animQuats = new Quaternion[frameCount];
    	animPositions = new Quaternion[frameCount];
    	
    	Vector3 right = new Vector3();
    	Vector3 f = new Vector3();
    	Vector3 u = new Vector3();
    	
        for (int a=0;a<frameCount;a++) {
        		
            getForward(f, a);
            getUp(u, a);
            
            // right = forward x up, so swapping f and u reverses right.
            Vector3.cross(right, f, u);
            
        	animQuats[a] = new Quaternion();
        	QuatMath.fromAxes(animQuats[a], right, f, u);
        	QuatMath.normalize(animQuats[a]);
        	
        	animPositions[a] = new Quaternion();
        	fillPosition(animPositions[a], a);
        }
    }
    
    /**
     * Retrieves the value of the given vector
     * (position, normal, etc), interpolating 
     * between frames if necessary.  Put it into
     * the output vector.
     * 
     * If there's an error, always return a simple
     * value of flipped-up, so people can see it's
     * messed up and nothing will crash due to 
     * invalid normal.
     * 
     * @param frame
     * @param blendFrame  Frame to blend towards, or -1 for no interpolation.
     * @param blendAmount   Weighting, where 0 is no interpolation
     * @param values Source vector
     * @param out   Output vector
     */
    private void sampleVector(Vector3 out, int frame, int blendFrame, float blendAmount, float [] values) {
    	
    	// A frame outside the array logs an error and yields (0,0,1) instead of throwing.
    	if (frame*3 >= values.length || frame < 0) {
    		Logger.error("ERROR: Tried to get tag value on invalid frame " + frame);
        	out.y = out.x = 0;
        	out.z = 1;
    		return;
    	}
    	
    	// A weight below .001, or a blendFrame of -1, returns the exact frame without reading
    	// blendFrame.
    	if (blendAmount < .001 || blendFrame == -1) {                     // Get exact one
    		frame *= 3;        
	    	out.x = values[frame + 0];
	    	out.y = values[frame + 1];
	    	out.z = values[frame + 2];
	    	
    	} else if (blendFrame*3 >= values.length || blendFrame < 0 || blendAmount > 1 || blendAmount < 0) {
    		Logger.error("ERROR: Tried to get tag value with invalid blend info!  blendNum=" + blendFrame + " blendAmount=" + blendAmount);
        	out.y = out.x = 0;
        	out.z = 1;
    		
    	} else {
    		
    		int frameActual = frame * 3;
    		int bFrame = blendFrame * 3;
    		
	    	float x = values[frameActual + 0];
	    	float y = values[frameActual + 1];
	    	float z = values[frameActual + 2];
	
	    	float xb = values[bFrame + 0];
	    	float yb = values[bFrame + 1];
	    	float zb = values[bFrame + 2];
	    	
	    	// a*(1-x) + b*x
	    	float la = 1.0f - blendAmount;
	    	
	    	out.x = (x * la) + (xb * blendAmount);
	    	out.y = (y * la) + (yb * blendAmount);
	    	out.z = (z * la) + (zb * blendAmount);
    	} 
    }
    
    public String describeFrame(int i) {
    	String msg = "Tag Pos " + positions[i*3] + " " + positions[i*3+1] + " " + positions[i*3+2];
    	msg += "   Up: " + upVectors[i*3] + " " + upVectors[i*3+1] + " " + upVectors[i*3+2];
    	msg += "   Fw: " + forwardVectors[i*3] + " " + forwardVectors[i*3+1] + " " + forwardVectors[i*3+2];
    	
    	return msg;
    }
    
    protected void setPosition(float x, float y, float z, int frame) {
    	// The setters have no bounds check, so a frame at or past frameCount throws
    	// ArrayIndexOutOfBoundsException.
    	frame *= 3;
    	positions[frame] = x;
    	positions[frame + 1] = y;
    	positions[frame + 2] = z;
    	
    }
    
    public void getUp(Vector3 out, int frame) {
    	sampleVector(out, frame, -1, 0, upVectors);
    }
    
    /**
     * Created once and reused, so fillPosition must not run on two threads at once.
     */
    private Vector3 scratchPos;
    
    public void fillPosition(Quaternion quat, int frame) {
    	if (scratchPos == null)
    		scratchPos = new Vector3();
    	
    	sampleVector(scratchPos, frame, -1, 0, positions);
    	// The position is carried in a quaternion with w fixed at 1.
    	quat.set(scratchPos.x, scratchPos.y, scratchPos.z, 1);
    }

    protected void setName(String name) {
    	this.name = name;
    }


    /**
     * Animation quaternion from local space to the 
     * given tag, accounting for up/forward.
     */
	public Quaternion getAnimQuat(int frame) {
		// Both arrays are built together on first use. Later setPosition, setUp or setForward
		// calls do not update the cached quaternions.
		if (animQuats == null)
			buildAnimations();
		
		if (frame >= 0 && frame < animQuats.length)
    		return animQuats[frame];
		
		Logger.error("ERROR: animQuat for invalid frame: " + frame + ", " + name);
		// An out-of-range frame logs an error and falls back to frame 0. With a frameCount of 0,
		// this index throws.
		return animQuats[0];
	}
    protected void setUp(float x, float y, float z, int frame) {
    	frame *= 3;
    	upVectors[frame] = x;
    	upVectors[frame + 1] = y;
    	upVectors[frame + 2] = z;
    	
    }

    public void getForward(Vector3 out, int frame) {
    	sampleVector(out, frame, -1, 0, forwardVectors);
    }
    
    public Quaternion getAnimPosition(int frame) {
    	if (animPositions == null)
    		buildAnimations();
		
    	if (frame >= 0 && frame < animPositions.length)
    		return animPositions[frame];
    	
		Logger.error("ERROR: animPos for invalid frame: " + frame + ", " + name);
		return animPositions[0];                                               
    }
    
    protected void setForward(float x, float y, float z, int frame) {
    	frame *= 3;
    	forwardVectors[frame] = x;
    	forwardVectors[frame + 1] = y;
    	forwardVectors[frame + 2] = z;
    	
    }

    
    @Override
    public String toString() {
    	return describeFrame(0);
    }

}
