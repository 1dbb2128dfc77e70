/*
 * Shadow engine that lets tests stop speech. Each flush or stop bumps a generation counter, and
 * callbacks posted under an older generation are dropped. Progress callbacks go to the main
 * looper, with onDone one task after onStart, and a pending count drives isSpeaking.
 */
package hu.zenveza.notifications.pro;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Robolectric's engine keeps calling back queued utterances after stop(); a real engine drops them. */
@Implements(TextToSpeech.class)
public class StoppableTextToSpeech extends ShadowTextToSpeech {
    private int generation, pending;

    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String id) {
        if (queueMode == TextToSpeech.QUEUE_FLUSH) generation++;
        super.speak(text, queueMode, params, null);
        final UtteranceProgressListener l = getUtteranceProgressListener();
        if (id == null || l == null) return TextToSpeech.SUCCESS;
        // Both callbacks compare against the generation captured at speak time. A stop between
        // them suppresses the rest, while pending still counts down, so isSpeaking turns false
        // once the looper drains.
        final int gen = generation;
        final Handler h = new Handler(Looper.getMainLooper());
        pending++;
        h.post(() -> {
            if (gen == generation) l.onStart(id);
            h.post(() -> {
                pending--;
                if (gen == generation) l.onDone(id);
            });
        });
        return TextToSpeech.SUCCESS;
    }

    @Implementation
    protected boolean isSpeaking() {
        return pending > 0;
    }

    @Implementation
    protected int stop() {
        generation++;
        return super.stop();
    }
}
