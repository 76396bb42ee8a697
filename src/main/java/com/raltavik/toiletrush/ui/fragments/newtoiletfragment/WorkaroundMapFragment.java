/*
 * Wraps the Google Maps support fragment so a host can be told when the user touches the map.
 * onCreateView lets the map build its view, then lays a full-size transparent TouchableWrapper on
 * top as the last child of that view, so every touch passes through it first. The wrapper calls
 * the listener set through setListener on each press and release and then lets the event continue
 * to the map unchanged. setListener must be called before the first touch reaches the wrapper.
 */
package com.raltavik.toiletrush.ui.fragments.newtoiletfragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
	
	//##================================================================================
	//##
	//## Interfaces and Events
	//##
	//##================================================================================
	
	public interface OnTouchListener { void onTouch(); }

	//##================================================================================
	//##
	//## Nested Class(es)/Definition(s)
	//##
	//##================================================================================
	
	// Transparent overlay on the map that reports touch down and up to the listener
    public class TouchableWrapper extends FrameLayout {

        public TouchableWrapper(Context context) {
            super(context);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // The same onTouch call is made for down and up, so the listener cannot tell them
            // apart; moves and other actions are not reported.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	mListener.onTouch();
                    break;
                case MotionEvent.ACTION_UP:
                	mListener.onTouch();
                    break;
            }
            // The event is always handed on, so the map still pans and zooms as normal.
            return super.dispatchTouchEvent(event);
        }
    }
	
	//##================================================================================
	//##
	//## Class Elements and Components
	//##
	//##================================================================================
	
	private OnTouchListener mListener;
	
	//##================================================================================
	//##
	//## Overriden / Default Methods
	//##
	//##================================================================================
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mapView = super.onCreateView(inflater, container, savedInstanceState);
        TouchableWrapper workaroundContainer = new TouchableWrapper(this.getActivity());
        workaroundContainer.setBackgroundColor(this.getResources().getColor(android.R.color.transparent));
		// Added last and sized to match the parent, so it draws above the map and receives touches
		// first; the cast assumes the map's root view is a ViewGroup.
		if(mapView != null){
			ViewGroup gmapViewGroup = (ViewGroup) mapView;
			gmapViewGroup.addView(workaroundContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		return mapView;
    }
	
	//##================================================================================
	//##
	//## Public (+) Methods
	//##
	//##================================================================================
	
	public static WorkaroundMapFragment newInstance(){
		WorkaroundMapFragment fragment = new WorkaroundMapFragment();
		return fragment;
	}
	
	public static WorkaroundMapFragment newInstance(GoogleMapOptions googleMapOptions){
		WorkaroundMapFragment fragment = new WorkaroundMapFragment();
		Bundle arguments = new Bundle();
		// Stores the options in the arguments under the key "MapOptions".
		arguments.putParcelable("MapOptions", googleMapOptions);
		fragment.setArguments(arguments);
		return fragment;
	}
	
	public void setListener(OnTouchListener listener) {
		mListener = listener;
	}
}
