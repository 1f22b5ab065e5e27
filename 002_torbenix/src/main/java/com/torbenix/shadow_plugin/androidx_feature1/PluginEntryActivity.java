/*
 * Gives this plugin module its own entry activity, adding nothing to the shared plugin base class.
 */
package com.torbenix.shadow_plugin.androidx_feature1;

public class PluginEntryActivity extends com.torbenix.shadow.plugin.PluginEntryActivity {
}
