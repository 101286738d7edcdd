/*
 * A sample fragment for the analysis tests. host is written in onAttach and read in
 * onActivityCreated. onStart calls an inherited platform method, and onClick, as a click listener,
 * calls into Scores.
 */
package com.example.sample;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/** onAttach(Context) runs only from API 23: below it, host is read in onActivityCreated unset. */
public class GameFragment extends Fragment implements View.OnClickListener {
    private Activity host;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        host = getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        host.setTitle("Solitaire");
    }

    @Override
    public void onStart() {
        super.onStart();
        setRetainInstance(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The only call from onClick into app code; the call graph tests expect it as an edge to
        // Scores.fact.
        v.setTag(Scores.fact(5));
    }
}
