/*
 * Simulates the flag cloth on the CPU and hands its vertex data to the renderer. The constructor
 * lays particles out on a flat grid, pins the held column, builds springs and fills the buffers.
 * update advances time in fixed 1/60 s steps and rewrites positions and normals, which
 * RenderEngine.drawMeshBuffers can draw over the flag mesh's indices. Each step first moves the
 * free particles by Verlet integration with damping, wind and gravity, then relaxes every spring
 * four times.
 */
package valrarix._engine30;

import java.nio.FloatBuffer;

/**
 * The flag's motion: a cloth of particles on the flag model's grid, moved by gravity and wind and
 * held in shape by springs between neighbours (Verlet integration in fixed steps). The grid has
 * rows and 2 * rows columns, 5 units wide with its top at z = 3; vertices go row by row from the
 * top, column 0 at the pole, as in the flag model. Texcoords span 0..1 across the grid, v = 0 at
 * the top.
 *
 * Constructor arguments:
 * heldColumn   the column held still on the pole
 * vertexCount  the grid's vertices, 2 * rows * rows
 * mass         the whole cloth's mass: wind pushes a lighter cloth harder
 * windy        whether the wind blows; gravity always pulls
 */
public class Cloth {
    private static final float WIDTH = 5, TOP = 3;
    private static final float STEP = 1 / 60f;
    private static final int MAX_STEPS = 10;
    private static final int ITERATIONS = 4;
    private static final float GRAVITY = 9.8f, WIND = 1f, DAMPING = 0.99f;

    private final int rows, columns, count;
    private final float[] position, previous;
    private final float[] inverseMass;
    // springs: particle pairs and their rest lengths
    private final int[] springA, springB;
    private final float[] springLength;
    private final float windAcceleration;
    private final FloatBuffer positions, normals, texCoords;
    private float pending, time;

    public Cloth(int heldColumn, int vertexCount, float mass, boolean windy) {
        // Recovers the row count from the vertex count: e.g. 200 vertices give sqrt(100) = 10 rows
        // and 20 columns. Rounding absorbs floating-point error.
        rows = (int) Math.round(Math.sqrt(vertexCount / 2.0));
        columns = 2 * rows;
        count = rows * columns;
        // Wind is a force shared over the particles, so each particle's acceleration is WIND *
        // count / mass: e.g. 200 particles in a cloth of mass 2 get 100.
        windAcceleration = windy ? WIND * count / mass : 0;

        position = new float[count * 3];
        inverseMass = new float[count];
        texCoords = Utility.newFloatBuffer(count * 2);
        // 5 units spread over columns - 1 gaps across and 2.5 units over rows - 1 gaps down: e.g.
        // 20 columns give 5/19 and 10 rows give 2.5/9, so the cells are close to square.
        float dx = WIDTH / (columns - 1), dz = WIDTH / 2 / (rows - 1);
        for (int i = 0; i < count; i++) {
            int row = i / columns, column = i % columns;
            position[i * 3] = column * dx;
            position[i * 3 + 2] = TOP - row * dz;
            // An inverse mass of 0 pins a particle: the integrator skips it, and the springs move
            // only its partner.
            inverseMass[i] = column == heldColumn ? 0 : 1;
            texCoords.put(column / (float) (columns - 1)).put(row / (float) (rows - 1));
        }
        // Previous positions equal the current ones, so every particle starts at rest.
        previous = position.clone();

        // structural springs to the right and below, shear springs across each cell
        int springs = (rows * (columns - 1)) + (rows - 1) * columns + 2 * (rows - 1) * (columns - 1);
        springA = new int[springs];
        springB = new int[springs];
        springLength = new float[springs];
        int s = 0;
        for (int i = 0; i < count; i++) {
            int row = i / columns, column = i % columns;
            if (column + 1 < columns)
                s = addSpring(s, i, i + 1);
            if (row + 1 < rows) {
                s = addSpring(s, i, i + columns);
                if (column + 1 < columns) {
                    s = addSpring(s, i, i + columns + 1);
                    s = addSpring(s, i + 1, i + columns);
                }
            }
        }

        positions = Utility.newFloatBuffer(count * 3);
        normals = Utility.newFloatBuffer(count * 3);
        writeBuffers();
    }

    private int addSpring(int s, int a, int b) {
        springA[s] = a;
        springB[s] = b;
        // The rest length is the distance on the flat grid, so the springs pull the cloth back
        // toward its starting shape.
        springLength[s] = distance(a, b);
        return s + 1;
    }

