// Stands in for the system's media session service, which Robolectric lacks: a controller of a
// session in this process reads the metadata and queue the session last set, and its transport
// controls and media buttons reach the session's callback as the service would send them.
package stubs.mediasession;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShadowMediaSessionService {
    private static final Map<MediaSession.Token, Session> SESSIONS = new HashMap<>();

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject private MediaSession mSession;
        private MediaMetadata mMetadata;
        private List<MediaSession.QueueItem> mQueue;
        private CharSequence mQueueTitle;
        private String mPackageName;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            reflector(SessionReflector.class, mSession).__constructor__(context, tag, sessionInfo);
            mPackageName = context.getPackageName();
            SESSIONS.put(mSession.getSessionToken(), this);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Keeps the session's own object, so a controller gets that very instance back; on
            // Android the controller gets a copy passed through the system service.
            mMetadata = metadata;
            reflector(SessionReflector.class, mSession).setMetadata(metadata);
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> queue) {
            mQueue = queue;
            reflector(SessionReflector.class, mSession).setQueue(queue);
        }

        @Implementation
        protected void setQueueTitle(CharSequence title) {
            mQueueTitle = title;
            reflector(SessionReflector.class, mSession).setQueueTitle(title);
        }

        /** Calls the session's binder callback as the service does, with this app as the controller. */
        void send(Call call) {
            call.on(ReflectionHelpers.getField(mSession, "mCbStub"), mPackageName, Process.myPid(), Process.myUid());
        }

        @Resetter
        public static void reset() {
            SESSIONS.clear();
        }
    }

    interface Call {
        void on(MediaSession.CallbackStub stub, String packageName, int pid, int uid);
    }

    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct void __constructor__(Context context, String tag, Bundle sessionInfo);
        @Direct void setMetadata(MediaMetadata metadata);
        @Direct void setQueue(List<MediaSession.QueueItem> queue);
        @Direct void setQueueTitle(CharSequence title);
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject private MediaController mController;

        private Session session() {
            return SESSIONS.get(mController.getSessionToken());
        }

        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return session() != null ? session().mMetadata : super.getMetadata();
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            return session() != null ? session().mQueue : null;
        }

        @Implementation
        protected CharSequence getQueueTitle() {
            return session() != null ? session().mQueueTitle : null;
        }

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent event) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, event);
            session().send((stub, p, pid, uid) -> stub.onMediaButtonFromController(p, pid, uid, intent));
            // True for any event, even a null one or one that is not a media key. Android throws
            // IllegalArgumentException on null and returns false for a key that is not a media
            // key.
            return true;
        }
    }

    @Implements(MediaController.TransportControls.class)
    public static class Controls {
        @RealObject private MediaController.TransportControls mControls;

        private Session session() {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            return SESSIONS.get(controller.getSessionToken());
        }

        @Implementation protected void prepare() { session().send((stub, p, pid, uid) -> stub.onPrepare(p, pid, uid)); }
        @Implementation protected void play() { session().send((stub, p, pid, uid) -> stub.onPlay(p, pid, uid)); }
        /**
         * An empty or null mediaId reaches the callback here, where Android throws
         * IllegalArgumentException.
         */
        @Implementation protected void playFromMediaId(String mediaId, Bundle extras) { session().send((stub, p, pid, uid) -> stub.onPlayFromMediaId(p, pid, uid, mediaId, extras)); }
        @Implementation protected void pause() { session().send((stub, p, pid, uid) -> stub.onPause(p, pid, uid)); }
        @Implementation protected void stop() { session().send((stub, p, pid, uid) -> stub.onStop(p, pid, uid)); }
        @Implementation protected void skipToNext() { session().send((stub, p, pid, uid) -> stub.onNext(p, pid, uid)); }
        @Implementation protected void skipToPrevious() { session().send((stub, p, pid, uid) -> stub.onPrevious(p, pid, uid)); }
        @Implementation protected void fastForward() { session().send((stub, p, pid, uid) -> stub.onFastForward(p, pid, uid)); }
        @Implementation protected void rewind() { session().send((stub, p, pid, uid) -> stub.onRewind(p, pid, uid)); }
        @Implementation protected void seekTo(long position) { session().send((stub, p, pid, uid) -> stub.onSeekTo(p, pid, uid, position)); }
        /**
         * An empty or null action also reaches the callback, unlike Android, which throws
         * IllegalArgumentException.
         */
        @Implementation protected void sendCustomAction(String action, Bundle args) { session().send((stub, p, pid, uid) -> stub.onCustomAction(p, pid, uid, action, args)); }
    }
}
