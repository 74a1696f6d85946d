/*
 * Shows the dsssdk_activity_test layout and does nothing else.
 */
package ru.zaltevio.MpMyDSSSDK.v2;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public final class __ui_activities_DSSTestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsssdk_activity_test);
    }
}
