package com.velrovia.standby_vanilla.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.IncidentResponseEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.IncidentResponseSetRunnable;
import com.velrovia.standby_vanilla.util.AlarmVibrator;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingAlarmActivity extends AppCompatActivity
{
    private static final String TAG = IncomingAlarmActivity.class.getCanonicalName();
    private Button btnAccept, btnReject;
    private LinearLayout btnsContainer, startGroupCallContainer;
    private Button startGroupCallBtn;
    private ImageView playRecording;
    private TextView stopAudioTextView;
    String voipId = "user_domain_id";
    private AppSettings appSettings;
    private MediaPlayer mediaPlayer;
    SharedPreferences prefs;
    private AudioManager am;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    private int originalVolume = -1;
    private boolean forceStop = false;
    private int audioStream = AudioManager.STREAM_RING;
    String alarmSound;
    boolean soundEnabled, soundWhenMutedEnabled, hasGroupCall;
    int volume;

    //When an alarm gets "accepted" and has a conference call, set this value to the number to call
    //After sending accept / reject to the backend, navigate to the conference call
    //		activity instead of the Alarm details
    private String startCallToNumberAfterSendingResponse = null;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Needed to make sure the activity is displayed in the foreground, even if the app is not active
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // Registered before any intent is handled so incidentResponseSet can receive the reply to
        // a response sent from this screen.
        BusProvider.getBus().register(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.incoming_alarm_activity);

        final LinearLayout view = findViewById(R.id.view);

        appSettings = (((StandByApplication) getApplication())).getAppSettings();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        btnsContainer = findViewById(R.id.message_alert_buttons_shown);
        btnAccept = findViewById(R.id.message_alert_item_btn_yes);
        btnReject = findViewById(R.id.message_alert_item_btn_no);
        startGroupCallContainer = findViewById(R.id.call_request_container);
        startGroupCallBtn = findViewById(R.id.call_request_btn);
        stopAudioTextView = findViewById(R.id.explain);
        playRecording = findViewById(R.id.alarm_details_play_recording);

        checkIncomingIntent(getIntent());

        //Allow user to stop vibration & audio (if started) by touching the alert view
        //		This however will not dismiss the alert, users have to either reject or accept the alert to do so
        view.setOnTouchListener((view1, motionEvent) ->
        {
            Log.w(TAG, "[Touch] Cancel notification sound");
            forceStopAudio();
            forceStopVibrate();
            return false; //Always false, so the touch event is not consumed here
        });

        BusProvider.getBus().post(new StandByAppEvent("incoming_alarm", ""));
    }

    @Override
    public void onBackPressed()
    {
        Log.d(TAG, "onBackPressed Called");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Clearing the menu on every prepare keeps this screen free of menu items.
        getMenuInflater();
        menu.clear();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        checkIncomingIntent(intent);
    }

    /**
     * Posts an incident response event on the bus
     *
     * @param incidentId
     * @param accept     A boolean indicating whether the event was accepted (true) or declined (false)
     */
    private void sendIncidentResponse(String incidentId, boolean accept)
    {
        BusProvider.getBus().post(new IncidentResponseEvent(incidentId, accept));
        BusProvider.getBus().post(new AlarmingAppLogEvent().setAlarmId(incidentId).setText(String.format("User %s the incoming alarm", (accept ? "accepted" : "rejected"))));
    }

    /**
     * Receiving a response back after posting a accept / reject response
     * After the response was send (accepted/declined), open the alarm details page
     *
     * @param response
     */
    @Subscribe
    public void incidentResponseSet(IncidentResponseSetRunnable.Response response)
    {
        //If the alarm has a group-start-call to open, start the call
        if (startCallToNumberAfterSendingResponse != null)
        {
            // A call that waits for a permission keeps the screen open for the answer
            if (doStartGroupCall(startCallToNumberAfterSendingResponse))
            {
                finish();
            }
        } else
        {
            Log.w(TAG, "incidentResponseSet, navigating to AlarmDetailsActivity");

            Intent intent = new Intent(IncomingAlarmActivity.this, MainActivity.class);
            intent.putExtra("incident_id", response.getIncidentId());
            intent.putExtra("navigate_to", "page_alarm_details");
            startActivity(intent);

            finish();
        }
    }

    /**
     * Gets called for every incoming intent (from onCreate and onNewIntent), add all the visual elements to the activity window
     *
     * @param intent
     */
    private void checkIncomingIntent(Intent intent)
    {
        Log.w("IncomingAlarm", "checkIncomingIntent");
        if (intent != null && intent.getExtras() != null)
        {
            Bundle extras = intent.getExtras();

            String alarmPriority = "";
            String alarmSender = "";
            String alarmMessage = "";
            String alarmLocation = "";
            String alarmAudio = "No audio";
            String alarmId = "";
            int prio = 1;

            // The priority extra must be an Integer, or the cast throws. Without it the alarm is
            // treated as priority 1. The label reads e.g. "PRIO 2" followed by the sender on a new
            // line.
            if (extras.containsKey("priority"))
            {
                alarmPriority = "PRIO " + extras.get("priority");
                prio = (int) extras.get("priority");
            }

            if (extras.containsKey("sender"))
            {
                alarmPriority += "\n" + extras.getString("sender");
                alarmSender = extras.getString("sender");
            }

            if (!alarmPriority.equals(""))
            {
                ((TextView) findViewById(R.id.alarm_info)).setText(alarmPriority);
            }

            if (extras.containsKey("message"))
            {
                alarmMessage = extras.getString("message");

                //If message alarm, filter out URL's
                if (alarmMessage != null)
                {
                    // Only when the message contains one of the "[Protocol]", "[Image]", "[Link]" or "[Url]" markers
                    if (alarmMessage.toLowerCase().contains("[protocol]") || alarmMessage.toLowerCase().contains("[image]") || alarmMessage.toLowerCase().contains("[link]") || alarmMessage.toLowerCase().contains("[url]"))
                    {
                        Log.w("IncomingAlarm", "Remove URL's from alarm text");

                        String urlPattern = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
                        alarmMessage = alarmMessage.replaceAll(urlPattern, ""); //Remove all URL's
                    }
                }

                ((TextView) findViewById(R.id.alarm_info_message)).setText(alarmMessage);
            }

            if (extras.containsKey("location"))
            {
                alarmLocation = extras.getString("location");

                ((TextView) findViewById(R.id.alarm_info_location)).setText(alarmLocation);
            }

            //Make phone vibrate
            doVibrate(prio);

            //Start alarm sound
            doAlarmSound(prio);

            // Remove the priority from the intents, so it is not processed again
            getIntent().removeExtra("priority");
            intent.removeExtra("priority");

            if (extras.containsKey("incidentId"))
            {
                final String incidentId = extras.getString("incidentId");
                // Runs off the UI thread so the alarm screen is not held up by the request. A
                // failure is only logged and reported; the alarm still shows and can be answered.
                Thread sendStatusRead = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            Log.w("IncidentResponseStatus", "START - Sending 'read' status to backend for incident: " + incidentId);
                            RestApi.getInstance().getStandByApi().updateAlarmResponseStatus(incidentId, "read");
                            Log.w("IncidentResponseStatus", "END - Did send 'read' status to backend for incident: " + incidentId);
                        } catch (Exception ex)
                        {
                            Log.w("IncidentResponseStatus", "EXCEPTION - Failed to send 'read' status to backend for incident: " + incidentId);
                            ex.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                });
                sendStatusRead.start();

                btnsContainer.setVisibility(View.VISIBLE);

                //Click the accept / reject button
                btnAccept.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        sendIncidentResponse(incidentId, true);
                    }
                });
                btnReject.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        sendIncidentResponse(incidentId, false);
                    }
                });

                //If the alarm had a group-start-call to open, optionally (because the call will be 'loud') enable that one
                if (extras.containsKey("call"))
                {
                    Log.w("IncomingAlarm", "Show call button");
                    hasGroupCall = true;
                    String phonenumber = extras.getString("call");
                    doShowStartGroupCall(phonenumber, incidentId);
                } else
                {
                    hasGroupCall = false;
                    startGroupCallContainer.setVisibility(View.GONE);
                }

                //If the alarm had a audio clip included, optionally (because the audio will be 'loud') enable that one
                if (extras.containsKey("audio"))
                {
                    Log.w("IncomingAlarm", "Has audio");
                    final String audio = extras.getString("audio");
                    alarmAudio = extras.getString("audio");
                    // Only a non-empty value whose last character is not "/" counts as a playable
                    // clip, so a value like ".../recordings/" shows no play button.
                    if (audio != null && !audio.equals("") && !audio.substring(audio.length() - 1).equals("/"))
                    {
                        playRecording.setVisibility(View.VISIBLE);
                        playRecording.setOnClickListener(view ->
                        {
                            runOnUiThread(() -> playRecording.setImageResource(R.drawable.ic_media_stop_24dp));
                            startPlaying(audio);
                        });

                    }
                }

                // Pick the voip room id: the alarm's own room when channels are shown, otherwise the user's domain id
                if (appSettings.getBoolSetting("app_voip__show_channels_list") && extras.containsKey("voipRoomId"))
                {
                    Log.w("IncomingAlarm", "Has conference call voIP id");
                    voipId = extras.getString("voipRoomId");
                } else
                {
                    voipId = prefs.getString("user_domain_id", "foobar");
                }

                alarmId = incidentId;
            }

            // Posted after doAlarmSound so the sound, volume and group call fields describe this
            // alarm. When sound is disabled, alarmSound keeps its previous value.
            BusProvider.getBus().post(new AlarmingAppLogEvent().setAlarmPriority(prio).setAlarmAudio(alarmAudio).setAlarmSender(alarmSender).setAlarmMessage(alarmMessage).setAlarmLocation(alarmLocation).setAlarmId(alarmId)
                    .setAlarmSoundEnabled(soundEnabled).setAlarmSoundWhenMutedEnabled(soundWhenMutedEnabled).setAlarmVolume(volume).setAlarmSound(alarmSound).setHasGroupCall(hasGroupCall).setText("Incoming alarm! Alarm screen displayed on top of others!"));
        }
    }

    private void startPlaying(String audio)
    {
        // Silences the alarm sound and vibration first so the recording can be heard.
        forceStopAudio();
        forceStopVibrate();

        // The screen's player, which a new tap, a touch or leaving the screen releases
        mediaPlayer = new MediaPlayer();
        try
        {
            mediaPlayer.setDataSource(this, Uri.parse(audio));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mediaPlayer1 ->
            {
                mediaPlayer1.start();
                // getDuration is in milliseconds. The task runs on the timer thread, hence
                // runOnUiThread to switch the icon back to play.
                Timer timer = new Timer();
                timer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        runOnUiThread(() -> playRecording.setImageResource(R.drawable.ic_media_play_24dp));
                        timer.cancel();
                    }
                }, mediaPlayer1.getDuration());
            });
        } catch (IOException e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    private void doVibrate(int prio)
    {

        String key_alarm_vibrate = getResources().getString(R.string.setting_alarm_vibrate_key);
        boolean vibrateEnabled = prefs.getBoolean(key_alarm_vibrate, true);

        if (vibrateEnabled == false)
        {
            return;
        }

        try
        {
            AlarmVibrator vm = AlarmVibrator.getInstance();
            vm.setContext(this);
            vm.vibrate(AlarmVibrator.VibratePatterns.ALARM_INCOMING);
        } catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Plays the sound as a priority 1 alarm.
     */
    private void doAlarmSound()
    {
        doAlarmSound(1);
    }

    @SuppressWarnings("deprecation")
    private void doAlarmSound(final int prio)
    {
        // The sound of an earlier alarm on this screen stops first, handing back its volume and focus
        if (mediaPlayer != null)
        {
            mediaPlayer.release();
            postStopAlarmAudio();
        }

        Toast.makeText(IncomingAlarmActivity.this, "Alarm!", Toast.LENGTH_SHORT).show();
        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        int playLoopCount = 4;
        Uri alarmSoundUri;

        // When no volume has been saved, the alarm stream maximum is used, even if the ring stream
        // ends up being used.
        int max_volume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(IncomingAlarmActivity.this);
        soundEnabled = sharedPrefs.getBoolean(getResources().getString(R.string.setting_alarm_sounds_key), true);
        soundWhenMutedEnabled = sharedPrefs.getBoolean(getResources().getString(R.string.setting_alarm_when_muted_key), true);
        volume = sharedPrefs.getInt(getResources().getString(R.string.setting_alarm_volume_key), max_volume);

        if (soundEnabled == false)
        {
            return;
        }

        if (soundWhenMutedEnabled)
        {
            audioStream = AudioManager.STREAM_ALARM;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(audioStream);

        //Store the original volume value, to be restored when the audio stops playing (normal or force stop)
        if (originalVolume == -1)
        {
            originalVolume = am.getStreamVolume(audioStream);
            Log.w(TAG, "[MP] Original audio volume stored: " + originalVolume);
        } else
        {
            Log.w(TAG, "[MP] Original audio volume stored value kept at: " + originalVolume);
        }

        //If we force the audio stream, set the volume to the configured alarm volume
        if (audioStream == AudioManager.STREAM_ALARM || (audioStream == AudioManager.STREAM_RING && originalVolume > 0))
        {
            Log.w(TAG, "[MP] Audio volume during alarm set to: " + volume);
            am.setStreamVolume(audioStream, volume, 0);
        }

        afChangeListener = new AudioManager.OnAudioFocusChangeListener()
        {
            @Override
            public void onAudioFocusChange(int focusChange)
            {
                Log.w(TAG, "[MP] Focus change: " + focusChange);

                // Restarts the alarm sound if focus comes back while the player exists but is not
                // playing, for example after another app briefly took the audio.
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                {
                    boolean isPlaying = false;

                    try
                    {
                        isPlaying = mediaPlayer != null && mediaPlayer.isPlaying();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                        // Ignore
                    }

                    // Media stopped, other source, re-set alarm?
                    if (mediaPlayer != null && !isPlaying)
                    {
                        Log.w(TAG, "[MP] AUDIOFOCUS_GAIN: Starting media player");

                        try
                        {
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e)
                        {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                            // Ignore
                        }
                    }
                }
            }
        };

        // Request audio focus for playback
        int result = am.requestAudioFocus(afChangeListener,
            // Use the selected alarm stream
            audioStream,
            // Request exclusive transient focus
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);

        Log.w(TAG, "[MP] Request audio focus result: " + result);

        // If exclusive focus is refused, a plain transient request is tried once. Playback goes
        // ahead whatever the final result is.
        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        {
            result = am.requestAudioFocus(afChangeListener,
                // Use the selected alarm stream
                audioStream,
                // Request transient focus
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            Log.w(TAG, "[MP] Request audio focus attempt 2 result: " + result);
        }

        AppSettings appSettings = (((StandByApplication) getApplication())).getAppSettings();

        //If we ignore any other user selected sound, but set a domain level sound
        Boolean ignoreUserSelectedSound = appSettings.getBoolSetting("ignore_userset_alarm_sound");

        //Default sounds for app build in
        String beepFast = "android.resource://" + getPackageName() + "/raw/beep_fast_06sec";
        String beepNormal = "android.resource://" + getPackageName() + "/raw/beep_normal_06sec";

        // Default alarm sound (prio 1)
        if (prio == 1)
        {
            String key = getResources().getString(R.string.setting_alarm_sound_file_key);

            //The default alarm sound is not set, load defaults
            //		if the incoming alarm is priority 1 use the fast beep sound
            alarmSound = sharedPrefs.getString(key, null);

            try
            {
                //If there is a custom defined sound configured for this priority, its file name is a local build in raw sound file
                String configuredPrio1Sound = appSettings.getStringSetting("domain_sound_prio1");

                //If no custom uri is set, overwrite with incoming alarm priority 1 value
                //		This makes any custom set value overrule the backend defined value
                if (alarmSound == null && configuredPrio1Sound != null && !configuredPrio1Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio1Sound;
                }

                //If any app->settings sound should be ignored, and replaced by a domain level one, override the sound url above
                if (ignoreUserSelectedSound && configuredPrio1Sound != null && !configuredPrio1Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio1Sound;
                }
            } catch (Exception ex)
            {
                //Log and ignore any setting resolvement exception
                ex.printStackTrace();
            }

            if (alarmSound != null)
            {
                alarmSoundUri = Uri.parse(alarmSound);
            } else
            {
                alarmSoundUri = Uri.parse(beepFast);
                alarmSound = beepFast;
            }

            try
            {
                key = getResources().getString(R.string.setting_alarm_sound_loop_key);
                String defloops = sharedPrefs.getString(key, "2");
                // Loop counts are stored as strings. A missing value means 2 for priority 1, and a
                // non-numeric value falls back to 4.
                playLoopCount = Integer.parseInt(defloops);
            } catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                playLoopCount = 4;
            }
        }
        // Default alarm sound (prio 2)
        else if (prio == 2)
        {
            String key = getResources().getString(R.string.setting_alarm_sound_file_key_prio_2);

            //The default alarm sound is not set, load defaults
            //		if the incoming alarm is priority 2 use the 'normal' beep
            alarmSound = sharedPrefs.getString(key, null);

            try
            {
                String configuredPrio2Sound = appSettings.getStringSetting("domain_sound_prio2");

                //If no custom uri is set, overwrite with incoming alarm priority 2 value
                //		This makes any custom set value overrule the backend defined value
                if (alarmSound == null && configuredPrio2Sound != null && !configuredPrio2Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio2Sound;
                }

                //If any app->settings sound should be ignored, and replaced by a domain level one, override the sound url above
                if (ignoreUserSelectedSound && configuredPrio2Sound != null && !configuredPrio2Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio2Sound;
                }
            } catch (Exception ex)
            {
                //Log and ignore any setting resolvement exception
                ex.printStackTrace();
            }

            if (alarmSound != null)
            {
                alarmSoundUri = Uri.parse(alarmSound);
            } else
            {
                alarmSoundUri = Uri.parse(beepNormal);
                alarmSound = beepNormal;
            }

            try
            {
                //Play 4 repeats of the 'normal' beep for prio 2 alarms by default
                key = getResources().getString(R.string.setting_alarm_sound_loop_key_prio_2);
                String defloops = sharedPrefs.getString(key, "4");
                playLoopCount = Integer.parseInt(defloops);
            } catch (Exception e)
            {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                playLoopCount = 4;
            }
        }
        // Default alarm sound (prio 3 = default)
        else
        {
            String key = getResources().getString(R.string.setting_alarm_sound_file_key_prio_3);

            //The default alarm sound is not set, load defaults
            //		for any other priority use the system default notification sound
            alarmSound = sharedPrefs.getString(key, null);

            try
            {
                String configuredPrio3Sound = appSettings.getStringSetting("domain_sound_prio3");

                //If no custom uri is set, overwrite with incoming alarm priority 3 value
                //		This makes any custom set value overrule the backend defined value
                if (alarmSound == null && configuredPrio3Sound != null && !configuredPrio3Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio3Sound;
                }

                //If any app->settings sound should be ignored, and replaced by a domain level one, override the sound url above
                if (ignoreUserSelectedSound && configuredPrio3Sound != null && !configuredPrio3Sound.equals(""))
                {
                    alarmSound = "android.resource://" + getPackageName() + "/raw/" + configuredPrio3Sound;
                }
            } catch (Exception ex)
            {
                //Log and ignore any setting resolvement exception
                ex.printStackTrace();
            }

            if (alarmSound != null)
            {
                alarmSoundUri = Uri.parse(alarmSound);
            } else
            {
                alarmSoundUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                alarmSound = alarmSoundUri.toString();
            }

            try
            {
                //Play 4 repeats of the sound for prio 3 alarms by default
                key = getResources().getString(R.string.setting_alarm_sound_loop_key_prio_3);
                String defloops = sharedPrefs.getString(key, "4");
                playLoopCount = Integer.parseInt(defloops);
            } catch (Exception e)
            {
                e.printStackTrace();
                playLoopCount = 4;
            }
        }

        Log.w(TAG, "[MP] Going to play notification sound: " + alarmSoundUri);

        try
        {
            try
            {
                //Assign the audio to play
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getBaseContext(), alarmSoundUri);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mp)
                    {
                        Log.w(TAG, "[MP] onSeekComplete, position/length: " + mp.getCurrentPosition() + " / " + mp.getDuration());
                    }
                });
                mediaPlayer.prepare();

                Log.w(TAG, "[MP] Position/length: " + mediaPlayer.getCurrentPosition() + " / " + mediaPlayer.getDuration());
            } catch (Exception e)
            {
                FirebaseCrashlytics.getInstance().recordException(e);
                BusProvider.getBus().post(new AlarmingAppLogEvent().setText("[MP] Unable to play audio due to exception: " + e.getMessage() + ", continue using the default prio " + prio + " alarm sound instead"));

                //If any exception, play the default sound but make sure we stil coninue playing!
                Uri defaultUri = null;

                if (prio == 1)
                {
                    defaultUri = Uri.parse(beepFast);
                } else if (prio == 2)
                {
                    defaultUri = Uri.parse(beepNormal);
                } else
                {
                    defaultUri = Settings.System.DEFAULT_NOTIFICATION_URI;
                }

                //Assign the default audio
                mediaPlayer.reset();
                mediaPlayer.setDataSource(getBaseContext(), defaultUri);
                mediaPlayer.setLooping(false);
                mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                {
                    @Override
                    public void onSeekComplete(MediaPlayer mp)
                    {
                        Log.w(TAG, "[MP] onSeekComplete, position/length: " + mp.getCurrentPosition() + " / " + mp.getDuration());
                    }
                });
                mediaPlayer.prepare();

                Log.w(TAG, "[MP] Position/length: " + mediaPlayer.getCurrentPosition() + " / " + mediaPlayer.getDuration());
            }

            final int finalPlayLoopCount = playLoopCount;

            Log.w(TAG, "[MP] Loop: First");

            forceStop = false;
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                // These counters belong to this listener instance, so every new alarm sound starts
                // counting from 1 again.
                int count = 1;
                int loops = finalPlayLoopCount;

                public void onCompletion(MediaPlayer m)
                {
                    // count starts at 1 and only grows once a seek completes, so the sound plays
                    // loops + 1 times in all. With the prio 1 default of 2 loops, the first play
                    // is followed by replays at count 1 and 2, and stops when count reaches 3.
                    if (count <= loops && !forceStop)
                    {
                        Log.w(TAG, "[MP] Loop: " + count);

                        m.pause();
                        m.seekTo(0);
                        m.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
                        {
                            @Override
                            public void onSeekComplete(MediaPlayer mp)
                            {
                                // Checked again here because a force stop can happen between the
                                // pause/seek and the seek completing. Without this check the sound
                                // would start again after the user silenced it.
                                if (!forceStop)
                                {
                                    mp.start();
                                }

                                count++;
                                // The seek listener is removed after one use so only seeks made by
                                // this loop step restart playback.
                                mp.setOnSeekCompleteListener(null);
                            }
                        });
                    } else
                    {
                        Log.w(TAG, "[MP] Loop: Done (" + count + ")");

                        // This ends the natural run: the player is released, volume and audio
                        // focus are handed back, and vibration is stopped together with the sound.
                        m.stop();
                        m.release();
                        postStopAlarmAudio();
                        forceStopVibrate();
                    }
                }
            });
            mediaPlayer.start();
        } catch (Exception e)
        {
            Log.e(TAG, "[MP] Unable to play audio queue do to exception: " + e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            BusProvider.getBus().post(new AlarmingAppLogEvent().setText("[MP] Unable to play audio queue do to exception: " + e.getMessage()));
        }
    }

    private void postStopAlarmAudio()
    {
        Log.w(TAG, "Method postStopAlarmAudio");

        // Restores only a captured, non-zero volume. Afterwards the value is reset to -1 so the
        // next alarm captures the stream volume again.
        if (this.am != null && originalVolume > 0)
        {
            // Only restore when the original volume was not muted
            Log.w(TAG, "Restore audio volume to original (on alarm start): " + originalVolume);
            am.setStreamVolume(audioStream, originalVolume, 0);
            originalVolume = 0;
        }

        if (this.am != null && this.afChangeListener != null)
        {
            this.am.abandonAudioFocus(this.afChangeListener);
        }

        originalVolume = -1;
    }

    private void doShowStartGroupCall(final String phonenumber, final String incidentId)
    {
        // Cleared so that plain accept or reject buttons lead to the alarm details. Only the call
        // button sets the number, right before it sends an accept.
        startCallToNumberAfterSendingResponse = null;

        startGroupCallContainer.setVisibility(View.VISIBLE);
        startGroupCallBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Stop the alarm audio and vibration before starting the call
                forceStopAudio();
                forceStopVibrate();

                startCallToNumberAfterSendingResponse = phonenumber;
                sendIncidentResponse(incidentId, true);
            }
        });
    }

    /**
     * Start a group call, either as internet voice call or GSM connection
     *
     * @param phonenumber
     * @return false when the call waits for the permission that it asked for
     */
    private boolean doStartGroupCall(String phonenumber)
    {
        Log.w(TAG, "doStartGroupCall");
        EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "GroupCall", "Started", null);

        try
        {
            Boolean voipEnabled = (((StandByApplication) getApplication())).getAppSettings().getBoolSetting("app_voip__can_call_voip");
            if (voipEnabled == true)
            {
                if (CheckPermissions.checkAudioPermissions(IncomingAlarmActivity.this))
                {
                    Intent startCall = new Intent(getBaseContext(), VoipActivity.class);
                    startCall.putExtra("roomId", voipId);
                    startActivity(startCall);
                } else
                {
                    RequestPermissions.requestAudioPermission(IncomingAlarmActivity.this);
                    return false;
                }
            } else
            {
                if (CheckPermissions.checkPhonePermissions(IncomingAlarmActivity.this))
                {
                    doCall(phonenumber);
                } else
                {
                    RequestPermissions.requestPhonePermission(IncomingAlarmActivity.this);
                    return false;
                }
            }
        } catch (Exception ex)
        {
            ex.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
        return true;
    }

    /**
     * The answer to the group call's permission request: once granted the call starts, and the
     * screen closes either way.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            doStartGroupCall(startCallToNumberAfterSendingResponse);
        }
        finish();
    }

    @SuppressLint("MissingPermission")
    private void doCall(String phonenumber)
    {
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + phonenumber));
        // NEW_TASK puts the call in its own task, apart from this activity, which is finished
        // right after this call.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void navigateToAlerts()
    {
        // Start the new activity and destroy the current one
        Intent intent = new Intent(IncomingAlarmActivity.this, MainActivity.class);
        intent.putExtra("navigate_to", "page_alerts");
        startActivity(intent);

        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        // Stops sound and vibration and leaves the bus so no response is handled after the screen
        // is gone.
        Log.w(TAG, "onDestroy");
        forceStopAudio();
        forceStopVibrate();

        BusProvider.getBus().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.w(TAG, "onResume");
    }

    private void forceStopAudio()
    {
        if (mediaPlayer != null)
        {
            // Raised while stopping so any loop callback that still runs does not restart
            // playback. It is cleared again so the next alarm sound can loop.
            forceStop = true;
            mediaPlayer.release();

            postStopAlarmAudio();
            forceStop = false;
        }

        if (stopAudioTextView != null)
            stopAudioTextView.setVisibility(View.GONE);
    }

    /**
     * Errors from the vibrator are only reported, so stopping the sound never depends on stopping
     * the vibration.
     */
    private void forceStopVibrate()
    {
        try
        {
            AlarmVibrator vm = AlarmVibrator.getInstance();
            vm.setContext(this);
            vm.stopVibrate();
        } catch (Exception e)
        {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
