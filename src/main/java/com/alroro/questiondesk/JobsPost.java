/*
 * Reads a JSON job from the intent's "job" extra and shows its question and text as labels, with a
 * post button under them. On click, post() sends the whole job as a UTF-8 JSON body by HTTP POST
 * to the URL in its "callback" field. The request runs on a background thread and hands its result
 * back to the UI thread. A 2xx answer finishes the screen; any other result shows a toast and
 * keeps the screen open for another try.
 */
package com.alroro.questiondesk;

import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Shows a job that the desk published and posts it back to the job's callback. The activity
 * finishes at once when the "job" extra isn't JSON.
 */
public class JobsPost extends Screen {
    private JSONObject job;

    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        try {
            // Text that isn't a JSON object throws here, so the screen finishes before any view is
            // built. The return keeps the labels from reading a job that was never set.
            job = new JSONObject(getIntent().getStringExtra("job"));
        } catch (Exception ignored) {
            finish();
            return;
        }
        createScreen();
        label(job.optString("question"));
        label(job.optString("text"));
        Button send = new Button(this);
        send.setText("올리기");
        send.setOnClickListener(v -> post());
        column.addView(send);
    }

    private void post() {
        new Thread(() -> {
            boolean posted = false;
            try {
                HttpURLConnection connection = (HttpURLConnection)
                        new URL(job.getString("callback")).openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream body = connection.getOutputStream()) {
                    body.write(job.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Only a 2xx answer counts as posted.
                posted = connection.getResponseCode() / 100 == 2;
                connection.disconnect();
            } catch (Exception ignored) {
            }
            // A copy the UI lambda can capture, because posted is reassigned and so isn't
            // effectively final.
            boolean done = posted;
            runOnUiThread(() -> {
                if (done) finish();
                else Toast.makeText(this, "올리지 못했어요.", Toast.LENGTH_SHORT).show();
            });
        }, "job-post").start();
    }
}
