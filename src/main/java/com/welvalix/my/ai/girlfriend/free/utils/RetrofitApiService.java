package com.welvalix.my.ai.girlfriend.free.utils;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Endpoints of the app's servers. Paths are relative to the base URL of each caller's Retrofit:
 * ChatActivity uses https://api.example/, AppearanceGeneratorFragment https://api.backend.example/.
 */
public class RetrofitApiService {

    public interface AiService {
        // Chat reply or summary: {"choices":[{"message":{"content":...}}],"max_tokens_reached":...}
        @POST("chat")
        Call<JsonObject> getChatCompletions(@Body JsonObject body);

        // Two generated pictures as base64 strings in "images"
        @POST("images")
        Call<JsonObject> getImages(@Body JsonObject body);
    }
}
