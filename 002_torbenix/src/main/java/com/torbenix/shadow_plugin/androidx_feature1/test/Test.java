/*
 * Demo helper that writes a debug log line and shows a long toast, using the plugin activity as
 * the Context.
 */
package com.torbenix.shadow_plugin.androidx_feature1.test;

import android.util.Log;
import android.widget.Toast;

import com.tencent.shadow.core.runtime.ShadowActivity;

public class Test {

    private static final String TAG = "TestPlugin";

    public static void printHello(ShadowActivity shadowActivity){
        Log.d(TAG,"Hello plugin");
        Toast.makeText(shadowActivity,"Hello featrue1", Toast.LENGTH_LONG).show();
    }
}
