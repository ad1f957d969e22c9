/*
 * Fills the info_screen layout. onCreate joins the six upsell texts in order into info_text, with
 * a blank line between each. It also makes store_button open targetPackage through
 * HowToBaseActivity.openStore.
 */
package valrarix._engine30;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

/**
 * Shows what the full app offers, and a button that opens it in the store. Subclasses set the
 * fields before super.onCreate.
 */
public class UpsellBaseActivity extends Activity {
    protected String targetPackage;
    protected String upsellText1, upsellText2, upsellText3, upsellText4, upsellText5, upsellText6;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.info_screen);
        ((TextView) findViewById(R.id.info_text)).setText(TextUtils.join("\n\n", new String[] {
                upsellText1, upsellText2, upsellText3, upsellText4, upsellText5, upsellText6}));
        // The lambda reads targetPackage when clicked, not when onCreate runs.
        findViewById(R.id.store_button).setOnClickListener(v -> HowToBaseActivity.openStore(this, targetPackage));
    }
}
