/*
 * Shows a list of districts in which a district that has sub-districts opens another instance of
 * this same fragment, and a leaf district is written into the parent NewToiletFragment's draft
 * toilet. The district list arrives as a serialized argument set by newInstance and is read back
 * in onCreate, falling back to an empty list. DistrictAdapter draws each row with an arrow when
 * the district has sub-districts and handles taps: it either pushes a deeper level into the
 * parent's child fragment manager or saves the district code and name and pops that manager's
 * whole back stack. That way, any depth of drilling down is closed in one step.
 */
package com.raltavik.toiletrush.ui.fragments.newtoiletfragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.District;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.NewToiletFragment;

import java.util.ArrayList;
import java.util.List;

public class NewToiletDistrictFragment extends Fragment {

	//##================================================================================
    //##
    //## Class variables
    //##
    //##================================================================================
	
	private static final String TAG = NewToiletDistrictFragment.class.getSimpleName();
	
	/**
	 * Bundle key under which newInstance stores the district list and onCreate reads it back.
	 */
	private static final String ARGUMENT_KEY_DISTRICTS = "Districts";
	
	//##================================================================================
	//##
	//## Class UI elements
	//##
	//##================================================================================
	
	private DistrictAdapter mDistrictAdapter;
	
	//##================================================================================
	//##
	//## Class Elements and Components
	//##
	//##================================================================================
	
	private ArrayList<District> mDistricts;
	
	private NewToiletFragment mNewToiletFragment;
	/**
	 * Child fragment manager of the parent NewToiletFragment; each deeper district level is pushed
	 * here, and a final choice clears its back stack.
	 */
	private FragmentManager mParentFragmentManager;
	
	//##================================================================================
	//##
	//## Nested Class(es)/Definition(s)
	//##
	//##================================================================================
	
	private class DistrictAdapter extends ArrayAdapter<District> implements AdapterView.OnItemClickListener {

		private static final String TAG = "DistrictAdapter";
		
		private LayoutInflater mInflater;
		
		public DistrictAdapter(Context context, ArrayList<District> districts){
			super(context, R.layout.layout_district, districts);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_district, parent, false);
			}
			
			TextView txtDistrict = (TextView) convertView.findViewById(R.id.txt_district);
			// Clears any arrow left on a recycled row before deciding whether this row needs one.
			txtDistrict.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			
			String district = new String();
			District item = this.getItem(position);
			if(item != null){
				if(item.getDistrictName() != null){
					district = item.getDistrictName();
					
					// An arrow on the right marks a district that can be opened further; rows with
					// a null name get no arrow and an empty label.
					if(item.getSubDistrictsCount() > 0){
						txtDistrict.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_action_next_item, 0);
					}
				}
			}
			txtDistrict.setText(district);
			
			return convertView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			District selectedDistrict = (District) parent.getItemAtPosition(position);
			if(selectedDistrict != null){
				// Example: tapping a district with 3 sub-districts pushes a new level listing
				// those 3, with a back-stack entry so Back returns here; tapping a district with 0
				// saves it instead.
				if(selectedDistrict.getSubDistrictsCount() > 0){
					
					// The new level is placed in the parent's container, not in this fragment's
					// own children, so it replaces this list on screen.
					NewToiletDistrictFragment.newInstance(selectedDistrict.getSubDistricts(), mParentFragmentManager, R.id.new_toilet_container, true);
					
				} else {
					// Reuses the parent's existing draft so earlier choices such as the category
					// survive, and creates a Toilet only if there is none yet.
					Toilet toilet = mNewToiletFragment.getNewToilet();
					toilet = (toilet == null) ? new Toilet() : toilet;
					
					toilet.setDistrictCode(selectedDistrict.getDistrictCode());
					toilet.setDistrictName(selectedDistrict.getDistrictName());
					
					mNewToiletFragment.setNewToilet(toilet);
					// Pops every level pushed so far in one call. For example, after top list,
					// then sub-list, then leaf, both pushed entries go and the parent is shown
					// again.
					mParentFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
			}
		}
		
	}
	
	//##================================================================================
	//##
	//## Overriden / Default Methods
	//##
	//##================================================================================
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes the result on to each non-null child fragment so nested fragments receive it too.
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		if(fragments != null){
			for(int idx = 0; idx < fragments.size(); idx++){
				Fragment fragment = fragments.get(idx);
				if(fragment != null){
					fragment.onActivityResult(requestCode, resultCode, data);
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		List<Fragment> fragments = this.getChildFragmentManager().getFragments();
		if(fragments != null){
			for(int idx = 0; idx < fragments.size(); idx++){
				Fragment fragment = fragments.get(idx);
				if(fragment != null){
					fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
				}
			}
		}
	}
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MainActivity activity = (MainActivity) this.getActivity();
		// Precondition: the parent must be a NewToiletFragment, or the cast fails.
		mNewToiletFragment = (NewToiletFragment) this.getParentFragment();
		mParentFragmentManager = mNewToiletFragment.getChildFragmentManager();
		
		Bundle arguments = this.getArguments();
		// If the fragment was made without arguments, getArguments returns null; the resulting
		// exception is caught and printed, and the empty-list fallback below applies.
		try{
			mDistricts = (ArrayList<District>) arguments.getSerializable(ARGUMENT_KEY_DISTRICTS);
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if(mDistricts == null){
			mDistricts = new ArrayList<District>();
		}
		
		// The adapter wraps mDistricts directly, so that list is the one the ListView shows.
		mDistrictAdapter = new DistrictAdapter(activity, mDistricts);
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_toilet_district, container, false);
    }
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listViewDistrict = (ListView) view.findViewById(R.id.listview_district);
		listViewDistrict.setAdapter(mDistrictAdapter);
		listViewDistrict.setOnItemClickListener(mDistrictAdapter);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }
	
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// Removes every item from the menu passed in, so no action bar items show while this list
    	// is in front.
    	menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }
	
	//##================================================================================
	//##
	//## Public (+) Methods
	//##
	//##================================================================================
	
	public static NewToiletDistrictFragment newInstance(ArrayList<District> districts, FragmentManager fManager, int containerViewId, boolean addToBackStack){
		NewToiletDistrictFragment fragment = null;
		try{
			fragment = new NewToiletDistrictFragment();
			
			Bundle arguments = new Bundle();
			// The list goes in as Serializable, so its District elements must be serializable for
			// the arguments to be saved with the fragment's state.
			arguments.putSerializable(ARGUMENT_KEY_DISTRICTS, districts);
			fragment.setArguments(arguments);
			
			FragmentTransaction fragmentTrans = fManager.beginTransaction();
			// Replaces the container's content and tags the fragment with its simple class name;
			// with addToBackStack each level can be undone with Back.
			fragmentTrans.replace(containerViewId, fragment, TAG);
			
			if(addToBackStack){
				fragmentTrans.addToBackStack(null);
			}
			
			fragmentTrans.commit();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return fragment;
	}
}
