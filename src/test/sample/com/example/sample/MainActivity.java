/*
 * A sample activity that overrides each lifecycle callback and only passes it on to the platform,
 * so the lifecycle tests see a full sequence. onCreate also writes Scores.level and adds a
 * GameFragment.
 */
package com.example.sample;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The only write of level in this class; Scores.bonus reads the field, and the def-use
        // test reports the pair.
        Scores.level = 3;
        getFragmentManager().beginTransaction().add(new GameFragment(), "game").commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
