package com.ts.lib.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.ts.lib.common.util.Util;

import java.util.Map;

/**
 * @Description:   播放所需媒体源
 */

public final class MediaDataSource implements Parcelable {
    public final PlaybackConfiguration playbackConfiguration;
    public final SubtitleConfig subtitleConfig;

    public static final class Builder {
        @Nullable private Uri uri;
        @Nullable private String mimeType;
        @Nullable private Map<String, String> headers;
        @Nullable private SubtitleConfig subtitleConfig;

        /**
         * Sets the URI string which points to the content to be played.
         *
         * @param uri A URI string.
         * @return This builder.
         */
        public Builder setUri(@Nullable String uri) {
            // A null string gives a null Uri instead of being parsed.
            return setUri(uri == null ? null : Uri.parse(uri));
        }

        /**
         * Sets the URI which points to the content to be played.
         *
         * @param uri A URI.
         * @return This builder.
         */
        public Builder setUri(@Nullable Uri uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Optionally sets the MIME type of the content to be played.
         *
         * @param mimeType A MIME type.
         * @return This builder.
         */
        public Builder setMimeType(@Nullable String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        /**
         * Optionally sets the HTTP request headers for the URI requesting the content.
         *
         * @param headers The HTTP request headers.
         * @return This builder.
         */
        public Builder setHeaders(@Nullable Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Optionally sets the subtitle configuration from the MediaDataSource.
         *
         * @param subtitleConfig The subtitle configuration.
         * @return This builder.
         */
        public Builder setSubtitleConfig(SubtitleConfig subtitleConfig) {
            this.subtitleConfig = subtitleConfig;
            return this;
        }
        /** Returns a new {@link MediaDataSource} instance with the current builder values. */
        public MediaDataSource build() {
            // uri may still be null here, since the builder does not require setUri.
            PlaybackConfiguration playbackConfiguration = new PlaybackConfiguration(uri, mimeType, headers);
            // subtitleConfig is never null on a built instance, because a default is created when
            // none was set.
            SubtitleConfig subtitleConfig = this.subtitleConfig != null ? this.subtitleConfig : new SubtitleConfig("");
            return new MediaDataSource(playbackConfiguration, subtitleConfig);
        }
    }

    /**
     * Holds what the player needs to open the media, and all of its fields are final.
     */
    public static class PlaybackConfiguration implements Parcelable {
        /** The {@link Uri} to the media item. */
        public final Uri uri;
        /** The MIME type of this media item, or {@code null} if unspecified. */
        @Nullable public final String mimeType;
        /** The HTTP request headers, or {@code null} if unspecified. */
        @Nullable public final Map<String, String> headers;

        public PlaybackConfiguration(
                Uri uri,
                @Nullable String mimeType,
                @Nullable Map<String, String> headers) {

            this.uri = uri;
            this.mimeType = mimeType;
            this.headers = headers;
        }

        protected PlaybackConfiguration(Parcel in) {
            // Fields are read in the same order writeToParcel writes them: uri, mimeType, headers.
            // Changing one side without the other corrupts every later read.
            uri = in.readParcelable(Uri.class.getClassLoader());
            mimeType = in.readString();
            // Headers travel as a Bundle through the Util helpers, so the read and write helpers
            // must stay paired.
            headers = Util.readMapFromBundle(in, Bundle.class.getClassLoader());
        }

        /**
         * Android looks up a static field named CREATOR when unparceling, so it must keep that
         * name.
         */
        public static final Creator<PlaybackConfiguration> CREATOR = new Creator<PlaybackConfiguration>() {
            @Override
            public PlaybackConfiguration createFromParcel(Parcel in) {
                return new PlaybackConfiguration(in);
            }

            @Override
            public PlaybackConfiguration[] newArray(int size) {
                return new PlaybackConfiguration[size];
            }
        };

        @Override
        public int describeContents() {
            // 0 means no file descriptors are carried.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, flags);
            dest.writeString(mimeType);
            Util.writeMapAsBundle(dest, headers);
        }

        @Override
        public int hashCode() {
            // This uses the same three fields as equals, so equal configurations hash alike. A
            // null uri, mimeType or headers contributes 0.
            int result = uri == null ? 0 : uri.hashCode();
            result = 31 * result + (mimeType == null ? 0 : mimeType.hashCode());
            result = 31 * result + (headers == null ? 0 : headers.hashCode());
            return result;
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof PlaybackConfiguration)) {
                return false;
            }
            PlaybackConfiguration other = (PlaybackConfiguration) obj;
            return Util.areEqual(uri, other.uri)
                    && Util.areEqual(mimeType, other.mimeType)
                    && Util.areEqual(headers, other.headers);
        }
    }


    public static class SubtitleConfig implements Parcelable {
        @Nullable public final String topTitle;

        /**
         * Used by the fromUri overloads that take a title. topTitle may be null.
         */
        private SubtitleConfig(@Nullable String topTitle){
            this.topTitle=topTitle;
        }

        private SubtitleConfig(Builder builder){
            this.topTitle = builder.topTitle;
        }

        public static final class Builder{
            private String topTitle;

            public Builder setTopTitle(@Nullable String topTitle){
                this.topTitle = topTitle;
                return this;
            }

            public SubtitleConfig build() {
                return new SubtitleConfig(this);
            }

        }

        protected SubtitleConfig(Parcel in) {
            topTitle = in.readString();
        }

        public static final Creator<SubtitleConfig> CREATOR = new Creator<SubtitleConfig>() {
            @Override
            public SubtitleConfig createFromParcel(Parcel in) {
                return new SubtitleConfig(in);
            }

            @Override
            public SubtitleConfig[] newArray(int size) {
                return new SubtitleConfig[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(topTitle);
        }
    }

    /**
     * Shortcuts for the builder. Overloads without a title get the default SubtitleConfig.
     */
    public static MediaDataSource fromUri(String uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaDataSource fromUri(String uri,String topTitle) {
        return new Builder().setUri(uri).setSubtitleConfig(new SubtitleConfig(topTitle)).build();
    }

    public static MediaDataSource fromUri(Uri uri) {
        return new Builder().setUri(uri).build();
    }

    public static MediaDataSource fromUri(Uri uri,String topTitle) {
        return new Builder().setUri(uri).setSubtitleConfig(new SubtitleConfig(topTitle)).build();
    }

    private MediaDataSource(PlaybackConfiguration playbackConfiguration, SubtitleConfig subtitleConfig) {
        this.playbackConfiguration = playbackConfiguration;
        this.subtitleConfig = subtitleConfig;
    }

    protected MediaDataSource(Parcel in) {
        // This order must match writeToParcel: playback configuration first, then subtitle
        // configuration.
        playbackConfiguration = in.readParcelable(PlaybackConfiguration.class.getClassLoader());
        subtitleConfig = in.readParcelable(SubtitleConfig.class.getClassLoader());
    }

    public static final Creator<MediaDataSource> CREATOR = new Creator<MediaDataSource>() {
        @Override
        public MediaDataSource createFromParcel(Parcel in) {
            return new MediaDataSource(in);
        }

        @Override
        public MediaDataSource[] newArray(int size) {
            return new MediaDataSource[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(playbackConfiguration, flags);
        dest.writeParcelable(subtitleConfig, flags);
    }
}
