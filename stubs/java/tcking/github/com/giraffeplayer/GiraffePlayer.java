// Stand-in for GiraffePlayer (tcking.github.com.giraffeplayer, not served; it needs ijkplayer natives).
// Plain: it plays nothing and shows no views; it logs each address it is asked to play and keeps the
// title it is given. Its listeners are never called.
package tcking.github.com.giraffeplayer;

import android.app.Activity;
import android.util.Log;

public class GiraffePlayer {

    private static final String TAG = "GiraffePlayer";

    private CharSequence title;

    public GiraffePlayer(Activity activity) {
    }

    public GiraffePlayer onComplete(Runnable callback) {
        return this;
    }

    public GiraffePlayer onInfo(OnInfoListener listener) {
        return this;
    }

    public GiraffePlayer onError(OnErrorListener listener) {
        return this;
    }

    public void play(String url) {
        Log.d(TAG, "asked to play " + url + " (nothing is played)");
    }

    public boolean isPlaying() {
        return false;
    }

    public void stop() {
    }

    public void show(int timeout) {
    }

    public void hide(boolean force) {
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public CharSequence getTitle() {
        return title;
    }

    public interface OnInfoListener {
        void onInfo(int what, int extra);
    }

    public interface OnErrorListener {
        void onError(int what, int extra);
    }
}
