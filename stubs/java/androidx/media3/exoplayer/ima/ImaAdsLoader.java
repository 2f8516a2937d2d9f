// Stand-in for media3-exoplayer-ima's androidx.media3.exoplayer.ima.ImaAdsLoader (not served by
// the registry). There is no ad server: it keeps the ad tag it is handed, and reports to the ads media source an ad playback state with no ad groups, so the content plays, and
// to the app's ad error listener that the ad request failed, as IMA does when no ad server answers.
package androidx.media3.exoplayer.ima;

import android.content.Context;

import androidx.media3.common.AdPlaybackState;
import androidx.media3.common.AdViewProvider;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.exoplayer.source.ads.AdsLoader;
import androidx.media3.exoplayer.source.ads.AdsMediaSource;

import com.google.ads.interactivemedia.v3.api.AdError;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;

import java.io.IOException;

public final class ImaAdsLoader implements AdsLoader {

    private final AdErrorEvent.AdErrorListener mAdErrorListener;
    private DataSpec mAdTagDataSpec;

    private ImaAdsLoader(Builder builder) {
        mAdErrorListener = builder.mAdErrorListener;
    }

    /** The IMA SDK loader; none is created without an ad server, so this is null. */
    public com.google.ads.interactivemedia.v3.api.AdsLoader getAdsLoader() {
        return null;
    }

    public DataSpec getAdTagDataSpec() {
        return mAdTagDataSpec;
    }

    /**
     * The player is ignored; the real loader needs this call before start, and this stub never
     * checks it.
     */
    @Override
    public void setPlayer(Player player) {
    }

    @Override
    public void release() {
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        mAdTagDataSpec = adTagDataSpec;
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
        if (mAdErrorListener != null) {
            AdError error = new AdError(AdError.AdErrorType.LOAD, AdError.AdErrorCode.ADS_REQUEST_NETWORK_ERROR,
                    "Ad request failed: no ad server");
            mAdErrorListener.onAdError(new AdErrorEvent() {
                @Override
                public AdError getError() {
                    return error;
                }

                @Override
                public Object getUserRequestContext() {
                    return null;
                }
            });
        }
    }

    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }

    public static final class Builder {
        private AdErrorEvent.AdErrorListener mAdErrorListener;

        /**
         * The context is ignored; the real builder keeps it to create its IMA SDK objects.
         */
        public Builder(Context context) {
        }

        /**
         * The listener is dropped, so no ad event ever reaches it; the real builder passes it on
         * to receive IMA's ad events.
         */
        public Builder setAdEventListener(AdEvent.AdEventListener adEventListener) {
            return this;
        }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener adErrorListener) {
            mAdErrorListener = adErrorListener;
            return this;
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader(this);
        }
    }
}