    private float distance(int a, int b) {
        float x = position[b * 3] - position[a * 3];
        float y = position[b * 3 + 1] - position[a * 3 + 1];
        float z = position[b * 3 + 2] - position[a * 3 + 2];
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Moves the cloth on by this much time, in fixed steps; a long pause is cut short.
     */
    public void update(float seconds) {
        // Time not yet used carries over to the next call. The cap at 10 steps (1/6 s) means a
        // long pause, e.g. 2 s, runs only about 10 steps and drops the rest.
        pending = Math.min(pending + seconds, MAX_STEPS * STEP);
        while (pending >= STEP) {
            step();
            pending -= STEP;
        }
        writeBuffers();
    }

    private void step() {
        time += STEP;
        // Reused for every particle: index 0 is x, 1 is y and 2 is z.
        float[] acceleration = new float[3];
        for (int i = 0; i < count; i++) {
            if (inverseMass[i] == 0)
                continue;
            int row = i / columns, column = i % columns;
            // the wind blows away from the pole in gusts, with waves running along the flag
            acceleration[0] = windAcceleration * (1 + 0.3f * (float) Math.sin(2.1f * time + 0.4f * row));
            acceleration[1] = windAcceleration * 0.6f * (float) Math.sin(3 * time - 0.9f * column);
            acceleration[2] = -GRAVITY;
            for (int k = i * 3, a = 0; a < 3; k++, a++) {
                float p = position[k];
                // Verlet integration: new = current + (current - previous) * 0.99 + a * dt².
                // Velocity exists only as the position difference, and the factor 0.99 removes 1%
                // of it each step.
                position[k] += (p - previous[k]) * DAMPING + acceleration[a] * STEP * STEP;
                previous[k] = p;
            }
        }

        // Several passes are made because correcting one spring disturbs its neighbours; more
        // passes make the cloth stiffer.
        for (int n = 0; n < ITERATIONS; n++) {
            for (int s = 0; s < springA.length; s++) {
                int a = springA[s], b = springB[s];
                // The sum of both inverse masses is 0 when both ends are pinned, so that spring is
                // skipped. A spring of zero length is skipped too, which avoids dividing by zero.
                float weight = inverseMass[a] + inverseMass[b];
                float d = distance(a, b);
                if (weight == 0 || d == 0)
                    continue;
                // Shares the length error by inverse mass. With both ends free, each end moves
                // half the error toward the other; with one end pinned, the free end takes all of
                // it. E.g. rest length 1 stretched to 1.2: pull = 0.2 / 1.2 / 2, so each end moves
                // 0.1.
                float pull = (d - springLength[s]) / d / weight;
                for (int k = 0; k < 3; k++) {
                    float delta = (position[b * 3 + k] - position[a * 3 + k]) * pull;
                    position[a * 3 + k] += delta * inverseMass[a];
                    position[b * 3 + k] -= delta * inverseMass[b];
                }
            }
        }
    }

    /**
     * Copies the positions out, with each vertex's normal across its neighbours on the grid.
     */
    private void writeBuffers() {
        positions.position(0);
        positions.put(position);
        normals.position(0);
        Vector3 across = new Vector3(), down = new Vector3();
        for (int i = 0; i < count; i++) {
            int row = i / columns, column = i % columns;
            // Central differences, clamped at the edges, so border vertices use a one-sided
            // difference.
            difference(across, row, Math.max(column - 1, 0), row, Math.min(column + 1, columns - 1));
            difference(down, Math.max(row - 1, 0), column, Math.min(row + 1, rows - 1), column);
            // facing -y while the flag hangs flat, as the flag model's normals do
            Vector3.cross(down, down, across);
            down.normalize();
            normals.put(down.x).put(down.y).put(down.z);
        }
    }

    private void difference(Vector3 out, int rowA, int columnA, int rowB, int columnB) {
        int a = (rowA * columns + columnA) * 3, b = (rowB * columns + columnB) * 3;
        out.set(position[b] - position[a], position[b + 1] - position[a + 1], position[b + 2] - position[a + 2]);
    }

    public FloatBuffer getPositions() {
        return positions;
    }

    public FloatBuffer getNormals() {
        return normals;
    }

    public FloatBuffer getTexCoords() {
        return texCoords;
    }
}
