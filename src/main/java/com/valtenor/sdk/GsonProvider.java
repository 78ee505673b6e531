/*
 * Builds one Gson when the class loads, with a Date serializer and deserializer that both go
 * through BCDateFormatter, and returns that same instance from every getGson call.
 */
package com.valtenor.sdk;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.text.ParseException;
import java.util.Date;

/**
 * The one Gson instance of the SDK. Dates are read and written in the API's format
 * (BCDateFormatter).
 */
final class GsonProvider {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(Date.class, (JsonSerializer<Date>) (date, type, context) -> new JsonPrimitive(BCDateFormatter.format(date)))
            .registerTypeAdapter(Date.class, (JsonDeserializer<Date>) (json, type, context) -> {
                try {
                    // A date string in any other format raises ParseException.
                    return BCDateFormatter.parse(json.getAsString());
                } catch (ParseException e) {
                    // The lambda cannot throw checked exceptions, so the error is wrapped; Gson
                    // passes JsonParseException on to the fromJson caller.
                    throw new JsonParseException(e);
                }
            })
            .create();

    private GsonProvider() {
    }

    public static Gson getGson() {
        return GSON;
    }
}
