/*
 * Shows one toilet's comments in a ListView. newInstance puts the Toilet into the fragment's
 * arguments as a Serializable and replaces the container's fragment with this one. onCreate reads
 * the toilet back, and onViewCreated installs the fragment's own toolbar as the activity's action
 * bar and fills the list through CommentsAdapter. A missing toilet or a missing comment list gives
 * an empty list.
 */
package com.raltavik.toiletrush.ui.fragments;

import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.raltavik.toiletrush.R;
import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.utilities.Utilities;

import java.util.ArrayList;

/**
 * Lists a toilet's comments: user name, submit date, average score and content.
 */
public class CommentsFragment extends Fragment {

    private static final String TAG = "CommentsFragment";
    private static final String ARGUMENT_KEY_TOILET = "Toilet";

    private MainActivity mMainActivity;
    private Toilet mToilet;

    /**
     * Returns null if creating or committing fails; the error is only printed. With
     * addToBackStack, Back returns to the previous screen.
     */
    public static CommentsFragment newInstance(Toilet toilet, FragmentManager fragmentManager, int containerViewId, boolean addToBackStack) {
        CommentsFragment fragment = null;
        try {
            fragment = new CommentsFragment();
            Bundle arguments = new Bundle();
            // Kept in the arguments so the toilet survives the fragment being recreated.
            arguments.putSerializable(ARGUMENT_KEY_TOILET, toilet);
            fragment.setArguments(arguments);
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(containerViewId, fragment, TAG);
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be MainActivity, or the cast fails.
        mMainActivity = (MainActivity) getActivity();
        Bundle arguments = getArguments();
        if (arguments != null) {
            mToilet = (Toilet) arguments.getSerializable(ARGUMENT_KEY_TOILET);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_comments, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.comments_fragment_toolbar);
        // Each screen installs its own toolbar. The empty title leaves only the logo.
        mMainActivity.setSupportActionBar(toolbar);
        ActionBar actionBar = mMainActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(new String());
            actionBar.setLogo(R.drawable.icon_title);
        }

        // The adapter always gets a list of its own, never null, even when the toilet has no
        // comments.
        ArrayList<Toilet.Comment> comments = new ArrayList<>();
        if (mToilet != null && mToilet.getComments() != null) {
            comments.addAll(mToilet.getComments());
        }
        ListView listView = (ListView) view.findViewById(R.id.listview_comments);
        listView.setAdapter(new CommentsAdapter(mMainActivity, comments));
    }

    private static class CommentsAdapter extends ArrayAdapter<Toilet.Comment> {

        private LayoutInflater mInflater;

        CommentsAdapter(@NonNull Context context, @NonNull ArrayList<Toilet.Comment> comments) {
            super(context, R.layout.layout_comment, comments);
            mInflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused, and every field is set again below so no old values
            // remain.
            View row = convertView == null ? mInflater.inflate(R.layout.layout_comment, parent, false) : convertView;
            Toilet.Comment comment = getItem(position);
            String userName = comment.getUserName();
            ((TextView) row.findViewById(R.id.txt_comment_user_name)).setText(
                    userName == null || userName.isEmpty() ? getContext().getString(R.string.txt_source_anonymous) : userName);
            ((TextView) row.findViewById(R.id.txt_comment_submit_date)).setText(Utilities.getDisplayTimestamp(comment.getSubmitDate()));
            RatingBar ratingBar = (RatingBar) row.findViewById(R.id.ratingbar_comment_score);
            ratingBar.setRating((float) comment.getAverageScore());
            // Gives the score to accessibility services as text, since the bar shows it only as
            // stars.
            ratingBar.setContentDescription(getContext().getString(R.string.description_rating_overall, comment.getAverageScore()));
            ((TextView) row.findViewById(R.id.txt_comment_content)).setText(comment.getContent());
            return row;
        }
    }
}
