/*
 * Shows a how-to text with the app's name filled in. In the free edition a button opens the full
 * app's store page; otherwise the button is hidden. Subclasses must set the fields before calling
 * super.onCreate, because it reads them at once.
 */
package valrarix._engine30;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Tells how to set the live wallpaper, naming the app; the free app also offers the full one in the
 * store. Subclasses set the fields before super.onCreate.
 */
public class HowToBaseActivity extends Activity {
    protected String appPackage;
    protected boolean isFree;
    protected int appNameResId;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.info_screen);
        ((TextView) findViewById(R.id.info_text)).setText(getString(R.string.howto_text, getString(appNameResId)));

        View button = findViewById(R.id.store_button);
        if (isFree)
            button.setOnClickListener(v -> openStore(this, appPackage));
        else
            button.setVisibility(View.GONE);
    }

    /**
     * Opens the package's page in the store.
     */
    static void openStore(Activity activity, String packageName) {
        // The market: scheme needs an installed app that handles it; with none, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }
}
