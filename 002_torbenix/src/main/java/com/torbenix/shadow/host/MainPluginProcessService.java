package com.torbenix.shadow.host;

import com.tencent.shadow.dynamic.host.PluginProcessService;

/**
 * Shadow 插件进程服务。
 */
public class MainPluginProcessService extends PluginProcessService {
}
