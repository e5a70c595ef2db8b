/*
 * Starts the app's main screen: runs ActivityInit.beforeCreate before the base onCreate, then sets
 * CommonUtils.mainContent as the activity content.
 */
package dev.melvenor.forgeheat;

import android.os.Bundle;

import unnamed.BaseActivity;
import unnamed.ContentSetup;
import unnamed.CommonUtils;
import unnamed.ActivityInit;

public final class MainActivity extends BaseActivity {

    @Override

    public final void onCreate(Bundle bundle) {
        ActivityInit.beforeCreate(this);
        super.onCreate(bundle);
        ContentSetup.setContent(this, CommonUtils.mainContent);
    }

}
