/*
 * Games body whose result text must equal true for GameDTO to use data.
 */
package com.zalrolix.rest.response;

import com.zalrolix.rest.response.dao.Games;

public class GamesResponse {
    public String result;
    public Games data;
}
