// Stand-in for Flutter's FlutterActivity: an Activity that is a PluginRegistry over one
// BinaryMessenger; every registrar hands out that messenger.
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class FlutterActivity extends Activity implements PluginRegistry {
    private final BinaryMessenger messenger = new BinaryMessenger();

    @Override
    public Registrar registrarFor(String pluginKey) {
        return () -> messenger;
    }
}
