/*
 * Drives MainActivity under Robolectric by clicking its views and menu items, then advancing the
 * main looper's clock by hand so that timed and posted work runs at known moments. The game tests
 * rely on a turn lasting about nine seconds: two blank seconds, then a count from 7 to 1, then a
 * timeout result dialog. The editor tests seed personalizados.txt in the app's files directory,
 * open the editor from the menu, and read the file back after OK. Each line of that file is one
 * element, led by 'v' for an active (green) element or 'r' for an inactive (red) one.
 */
package tormevik.sietesegundos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * setup() takes the activity through create, start and resume; JUnit builds a new test
     * instance per test, so every test starts from a freshly launched activity.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    String texto(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void avanzar(long ms)
    {
        // idleFor moves the clock forward and runs every task that falls due within that span, so
        // avanzar(0) runs only work that is already due, such as what a click has just posted.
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
        // The finish button is found by its label text inside the game layout and the first match
        // is clicked; this throws if the game screen is not showing.
        activity.findViewById(R.id.juegoLayout).findViewsWithText(botones, activity.getString(R.string.terminar), View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
    }

    AlertDialog resultado()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // getLatestAlertDialog still returns a dialog after it has been dismissed, so the
        // isShowing check makes null mean that no alert is open now.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    void siguiente()
    {
        // Fails with a NullPointerException when no alert is open, so callers must first let a
        // turn end.
        resultado().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        avanzar(0);
    }

    String contador(Object aciertos, Object fallos, Object total)
    {
        // The string concatenation turns both ints and the "-" placeholders into strings, so one
        // format call reproduces what the activity displays.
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
        // Samples once a second from 0 to 8 s: index 0 and 1 are blank, index 2 shows "7" and
        // index 8 shows "1"; the text turns red from index 6, that is from "3" down.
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
        // Each turn ends by hand after 2 s, before the count runs out. The streak shows "-" after
        // the first hit, "2" after the second and "3" after the third. The 9000 ms wait at the end
        // lets the fourth turn time out, and that miss resets the streak to "-".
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
        // Every turn is let time out and then skipped, so n turns deal n elements; a set of size n
        // proves no element repeats before the whole deck is used.
        for (int turno = 0; turno < n; turno++)
        {
            vistos.add(texto(R.id.sieteSegundosTextView));
            avanzar(9000);
            siguiente();
            assertNull(resultado());
            assertEquals(" ", texto(R.id.contadorSieteSegundosTextView));
        }
        assertEquals(n, vistos.size());
        // 8900 ms is just short of a turn's timeout, so no dialog here shows that the next turn's
        // countdown started again from the beginning.
        avanzar(8900);
        assertNull(resultado());
    }

    @Test
    public void backInGameStopsCountdownAndShowsStartScreen()
    {
        empezar();
        avanzar(2000);
        // Ten seconds after going back, no dialog has opened, so leaving the game also cancels the
        // pending countdown.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.preEmpezarLayout));
        avanzar(10000);
        assertNull(resultado());
    }

    @Test
    public void pauseCancelsTurnAndResumeRestartsItWhole()
    {
        empezar();
        // The turn is 5 s old at the pause. After resuming, nothing shows at 8900 ms but a dialog
        // shows at 9100 ms, so the turn restarts in full rather than resuming at 5 s.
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
        // recreate() builds a new activity instance, so the field must be reread. The game screen
        // comes back, but the one hit scored before is gone.
        controller.recreate();
        activity = controller.get();
        assertNotNull(activity.findViewById(R.id.juegoLayout));
        assertEquals(contador("-", "-", "-"), texto(R.id.contadorTotalTextView));
        assertEquals(racha("-"), texto(R.id.contadorRachaTextView));
    }

    File personalizados()
    {
        return new File(activity.getFilesDir(), "personalizados.txt");
    }

    Dialog abrirEditor(String contenido) throws Exception
    {
        // The file is written before the menu click because the editor reads it when it opens.
        Files.write(personalizados().toPath(), contenido.getBytes());
        shadowOf(activity).clickMenuItem(R.id.elementosPersonalizadosMenu);
        avanzar(0);
        return ShadowDialog.getLatestDialog();
    }

    ListView lista(Dialog dialog)
    {
        return dialog.findViewById(R.id.elementosListView);
    }

    List<Integer> colores(Dialog dialog)
    {
        ListView lista = lista(dialog);
        List<Integer> colores = new ArrayList<>();
        // Only rows currently laid out are children, so this reports the visible rows, not every
        // adapter item.
        for (int c = 0; c < lista.getChildCount(); c++)
            colores.add(((TextView) lista.getChildAt(c)).getCurrentTextColor());
        return colores;
    }

    void pulsar(Dialog dialog, int fila)
    {
        // As a tap does: the row on screen is handed in with its adapter position.
        ListView lista = lista(dialog);
        lista.performItemClick(lista.getChildAt(fila - lista.getFirstVisiblePosition()), fila, fila);
    }

    Dialog mantener(Dialog dialog, int fila)
    {
        // Uses the child index as the row, which matches the adapter position only while the list
        // is unscrolled.
        lista(dialog).getChildAt(fila).performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    void escribirYPulsar(Dialog dialogE, String texto, int boton)
    {
        ((EditText) dialogE.findViewById(R.id.elementoEditText)).setText(texto);
        dialogE.findViewById(boton).performClick();
        avanzar(0);
    }

    String guardado() throws Exception
    {
        return new String(Files.readAllBytes(personalizados().toPath()));
    }

    @Test
    public void customEditorListsTogglesAndSavesActiveElements() throws Exception
    {
        // Two lines give green then red; tapping each flips them. OK writes the flipped flags back
        // and leaves only the active element in sieteSegundosAL.
        Dialog dialog = abrirEditor("vplanetas\nrdinosaurios");
        assertEquals(activity.getString(R.string.ayuda_elementos_personalizados), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(Color.GREEN, Color.RED), colores(dialog));
        pulsar(dialog, 0);
        pulsar(dialog, 1);
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), colores(dialog));
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("rplanetas\nvdinosaurios", guardado());
        assertTrue(activity.sieteSegundosAL.contains("dinosaurios"));
        assertFalse(activity.sieteSegundosAL.contains("planetas"));
    }

    @Test
    public void customEditorScrollsTogglesAndSavesListLongerThanScreen() throws Exception
    {
        // Thirty elements, of which only the first is active; after scrolling one list height,
        // every visible row should be red.
        StringBuilder contenido = new StringBuilder("velemento0");
        for (int c = 1; c < 30; c++)
            contenido.append("\nrelemento").append(c);
        Dialog dialog = abrirEditor(contenido.toString());
        ListView lista = lista(dialog);
        lista.scrollListBy(lista.getHeight());
        assertEquals(Collections.nCopies(lista.getChildCount(), Color.RED), colores(dialog));
        // Tapping the second visible row must turn child 1 green, which checks that a recycled row
        // view is coloured by its own adapter position. The expected file flips only that line's
        // prefix. The replace needs a newline after the line, so the row must not be the last one.
        int fila = lista.getFirstVisiblePosition() + 1;
        pulsar(dialog, fila);
        assertEquals(Color.GREEN, ((TextView) lista.getChildAt(1)).getCurrentTextColor());
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals(contenido.toString().replace("\nrelemento" + fila + "\n", "\nvelemento" + fila + "\n"), guardado());
    }

    @Test
    public void customEditorCancelKeepsFileAndStopsScoring() throws Exception
    {
        // While the editor is open during a game, a full 9 s passes with no result and no score
        // change.
        empezar();
        Dialog dialog = abrirEditor("vplanetas");
        pulsar(dialog, 0);
        avanzar(9000);
        assertNull(resultado());
        assertEquals(contador("-", "-", "-"), texto(R.id.contadorTotalTextView));
        dialog.findViewById(R.id.cancelarButton).performClick();
        assertFalse(dialog.isShowing());
        // Cancel discards the toggle made above and leaves the file as it was written.
        assertEquals("vplanetas", guardado());
    }

    @Test
    public void addCreatesActiveElementAndIgnoresBlank() throws Exception
    {
        Dialog dialog = abrirEditor("rplanetas");
        // In add mode the dialog has no delete button, and its confirm button carries the add
        // label.
        dialog.findViewById(R.id.anyadirElementoButton).performClick();
        Dialog anyadir = ShadowDialog.getLatestDialog();
        assertNull(anyadir.findViewById(R.id.eliminarButton));
        assertEquals(activity.getString(R.string.opciones_anyadir), ((Button) anyadir.findViewById(R.id.editarButton)).getText().toString());
        // A blank entry adds nothing, as the two-row colour list further down shows; the real
        // entry is appended last, as active.
        escribirYPulsar(anyadir, "   ", R.id.editarButton);
        dialog.findViewById(R.id.anyadirElementoButton).performClick();
        escribirYPulsar(ShadowDialog.getLatestDialog(), "rios", R.id.editarButton);
        assertEquals(Arrays.asList(Color.RED, Color.GREEN), colores(dialog));
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("rplanetas\nvrios", guardado());
    }

    @Test
    public void longPressEditsAndDeletes() throws Exception
    {
        Dialog dialog = abrirEditor("vplanetas\nrdinosaurios");
        // A long press prefills the element's text without its prefix. Renaming keeps the element
        // active ("vlunas"). Delete ignores the typed text, and the final cancel closes without
        // changing anything.
        Dialog editar = mantener(dialog, 0);
        assertEquals("planetas", ((EditText) editar.findViewById(R.id.elementoEditText)).getText().toString());
        escribirYPulsar(editar, "lunas", R.id.editarButton);
        escribirYPulsar(mantener(dialog, 1), "", R.id.eliminarButton);
        editar = mantener(dialog, 0);
        editar.findViewById(R.id.cancelarButton).performClick();
        assertFalse(editar.isShowing());
        dialog.findViewById(R.id.okButton).performClick();
        assertEquals("vlunas", guardado());
    }

    @Test
    public void privacyPolicyOpensItsAddress()
    {
        // The menu item should start a view intent for the privacy policy address.
        shadowOf(activity).clickMenuItem(R.id.politicaPrivacidadMenu);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://developer.example/sevenseconds-privacy-policy", intent.getDataString());
    }

    @Test
    public void aboutShowsDialogClosedByOk()
    {
        shadowOf(activity).clickMenuItem(R.id.acercaDeMenu);
        // resultado() serves for any open alert, so here it returns the about dialog, and null
        // after OK closes it.
        AlertDialog dialog = resultado();
        assertEquals(activity.getString(R.string.acerca_de), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.acerca_de_contenido), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        avanzar(0);
        assertNull(resultado());
    }

    @Test
    public void shareOffersStoreLinkInChooser()
    {
        shadowOf(activity).clickMenuItem(R.id.compartirMenu);
        // The share action wraps a plain-text send intent, carrying the store link, in a chooser.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(activity.getString(R.string.compartir), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals("text/plain", envio.getType());
        assertEquals(activity.getString(R.string.compartir_subject), envio.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://play.google.com/store/apps/details?id=tormevik.sietesegundos", envio.getStringExtra(Intent.EXTRA_TEXT));
    }
}
