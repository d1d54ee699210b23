/*
 * Empty activity that does only the platform's default creation.
 */
package com.dorsaza.radarnow.activities;

import android.app.Activity;
import android.os.Bundle;

public class NewMapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
