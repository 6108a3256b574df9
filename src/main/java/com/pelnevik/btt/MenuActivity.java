/*
 * Lists every stored bike shop as "name - city" and sends notes typed into a form to the site.
 * onCreate opens DatabaseHelper, fills the list, then wires the send button to sendNota.
 * SendNotaTask does the HTTP work on a background thread, reports percent through publish to the
 * progress bar and ends with a Toast of the site's answer or a failure message.
 */
package com.pelnevik.btt;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;

public class MenuActivity extends Activity {

    /**
     * One User shared by every instance for the life of the process, reached through
     * getCurrentUser.
     */
    private static final User currentUser = new User();

    /**
     * Left package-private; MenuActivityTest reads it directly.
     */
    DatabaseHelper databaseHelper;
    private ProgressBar progressBar;

    public static User getCurrentUser() {
        return currentUser;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        databaseHelper = new DatabaseHelper(this);

        ArrayList<String> rows = new ArrayList<String>();
        for (Bicicleteria bicicleteria : databaseHelper.getAllBicicleteria())
            rows.add(bicicleteria.getNombre() + " - " + bicicleteria.getNombreCiudad());
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));

        progressBar = findViewById(R.id.progress);
        final EditText title = findViewById(R.id.title);
        final EditText description = findViewById(R.id.description);
        // A nota from the form always has id 0, type 0 and no picture, so doInBackground uploads
        // it without a file.
        findViewById(R.id.send).setOnClickListener(v -> sendNota(new Nota(0,
                title.getText().toString(), description.getText().toString(), 0, 0, null, null)));
    }

    /**
     * A nota with the id the site gave it is updated; any other is uploaded, with its picture
     * when it has one.
     */
    public void sendNota(Nota nota) {
        new SendNotaTask().execute(nota);
    }

    private class SendNotaTask extends AsyncTask<Nota, Integer, String> implements HttpUtils.OnHTTPProgress {

        @Override
        protected String doInBackground(Nota... params) {
            HttpUtils httpUtils = new HttpUtils();
            httpUtils.setOnHTTPProgress(this);
            Nota nota = params[0];
            // Only a positive id, one the site gave, takes the update path; 0 uploads a new nota.
            if (nota.getId() > 0)
                return httpUtils.updateNota(nota);
            return httpUtils.uploadNota(nota, nota.getBitmap() != null);
        }

        @Override
        public void publish(int percent) {
            // Called on the background thread; publishProgress hands the percent to the main
            // thread, where onProgressUpdate moves the bar.
            publishProgress(percent);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressBar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result, which is what an unreachable site gives, shows send_failed instead.
            Toast.makeText(MenuActivity.this, result != null ? result : getString(R.string.send_failed),
                    Toast.LENGTH_LONG).show();
        }
    }
}
