/*
 * Drives MenuActivity's sending against MuServer, an in-memory HTTP server on a free local port
 * that stores each nota's fields and file. Each test sends through the form or through sendNota,
 * runs the task to the end and reads the Toast text. On success that text is the id MuServer
 * answered.
 */
package com.pelnevik.btt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Map;

import stubs.MuServer;

@RunWith(RobolectricTestRunner.class)
public class SendNotaTest {

    private MuServer site;
    private MenuActivity activity;

    @Before
    public void setUp() throws Exception {
        site = new MuServer(0);
        // Port 0 let the system pick a free port, and the app is pointed at it through the
        // btt.server property.
        System.setProperty("btt.server", "http://127.0.0.1:" + site.server.getAddress().getPort());
        // Runs AsyncTask bodies inline on the calling thread, so a send has finished its HTTP call
        // before sendNota returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        site.server.stop(0);
        // Cleared so that the next test does not pick up this test's address.
        System.clearProperty("btt.server");
    }

    /** Lets the send task finish and returns what its Toast showed. */
    private static String shownAnswer() {
        // Runs the progress updates and onPostExecute that the task posted to the main looper;
        // without this step no Toast would exist yet.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    private String send(Nota nota) {
        activity.sendNota(nota);
        return shownAnswer();
    }

    private String sendFromForm(String title, String description) {
        ((EditText) activity.findViewById(R.id.title)).setText(title);
        ((EditText) activity.findViewById(R.id.description)).setText(description);
        activity.findViewById(R.id.send).performClick();
        return shownAnswer();
    }

    @Test
    public void sendsANotaFromTheForm() {
        String answer = sendFromForm("Vendo casco", "Talle M, poco uso");
        Map<String, String> nota = site.notas.get(Integer.valueOf(answer));
        assertEquals("Vendo casco", nota.get("titulo"));
        assertEquals("Talle M, poco uso", nota.get("desc"));
        // The last progress a finished upload reports is 100.
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress)).getProgress());
    }

    @Test
    public void sendsANotaWithItsPictureAsJpeg() {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        int id = Integer.parseInt(send(new Nota(0, "Con foto", "Mirá", 0, 0, picture, "bici.jpg")));
        assertEquals("bici.jpg", site.notas.get(id).get("userfile"));
        byte[] file = site.files.get(id);
        // The bytes 0xFF 0xD8 are the JPEG start-of-image marker, so the bitmap was compressed as
        // JPEG before upload.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(file, 2));
    }

    @Test
    public void sendsAnAdWithItsPriceAndCondition() {
        int id = Integer.parseInt(send(new Aviso("Rodado 29", "Usada", 2, 1500, true)));
        Map<String, String> nota = site.notas.get(id);
        // tipo carries Aviso.TYPE, and price and nuevo are sent as text.
        assertEquals("8", nota.get("tipo"));
        assertEquals("1500", nota.get("price"));
        assertEquals("true", nota.get("nuevo"));
    }

    @Test
    public void updatesANotaTheSiteHolds() {
        int id = Integer.parseInt(sendFromForm("Viejo", "Antes"));
        // The id is positive, so this send takes the update path and MuServer answers with the
        // same id.
        assertEquals(String.valueOf(id), send(new Nota(id, "Nuevo", "Después", 0, 0, null, null)));
        assertEquals("Nuevo", site.notas.get(id).get("titulo"));
        assertEquals("Después", site.notas.get(id).get("desc"));
    }

    @Test
    public void saysSendingFailedWhenTheSiteIsUnreachable() {
        // With the server down the task gets null, and the Toast shows send_failed.
        site.server.stop(0);
        assertEquals(activity.getString(R.string.send_failed), sendFromForm("Sin red", "Nada"));
    }
}
