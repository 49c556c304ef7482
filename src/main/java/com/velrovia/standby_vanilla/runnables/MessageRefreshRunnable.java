/*
 * Fetches messages from the backend, merges them into the agent's stored messages, and posts a
 * notification when there are unread inbox messages that were not already stored locally. runAgent
 * builds the "since" parameter from the first locally stored message and calls the REST API,
 * retrying once after a reconnect on HTTP 403. It turns each backend message into a model message
 * and adds the sender's name from the "users" map held in agent state. It then fills the Response
 * counts and merges the fetched messages back into agent state.
 */
package com.velrovia.standby_vanilla.runnables;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.model.Message;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import retrofit.RetrofitError;

public class MessageRefreshRunnable extends AgentRunnable<MessageRefreshRunnable.Request, MessageRefreshRunnable.Response> {
    public static final String TAG = MessageRefreshRunnable.class.getCanonicalName();

    public static final String STATE_READ = "READ";
    public static final String STATE_NEW = "NEW";
    public static final String STATE_TRASH = "TRASH";

    public MessageRefreshRunnable(MobileAgent agent, MessageRefreshRunnable.Request request,
                                  MessageRefreshRunnable.Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void runAgent() throws Throwable {
        List<Message> newMessages = new ArrayList<>();

        SortedSet<Message> localMessages = mAgent.getMessagesFromState();
        // With no local messages, "since" stays the empty string and is sent unchanged.
        String since = "";
        if (localMessages != null && !localMessages.isEmpty()) {
            Message localFirst = localMessages.first();
            // The value sent is one past the creation time of the first message in the local
            // sorted set, so 1000 becomes "1001".
            since = String.valueOf(localFirst.getCreationTime() + 1);
            L.d("Getting messages since: " + since);
        } else {
            L.d("Getting messages with 'since' parameter set to null: " + since);
        }
        // Allows at most two attempts. A 403 on the first try (max 2) reconnects, and continue
        // jumps to the while check, which drops max to 1. A second failure has max 1, so it is
        // rethrown.
        int max = 2; // loop counter
        // Starts as an empty set and is replaced by whatever the API returns, which may be null.
        SortedSet<com.velrovia.standby_vanilla.backend_entities.Message> messages = new TreeSet<>();
        do {
            try {
                messages = RestApi.getInstance().getStandByApi().getMessages(
                        since,
                        "",
                        0
                );
                break; // no errors => quit loop
            } catch (RetrofitError retrofitError) {
                if (max > 1 && retrofitError.getResponse() != null && retrofitError.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                    continue;
                }
                throw retrofitError;
            }
        } while (--max > 0);
        SortedSet<Message> allMessages = new TreeSet<>();
        // Without a users map the method returns before setting any counts or merging, so the
        // fetched messages are dropped and the Response keeps its defaults.
        Map<String, User> users = mAgent.getState().get("users", new TypeUtil<Map<String, User>>() {
        });
        if (users == null) {
            return;
        }
        if (messages != null) {
            for (com.velrovia.standby_vanilla.backend_entities.Message backendMessage : messages) {
                Message message = new Message(backendMessage);
                // Every fetched message is collected, including ones already stored locally, so
                // the total below counts the whole fetch.
                allMessages.add(message);
                User sender = users.get(backendMessage.getSender());
                if (sender != null) {
                    message.setSenderFirstName(sender.getFirstName());
                    message.setSenderLastName(sender.getLastName());
                }
                // A message counts as new only if the local set does not already contain it.
                if ((localMessages == null || !localMessages.contains(message))) {
                    // This unbraced if guards the nested checks: state and box must both be
                    // non-null, state must be "new" and box must be "inbox", compared ignoring
                    // case.
                    if (backendMessage.getState() != null && backendMessage.getBox() != null)
                    if (backendMessage.getState().equalsIgnoreCase("new")) {
                        if (backendMessage.getBox().equalsIgnoreCase("inbox")) {
                            newMessages.add(message);
                        }
                    }
                }
            }
            if (newMessages.size() != 0) {
                mResponse.setNewMessagesAmount(newMessages.size());
                L.d("Got {0} new messages", messages.size());
                // The plural resource is chosen by the count and also formatted with it, so 3
                // gives the "many" form with 3 filled in.
                String tickerText = mService.getResources().getQuantityString(R.plurals.message_notification_number_of_new, newMessages.size(), newMessages.size());
                doNotification(tickerText, "");
            } else {
                L.d("Got 0 new messages");
            }
        } else {
            L.d("Got 0 messages");
        }
        // Counts only the messages fetched in this run, after set de-duplication, not the local
        // ones.
        mResponse.setTotalMessagesAmount(allMessages.size());
        mAgent.mergeMessagesToState(allMessages);
    }

    /**
     * Posts a single inbox notification whose tap opens MainActivity on the inbox page. SINGLE_TOP
     * with CLEAR_TOP reuses an existing activity instance instead of stacking a new one.
     */
    private void doNotification(String title, String body) {
        NotificationManager mgr = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mgr.createNotificationChannel(NotificationChannels.createNotificationInboxMessages());
        }
        PendingIntent contentIntent;
        Intent intent = new Intent(mService, MainActivity.class);
        intent.putExtra("navigate_to", "page_inbox");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 43 and refreshes its extras
        // on each call.
        contentIntent = PendingIntent.getActivity(mService, /* request code*/ 43, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(mService, "inbox_messages");
        notifBuilder.setContentTitle(title);
        notifBuilder.setContentText(body);
        notifBuilder.setSmallIcon(R.drawable.ic_mail_grey600_36dp);
        notifBuilder.setContentIntent(contentIntent);
        Notification notification = notifBuilder.build();
        // Auto-cancel removes the notification once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_ALL;
        if (mgr != null) {
            // The fixed id 101 makes each new-message notification replace the previous one
            // instead of adding another.
            mgr.notify(101, notification);
        }
    }

    public static class Request extends AgentRequest {
    }

    /**
     * Both counts start at zero and stay there when runAgent returns early or finds nothing.
     */
    public static class Response extends AgentResponse {
        private int mNewMessagesAmount;
        private int mTotalMessagesAmount;

        public Response() {
            this(null, 0, 0);
        }

        public Response(int newMessagesAmount, int totalMessagesAmount) {
            this(null, newMessagesAmount, totalMessagesAmount);
        }

        public Response(Throwable exception, int newMessagesAmount, int totalMessagesAmount) {
            super(exception);

            mNewMessagesAmount = newMessagesAmount;
            mTotalMessagesAmount = totalMessagesAmount;
        }

        public int getNewMessagesAmount() {
            return mNewMessagesAmount;
        }

        public void setNewMessagesAmount(int newMessagesAmount) {
            mNewMessagesAmount = newMessagesAmount;
        }

        public int getTotalMessagesAmount() {
            return mTotalMessagesAmount;
        }

        public void setTotalMessagesAmount(int totalMessagesAmount) {
            mTotalMessagesAmount = totalMessagesAmount;
        }
    }
}
