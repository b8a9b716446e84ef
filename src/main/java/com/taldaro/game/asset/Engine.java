/*
 * Marks an asset from the engines list as having type "engine".
 */
package com.taldaro.game.asset;

/** An HTML game engine: the page and scripts a warm-up or wrap-up game runs. */
public class Engine extends AbsGameAsset {

    @Override
    public String type() {
        return T_GAME_ASSET.TYPE_ENGINE;
    }
}
