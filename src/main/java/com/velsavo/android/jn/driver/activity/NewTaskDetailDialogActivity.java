/*
 * Empty activity that only calls the superclass onCreate and sets no layout or behavior.
 */
package com.velsavo.android.jn.driver.activity;

import android.app.Activity;
import android.os.Bundle;

public class NewTaskDetailDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
