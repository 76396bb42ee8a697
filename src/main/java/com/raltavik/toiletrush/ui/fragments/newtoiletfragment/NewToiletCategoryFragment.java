/*
 * Shows a fixed list of toilet categories and writes the one the user taps into the draft toilet
 * held by the parent NewToiletFragment. The fragment must live in that parent's child fragment
 * manager: onCreate reads the parent and its manager, builds five Category rows and wraps them in
 * CategoryAdapter, and onViewCreated attaches the adapter to the ListView as both data source and
 * click listener. A valid tap updates the parent's draft and pops the parent's whole child back
 * stack. newInstance builds the fragment and commits a replace transaction into a given container.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.NewToiletFragment;

import java.util.ArrayList;
import java.util.List;

public class NewToiletCategoryFragment extends Fragment {
	
	//##================================================================================
    //##
    //## Class variables
    //##
    //##================================================================================
	
	private static final String TAG = NewToiletCategoryFragment.class.getSimpleName();
	
	//##================================================================================
	//##
	//## Class UI elements
	//##
	//##================================================================================
	
	private CategoryAdapter mCategoryAdapter;
	
	//##================================================================================
	//##
	//## Class Elements and Components
	//##
	//##================================================================================
	
	private NewToiletFragment mNewToiletFragment;
	/**
	 * Child fragment manager of the parent NewToiletFragment, which is the manager this fragment
	 * sits in; clearing its back stack closes this picker.
	 */
	private FragmentManager mParentFragmentManager;
	
	//##================================================================================
	//##
	//## Nested Class(es)/Definition(s)
	//##
	//##================================================================================
	
	private class Category {
		/**
		 * Enum value saved on the toilet, with its label and left-hand icon drawable id; a row
		 * whose enum is null renders blank and ignores taps.
		 */
		private Toilet.Category mCategory;
		private String mCategoryStr;
		private int mIconRes;
		
		public Category(Toilet.Category category, String categoryStr, int iconRes){
			mCategory = category;
			mCategoryStr = categoryStr;
			mIconRes = iconRes;
		}
		
		public String getCategoryStr(){
			return mCategoryStr;
		}
		
		public int getIconRes(){
			return mIconRes;
		}
		
		public Toilet.Category getCategory(){
			return mCategory;
		};
	}
	
	/**
	 * Acts as both the list's data source and its item-click handler, so the one object given to
	 * the ListView in onViewCreated does both jobs.
	 */
	private class CategoryAdapter extends ArrayAdapter<Category> implements AdapterView.OnItemClickListener {
		
		private LayoutInflater mInflater;
		
		public CategoryAdapter(Context context, ArrayList<Category> categories){
			super(context, R.layout.layout_category, categories);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a row only when the ListView has none to recycle; recycled rows keep old
			// text and icon, which the code below always overwrites.
			if(convertView == null){
				convertView = mInflater.inflate(R.layout.layout_category, parent, false);
			}
			
			TextView txtCategory = (TextView) convertView.findViewById(R.id.txt_category);
			
			// Defaults for a missing item or null enum: empty label and icon id 0, which clears
			// any drawable left on a recycled row.
			String category = null;
			int iconRes = 0;
			
			Category item = this.getItem(position);
			if(item != null){
				if(item.getCategory() != null){
					category = item.getCategoryStr();
					iconRes = item.getIconRes();
				}
			}
			
			txtCategory.setText((category == null) ? new String() : category);
			txtCategory.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
			
			return convertView;
		}
	
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads the tapped row back from the list, so the value is the same Category object
			// the adapter holds at that position.
			Category selectedCategory = (Category) parent.getItemAtPosition(position);
			if(selectedCategory != null){
				if(selectedCategory.getCategory() != null){
					// Reuses the parent's existing draft so fields chosen on other pickers
					// survive, and starts a new Toilet only if there is none yet.
					Toilet toilet = mNewToiletFragment.getNewToilet();
					toilet = (toilet == null) ? new Toilet() : toilet;
					
					toilet.setCategory(selectedCategory.getCategory());
					
					mNewToiletFragment.setNewToilet(toilet);
					// Pops every entry on the parent's child back stack, not just this one,
					// returning the parent to its state before any picker was pushed.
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
		// Forwards the result to each non-null child fragment so nested fragments started from
		// here also receive it.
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
		// Keeps this picker from adding items to the action bar menu.
		this.setHasOptionsMenu(false);
		
		MainActivity activity = (MainActivity) this.getActivity();
		// Precondition: the parent must be a NewToiletFragment, or the cast fails; its child
		// manager is kept for popping in onItemClick.
		mNewToiletFragment = (NewToiletFragment) this.getParentFragment();
		mParentFragmentManager = mNewToiletFragment.getChildFragmentManager();
		
		// List order is display order: mall/hotel first, temporary last.
		ArrayList<Category> categories = new ArrayList<Category>();
		categories.add(new Category(Toilet.Category.MallHotel, this.getString(R.string.category_mall_hotel), R.drawable.icon_shop));
		categories.add(new Category(Toilet.Category.Building, this.getString(R.string.category_building), R.drawable.icon_building));
		categories.add(new Category(Toilet.Category.Restaurant, this.getString(R.string.category_restaurant), R.drawable.icon_food));
		categories.add(new Category(Toilet.Category.Public, this.getString(R.string.category_public), R.drawable.icon_public));
		categories.add(new Category(Toilet.Category.Temporary, this.getString(R.string.category_temporary), R.drawable.icon_temporary));
		
		mCategoryAdapter = new CategoryAdapter(activity, categories);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_toilet_category, container, false);
    }
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ListView listViewCategory = (ListView) view.findViewById(R.id.listview_category);
		// The adapter was built in onCreate, so a recreated view reuses the same rows and
		// listener.
		listViewCategory.setAdapter(mCategoryAdapter);
		listViewCategory.setOnItemClickListener(mCategoryAdapter);
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    }
	
	//##================================================================================
	//##
	//## Public (+) Methods
	//##
	//##================================================================================
	
	public static NewToiletCategoryFragment newInstance(FragmentManager fManager, int containerViewId, boolean addToBackStack){
		// Any exception while building or committing is printed and not rethrown; the caller still
		// gets the fragment object, or null if construction itself failed.
		NewToiletCategoryFragment fragment = null;
		try{
			fragment = new NewToiletCategoryFragment();
			
			FragmentTransaction fragmentTrans = fManager.beginTransaction();
			// Replaces whatever is in the container and tags the fragment with its simple class
			// name.
			fragmentTrans.replace(containerViewId, fragment, TAG);
			
			if(addToBackStack){
				fragmentTrans.addToBackStack(null);
			}
			
			// commit only schedules the transaction; the fragment is attached later, after this
			// method returns.
			fragmentTrans.commit();
			
		} catch (Exception e){
			e.printStackTrace();
		}
		
		return fragment;
	}
}
