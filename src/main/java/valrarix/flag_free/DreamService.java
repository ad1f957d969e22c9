/*
 * Supplies a FlagRenderer, built on the shared Assets context, as the renderer of the DayDream
 * service.
 */
package valrarix.flag_free;

import valrarix._engine30.Assets;
import valrarix._engine30.BaseDreamService;
import valrarix._engine30.BaseRenderer;

/**
 * Runs the flag renderer as a DayDream.
 */

public class DreamService extends BaseDreamService {
    @Override
    protected BaseRenderer createDreamRenderer()
    {
        return new FlagRenderer(Assets.getContext());
    }
}
