/*
 * Holds the application context in a static field and opens raw resources by name or asset files
 * by path through it. The services call setContext in their onCreate, and every open depends on
 * that call having run first.
 */
package valrarix._engine30;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's resources and assets by name. The services give it the app's context where they
 * start.
 */
public class Assets {
    private static Context context;

    public static void setContext(Context c) {
        // Stores the application context, which lives as long as the process, not the service or
        // activity passed in.
        context = c.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Opens the raw resource of that name.
     *
     * @throws Resources.NotFoundException when there is none
     */
    public static InputStream openResource(String name) {
        // getIdentifier returns 0 when no raw resource has this name, which the check below turns
        // into an exception.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0)
            throw new Resources.NotFoundException("raw/" + name);
        return context.getResources().openRawResource(id);
    }

    public static InputStream openAsset(String path) throws IOException {
        return context.getAssets().open(path);
    }
}
