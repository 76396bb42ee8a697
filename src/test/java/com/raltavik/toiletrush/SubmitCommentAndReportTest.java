/*
 * Checks the two ways a user sends feedback from a toilet's details. setUp opens the details page
 * of Statue Square, the toilet the server knows as T001. The comment test goes through the form's
 * required-field toasts, posts a comment, and relaunches so that a sync brings back the toilet's
 * recomputed figures. The report test goes through its confirm dialog and content check, then
 * reads what the local server recorded.
 */
package com.raltavik.toiletrush;

import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.RatingBar;

import com.raltavik.toiletrush.objects.Toilet;
import com.raltavik.toiletrush.storage.DBUtil;
import com.raltavik.toiletrush.ui.MainActivity;
import com.raltavik.toiletrush.ui.fragments.NewCommentFragment;
import com.raltavik.toiletrush.ui.fragments.ReportToiletFragment;
import com.raltavik.toiletrush.ui.fragments.ToiletDetailsWithMapsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Adding a comment and reporting a toilet. */
@RunWith(RobolectricTestRunner.class)
public class SubmitCommentAndReportTest {

    private ApiServer mServer;
    private MainActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.startApiServer();
        mActivity = AppHost.startOnline();
        AppHost.tapToilet(mActivity, "Statue Square");
        AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** Sets a rating from code, as a bar does when it restores its state after a rotation. */
    private void rate(int id, float rating) {
        ((RatingBar) mActivity.findViewById(id)).setRating(rating);
    }

    @Test
    public void commentNeedsTypeAndWaitingTimeThenPostsAndComesBackOnTheNextSync() {
        AppHost.click(mActivity.findViewById(R.id.btn_comment));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof NewCommentFragment, 10));

        // An empty form fails first on the missing comment type.
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        assertEquals(mActivity.getString(R.string.toast_type_required), ShadowToast.getTextOfLatestToast());
        AppHost.click(mActivity.findViewById(R.id.radio_type_female));
        // With a type picked, the waiting time is the next required field.
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        assertEquals(mActivity.getString(R.string.toast_waiting_minutes_required), ShadowToast.getTextOfLatestToast());

        ((EditText) mActivity.findViewById(R.id.field_name)).setText("Zoe");
        ((EditText) mActivity.findViewById(R.id.field_waiting_time)).setText("9");
        ((EditText) mActivity.findViewById(R.id.field_comment)).setText("Queue at noon.");
        // All seven rating bars get two stars, the value the clean-score check below builds on.
        for (int id : new int[] {R.id.ratingbar_clean, R.id.ratingbar_convenience, R.id.ratingbar_facilities,
                R.id.ratingbar_lighting, R.id.ratingbar_outlook, R.id.ratingbar_size, R.id.ratingbar_ventilation}) {
            rate(id, 2);
        }
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        // The comment success dialog sits in the activity's manager, while the report's sits in
        // the fragment's child manager.
        DialogFragment success = AppHost.dialog(mActivity.getSupportFragmentManager(), "CommentSuccessDialogFragment");
        assertNotNull(success);
        AppHost.click(success.getDialog().findViewById(R.id.btn_ok));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ToiletDetailsWithMapsFragment, 10));

        // The next start syncs again and upserts the recomputed extended info.
        MainActivity restarted = AppHost.launch().get();
        DBUtil database = new DBUtil(restarted);
        assertTrue(AppHost.waitFor(() -> database.getToiletByToiletId("T001").getCommentsCount() == 3, 30));
        Toilet toilet = database.getToiletByToiletId("T001");
        // The expected values are figures over three comments, and they include this comment's 9
        // minutes and 2-star ratings.
        assertEquals(7.0, toilet.getWaitingTimeFemale(), 0.001);
        assertEquals(3.0, toilet.getScoreClean(), 0.001);
        // T003 keeps its single comment, so the new comment went only to T001.
        assertEquals(1, database.getToiletByToiletId("T003").getCommentsCount());
    }

    @Test
    public void reportNeedsContentThenPostsTheFeedback() {
        AppHost.click(mActivity.findViewById(R.id.btn_report));
        // Reporting first asks for confirmation in a dialog in the details fragment's child
        // manager.
        DialogFragment confirm = AppHost.dialog(AppHost.shown(mActivity).getChildFragmentManager(), "ReportDialogFragment");
        AppHost.click(confirm.getDialog().findViewById(R.id.btn_ok));
        assertTrue(AppHost.waitFor(() -> AppHost.shown(mActivity) instanceof ReportToiletFragment, 10));

        // Submitting with no content is refused with a toast.
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        assertEquals(mActivity.getString(R.string.toast_report_required_content), ShadowToast.getTextOfLatestToast());

        ((EditText) mActivity.findViewById(R.id.field_content)).setText("Out of toilet paper.");
        AppHost.click(mActivity.findViewById(R.id.btn_submit));
        assertNotNull(AppHost.dialog(AppHost.shown(mActivity).getChildFragmentManager(), "ReportSuccessDialogFragment"));
        // The server holds exactly one feedback entry, with the toilet id and the typed content as
        // JSON fields.
        assertEquals(1, mServer.getFeedbacks().size());
        assertEquals("T001", mServer.getFeedbacks().get(0).get("toilet_id").getAsString());
        assertEquals("Out of toilet paper.", mServer.getFeedbacks().get(0).get("content").getAsString());
    }
}
