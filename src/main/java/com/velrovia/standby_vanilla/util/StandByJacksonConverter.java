package com.velrovia.standby_vanilla.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit.converter.JacksonConverter;

/**
 * Retrofit's Jackson converter that skips JSON properties the app's classes do not know.
 */
public class StandByJacksonConverter extends JacksonConverter {
    public StandByJacksonConverter(ObjectMapper mapper) {
        super(mapper);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
