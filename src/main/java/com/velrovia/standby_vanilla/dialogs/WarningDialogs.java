/*
 * Static helpers that build and show the app's warning and info dialogs, each bound to the
 * Activity or Context passed in. Button callbacks act on that host: they finish it, start another
 * activity or settings screen, or hand off to RequestPermissions and CheckPermissions. No state is
 * kept between calls, and each method builds a fresh dialog. Several methods cast the given
 * Context to Activity or MainActivity, so callers must pass such an instance or the cast throws
 * ClassCastException.
 */
package com.velrovia.standby_vanilla.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.RequestPermissions;

public class WarningDialogs {

    public static void logoutWarningDialog(final Activity activity, final StandByService service){
        // The labels are taken crosswise. The positive button shows logout_negative_button_text
        // and only closes the dialog. The negative button, labelled logout_positive_button_text,
        // performs the logout and finishes the activity.
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(activity.getResources().getString(R.string.logout_dialog_title))
                .setMessage(activity.getResources().getString(R.string.logout_dialog_text))
                .setPositiveButton(activity.getResources().getString(R.string.logout_negative_button_text), null)
                .setNegativeButton(activity.getResources().getString(R.string.logout_positive_button_text), (dialog, which) -> {
                    // A null service only skips the logout call; the activity is still finished.
                    if (service != null){
                        service.logout();
                    }
                    activity.finish();
                })
                .show();
    }

    public static androidx.appcompat.app.AlertDialog.Builder drawOverlayDialog(final Activity activity){
        // The builder is returned without being shown, so the caller can change it further and
        // decide when to call show().
        androidx.appcompat.app.AlertDialog.Builder drawOverlayBuilder= (new androidx.appcompat.app.AlertDialog.Builder(activity));
        drawOverlayBuilder.setTitle(activity.getResources().getString(R.string.draw_overlay_permission_dialog_title))
                .setMessage(activity.getResources().getString(R.string.draw_overlay_permission_dialog_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    // Opens the system screen for this package's draw-over-other-apps permission
                    // with request code 0. The outcome is delivered to the activity's
                    // onActivityResult.
                    activity.startActivityForResult(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + activity.getPackageName())), 0);
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_dialog_alert);

