/*
 * Declares the backend calls for Retrofit 1, which builds the implementation. Methods return plain
 * types, so each call blocks until the reply is converted, and a failed call comes out as a
 * RetrofitError, which AlarmSendRunnable catches. Methods returning Response hand the raw reply to
 * the caller instead of a converted body.
 */
package com.velrovia.standby_vanilla.rest;

import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.backend_entities.Message;
import com.velrovia.standby_vanilla.backend_entities.dialog.Question;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * The StandBy backend's REST API (Retrofit 1). Every POST/PUT carries a body.
 */
public interface StandByRestService {

    /**
     * The whole map is serialized as the request body, and the reply is read back as pairs of
     * strings.
     */
    @POST("/login")
    Map<String, String> loginExtended(@Body Map<String, String> params);

    @FormUrlEncoded
    @PUT("/login/location")
    List<Boolean> setLocation(@Field("location") String location);

    @FormUrlEncoded
    @POST("/logout")
    Response logout(@Field("platform") String platform, @Field("os") String os);

    @GET("/location/groups")
    LocationGroups[] getLocationGroups();

    @FormUrlEncoded
    @PUT("/presence/ssid")
    List<Boolean> setLocationPresenceBySsid(@Field("present") boolean present, @Field("ssid") String ssid, @Field("action") String action);

    @FormUrlEncoded
    @PUT("/presence/location")
    List<Boolean> setLocationPresenceByLocationName(@Field("present") boolean present, @Field("location") String location, @Field("locationId") String locationId, @Field("action") String action);

    /**
     * Two levels of maps: string keys first, then integer keys that map to lists of integers.
     */
    @GET("/presence/privacy")
    Map<String, Map<Integer, List<Integer>>> getPrivacyMode();

    @GET("/presence/mode")
    Map<String, Map<String, Object>> getPresenceMode();

    @GET("/user")
    Map<String, Object> getOwnUserData();

    /**
     * The uuid replaces {uuid} in the path, so "abc" requests /users/abc.
     */
    @GET("/users/{uuid}")
    Map<String, Object> getUserData(@Path("uuid") String uuid);

    /**
     * Here since travels as a string query value, while getAlerts sends it as a long.
     */
    @GET("/messages")
    SortedSet<Message> getMessages(@Query("since") String since, @Query("box") String box, @Query("limit") int limit);

    @GET("/presence/members")
    List<HashMap<String, Object>> getAllMembersPresence();

    @GET("/presence/members/own-location")
    List<HashMap<String, Object>> getAllMembersPresenceAtOwnLocationOnly();

    @GET("/voip/token")
    List<String> twilioToken();

    @GET("/alerts")
    List<Question> getAlerts(@Query("since") long since, @Query("box") String box);

    @FormUrlEncoded
    @PUT("/incidents/{incidentId}/status")
    Response updateAlarmResponseStatus(@Path("incidentId") String incidentId, @Field("status") String status);

    /**
     * Multipart: the file goes as the part named photo, while uuid fills the path and square is
     * added as a query value.
     */
    @Multipart
    @POST("/user/avatar/{uuid}/photo")
    Response uploadUserAvatar(@Path("uuid") String uuid, @Query("square") boolean square, @Part("photo") TypedFile photo);

    @PUT("/user/resources")
    Response setResources(@Body Map<String, Object> resources);

    @GET("/version")
    Boolean testVersion(@Query("local") String local, @Query("debug") boolean debug);

    @GET("/location/identifiers")
    List<LocationIdentifier> getLocationIdentifiers();

    @GET("/groups")
    List<HashMap<String, Object>> getGroups();

    @POST("/alarms")
    List<String> sendAlarm(@Body Map<String, Object> alarm);

    @FormUrlEncoded
    @POST("/alarms/preset")
    List<String> sendAlarmPreset(@Field("presetId") String presetId);

    @GET("/alarms/template")
    Map<String, Object> getAlarmTemplate();

    /**
     * The whole Question object is serialized as the body; questionId only fills the path.
     */
    @PUT("/alerts/{questionId}")
    Response updateAlert(@Path("questionId") String questionId, @Body Question question);

    @FormUrlEncoded
    @PUT("/messages/{messageId}")
    Response updateMessage(@Path("messageId") String messageId, @Field("state") String state);

    @GET("/users")
    Map<String, User> getAllMembers();

    @GET("/user/channels")
    Map<String, Object> getChannels();

    @GET("/location/geofences")
    List<HashMap<String, Object>> getOwnLocationGeofences();

    @GET("/settings")
    Map<String, Object> getSettings();

    @FormUrlEncoded
    @PUT("/presence/manual")
    List<Boolean> setManualPresence(@Field("present") boolean present, @Field("location") String location);

    /**
     * major and minor are declared Object so callers are not held to one type for them.
     */
    @FormUrlEncoded
    @PUT("/presence/minor")
    List<Boolean> setMinorLocationPresence(@Field("location") String location, @Field("bssid") String bssid, @Field("mac") String mac, @Field("uuid") String uuid, @Field("major") Object major, @Field("minor") Object minor);

    @PUT("/agenda/slot")
    Response setSlot(@Body Map<String, Object> slot);

    @FormUrlEncoded
    @POST("/call")
    List<Boolean> startCall(@Field("uuid") String uuid);
}
