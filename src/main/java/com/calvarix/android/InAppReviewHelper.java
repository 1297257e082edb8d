/*
 * Decides at most once per new day whether to ask the user for a review. All counters, flags and
 * dates live in the default SharedPreferences. checkForReview counts a new day whenever the stored
 * last-check time is not today, and it clears a stored decline once RequestManager.isFourMonths
 * allows. If the day count is above usage_count_until_review and neither the accepted nor the
 * declined flag is set, it asynchronously requests a Play ReviewInfo. On success, showReviewDialog
 * records the check time and shows a four-button dialog whose handlers rewrite the flags and the
 * threshold that checkForReview reads on later days.
 */
package com.calvarix.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.widgets.TypefacedButton;
import com.calvarix.android.widgets.TypefacedTextView;

import java.util.Date;

public class InAppReviewHelper {

    /**
     * Created eagerly. The class has no instance fields, so nothing carries over between calls
     * except what is in preferences.
     */
    private static InAppReviewHelper instance = new InAppReviewHelper();

    private InAppReviewHelper() {

    }

    public static InAppReviewHelper getInstance() {
        return instance;
    }

    /**
     * A null context does nothing. When a prompt is shown, the context is cast to Activity inside
     * showReviewDialog, so callers must pass an Activity.
     */
    public void checkForReview(final Context context) {

        if(context != null) {

            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);

            // A missing key reads as 0, the epoch time.
            Date date = new Date( sharedPreferences.getLong("usage_count_day_last_checked", 0));
            Date dateNow = new Date();
            // Created before the async request and captured by its callback, so the failure path
            // writes through this same editor.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Computed once and used both to count the day and to gate the prompt. Because of
            // this, a call on a day already checked neither increments nor prompts.
            boolean today = RequestManager.isToday(date);

            if (!today) {
                // If this is a new day - increment
                editor.putInt("usage_count_settings_key", sharedPreferences
                        .getInt("usage_count_settings_key", 0) + 1);
                // apply updates the in-memory values at once, so the getInt in the prompt
                // condition below already sees the incremented count.
                editor.apply();
            }

            if (sharedPreferences.getBoolean("declined_to_review_settings_key", false)) {

                //Declined but Promp again after 4 months
                if (sharedPreferences.getLong("usage_count_date_declined", 0) != 0) {
                    if (RequestManager.isFourMonths(sharedPreferences.getLong("usage_count_date_declined", 0))) {
                        sharedPreferences.edit().putBoolean("declined_to_review_settings_key", false).commit();
                    }
                }else{
                    sharedPreferences.edit().putBoolean("declined_to_review_settings_key", false).apply();
                }
            }

            // Worked case: usage_count_until_review defaults to 0, so the first new day makes the
            // count 1 and passes the threshold. Any dialog button then sets the threshold to 12.
            // The count is never reset, so a user whose count was 1 is prompted again once the
            // count reaches 13.
            if (!today &&
                    sharedPreferences.getInt("usage_count_settings_key", 0) > sharedPreferences.getInt("usage_count_until_review", 0) &&
                    !sharedPreferences.getBoolean("accepted_to_review_settings_key", false) &&
                    !sharedPreferences.getBoolean("declined_to_review_settings_key", false)
            ) {

                ReviewManager manager = ReviewManagerFactory.create(context);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                // This runs asynchronously. On success the last-check time is written inside
                // showReviewDialog instead of here.
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        ReviewInfo reviewInfo = task.getResult();
                        showReviewDialog(manager, reviewInfo, context);
                    } else {
                        // The request failed; just record today's check.
                        editor.putLong("usage_count_day_last_checked", dateNow.getTime());
                        editor.apply();
                    }
                });
            } else {
                // When no prompt is attempted, the check time is written here. This keeps the rest
                // of today from counting as a new day.
                editor.putLong("usage_count_day_last_checked", dateNow.getTime());
                editor.apply();
            }
        }
    }

    private void showReviewDialog(ReviewManager manager,ReviewInfo reviewInfo,
                                  final Context context){

        // This cast throws ClassCastException for a non-Activity context. The null check below
        // guards only a null reference.
        final Activity activity = (Activity) context;

        if (activity != null) {

            final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                    context);
            View dialogView = (activity.getLayoutInflater()).inflate(
                    R.layout.leave_a_review_dialog, null);
            alertBuilder.setView(dialogView);

            TypefacedTextView title = (TypefacedTextView) dialogView
                    .findViewById(R.id.review_title_text);

            TypefacedButton positiveButton = (TypefacedButton) dialogView
                    .findViewById(R.id.review_yes_btn);
            TypefacedButton negativeButton = (TypefacedButton) dialogView
                    .findViewById(R.id.review_no_btn);
            TypefacedButton remindButton = (TypefacedButton) dialogView
                    .findViewById(R.id.review_remind_btn);
            TypefacedButton skipButton = (TypefacedButton) dialogView
                    .findViewById(R.id.review_skip_btn);

            // The title is built from the AppName string resource.
            title.setText(String.format("Enjoying %s?", context.getResources().getString(R.string.AppName)));

            Date date = new Date();
            SharedPreferences sharedPreferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // This single editor is shared by every button handler. Each handler calls apply
            // itself after its own writes.
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // Written at once, so a dialog left with back or an outside tap, which no button
            // handler sees, still records today's check.
            editor.putLong("usage_count_day_last_checked", date.getTime());
            editor.apply();
            final AlertDialog alert = alertBuilder.create();

            alert.show();

            // The dialog is dismissed before launching the Play review flow, which needs the
            // Activity in front.
            positiveButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    alert.dismiss();

                    Task<Void> flow = manager.launchReviewFlow((Activity) context, reviewInfo);
                    flow.addOnCompleteListener(task -> {

                        // The flow has finished; mark as accepted regardless of the result.

                        editor.putBoolean("accepted_to_review_settings_key", true);
                        editor.putBoolean("declined_to_review_settings_key", false);
                        editor.putInt("usage_count_until_review", 12);
                        editor.apply();
                    });
                }
            });

            // Unlike skip, this button leaves the declined flag false and resets the threshold to
            // 12. It then opens the feedback_url string in whatever app handles ACTION_VIEW for
            // it.
            negativeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    alert.dismiss();
                    editor.putBoolean("accepted_to_review_settings_key", false);
                    editor.putBoolean("declined_to_review_settings_key", false);
                    editor.putInt("usage_count_until_review", 12);
                    editor.apply();

                    String url = context.getResources().getString(R.string.feedback_url);
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    context.startActivity(i);
                }
            });

            // Makes the same flag and threshold writes as the negative button but opens nothing.
            // The prompt comes back once the day count passes 12.
            remindButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    editor.putBoolean("accepted_to_review_settings_key", false);
                    editor.putBoolean("declined_to_review_settings_key", false);
                    editor.putInt("usage_count_until_review", 12);
                    editor.apply();
                }
            });

            // The only handler that sets the declined flag and records usage_count_date_declined.
            // checkForReview later measures the four-month wait from that date.
            skipButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    alert.dismiss();
                    Date date = new Date();
                    editor.putBoolean("accepted_to_review_settings_key", false);
                    editor.putBoolean("declined_to_review_settings_key", true);
                    editor.putInt("usage_count_until_review", 12);
                    editor.putLong("usage_count_date_declined", date.getTime());
                    editor.apply();
                }
            });
        }
    }
}
