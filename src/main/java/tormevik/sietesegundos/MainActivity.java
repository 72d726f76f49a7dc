/*
 * Runs a timed party game in which a shuffled deck of prompts is dealt one at a time, each with a
 * nine-second countdown. The deck holds a string-array resource plus the lines of a private text
 * file marked active. A turn ends when the finish button is pressed (a hit) or the timer runs out
 * (a miss); hit, miss, total and streak counters are updated, and a non-cancellable result dialog
 * appears whose button deals the next prompt. A custom-elements dialog edits the file's lines,
 * written with a leading "v" for active or "r" for inactive. While that dialog is open, pausa
 * makes any ending turn just deal a fresh prompt without scoring. Lifecycle callbacks cancel the
 * timer when the activity leaves the foreground and restart it on resume if a turn was running.
 */
package tormevik.sietesegundos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MainActivity extends AppCompatActivity
{
    /**
     * While true, acabarTurno neither scores nor shows the result dialog; it only deals another
     * prompt. It is set for as long as the custom-elements dialog is open.
     */
    boolean pausa = false;
    /**
     * Points at personalizados.txt in the internal files directory. Each line is one element: the
     * first character is its flag and the rest is its text.
     */
    static File personalizadosFile;
    /**
     * sieteSegundosAL is the playing deck; personalizadosAl is the working copy of custom texts
     * being edited in the dialog.
     */
    ArrayList<String> sieteSegundosAL, personalizadosAl;
    ArrayAdapter<String> personalizadosAA;
    /**
     * Runs parallel to personalizadosAl, so index i is true when element i is active. Every edit
     * must add or remove at the same index in both lists.
     */
    ArrayList<Boolean> activos;
    /**
     * currentIndex is the deck position dealt next, and reaching the deck size triggers a
     * reshuffle; ctRacha is the current streak of consecutive hits.
     */
    int currentIndex, ctAciertos, ctFallos, ctTotal, ctRacha;
    TextView contadorTV;
    CountDownTimer cdt;
    /**
     * started is true from dealing a prompt until the turn ends and tells onResume whether to
     * restart the timer; ultimoAcertado records whether the previous turn was a hit.
     */
    boolean started, ultimoAcertado;
    /**
     * Built once in onCreate and reused for every turn, with only its title changed.
     */
    AlertDialog resultadoDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // The app starts on the pre-start layout; onClickStartImageButton swaps in the game
        // layout.
        setContentView(R.layout.layout_pre_empezar);
        setTitle(R.string.app_name);

        sieteSegundosAL = new ArrayList<String>();
        currentIndex = 0;

        // Counts down 9000 ms with a tick about every 1000 ms. Ticks at 8000 ms or more show a
        // blank, so the first digit shown is 7 (for example 7998 / 1000 = 7 by integer division),
        // then 6 down to 1.
        cdt = new CountDownTimer(9000, 1000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                if(contadorTV != null)
                    if(millisUntilFinished >= 8000)
                        contadorTV.setText(" ");
                    else contadorTV.setText(millisUntilFinished / 1000 + "");
                // True for any remaining time from 3000 to 3999 ms, so the warning colour appears
                // at "3"; elementoAleatorio resets it to black for each new prompt.
                if (millisUntilFinished / 1000 == 3)
                    contadorTV.setTextColor(getResources().getColor(R.color.contadorPocoTiempo));
            }

            @Override
            public void onFinish()
            {
                // Running out of time scores the turn as a miss.
                acabarTurno(true);
            }
        };

        started = false;
        ultimoAcertado = false;
        ctAciertos = ctFallos = ctTotal = ctRacha = 0;
        // The dialog can't be cancelled, so the player must press its button, which deals the next
        // prompt and restarts the countdown.
        resultadoDialog = new AlertDialog.Builder(this)
                .setPositiveButton(R.string.siguiente, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                        elementoAleatorio();
                    }
                })
                .setCancelable(false)
                .create();

        // openFileOutput later writes this file by name alone, which lands in the same internal
        // files directory.
        personalizadosFile = new File(getFilesDir(), "personalizados.txt");
        personalizadosAl = new ArrayList<String>();
        // The adapter is shared by every opening of the custom-elements dialog; its rows must
        // contain the textView id that the colouring code looks up.
        personalizadosAA = new ArrayAdapter<String>(this, R.layout.adapter_b);
        activos = new ArrayList<Boolean>();
        actualizarElementos();

        // When the activity is recreated from a saved state, a click is performed on the start
        // button so the game screen returns at once; nothing here reads the bundle's contents.
        if (savedInstanceState != null)
            findViewById(R.id.startImageButton).performClick();
    }

    /**
     * Rebuilds the deck from the resource array plus each active file line with its flag stripped,
     * then shuffles it and deals from the top. It is called at creation and after the custom list
     * is saved or emptied.
     */
    public void actualizarElementos()
    {
        sieteSegundosAL.clear();
        sieteSegundosAL.addAll(Arrays.asList(getResources().getStringArray(R.array.elementos_siete_segundos)));

        if(personalizadosFile.exists())
            try
            {
                BufferedReader b = new BufferedReader(new FileReader(personalizadosFile));
                String line;
                while ((line = b.readLine()) != null)
                {
                    // Only lines flagged 'v' join the deck, so "vAlpha" adds "Alpha" while "rBeta"
                    // stays in the file but is left out.
                    if (line.charAt(0) == 'v')
                        sieteSegundosAL.add(line.substring(1));
                }
                b.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        // Resetting the index after the shuffle makes the next deal start the new order from its
        // first prompt.
        Collections.shuffle(sieteSegundosAL);
        currentIndex = 0;
    }

    public void onClickStartImageButton(View v)
    {
        // setContentView replaces every view, so contadorTV and the counter views have to be
        // looked up again after it.
        setContentView(R.layout.activity_main);
        AdView adview = findViewById(R.id.adView);
        adview.loadAd(new AdRequest.Builder().build());

        contadorTV = findViewById(R.id.contadorSieteSegundosTextView);
        ((TextView) findViewById(R.id.contadorTotalTextView)).setText(String.format(getResources().getString(R.string.contador), "-", "-", "-"));
        ((TextView) findViewById(R.id.contadorRachaTextView)).setText(String.format(getResources().getString(R.string.contador_racha), "-"));
        // A new game starts with all counters at zero, and they show "-" until the first turn
        // ends.
        ctAciertos = ctFallos = ctTotal = ctRacha = 0;

        // Clearing this stops the first hit of a new game from extending a streak left over from
        // the last game.
        ultimoAcertado = false;
        elementoAleatorio();
    }

    public void onclickFinishImageButton(View v)
    {
        // Pressing finish before the countdown ends scores the turn as a hit.
        acabarTurno(false);
    }

    /**
     * Shows deck[currentIndex], advances the index and restarts the countdown. Once the whole deck
     * has been dealt it is reshuffled, so each prompt appears once per pass; for example, with
     * three prompts the index reaches 3 after three deals, the deck is shuffled and the index goes
     * back to 0.
     */
    public void elementoAleatorio()
    {
        if (currentIndex == sieteSegundosAL.size())
        {
            Collections.shuffle(sieteSegundosAL);
            currentIndex = 0;
        }

        ((TextView) findViewById(R.id.sieteSegundosTextView)).setText(String.format(getResources().getString(R.string.elemento), sieteSegundosAL.get(currentIndex)));
        contadorTV.setTextColor(getResources().getColor(android.R.color.black));
        currentIndex++;
        started = true;
        // Cancelling first drops any pending ticks of the running countdown, so start() begins a
        // single fresh nine-second count.
        cdt.cancel();
        cdt.start();
    }

    /**
     * Stops the countdown, counts the turn as a miss on timeout or a hit otherwise, updates the
     * streak and the counter texts, and shows the result dialog.
     */
    public void acabarTurno(boolean timeout)
    {
        // The timer or the finish button can fire when the game layout is not showing, and then
        // there is nothing to score.
        if (findViewById(R.id.juegoLayout) == null) return;
        cdt.cancel();
        started = false;

        // While custom elements are being edited, the turn is not counted; a new prompt is dealt
        // instead.
        if (pausa)
        {
            elementoAleatorio();
            return;
        }

        int mensaje;
        if (timeout) mensaje = R.string.resultado_timeout;
        else mensaje = R.string.resultado_finalizado;

        resultadoDialog.setTitle(mensaje);
        resultadoDialog.show();
        ctTotal++;

        if (timeout) ctFallos++;
        else ctAciertos++;

        // A hit extends the streak only if the previous turn was also a hit, and the first
        // extension jumps from 0 to 2 so both hits count. For example, the sequence hit, hit, hit
        // gives 0, 2, 3, and any miss sets it back to 0.
        if (timeout || !ultimoAcertado)
            ctRacha = 0;
        else
        {
            if (ctRacha == 0) ctRacha += 2;
            else ctRacha++;
        }
        // Stored so the next turn's streak rule can see whether this turn was a hit.
        ultimoAcertado = !timeout;

        ((TextView) findViewById(R.id.contadorTotalTextView)).setText(String.format(getResources().getString(R.string.contador), Integer.toString(ctAciertos), Integer.toString(ctFallos), Integer.toString(ctTotal)));
        // A streak of zero is shown as "-" rather than 0.
        if (ctRacha == 0)
            ((TextView) findViewById(R.id.contadorRachaTextView)).setText(String.format(getResources().getString(R.string.contador_racha), "-"));
        else
            ((TextView) findViewById(R.id.contadorRachaTextView)).setText(String.format(getResources().getString(R.string.contador_racha), Integer.toString(ctRacha)));
    }

    /**
     * Opens a full-screen dialog listing the file's elements, coloured by flag. Taps, adds, edits
     * and deletions change only personalizadosAl and activos; OK writes both to the file and
     * rebuilds the deck, while Cancel leaves the file untouched.
     */
    public void elementosPersonalizados()
    {
        pausa = true;
        Toast.makeText(MainActivity.this, R.string.ayuda_elementos_personalizados, Toast.LENGTH_LONG).show();
        final Dialog dialog = new Dialog(this);
        dialog.setTitle(R.string.elementos_personalizados);
        dialog.setContentView(R.layout.dialog_elementos);
        final ListView elementosLv = dialog.findViewById(R.id.elementosListView);
        elementosLv.setDivider(new ColorDrawable(Color.LTGRAY));
        elementosLv.setDividerHeight(2);
        elementosLv.setAdapter(personalizadosAA);

        elementosLv.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7)
            {
                // Rows are coloured only when the flag list matches the element list; green means
                // active, red inactive. Only the rows on screen are children, so child c shows the
                // element at the first visible position plus c.
                if (personalizadosAl.size() != activos.size())
                    return;
                for(int c = 0; c < elementosLv.getChildCount(); c++)
                    if (activos.get(elementosLv.getFirstVisiblePosition() + c))
                        ((TextView) elementosLv.getChildAt(c).findViewById(R.id.textView)).setTextColor(Color.GREEN);
                    else ((TextView) elementosLv.getChildAt(c).findViewById(R.id.textView)).setTextColor(Color.RED);
            }
        });

        // All three lists are cleared because the adapter and lists outlive the dialog, and
        // reopening must not append to an earlier load.
        personalizadosAl.clear();
        personalizadosAA.clear();
        activos.clear();
        if (personalizadosFile.exists())
            try
            {
                BufferedReader b = new BufferedReader(new FileReader(personalizadosFile));
                String line;
                while ((line = b.readLine()) != null)
                {
                    // substring(1) strips the flag; a 'v' line becomes active and any other first
                    // character inactive.
                    personalizadosAl.add(line.substring(1));
                    personalizadosAA.add(line.substring(1));
                    if (line.charAt(0) == 'v')
                        activos.add(true);
                    else activos.add(false);
                }
                b.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        personalizadosAA.notifyDataSetChanged();
        // A tap flips the row's colour and its flag together, treating the colour shown as the
        // current state. Green becomes red and inactive, red becomes green and active, and any
        // other colour becomes red and inactive.
        elementosLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                TextView tv = view.findViewById(R.id.textView);
                if (tv.getCurrentTextColor() == Color.GREEN)
                {
                    tv.setTextColor(Color.RED);
                    activos.set(i, false);
                }
                else if (tv.getCurrentTextColor() == Color.RED)
                {
                    tv.setTextColor(Color.GREEN);
                    activos.set(i, true);
                }
                else
                {
                    tv.setTextColor(Color.RED);
                    activos.set(i, false);
                }
            }
        });

        // Rows scrolled into view are recycled without a new layout, so they are coloured here too.
        elementosLv.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (personalizadosAl.size() != activos.size())
                    return;
                for(int c = 0; c < visibleItemCount; c++)
                    if (activos.get(firstVisibleItem + c))
                        ((TextView) view.getChildAt(c).findViewById(R.id.textView)).setTextColor(Color.GREEN);
                    else ((TextView) view.getChildAt(c).findViewById(R.id.textView)).setTextColor(Color.RED);
            }
        });

        // A long press opens the edit dialog for that position; returning true consumes the event
        // so no tap toggle follows.
        elementosLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                anyadirEditarElemento(i);
                return true;
            }
        });

        // The file is deleted and then rewritten from memory. If the list is empty no file is
        // left, so the deck holds only the built-in prompts.
        dialog.findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                if (personalizadosFile.exists())
                    personalizadosFile.delete();
                if (personalizadosAl.size() == 0)
                {
                    actualizarElementos();
                    pausa = false;
                    dialog.dismiss();
                    return;
                }

                try
                {
                    personalizadosFile.createNewFile();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                // Each element's saved flag is taken from activos, which taps keep in step with the
                // row colours; rows off screen have no view to read. Lines are joined with "\n" and
                // no trailing newline, e.g. "vAlpha\nrBeta".
                StringBuilder s = new StringBuilder();
                for(int c = 0; c < personalizadosAl.size(); c++)
                {
                    if (activos.get(c))
                        s.append("v");
                    else s.append("r");
                    s.append(personalizadosAl.get(c));
                    if (c != personalizadosAl.size() - 1)
                        s.append("\n");
                }

                try
                {
                    // MODE_PRIVATE replaces any earlier contents. Both getBytes here and
                    // FileReader on the reading side use the platform default charset.
                    FileOutputStream fos = openFileOutput(personalizadosFile.getName(), MODE_PRIVATE);
                    fos.write(s.toString().getBytes());
                    fos.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // Rebuilding makes newly active elements join the deck and restarts dealing from a
                // fresh shuffle.
                actualizarElementos();
                pausa = false;
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.cancelarButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Edits held in memory are dropped; the next opening reloads everything from the
                // file.
                pausa = false;
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.anyadirElementoButton).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // -1 tells anyahdirEditarElemento to add a new element rather than edit an
                // existing one.
                anyadirEditarElemento(-1);
            }
        });

        // Not cancellable, so only OK or Cancel can close the dialog, and both clear pausa.
        dialog.setCancelable(false);
        dialog.show();

        // The layout is applied after show() so the dialog fills the screen.
        Window window = dialog.getWindow();
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Adds an element when posicion is -1, or edits or deletes the element at that index. Changes
     * go into personalizadosAl and activos, and the adapter is refilled from the list each time.
     */
    public void anyadirEditarElemento(final int posicion)
    {
        final boolean editar = posicion > -1;
        final Dialog dialogE = new Dialog(MainActivity.this);

        if (editar) dialogE.setTitle(R.string.opciones_editar);
        else dialogE.setTitle(R.string.opciones_anyadir);
        dialogE.setContentView(R.layout.dialog_editar_elemento);
        final EditText et = dialogE.findViewById(R.id.elementoEditText);
        Button b = dialogE.findViewById(R.id.eliminarButton);
        if (editar)
        {
            et.setText(personalizadosAl.get(posicion));
            b.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // Removing the same index from both lists keeps activos aligned with
                    // personalizadosAl.
                    personalizadosAl.remove(posicion);
                    personalizadosAA.clear();
                    personalizadosAA.addAll(personalizadosAl);
                    activos.remove(posicion);
                    personalizadosAA.notifyDataSetChanged();
                    dialogE.dismiss();
                }
            });
        }
        else
        {
            ((Button) dialogE.findViewById(R.id.editarButton)).setText(R.string.opciones_anyadir);
            ((ViewManager) b.getParent()).removeView(b);
        }

        dialogE.findViewById(R.id.editarButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // Blank or whitespace-only text closes the dialog without changing anything.
                if (et.getText().toString().length() <= 0 || et.getText().toString().trim().isEmpty())
                {
                    personalizadosAA.notifyDataSetChanged();
                    dialogE.dismiss();
                    return;
                }

                // Editing keeps the element's existing flag, while a newly added element starts
                // active.
                if (editar)
                    personalizadosAl.set(posicion, et.getText().toString());
                else
                {
                    personalizadosAl.add(et.getText().toString());
                    activos.add(true);
                }
                // The adapter is rebuilt from the list so its row order matches the indices used
                // by activos.
                personalizadosAA.clear();
                personalizadosAA.addAll(personalizadosAl);
                personalizadosAA.notifyDataSetChanged();
                dialogE.dismiss();
            }
        });

        dialogE.findViewById(R.id.cancelarButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dialogE.dismiss();
            }
        });

        dialogE.setCancelable(false);
        dialogE.show();

        // Full width, with height fitted to the content.
        Window window = dialogE.getWindow();
        if (window != null)
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * On the pre-start screen Back ends the process; during a game it cancels the countdown and
     * returns to the pre-start screen.
     */
    @Override
    public void onBackPressed()
    {
        if (findViewById(R.id.preEmpezarLayout) != null)
            System.exit(0);
        if (findViewById(R.id.juegoLayout) != null)
        {
            if (cdt != null)
                cdt.cancel();
            setContentView(R.layout.layout_pre_empezar);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.main_activity_menu, menu);
        return true;
    }

    /**
     * Handles the menu: the privacy policy opens in a viewer, custom elements opens the editor,
     * about shows a dismissible dialog, and share sends a text link through a chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.politicaPrivacidadMenu:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/sevenseconds-privacy-policy")));
                return true;
            case R.id.elementosPersonalizadosMenu:
                elementosPersonalizados();
                return true;
            case R.id.acercaDeMenu:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.acerca_de)
                        .setMessage(R.string.acerca_de_contenido)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(true)
                        .show();
                return true;
            case R.id.compartirMenu:
                // If starting the share chooser fails, the error is only logged.
                try
                {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.compartir_subject));
                    intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=tormevik.sietesegundos");
                    startActivity(Intent.createChooser(intent, getResources().getString(R.string.compartir)));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancelling here stops the countdown from ending a turn while the activity is not in the
     * foreground.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        if (cdt != null)
            cdt.cancel();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        if (cdt != null)
            cdt.cancel();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (cdt != null)
            cdt.cancel();
    }

    /**
     * If a turn was running, the countdown restarts from the full nine seconds; the time left
     * before the pause is not kept.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (started && cdt != null)
            cdt.start();
    }
}
