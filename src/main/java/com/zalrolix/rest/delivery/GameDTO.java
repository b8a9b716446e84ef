/*
 * Games list result, with flags telling the receiver how the update was triggered.
 */
package com.zalrolix.rest.delivery;

import com.zalrolix.rest.response.GamesResponse;
import com.zalrolix.rest.response.dao.Games;

public class GameDTO {
    public static class GetUpToDateGames {
        public int httpStatus;
        public Games games;
        public boolean forceUpdate;
        public boolean requestByUser;
        public boolean autoUpdate;

        public GetUpToDateGames(int httpStatus, GamesResponse response, boolean forceUpdate, boolean autoUpdate) {
            this.httpStatus = httpStatus;
            this.forceUpdate = forceUpdate;
            // requestByUser always mirrors forceUpdate.
            this.requestByUser = forceUpdate;
            this.autoUpdate = autoUpdate;

            // games is set only when the body's result text equals true; any other text, or a
            // missing body, leaves it null.
            if (response != null && response.result.equals("true")) {
                this.games = response.data;
            }
        }
    }
}
