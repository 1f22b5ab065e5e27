/*
 * Stand-in for the Tencent Shadow plug-in framework (not served by any registry).
 */
package com.tencent.shadow.core.runtime;

import android.app.Activity;

/** The base of a plug-in's activities; here the plug-in runs as a plain activity of the host. */
public class ShadowActivity extends Activity {
}
