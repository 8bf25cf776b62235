/*
 * Hosts an osmdroid map: onCreateView inflates the map layout, and getMap later finds the MapView
 * by id in the host activity's view hierarchy rather than in the fragment's own view. The
 * lifecycle overrides only call the superclass.
 */
package com.jalrenia.amobile.ui.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalrenia.amobile.R;

import org.osmdroid.views.MapView;

public class OsmFragment extends Fragment{


    public static OsmFragment newInstance() {
        return new OsmFragment();
    }

    public OsmFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call only while attached and after the layout has been added to the activity; before that
     * the lookup finds no view with this id.
     */
    public MapView getMap() {
        return (MapView) getActivity().findViewById(R.id.osmView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_osm, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
