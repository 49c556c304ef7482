/*
 * Gathers string keys for stored values, plus two enums for presence state and presence mode. This
 * class only defines constants; reading and writing happen in the classes that use them. Each key
 * must stay distinct, because two constants with the same text would read and overwrite the same
 * stored entry. Changing a key's text also makes values already saved under the old text
 * unreachable.
 */
package com.velrovia.standby_vanilla.util;

public class Settings {

    public static final String SETTING_PHONENUMBER = "CHANNEL_PHONE";
    public static final String SETTING_PHONENUMBER_CONFERENCE = "CHANNEL_PHONE_CONFERENCE";
    /**
     * Holds the same text that GetUserInfo reads, "user_data". If one is changed without the
     * other, the user fields come back empty.
     */
    public static final String SETTING_USER_DATA = "user_data";
    public static final String SETTING_OWN_LOCATION_GEOFENCES = "settings_own_location_geofences";
    public static final String SETTING_LOCATION_IDENTIFIERS = "settings_location_identifiers";

    // setting for the alarm template button
    public static final String SETTING_ALARM_TEMPLATE_BUTTON_LABEL_TEXT = "alarm_btn_label";
    public static final String SETTING_USER_DOMAIN_ID = "user_domain_id";
    public static final String ALL_USERS_NAMES = "all_users_names";
    public static final String PRESENCE_TIMESTAMP_START_SENDING_TO_BACKEND = "presence_timestamp_send_to_backend";

    // settings related to locally stored presence
    public static final String PRESENCE_LOCAL_LAST_KNOWN_STATE_FIELD = "presence_local_state";
    /**
     * The attempted-state and attempted-minor-value keys are separate from the last-known-state
     * key, so an attempted value and the last known value can be stored side by side.
     */
    public static final String PRESENCE_LOCAL_LAST_ATTEMPTED_STATE_FIELD = "presence_attempted_state";
    public static final String PRESENCE_LOCAL_LAST_ATTEMPTED_MINOR_VALUE_FIELD = "presence_attempted_minor_value";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD = "presence_local_location";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_LOCATION_ID_FIELD = "presence_local_location_id";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_MINOR_LOCATION_FIELD = "presence_local_minor_location";
    public static final String ALL_LOCATION_GROUPS_DATA = "all_location_groups_data";
    public static final String PRESENCE_LOCAL_LAST_KNOWN_MODE_FIELD = "presence_local_mode";
    public static final String SETTING_LAST_FAILED_GEO_UPDATE = "failed_geo_presence_update";
    public static final String CURRENT_ENTERED_GEOFENCES_LIST = "geofence_entered_locations_list";

    // last incoming alarm timestamp
    public final static String PUSH_LAST_INCOMING_ALARM_TIMESTAMP = "push_last_incoming_alarm_timestamp";
    /**
     * These four keys start with the same text as SETTING_SP_PREFIX, "SETTING_".
     */
    public final static String SETTING_PROFILE_PICTURES = "SETTING_profilePhotosShow";
    public final static String SETTING_PROFILE_PICTURES_ANDROID = "SETTING_profilePhotosShowAndroid";
    public final static String SETTING_PROFILE_PICTURES_AVAILABILITY = "SETTING_profilePhotosShowAvailability";
    public final static String SETTING_PROFILE_PICTURES_SHAPE = "SETTING_profilePhotosShowShape";
    /**
     * This key also starts with the "SETTING_" prefix.
     */
    public static final String SETTING_SP_KEYS_KEY = "SETTING_keys";
    /**
     * Several keys above share this prefix. Any new key added under the prefix must not repeat an
     * existing key's text.
     */
    public static final String SETTING_SP_PREFIX = "SETTING_";

    /**
     * Only two values, with no unknown or in-between state.
     */
    public enum PRESENCE_STATES {
        PRESENT,
        NOT_PRESENT
    }

    /**
     * Two values only; any code branching on the mode needs just these two cases.
     */
    public enum PRESENCE_MODES {
        AUTO,
        MANUAL
    }
}
