package tormevik.sietesegundos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    String texto(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void avanzar(long ms)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    void empezar()
    {
        activity.findViewById(R.id.startImageButton).performClick();
        avanzar(0);
    }

    void terminar()
    {
        ArrayList<View> botones = new ArrayList<>();
        activity.findViewById(R.id.juegoLayout).findViewsWithText(botones, activity.getString(R.string.terminar), View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
    }

    AlertDialog resultado()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void siguiente()
    {
        resultado().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        avanzar(0);
    }

    String contador(Object aciertos, Object fallos, Object total)
    {
        return activity.getString(R.string.contador, "" + aciertos, "" + fallos, "" + total);
    }

    String racha(String racha)
    {
        return activity.getString(R.string.contador_racha, racha);
    }

    @Test
    public void launchShowsStartScreen()
    {
        assertNotNull(activity.findViewById(R.id.preEmpezarLayout));
        assertNull(activity.findViewById(R.id.juegoLayout));
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

    @Test
    public void startShowsGameWithFirstElement()
    {
        empezar();
        assertNotNull(activity.findViewById(R.id.juegoLayout));
        assertEquals(contador("-", "-", "-"), texto(R.id.contadorTotalTextView));
        assertEquals(racha("-"), texto(R.id.contadorRachaTextView));
        String[] elementos = activity.getResources().getStringArray(R.array.elementos_siete_segundos);
        String primero = texto(R.id.sieteSegundosTextView);
        assertTrue(primero, Arrays.stream(elementos).anyMatch(e -> primero.equals(activity.getString(R.string.elemento, e))));
        assertEquals(" ", texto(R.id.contadorSieteSegundosTextView));
    }

    @Test
    public void countdownRunsFromSevenAndTimesOutAsMiss()
    {
        empezar();
        TextView contadorTV = activity.findViewById(R.id.contadorSieteSegundosTextView);
        int rojo = activity.getResources().getColor(R.color.contadorPocoTiempo);
        List<String> vistos = new ArrayList<>();
        for (int s = 0; s < 9; s++)
        {
            vistos.add(contadorTV.getText().toString());
            assertEquals(s >= 6, contadorTV.getCurrentTextColor() == rojo);
            avanzar(1000);
        }
        assertEquals(Arrays.asList(" ", " ", "7", "6", "5", "4", "3", "2", "1"), vistos);
        assertEquals(activity.getString(R.string.resultado_timeout), shadowOf(resultado()).getTitle().toString());
        assertEquals(contador(0, 1, 1), texto(R.id.contadorTotalTextView));
        assertEquals(racha("-"), texto(R.id.contadorRachaTextView));
    }

    @Test
    public void finishCountsHitsAndStreak()
    {
        empezar();
        List<String> rachas = new ArrayList<>();
        for (int turno = 0; turno < 3; turno++)
        {
            avanzar(2000);
            terminar();
            assertEquals(activity.getString(R.string.resultado_finalizado), shadowOf(resultado()).getTitle().toString());
            rachas.add(texto(R.id.contadorRachaTextView));
            siguiente();
        }
        assertEquals(contador(3, 0, 3), texto(R.id.contadorTotalTextView));
        avanzar(9000);
        rachas.add(texto(R.id.contadorRachaTextView));
        assertEquals(Arrays.asList(racha("-"), racha("2"), racha("3"), racha("-")), rachas);
    }

    @Test
    public void nextDealsWholeDeckBeforeRepeatingAndRestartsCountdown()
    {
        empezar();
        int n = activity.sieteSegundosAL.size();
        HashSet<String> vistos = new HashSet<>();
        for (int turno = 0; turno < n; turno++)
        {
            vistos.add(texto(R.id.sieteSegundosTextView));
            avanzar(9000);
            siguiente();
            assertNull(resultado());
            assertEquals(" ", texto(R.id.contadorSieteSegundosTextView));
        }
        assertEquals(n, vistos.size());
        avanzar(8900);
        assertNull(resultado());
    }

    @Test
    public void backInGameStopsCountdownAndShowsStartScreen()
    {
        empezar();
        avanzar(2000);
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.preEmpezarLayout));
        avanzar(10000);
        assertNull(resultado());
    }

    @Test
    public void pauseCancelsTurnAndResumeRestartsItWhole()
    {
        empezar();
        avanzar(5000);
        controller.pause();
        avanzar(10000);
        assertNull(resultado());
        controller.resume();
        avanzar(8900);
        assertNull(resultado());
        avanzar(200);
        assertNotNull(resultado());
    }

    @Test
    public void recreateRestartsGameAtZero()
    {
        empezar();
        terminar();
        siguiente();
        controller.recreate();
        activity = controller.get();
        assertNotNull(activity.findViewById(R.id.juegoLayout));
        assertEquals(contador("-", "-", "-"), texto(R.id.contadorTotalTextView));
        assertEquals(racha("-"), texto(R.id.contadorRachaTextView));
    }
}
