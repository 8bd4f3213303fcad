/*
 * Runs a bundled native helper as a child process on a background thread, waits for it to print a
 * loopback address, and shows that address in a WebView. Later stdout lines that are JSON objects
 * of type "publish" go to the UI thread, and when their callback matches the loaded address they
 * open a post screen carrying the event. The process reference and the closed flag are shared
 * between the UI thread and the reader thread, and onDestroy sets closed before tearing down. If
 * the helper's output ends or any step throws, a retry button replaces the screen and the whole
 * sequence starts again.
 */
package com.alroro.questiondesk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class DeskActivity extends Screen {
    private Button retry;
    private WebView desk;
    /**
     * Written by the service thread and read in onDestroy, so it is volatile for visibility across
     * threads.
     */
    private volatile Process process;
    /**
     * Set only in onDestroy; the reader loop and every UI callback check it so nothing acts after
     * teardown.
     */
    private volatile boolean closed;
    /**
     * Base address announced by the helper, used as a prefix to keep the helper's own pages in
     * place and to check publish callbacks.
     */
    private String startUrl;

    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        createScreen();
        startDesk();
    }

    private void startDesk() {
        // retry is cleared so that failed() can build a new button if this attempt fails too.
        column.removeAllViews();
        label("질문과 답변을 열고 있어요…");
        retry = null;
        new Thread(() -> {
            try {
                File files = getFilesDir();
                // The helper is started as a standalone executable from the app's native library
                // directory rather than loaded as a library.
                File executable = new File(getApplicationInfo().nativeLibraryDir, "libquestiondesk.so");
                ProcessBuilder builder = new ProcessBuilder(executable.getAbsolutePath());
                // Working directory, HOME and XDG_CONFIG_HOME point at the app's private files
                // directory, and TMPDIR points at its cache.
                builder.directory(files);
                builder.environment().put("HOME", files.getAbsolutePath());
                builder.environment().put("XDG_CONFIG_HOME", files.getAbsolutePath());
                builder.environment().put("TMPDIR", getCacheDir().getAbsolutePath());
                Process started = builder.start();
                process = started;
                // onDestroy may run between start() and the assignment above and find process
                // still null, so a process started that late destroys itself here.
                if (closed) {
                    started.destroy();
                    return;
                }
                new Thread(() -> {
                    try (InputStream error = started.getErrorStream()) {
                        byte[] buffer = new byte[2048];
                        while (error.read(buffer) != -1) {
                            // Drain stderr so the helper never blocks on a full pipe.
                        }
                    } catch (IOException ignored) {
                    }
                }).start();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // readLine returns null once the helper closes stdout or exits, which ends the
                    // loop.
                    while ((line = reader.readLine()) != null && !closed) {
                        // The helper announces its local address, then sends JSON events.
                        if (line.matches("http://127\\.0\\.0\\.1:[0-9]+/[a-f0-9]{48}/")) {
                            // Copied because line is reassigned on each pass and cannot be
                            // captured by the lambda.
                            String url = line;
                            runOnUiThread(() -> open(url));
                            continue;
                        }
                        if (line.startsWith("{")) {
                            // A malformed JSON line throws into the outer catch, which destroys
                            // the helper and shows the retry screen.
                            JSONObject event = new JSONObject(line);
                            if ("publish".equals(event.optString("type"))) {
                                runOnUiThread(() -> post(event));
                            }
                        }
                    }
                }
                // Reached when the helper ends its output on its own, and the screen cannot go on
                // without it.
                if (!closed) runOnUiThread(this::failed);
            } catch (Exception ignored) {
                // process is still null if start() itself threw.
                if (process != null) process.destroy();
                if (!closed) runOnUiThread(this::failed);
            }
        }, "question-service").start();
    }

    private void failed() {
        // Only one failure screen per attempt, since startDesk resets retry to null.
        if (closed || retry != null) return;
        discard(desk);
        // With desk null, onBackPressed falls back to the default behavior.
        desk = null;
        column.removeAllViews();
        label("질문 화면을 열지 못했어요.");
        retry = new Button(this);
        retry.setText("다시 열기");
        retry.setOnClickListener(v -> startDesk());
        column.addView(retry);
    }

    private void open(String url) {
        if (closed) return;
        startUrl = url;
        column.removeAllViews();
        desk = browser();
        // Appends a fixed token to the default user agent string.
        desk.getSettings().setUserAgentString(
                desk.getSettings().getUserAgentString() + " KkoriAndroid/1");
        desk.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are never intercepted.
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                // Anything under the helper's base stays in this WebView, e.g. startUrl + "q/1".
                if (uri.toString().startsWith(startUrl)) return false;
                // Recognized question links open in OriginalQuestionActivity and other https links
                // go to an external app. Any remaining scheme is dropped, because every path from
                // here returns true.
                Uri question = OriginalQuestionActivity.mobileQuestion(uri);
                if (question != null) {
                    startActivity(new Intent(DeskActivity.this, OriginalQuestionActivity.class)
                            .setData(question));
                } else if ("https".equals(uri.getScheme())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException ignored) {
                    }
                }
                return true;
            }
        });
        column.addView(desk, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        desk.loadUrl(url);
    }

    private void post(JSONObject event) {
        if (closed || startUrl == null
                || !event.optString("callback").equals(startUrl + "mobile-result")) return;
        // Mode "dog" opens DogPost; any other or missing mode opens JobsPost. Both receive the
        // full event JSON as the "job" extra.
        startActivity(new Intent(this, "dog".equals(event.optString("mode"))
                        ? DogPost.class
                        : JobsPost.class)
                .putExtra("job", event.toString()));
    }

    @Override
    public void onBackPressed() {
        if (desk == null) {
            super.onBackPressed();
            return;
        }
        // The script closes an open dialog, or else the open answer panel, and yields true.
        // evaluateJavascript hands back the JSON text of the result, so the activity finishes only
        // when that text is not "true".
        desk.evaluateJavascript("(()=>{const d=document.querySelector('dialog[open]');"
                + "if(d){d.close();return true;}"
                + "const a=document.getElementById('answerPanel');"
                + "if(a&&!a.hidden){document.getElementById('answerClose').click();"
                + "return true;}return false;})()", value -> {
            if (!"true".equals(value)) finish();
        });
    }

    @Override
    protected void onDestroy() {
        closed = true;
        discard(desk);
        Process local = process;
        if (local != null) {
            try {
                // Closing the helper's stdin before destroy gives it end-of-input.
                local.getOutputStream().close();
            } catch (IOException ignored) {
            }
            local.destroy();
        }
        super.onDestroy();
    }
}
