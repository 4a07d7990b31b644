package com.ts.lib.player;

import android.content.Context;
import android.os.Looper;

import androidx.annotation.AnyThread;
import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.LifecycleOwner;

import com.ts.lib.common.Logger;
import com.ts.lib.common.util.Assertions;
import com.ts.lib.common.util.Util;
import com.ts.lib.player.cache.CacheProxyFactory;
import com.ts.lib.player.cache.LocalCacheProxy;

import java.lang.reflect.Constructor;

/**
 * 视频播放器
 */
public interface TsPlayer extends Player, Player.VideoSurface {


    /**
     * A default builder.
     */
    @AnyThread
    final class Builder {

        final Context context;
        LifecycleOwner lifecycleOwner;
        Looper looper;
        CacheProxyFactory cacheProxyFactory;
        boolean cacheEnable;
        boolean buildCalled;

        /**
         * @param context       the {@link Context}.
         */
        public Builder(@NonNull Context context) {
            // The cache factory defaults to LocalCacheProxy.Factory. cacheEnable stays false until
            // enableCache() is called.
            this(context, null, new LocalCacheProxy.Factory(context));
        }

        /**
         * @param context       the {@link Context}.
         * @param lifecycleOwner   The {@link LifecycleOwner}.
         */
        public Builder(@NonNull Context context, @Nullable LifecycleOwner lifecycleOwner) {
            this(context, lifecycleOwner, new LocalCacheProxy.Factory(context));
        }

        /**
         * @param context       the {@link Context}.
         * @param cacheProxyFactory   The {@link CacheProxyFactory} will be used to create the TsPlayer.
         */
        public Builder(@NonNull Context context,@NonNull CacheProxyFactory cacheProxyFactory) {
            this(context, null, cacheProxyFactory);
        }

        /**
         * @param context      the {@link Context}.
         * @param lifecycleOwner   The {@link LifecycleOwner}.
         * @param cacheProxyFactory   The {@link CacheProxyFactory} will be used to create the TsPlayer.
         */
        public Builder(@NonNull Context context, @Nullable LifecycleOwner lifecycleOwner, @NonNull CacheProxyFactory cacheProxyFactory) {
            // Only the application context is kept, so the builder and engines do not pin an
            // Activity.
            this.context = context.getApplicationContext();
            this.lifecycleOwner = lifecycleOwner;
            if (looper == null) {
                // Defaults to whatever Util.getCurrentOrMainLooper gives for the constructing
                // thread. setLooper may later replace it, including with null.
                this.looper = Util.getCurrentOrMainLooper();
            }
            this.cacheProxyFactory = cacheProxyFactory;

        }


        /**
         * Sets the {@link Looper} that must be used for all calls to the player and that is used to
         * call listeners on.
         *
         * @param looper A {@link Looper}
         * @return This builder.
         */
        public Builder setLooper(@Nullable Looper looper) {
            Assertions.checkState(!buildCalled);
            this.looper = looper;
            return this;
        }


        /**
         * Sets the {@link LifecycleOwner} life cycle listener.
         *
         * @param lifecycleOwner The {@link LifecycleOwner}
         * @return builder
         */
        public Builder setLifecycleOwner(@Nullable LifecycleOwner lifecycleOwner) {
            Assertions.checkState(!buildCalled);
            this.lifecycleOwner = lifecycleOwner;
            return this;
        }

        /**
         * Sets the factory of the local proxy cache.
         *
         * @param cacheProxyFactory The {@link CacheProxyFactory}
         * @return builder
         */
        public Builder setCacheProxyFactory(@NonNull CacheProxyFactory cacheProxyFactory) {
            Assertions.checkState(!buildCalled);
            this.cacheProxyFactory = cacheProxyFactory;
            return this;
        }

        /**
         * Enable local proxy cache.
         *
         * @return builder
         */
        public Builder enableCache() {
            Assertions.checkState(!buildCalled);
            cacheEnable = true;
            return this;
        }

        /**
         * Builds an {@link TsPlayer} instance
         *
         */
        @AnyThread
        public TsPlayer build() {
            // The flag is set before any engine is created, so a builder serves one build. Every
            // setter then fails its state check, even if engine creation throws.
            Assertions.checkState(!buildCalled);
            buildCalled = true;
            // Exo is preferred. The Ijk engine is tried only when the Exo class is absent.
            TsPlayer player = buildTsExoPlayer();
            if (player == null)
                player = buildTsIjkPlayer();

            // Reached with null only when neither engine class is present.
            Assertions.checkNotNull(player, "未集成任何一个播放引擎模块");

            return player;
        }

        /**
         * Public, so callers can force one engine. It returns null when that module is absent and,
         * unlike build(), neither checks nor sets buildCalled.
         */
        @AnyThread
        @Nullable
        @CheckResult
        public TsPlayer buildTsExoPlayer() {
            return createPlayerEngine("com.ts.lib.exo.TsExoPlayer", this);
        }

        @AnyThread
        @Nullable
        @CheckResult
        public TsPlayer buildTsIjkPlayer() {
            return createPlayerEngine("com.ts.lib.ijk.TsIjkPlayer", this);
        }

        /**
         * Loads an engine by class name so an engine module can be left out of the build. Only a
         * missing class yields null. Any other failure is rethrown, such as a missing (Builder)
         * constructor or a constructor that throws. params must be exactly the single Builder.
         */
        private TsPlayer createPlayerEngine(final String className, Object... params) {
            TsPlayer player = null;

            try {
                Class<?> clazz = Class.forName(className);
                Constructor<?> constructor = clazz.getDeclaredConstructor(Builder.class);
                player = (TsPlayer) constructor.newInstance(params);
            } catch (ClassNotFoundException e) {
                Logger.w("Player engine class not found-->" + className);
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating player engine:" + className, e);
            }
            return player;
        }

    }


}
