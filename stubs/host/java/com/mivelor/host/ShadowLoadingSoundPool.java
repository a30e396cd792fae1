/*
 * Stand-in for the phone's sound system behind SoundPool: Robolectric's pool (which keeps what was
 * played) never finishes loading a sound; here each loaded sound reports its load complete on the
 * main looper, as the system does once the sound is decoded. Named in
 * src/test/resources/robolectric.properties; pools lists the pools the app made.
 */
package com.mivelor.host;

import android.content.Context;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(SoundPool.class)
public class ShadowLoadingSoundPool extends ShadowSoundPool {

    /** Each pool that loaded a sound, oldest first. */
    public static final List<ShadowSoundPool> pools = new CopyOnWriteArrayList<>();

    @Override
    @Implementation
    protected int load(Context context, int resId, int priority) {
        int id = super.load(context, resId, priority);
        pools.add(this);
        new Handler(Looper.getMainLooper()).post(() -> notifyResourceLoaded(resId, true));
        return id;
    }
}
