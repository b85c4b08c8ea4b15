package br.com.quaratix.app;

import static br.com.quaratix.app.Host.button;
import static br.com.quaratix.app.Host.idleUntilShown;
import static br.com.quaratix.app.Host.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startsOnTheLauncherAndShowsTheConnectionErrorWithoutAServer() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(screen(app), screen(app).contains("NEXUS CLASH"));
        idleUntilShown(app, "Não foi possível conectar");
        assertTrue(screen(app), screen(app).contains("Confira sua conexão e tente novamente. | [Tentar novamente] | [Abrir site oficial]"));
        FrameLayout root = app.findViewById(android.R.id.content);
        FrameLayout shell = (FrameLayout) root.getChildAt(0);
        assertNotNull(((ImageView) shell.getChildAt(0)).getDrawable());
        LinearLayout panel = (LinearLayout) ((LinearLayout) ((ScrollView) shell.getChildAt(2)).getChildAt(0)).getChildAt(0);
        assertNotNull(((ImageView) panel.getChildAt(0)).getDrawable());
        button(app, "Abrir site oficial").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://portal.example/", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }
}
