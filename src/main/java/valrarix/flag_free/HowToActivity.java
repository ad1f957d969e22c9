/*
 * Fills in the package name and, since isFree is set true right here, the app_name string before
 * the base activity builds the instructions screen.
 */
package valrarix.flag_free;

import android.os.Bundle;

import valrarix._engine30.HowToBaseActivity;

/**
 * Activity for displaying instructions.
 */
public class HowToActivity extends HowToBaseActivity
{
    @Override
    public void onCreate(Bundle b)
    {
        //set up defaults for howto screen
        this.appPackage = "valrarix.flag";
        this.isFree = true;
        if(isFree)
            appNameResId = R.string.app_name;
        else
            appNameResId = R.string.app_name_paid;

        super.onCreate(b);
    }
}