        return drawOverlayBuilder;

    }

    /**
     * Alert AlertDialog that show given title and message and OK button
     * User can hide this kind of dialog
     */
    public static void requirementInfoDialog(final Activity activity, String title, String msg){
        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }


    /**
     * The dialog works in one of two modes, chosen by okButtonTimerFunc. When it is true, OK
     * restarts the timer and only dismisses the dialog, and NOK finishes the activity. When it is
     * false, OK may open MainActivity and then finishes, and NOK opens the VoIP channels list and
     * then finishes.
     */
    public static void alarmFlowDialog(Context context, final CountDownTimer countDownTimer, String title, String okButtonText, String nokButtonText, final int okButtonBackgroundColor, final int nokButtonBackgroundColor, boolean nokButtonVisibility, boolean okButtonTimerFunc, final String incidentId) {

        // The context must be an Activity, because both buttons finish it.
        final Activity activity = (Activity) context;
        // Any running countdown is stopped while the dialog is up. In timer mode, OK calls
        // start(), which runs the countdown again from its full length.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }

        final Dialog dialog = new Dialog(context);
        // The dialog cannot be cancelled, so back presses and outside taps do nothing and the user
        // has to pick a button.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alarm_flow_dialog_layout);

        // Set title
        TextView dialogTitle = dialog.findViewById(R.id.alarm_flow_dialog_title);
        dialogTitle.setText(title);

        // Set OK and NOK button text
        TextView okTextButton = dialog.findViewById(R.id.alarm_flow_positive_button_text);
        TextView nokTextButton = dialog.findViewById(R.id.alarm_flow_negative_button_text);

        okTextButton.setText(okButtonText);
        nokTextButton.setText(nokButtonText);

        // OK and NOK (alarm flow dialog base components) from xml
        CardView okButton = dialog.findViewById(R.id.alarm_flow_dialog_positive_button);
        CardView nokButton = dialog.findViewById(R.id.alarm_flow_dialog_negative_button);

        okButton.setCardBackgroundColor(okButtonBackgroundColor);
        nokButton.setCardBackgroundColor(nokButtonBackgroundColor);

        // Set visibility for negative button
        if (nokButtonVisibility) {
            nokButton.setVisibility(View.VISIBLE);
        } else {
            // GONE is used rather than INVISIBLE, so the hidden card takes no layout space.
            nokButton.setVisibility(View.GONE);
        }

        // OK button on click listener
        okButton.setOnClickListener(v -> {
            // Restart the timer if true
            if(okButtonTimerFunc) {
                // When okButtonTimerFunc is true, the caller must pass a non-null timer, since
                // start() is called on it directly.
                countDownTimer.start();
                dialog.dismiss();
            } else {
                // If an incident id is given, open main activity on the alarm details page
                if(incidentId != null){
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("incident_id", incidentId);
                    intent.putExtra("navigate_to", "page_alarm_details");
                    context.startActivity(intent);
                }

                // The activity finishes whether or not an incident intent was started.
                activity.finish();
            }
        });

        nokButton.setOnClickListener(v -> {
            // If false, open the VoIP channels list
            if(!okButtonTimerFunc) {
                Intent navigateToVoipActivity = new Intent(context, VoipChannelsListActivity.class);
                activity.startActivity(navigateToVoipActivity);
            }

            // Finishes in both modes, after the optional navigation.
            activity.finish();
        });

        dialog.show();

    }

    /**
     * AlertDialog disclosing the use of the location permission to the user.
     */
    public static void locationPermissionDisclosureDialog(final Activity a, final boolean background){
        // If a view holds focus, the soft keyboard is hidden first so it does not cover the
        // disclosure.
        View focusCurrentView = a.getCurrentFocus();
        if (focusCurrentView != null) {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(focusCurrentView.getWindowToken(), 0);
        }
        new androidx.appcompat.app.AlertDialog.Builder(a)
                .setTitle(a.getResources().getString(R.string.background_permission_disclaimer_title))
                .setMessage(a.getResources().getString(R.string.background_permission_disclaimer_text))
                .setNegativeButton(android.R.string.yes, (dialog, which) -> {
                    // The only button, the platform "yes" label in the negative slot, is the
                    // single way out of this non-cancelable dialog. With background true, nothing
                    // is requested once background location is already granted.
                    if (background){
                        if (!CheckPermissions.checkAccessBackgroundPermissions(a)){
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                // shouldShowRequestPermissionRationale returns false both before
                                // the first request and after a permanent denial. In that case the
                                // user is sent to the app's details settings page instead of being
                                // prompted.
                                if (a.shouldShowRequestPermissionRationale(
                                        android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    RequestPermissions.requestLocationPermission(a);
                                } else {
                                    //Navigate user to app settings
                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    intent.setData(Uri.parse("package:" + a.getPackageName()));
                                    a.startActivity(intent);
                                }
                            } else {
                                // Below API 23 there is no rationale check, so the request is made
                                // directly.
                                RequestPermissions.requestLocationPermission(a);
                            }
                        }
                    }else {
                        // When background is false, the general permission check runs instead.
                        CheckPermissions.checkPermissions(a);
                    }

                })
                .setCancelable(false)
                .show();
    }

    /**
     * Method for showing AlertDialog to the user that show when the logs were send successfully
     */

    public static void successfulLogSendDialog(Context context){
        // The context must be a MainActivity, since the callback uses its fragment manager and
        // menu sync.
        MainActivity activity = (MainActivity) context;
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(activity.getResources().getString(R.string.report_issue_logs_sent_dialog_title))
                .setMessage(activity.getResources().getString(R.string.report_issue_logs_sent_dialog_message))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {

                    // Fragments are popped one at a time until only the bottom entry remains, and
                    // the menu highlight is re-synced after each pop. For example, a stack of 3
                    // needs two pops to reach 1. popBackStackImmediate applies each pop at once,
                    // so the count is current on the next check.
                    while (activity.getSupportFragmentManager().getBackStackEntryCount() > 1){
                        activity.getSupportFragmentManager().popBackStackImmediate();
                        activity.syncActiveItemInMenu();

                    }
                    dialog.dismiss();
                })
                .setCancelable(false)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }


    public static void revokePermissionDialog(Context context){
        // The cast requires a MainActivity.
        MainActivity mainActivity = (MainActivity)context;
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setMessage(mainActivity.getResources().getString(R.string.disable_auto_revoke_permission_Android_11))
                .setPositiveButton(R.string.ok_continue_alert_button_text, (dialog, which) -> {
                    // The auto-revoke exemption is requested only on API 30 (R) and above; on
                    // older versions the button just dismisses the dialog.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                        RequestPermissions.requestDisableAutoRevokePermission(mainActivity);
                    }
                    dialog.dismiss();
                })
                .setCancelable(true)
                .setIcon(android.R.drawable.ic_menu_info_details)
                .show();
    }
}
