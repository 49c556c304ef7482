/*
 * Inbox list wrapped in a pull-to-refresh layout and driven over the event bus. onStart registers
 * with the bus and either posts a refresh request or reads stored messages on a new thread. The
 * list is filled only in onMessages, on the UI thread, which also stops the spinner. A successful
 * refresh response stamps a per-class preference with the current time, and later starts read that
 * stamp to pick their path. Tapping a new message flips it to read locally and posts an update
 * request.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.app.Activity;
import android.graphics.Typeface;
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
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessageUpdateRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;

/**
 * The inbox. A pull, or a refresh time of 0, fetches new messages; otherwise the stored ones are
 * shown. Opening a message shows it in full and marks it read.
 */
public class MessagesFragment extends ListFragment {

    /**
     * Set in onCreateView; refresh relies on it, which holds because onStart runs after the view
     * is created.
     */
    private ListFragmentSwipeRefreshLayout swipeLayout;
    /**
     * Built in onCreate, ahead of the view, so onViewCreated can attach it and responses can fill
     * it.
     */
    private ModelListAdapter<Message> adapter;

    /**
     * One key per fragment class, holding the time of the last successful refresh; absent or 0
     * means never refreshed.
     */
    private String refreshKey() {
        return "lastrefresh_" + getClass().getCanonicalName();
    }

    /**
     * Case-insensitive match; a null state is not new, since equalsIgnoreCase(null) is false.
     */
    private static boolean isNew(Message message) {
        return MessageRefreshRunnable.STATE_NEW.equalsIgnoreCase(message.getState());
    }

    /**
     * Joins first and last names and trims the gap when one is missing: first "A" with a null last
     * gives "A". With both null it falls back to the raw sender field.
     */
    private static String sender(Message message) {
        String first = message.getSenderFirstName(), last = message.getSenderLastName();
        if (first == null && last == null) {
            return message.getSender();
        }
        return ((first != null ? first : "") + " " + (last != null ? last : "")).trim();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ModelListAdapter<Message>(getActivity()) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Reuses the recycled row when the list hands one in.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
                }
                Message message = getItem(position);
                TextView title = view.findViewById(android.R.id.text1);
                title.setText(sender(message));
                title.setTypeface(null, isNew(message) ? Typeface.BOLD : Typeface.NORMAL);
                ((TextView) view.findViewById(android.R.id.text2)).setText(message.getText());
                return view;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(R.string.messages_page_title);
        View list = super.onCreateView(inflater, container, savedInstanceState);
        swipeLayout = new ListFragmentSwipeRefreshLayout(getActivity(), this);
        swipeLayout.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setOnRefreshListener(this::refresh);
        return swipeLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(getString(R.string.messages_empty));
        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        BusProvider.getBus().register(this);
        MobileAgent agent = StandByService.getMobileAgentFromStaticContext(getActivity());
        // A missing agent cannot read stored messages, so that case takes the refresh path too.
        if (agent == null || PreferenceManager.getDefaultSharedPreferences(getActivity()).getLong(refreshKey(), 0) == 0) {
            refresh();
        } else {
            // Reads the stored messages only; its response arrives like the one after a refresh
            new Thread(new MessagesGetRunnable(agent, new MessagesGetRunnable.Request("inbox"), new MessagesGetRunnable.Response(), null)).start();
        }
    }

    @Override
    public void onStop() {
        // Unregistered on stop, so responses posted while stopped never reach this fragment.
        BusProvider.getBus().unregister(this);
        super.onStop();
    }

    private void refresh() {
        // The spinner stays on until onMessages turns it off.
        swipeLayout.setRefreshing(true);
        BusProvider.getBus().post(new MessageRefreshRunnable.Request());
    }

    @Subscribe
    public void onMessagesRefreshed(MessageRefreshRunnable.Response response) {
        // Only an error-free refresh is stamped, so a failed first refresh keeps the key at 0 and
        // the next start refreshes again; the activity check avoids touching preferences after
        // detach.
        if (response.getException() == null && getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putLong(refreshKey(), System.currentTimeMillis()).apply();
        }
    }

    /**
     * Posted from a worker thread.
     */
    @Subscribe
    public void onMessages(final MessagesGetRunnable.Response response) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Adapter and views may only change on the UI thread, hence the hop.
        activity.runOnUiThread(() -> {
            adapter.setData(response.getResult());
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Message message = adapter.getItem(position);
        // The body adds the creation time, with date and time, below the text.
        new AlertDialog.Builder(getActivity())
                .setTitle(sender(message))
                .setMessage(message.getText() + "\n\n" + DateUtils.formatDateTime(getActivity(), message.getCreationTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME))
                .setPositiveButton(android.R.string.ok, null)
                .show();

        // Marks read locally and redraws at once so the bold title clears, then posts an update
        // request carrying the changed message.
        if (isNew(message)) {
            message.setState(MessageRefreshRunnable.STATE_READ);
            adapter.notifyDataSetChanged();
            BusProvider.getBus().post(new MessageUpdateRunnable.Request(message));
        }
    }
}
