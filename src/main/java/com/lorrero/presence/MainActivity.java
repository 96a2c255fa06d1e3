package com.lorrero.presence;

import android.os.Bundle;

import com.lorrero.presence.audio.AudioRecorderPlugin;
import com.lorrero.presence.audio.FlutterAudioPlugin;

import io.flutter.app.FlutterActivity;

public class MainActivity extends FlutterActivity {

    private FlutterAudioPlugin audioPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AudioRecorderPlugin.register(this);
        audioPlugin = new FlutterAudioPlugin();
        audioPlugin.setUp(this);
    }

    @Override
    protected void onDestroy() {
        audioPlugin.dispose();
        super.onDestroy();
    }
}
