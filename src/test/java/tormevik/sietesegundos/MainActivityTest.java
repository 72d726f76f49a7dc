package tormevik.sietesegundos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    String texto(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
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
        activity.findViewById(R.id.startImageButton).performClick();
        assertNotNull(activity.findViewById(R.id.juegoLayout));
        assertEquals(activity.getString(R.string.contador, "-", "-", "-"), texto(R.id.contadorTotalTextView));
        assertEquals(activity.getString(R.string.contador_racha, "-"), texto(R.id.contadorRachaTextView));
        String[] elementos = activity.getResources().getStringArray(R.array.elementos_siete_segundos);
        String primero = texto(R.id.sieteSegundosTextView);
        assertTrue(primero, Arrays.stream(elementos).anyMatch(e -> primero.equals(activity.getString(R.string.elemento, e))));
        assertTrue(activity.started);
    }
}
