/*
 * Test helpers for driving MainActivity under Robolectric. idleUntil polls a condition between
 * rounds of main-looper work. screen, button and web all read the view tree through visit, a
 * depth-first walk in which a predicate result of true stops descent below that view. screen never
 * stops the walk, while find stops at each match and returns the first one in depth-first order.
 */
package br.com.quaratix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** The host's part under Robolectric: runs the main looper while the app's worker thread works, and reads the screen. */
final class Host {
    private Host() {}

    static void idleUntilShown(Activity app, String text) throws InterruptedException { idleUntil(app, () -> screen(app).contains(text)); }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    static void idleUntil(Activity app, BooleanSupplier condition) throws InterruptedException {
        // Sleeping 10 ms between rounds gives the worker thread time to post results; each round
        // runs everything already queued on the main looper.
        for (long end = System.nanoTime() + 20_000_000_000L; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The failure message carries the current screen text, showing where the app stopped.
            if (System.nanoTime() > end) throw new AssertionError("Timed out on: " + screen(app));
        }
    }

    /** The visible texts of the screen, buttons in brackets, joined by " | ". */
    static String screen(Activity app) {
        List<String> texts = new ArrayList<>();
        // Buttons are TextViews too, so they are tested for first and wrapped in brackets;
        // returning false keeps the walk going into every child.
        visit(app.getWindow().getDecorView(), view -> { if (view instanceof TextView) texts.add(view instanceof Button ? "[" + ((Button) view).getText() + "]" : ((TextView) view).getText().toString()); return false; });
        return String.join(" | ", texts);
    }

    static Button button(Activity app, String label) { return (Button) find(app, view -> view instanceof Button && ((Button) view).getText().toString().equals(label)); }

    static WebView web(Activity app) { return (WebView) find(app, view -> view instanceof WebView); }

    private static View find(Activity app, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        visit(app.getWindow().getDecorView(), view -> match.test(view) && found.add(view));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Visits the views that are not hidden; a WebView counts while it is invisible, as it waits for its page. */
    private static void visit(View view, Predicate<View> action) {
        // GONE views and non-WebView INVISIBLE views are skipped along with their subtrees, and a
        // true result from action also stops descent below the view.
        if (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE && !(view instanceof WebView) || action.test(view)) return;
        // The WebView's own children are never walked.
        if (view instanceof ViewGroup && !(view instanceof WebView)) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) visit(((ViewGroup) view).getChildAt(i), action);
    }
}
