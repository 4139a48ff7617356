/*
 * Holds one static pool of up to POOL_SIZE reusable ParticleSprite objects, reached through
 * getInstance.
 */
package com.calrozo.rhythms.Screens.Game.View.sprites.particleSystem;

import androidx.core.util.Pools;

public class ParticleSpritesPool {

    public static final int POOL_SIZE = 500;

    private static Pools.SimplePool<ParticleSprite> instance = new Pools.SimplePool<>(POOL_SIZE);

    public static  Pools.SimplePool<ParticleSprite> getInstance()   {
        return instance;
    }
}
