package valrarix._engine30;

/**
 * What a renderer draws; the flag renderer holds one and draws its objects itself.
 */
public class Scene {
}
