/*
 * Fills in the target package and six upsell strings from resources before the base activity's
 * onCreate runs, so the base screen finds them already set when it builds.
 */
package valrarix.flag_free;

import android.os.Bundle;

import valrarix._engine30.UpsellBaseActivity;

public class UpsellActivity extends UpsellBaseActivity {
    @Override
    public void onCreate(Bundle b)
    {
        //set up defaults for everything
        this.targetPackage = "valrarix.flag";
        this.upsellText1 = getBaseContext().getString(R.string.upsell_text1);
        this.upsellText2 = getBaseContext().getString(R.string.upsell_text2);
        this.upsellText3 = getBaseContext().getString(R.string.upsell_text3);
        this.upsellText4 = getBaseContext().getString(R.string.upsell_text4);
        this.upsellText5 = getBaseContext().getString(R.string.upsell_text5);
        this.upsellText6 = getBaseContext().getString(R.string.upsell_text6);

        super.onCreate(b);
    }
}
