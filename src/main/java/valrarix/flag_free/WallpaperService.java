/*
 * Gives the wallpaper service a FlagRenderer, built with the service itself as context, through
 * the overridable createRenderer factory.
 */
package valrarix.flag_free;

import valrarix._engine30.BaseRenderer;
import valrarix._engine30.BaseWallpaperService;

public class WallpaperService extends BaseWallpaperService {
    @Override
    protected BaseRenderer createWallpaperRenderer()
    {
        return createRenderer();
    }

    protected FlagRenderer createRenderer()
    {
        return new FlagRenderer(this);
    }
}
