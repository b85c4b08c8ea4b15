package br.com.quaratix.app;

import static br.com.quaratix.app.Host.button;
import static br.com.quaratix.app.Host.screen;
import static br.com.quaratix.app.Host.web;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app with Robolectric as its host (the README's start command): prints each screen as
 * it changes, taps the download when the app offers it, and plays the portal page's load.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void run() throws Exception {
        System.out.println("Content origin: " + ContentStore.ORIGIN);
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        String shown = "";
        while (true) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(20); else shadowOf(Looper.getMainLooper()).runOneTask();
            String now = screen(app);
            if (!now.equals(shown)) System.out.println(shown = now);
            WebView web = web(app);
            if (web != null && shadowOf(web).getLastLoadedUrl() != null) {
                shadowOf(web).performSuccessfulPageLoadClientCallbacks();
                System.out.println("Portal: " + shadowOf(web).getLastLoadedUrl());
                return;
            }
            if (button(app, "Abrir site oficial") != null) return;
            for (String label : new String[] {"Baixar conteúdo do jogo", "Concluir atualização"}) {
                Button offer = button(app, label);
                if (offer != null && offer.isEnabled()) offer.performClick();
            }
        }
    }
}
