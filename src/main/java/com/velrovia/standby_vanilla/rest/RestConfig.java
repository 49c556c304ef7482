package com.velrovia.standby_vanilla.rest;

import java.util.concurrent.TimeUnit;

/**
 * Settings of the REST client.
 */
public final class RestConfig {
    public static final TimeUnit HTTP_CONNECTION_TIMEOUT_TIME_UNIT = TimeUnit.MILLISECONDS;
    public static final TimeUnit HTTP_READ_TIMEOUT_TIME_UNIT = TimeUnit.MILLISECONDS;

    /** Address of the backend servers list; a run or test may point it elsewhere. */
    public static String BACKEND_SERVERS_URL = "https://backend.service.example/servers";
}
