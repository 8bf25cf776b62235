/*
 * Hosts a second osmdroid map with its own layout and view id: onCreateView inflates the detail
 * layout, and getMap finds that MapView by id through the host activity. The lifecycle overrides
 * only call the superclass.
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

public class OsmFragmentDetail extends Fragment {


    public static OsmFragmentDetail newInstance() {
        return new OsmFragmentDetail();
    }

    public OsmFragmentDetail() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Call only while attached and after the detail layout is in the activity's hierarchy; before
     * that no view with osmViewDetail is found.
     */
    public MapView getMap() {
        return (MapView) getActivity().findViewById(R.id.osmViewDetail);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_osm_detail, container, false);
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
