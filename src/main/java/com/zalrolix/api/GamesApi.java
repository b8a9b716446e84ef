/*
 * Declares one GET for game details filtered by a bids query. The leading slash resolves the path
 * from the host root, so any path in the base URL is dropped.
 */
package com.zalrolix.api;

import com.zalrolix.rest.response.GamesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface GamesApi {

    @GET("/api/content/details")
    Call<GamesResponse> getGameDetails(
            @Query("bids") String bids
    );
}
