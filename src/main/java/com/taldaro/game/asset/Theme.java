/*
 * Marks an asset from the themes list as having type "theme".
 */
package com.taldaro.game.asset;

/** The art and sounds a game engine is dressed in. */
public class Theme extends AbsGameAsset {

    @Override
    public String type() {
        return T_GAME_ASSET.TYPE_THEME;
    }
}
