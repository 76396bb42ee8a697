/*
 * Runs the add-toilet screen, which keeps one draft Toilet that its child pages read and replace
 * through getNewToilet and setNewToilet. The draft is written to the instance state, so it
 * survives recreation. On a fresh start a declaration dialog is shown in the child fragment
 * manager. Continue puts the form page into new_toilet_container; Back dismisses the dialog and
 * pops the activity's back stack. Activity results and permission results arrive at this fragment,
 * and it passes each one to every non-null child.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.dialogs.NewToiletDeclarationDialogFragment;
import com.raltavik.toiletrush.ui.fragments.newtoiletfragment.NewToiletFormFragment;

import java.util.List;

/**
 * The new-toilet screen. It holds the draft toilet while its pages (the form and the district and
 * category pickers) come and go in new_toilet_container, and shows the declaration first.
 */
public class NewToiletFragment extends Fragment {

    /**
     * Tag given to the fragment in the replace transaction, so it can be found with
     * findFragmentByTag.
     */
    private static final String TAG = "NewToiletFragment";
    /**
     * Bundle key for the draft: onSaveInstanceState writes under it and onCreate reads it back.
     */
    private static final String EXTRA_STATE_KEY_NEW_TOILET = "StateNewToilet";

    private MainActivity mMainActivity;
    /**
     * Null until a child page sets it, and null again after a restore if it was null when saved.
     */
    private Toilet mNewToilet;

    /**
     * Replaces whatever containerViewId holds in one committed transaction. An exception while
     * building or committing is printed and swallowed. The returned fragment may then never have
     * been attached; it is null only if the constructor threw.
     */
    public static NewToiletFragment newInstance(FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        NewToiletFragment fragment = null;
        try {
            fragment = new NewToiletFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
            // When false, Back does not undo this replacement.
            if (addToBackStack) {
                fragmentTransaction.addToBackStack(null);
            }
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        // Every child gets every result, so each child has to check the request code itself.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (fragment != null) {
                fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires MainActivity as host; any other activity throws ClassCastException
        // here.
        mMainActivity = (MainActivity) getActivity();
        if (savedInstanceState != null) {
            mNewToilet = (Toilet) savedInstanceState.getSerializable(EXTRA_STATE_KEY_NEW_TOILET);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_toilet, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.new_toilet_fragment_toolbar);
        // Each screen installs its own toolbar, so the action bar belongs to whichever screen last
        // created its view.
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            // An empty title leaves only the logo showing.
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }

        // Both checks stop the declaration from showing twice. After recreation savedInstanceState
        // is non-null. When the view is rebuilt from the back stack without saved state, the
        // container already holds a page.
        if (savedInstanceState == null && getChildFragmentManager().findFragmentById(R.id.new_toilet_container) == null) {
            NewToiletDeclarationDialogFragment.newInstance(new NewToiletDeclarationDialogFragment.OnContinueClickListener() {
                // The listener types declare serialVersionUID, so these anonymous listeners are
                // serializable.
                private static final long serialVersionUID = 7460417425541325146L;

                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    // Added without a back-stack entry, so Back never returns to an empty
                    // container.
                    NewToiletFormFragment.newInstance(getChildFragmentManager(), R.id.new_toilet_container, false);
                }
            }, new NewToiletDeclarationDialogFragment.OnBackClickListener() {
                private static final long serialVersionUID = -2526794187735113420L;

                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    // Pops the activity-level stack, not the child stack, so the whole screen
                    // closes rather than one page.
                    mMainActivity.getSupportFragmentManager().popBackStack();
                }
            }).show(getChildFragmentManager(), NewToiletDeclarationDialogFragment.class.getSimpleName());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Toilet is stored with putSerializable, so it has to stay Serializable.
        outState.putSerializable(EXTRA_STATE_KEY_NEW_TOILET, mNewToilet);
    }

    public Toilet getNewToilet() {
        return mNewToilet;
    }

    public void setNewToilet(Toilet newToilet) {
        mNewToilet = newToilet;
    }
}
