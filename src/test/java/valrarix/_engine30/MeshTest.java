/*
 * Checks MeshManager and Mesh under Robolectric with the app's own resources. Models load from a
 * raw resource or an asset on first request and stay cached until unloadAll. An unreadable model
 * gives a three-vertex placeholder, and tags report position and rotation per frame. Multi-frame
 * meshes bind the byte offsets of the frame asked for, and generated tangents carry a handedness
 * sign.
 */
package valrarix._engine30;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MeshTest {
    /**
     * JUnit makes a new test instance per method, so each test gets its own MeshManager.
     */
    private final MeshManager meshes = new MeshManager();

    @Before
    public void setUp() {
        Assets.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void modelsLoadFromRawResourceOrAssetOnDemandAndStayCached() {
        Mesh pole = meshes.getMesh("pole1"); // res/raw/pole1.model
        assertTrue(pole instanceof InterleavedMesh);
        assertEquals(39, pole.getVertexCount());

        Mesh flag = meshes.getMesh("flag"); // only assets/flag.model
        assertEquals(200, flag.getVertexCount());
        // A distinct but equal String must return the same Mesh object, so the cache matches names
        // by equality.
        assertSame(flag, meshes.getMesh(new String("flag")));

        meshes.unloadAll();
        // After unloadAll the name is no longer loaded.
        assertFalse(meshes.isLoaded("flag"));
    }

    @Test
    public void aModelThatCannotBeReadGivesTheNamedPlaceholder() {
        Mesh missing = meshes.getMesh("no_such_model");
        // The placeholder has three vertices and is cached like a real model.
        assertEquals(3, missing.getVertexCount());
        assertTrue(meshes.isLoaded("no_such_model"));
        // Four arbitrary bytes are not a model, and readMeshData must fail with IOException on
        // them.
        assertThrows(IOException.class, () -> Mesh.readMeshData("junk", new ByteArrayInputStream(new byte[] {1, 2, 3, 4})));
    }

    @Test
    public void tagsComeBackWithPositionAndRotationAndFallBackOutsideTheirFrames() throws IOException {
        Tag top = MeshManager.readModel("pole1").extras.get("top");
        Quaternion position = top.getAnimPosition(0);
        // Position comes back in a quaternion's fields, with w set to 1.
        assertArrayEquals(new float[] {0, 0, 3.3f, 1}, new float[] {position.x, position.y, position.z, position.w}, 1e-6f);
        // forward X and up Z: a quarter turn about Z
        Quaternion q = top.getAnimQuat(0);
        // (0, 0, -sin 45°, cos 45°) is a 90-degree turn about -Z; 0.7071 is within the 1e-4
        // tolerance.
        assertArrayEquals(new float[] {0, 0, -0.7071f, 0.7071f}, new float[] {q.x, q.y, q.z, q.w}, 1e-4f);
        // Frame 5 returns the very same quaternion object as frame 0.
        assertSame(q, top.getAnimQuat(5));

        Vector3 forward = new Vector3();
        top.getForward(forward, 0);
        assertEquals(1, forward.x, 0);
        // At frame 7 the forward vector is exactly +Z.
        top.getForward(forward, 7);
        assertArrayEquals(new float[] {0, 0, 1}, new float[] {forward.x, forward.y, forward.z}, 0);
    }

    @Test
    public void severalFramesMakeAMeshThatDrawsTheGivenFrameAndInterleaveWithSharedTexCoordsAndColors() {
        // 18 floats are two frames of three positions, and 18 normal bytes are two frames of three
        // (0, 0, 64). The 6 floats give one u, v pair per vertex, and the 12 bytes one RGBA color
        // per vertex, shared by both frames.
        MeshData md = new MeshData(new float[18], new byte[] {0, 0, 64, 0, 0, 64, 0, 0, 64, 0, 0, 64, 0, 0, 64, 0, 0, 64},
                null, null, null, new float[] {0.25f, 0.5f, 1, 0, 0, 1}, new byte[] {-1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0},
                new short[] {0, 1, 2}, 2);
        md.name = "two_frames";
        Mesh mesh = meshes.loadFromData(md, false, null);
        // Loaded with false, this multi-frame mesh is a plain Mesh rather than an InterleavedMesh
        // like pole1.
        assertEquals(Mesh.class, mesh.getClass());
        // Frames count from 0, so two frames end at 1.
        assertEquals(1, mesh.getLastFrame());

        int[] offsets = new int[15];
        // An AttribBinder that only records the offset passed for each slot.
        AttribBinder binder = new AttribBinder("", "") {
            @Override
            public void bindAttribute(int slot, int buffer, int type, boolean normalized, int stride, int offset) {
                offsets[slot] = offset;
            }
        };
        mesh.render(binder, 1, 0, 0);
        // Frame 1 of positions starts after three vertices of 12 bytes (three floats) each.
        assertEquals(3 * 12, offsets[0]);
        // Frame 1 of normals starts after three vertices of 3 bytes each.
        assertEquals(3 * 3, offsets[1]);
        mesh.render(binder, 2, 0, 0); // outside the frames: frame 0
        assertEquals(0, offsets[0]);

        // position, unit normal, texcoord, color for each vertex of each frame
        float[] interleaved = md.getInterleaved(true);
        // Each vertex takes 12 floats: 3 position, 3 normal, 2 texcoord and 4 color. Over 3
        // vertices and 2 frames that gives 72.
        assertEquals(2 * 3 * 12, interleaved.length);
        // Floats 36 to 47 are vertex 0 of frame 1: normal byte 64 becomes 1, and color byte -1 is
        // read as 255 and scaled to 1.
        assertArrayEquals(new float[] {0, 0, 0, 0, 0, 1, 0.25f, 0.5f, 1, 0, 0, 1}, java.util.Arrays.copyOfRange(interleaved, 36, 48), 0);
    }

    @Test
    public void tangentsFollowTheTexCoordsWithTheirHandedness() {
        // A right triangle in the XY plane whose normals face +Z.
        float[] positions = {0, 0, 0, 1, 0, 0, 0, 1, 0};
        byte[] normals = {0, 0, 127, 0, 0, 127, 0, 0, 127};
        short[] indices = {0, 1, 2};
        // u rises along +X and v along +Y, so the tangent is +X with handedness +1, stored as 127.
        MeshData md = new MeshData(positions, normals, null, null, null, new float[] {0, 0, 1, 0, 0, 1}, null, indices, 1);
        md.generateTangents();
        assertArrayEquals(new byte[] {127, 0, 0, 127}, java.util.Arrays.copyOf(md.tangents, 4));

        // v running against y mirrors the bitangent
        md = new MeshData(positions, normals, null, null, null, new float[] {0, 1, 1, 1, 0, 0}, null, indices, 1);
        // Here v falls as y rises, so the tangent stays +X and the fourth byte flips to -127.
        md.generateTangents();
        assertArrayEquals(new byte[] {127, 0, 0, -127}, java.util.Arrays.copyOf(md.tangents, 4));
    }
}
