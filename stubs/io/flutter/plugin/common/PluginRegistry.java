// Stand-in for Flutter's PluginRegistry: hands out a Registrar whose messenger carries the plugin's
// channels.
package io.flutter.plugin.common;

public interface PluginRegistry {
    Registrar registrarFor(String pluginKey);

    interface Registrar {
        BinaryMessenger messenger();
    }
}
