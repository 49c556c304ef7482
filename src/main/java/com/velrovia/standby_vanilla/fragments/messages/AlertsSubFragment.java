/*
 * Alerts list with the same bus-driven load cycle as the inbox, plus a way to open one alert on
 * arrival. onStart registers with the bus and posts a refresh request or reads stored alerts on a
 * new thread. onAlerts fills the adapter on the UI thread, stops the spinner and, if an incident
 * id came in through newInstance, opens the first alert whose metadata incidentId matches.
 * showAlert builds the detail dialog from the text, optional metadata lines and the time, and
 * moves a new or state-less alert to READ before posting an update request.
 */
package com.velrovia.standby_vanilla.fragments.messages;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;

import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlertUpdateQuestionRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;

import java.util.List;
import java.util.Map;

/**
 * The alerts list. A pull, or a refresh time of 0, fetches new alerts; otherwise the stored ones
 * are shown. Opening an alert shows it in full and marks it read.
 */
public class AlertsSubFragment extends ListFragment {

    /**
     * Argument key for the incident id; written by newInstance and read in onCreate.
     */
    private static final String INCIDENT_ID = "incident_id";

    private ListFragmentSwipeRefreshLayout swipeLayout;
    private ModelListAdapter<Question> adapter;
    // Alert to open in full once the list holds it
    private String incidentIdToShow;

    /**
     * A page that opens the alert of the given incident in full.
     */
    public static AlertsSubFragment newInstance(String incidentId) {
        // Passing the id through arguments keeps it with the fragment when the framework recreates
        // it.
        AlertsSubFragment fragment = new AlertsSubFragment();
        Bundle args = new Bundle();
        args.putString(INCIDENT_ID, incidentId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same key scheme as the inbox, but its own class name keeps the two refresh times apart.
     */
    private String refreshKey() {
        return "lastrefresh_" + getClass().getCanonicalName();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built directly, leaving no alert to open.
        if (getArguments() != null) {
            incidentIdToShow = getArguments().getString(INCIDENT_ID);
        }
        adapter = new ModelListAdapter<Question>(getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                Question alert = getItem(position);
                TextView title = view.findViewById(android.R.id.text1);
                title.setText(alert.getQuestionText());
                // A null state counts as new, matching the read check in showAlert.
                title.setTypeface(null, alert.getState() == null || alert.getState() == Question.STATE.NEW ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);
                ((TextView) view.findViewById(android.R.id.text2)).setText(DateUtils.getRelativeTimeSpanString(alert.getCreationTime()));
                return view;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.alerts_page_title);
        View list = super.onCreateView(inflater, container, savedInstanceState);
        swipeLayout = new ListFragmentSwipeRefreshLayout(getActivity(), this);
        swipeLayout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setOnRefreshListener(this::refresh);
        return swipeLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.alerts_empty));
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
        MobileAgent agent = StandByService.getMobileAgentFromStaticContext(getActivity());
        // With no agent or no successful refresh yet, post a refresh; otherwise read what is
        // stored.
        if (agent == null || PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(refreshKey(), 0) == 0) {
            refresh();
        } else {
            // Reads the stored alerts only; its response arrives like the one after a refresh
            new Thread(new AlertGetRunnable(agent, new AlertGetRunnable.Request(), new AlertGetRunnable.Response(), null)).start();
        }
    }

    @Override
    public void onStop() {
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void refresh() {
        // The spinner runs until onAlerts stops it.
        swipeLayout.setRefreshing(true);
        BusProvider.getBus().post(new AlertRefreshRunnable.Request());
    }

    @Subscribe
    public void onAlertsRefreshed(AlertRefreshRunnable.Response response) {
        // Stamps only error-free refreshes, so after a failure the next start refreshes again.
        if (response.getException() == null && getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(refreshKey(), System.currentTimeMillis()).apply();
        }
    }

    /**
     * Posted from a worker thread.
     */
    @Subscribe
    public void onAlerts(final AlertGetRunnable.Response response) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Adapter and views change only on the UI thread; the activity is read once, and a
        // detached fragment drops the response.
        activity.runOnUiThread(() -> {
            adapter.setData(response.getResult());
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
            // The search runs after setData, so it sees the new list.
            if (incidentIdToShow != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    Map<String, Object> metadata = adapter.getItem(i).getMetadata();
                    // String.valueOf lets a numeric value match: metadata incidentId 42 equals the
                    // id "42".
                    if (metadata != null && incidentIdToShow.equals(String.valueOf(metadata.get("incidentId")))) {
                        // Cleared before showing, so later responses, such as after a pull, do not
                        // reopen it; with no match it stays set and the next response tries again.
                        incidentIdToShow = null;
                        showAlert(adapter.getItem(i));
                        // Only the first matching alert is opened.
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        showAlert(adapter.getItem(position));
    }

    private void showAlert(Question alert) {
        // String.valueOf keeps a null text from throwing; it prints as "null".
        StringBuilder text = new StringBuilder(String.valueOf(alert.getQuestionText()));
        Map<String, Object> metadata = alert.getMetadata();
        if (metadata != null) {
            // Example: metadata with priority 2 and no source or location adds just the priority
            // line before the time line.
            appendLine(text, R.string.alerts_detail_priority, metadata.get("priority"));
            appendLine(text, R.string.alerts_detail_sender, metadata.get("source"));
            appendLine(text, R.string.alerts_detail_location, metadata.get("location"));
        }
        appendLine(text, R.string.alerts_detail_time, DateUtils.formatDateTime(getActivity(), alert.getCreationTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alerts_detail_title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();

        // Read alerts are left alone; a new or state-less one becomes READ, an update request is
        // posted with it, and the list is redrawn to drop the bold.
        if (alert.getState() == null || alert.getState() == Question.STATE.NEW) {
            alert.setState(Question.STATE.READ);
            BusProvider.getBus().post(new AlertUpdateQuestionRunnable.Request(alert));
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Skips null values, so absent metadata keys add no line; the label resource is formatted with
     * the value as its one argument.
     */
    private void appendLine(StringBuilder text, int label, Object value) {
        if (value != null) {
            text.append('\n').append(getString(label, String.valueOf(value)));
        }
    }
}
