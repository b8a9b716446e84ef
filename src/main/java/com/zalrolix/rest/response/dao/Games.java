/*
 * Bundles the theme, content and engine lists of the game assets into one serializable object,
 * filled either by the three-argument constructor or by the no-argument constructor followed by
 * the setters.
 */
package com.zalrolix.rest.response.dao;

import com.taldaro.game.asset.Content;
import com.taldaro.game.asset.Engine;
import com.taldaro.game.asset.Theme;

import java.io.Serializable;
import java.util.ArrayList;

public class Games implements Serializable {
    /**
     * Serializing a Games object also requires every element in these lists to be serializable.
     */
    public ArrayList<Theme> themes;
    public ArrayList<Content> contents;
    public ArrayList<Engine> engines;

    public Games() {

    }

    public void setContents(ArrayList<Content> contents) {
        this.contents = contents;
    }

    public void setEngines(ArrayList<Engine> engines) {
        this.engines = engines;
    }

    public void setThemes(ArrayList<Theme> themes) {
        this.themes = themes;
    }

    public Games(ArrayList<Content> contents, ArrayList<Engine> engines, ArrayList<Theme> themes) {
        this.contents = contents;
        this.engines = engines;
        this.themes = themes;
    }
}
