/*
 * Shows one question page in a WebView under a row with close and open-in-browser buttons, plus an
 * error bar with a retry button that starts hidden. mobileQuestion turns https links from the two
 * accepted hosts into one canonical address. DeskActivity uses the same function to choose which
 * links to send here, and onCreate finishes at once when the intent data does not convert.
 * Main-frame navigation is limited to https hosts in the same domain, main-frame load errors
 * reveal the error bar, and WebView history is saved and restored when the activity is recreated.
 */
package com.alroro.questiondesk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OriginalQuestionActivity extends Screen {
    /**
     * Host that every path-form result points to.
     */
    private static final String MOBILE = "m.kin.naver.com";
    /**
     * Must match the whole encoded path, e.g. "/qna/dirs/123/docs/456" with or without a trailing
     * slash, capturing the directory and document numbers.
     */
    private static final Pattern QUESTION = Pattern.compile(
            "/qna/dirs/([0-9]+)/docs/([0-9]+)/?");
    private static final Pattern ID = Pattern.compile("[0-9]+");
    private Uri original;
    private WebView page;
    private LinearLayout errorBar;

    static Uri mobileQuestion(Uri source) {
        if (source == null || !"https".equalsIgnoreCase(source.getScheme())) return null;
        // The encoded authority is compared as a whole, so an explicit port or user info matches
        // neither host.
        String authority = source.getEncodedAuthority();
        if (!MOBILE.equalsIgnoreCase(authority)
                && !"kin.naver.com".equalsIgnoreCase(authority)) return null;
        String path = source.getEncodedPath();
        if (path == null) return null;
        Matcher matcher = QUESTION.matcher(path);
        if (matcher.matches()) {
            return Uri.parse("https://" + MOBILE + "/qna/dirs/"
                    + matcher.group(1) + "/docs/" + matcher.group(2));
        }
        if (!"/qna/detail.naver".equals(path)) return null;
        String questionId = source.getQueryParameter("docId");
        String directoryId = source.getQueryParameter("dirId");
        // docId must be all digits; a missing value or one like "12a" rejects the link.
        if (questionId == null || !ID.matcher(questionId).matches()) return null;
        if (directoryId != null && ID.matcher(directoryId).matches()) {
            return Uri.parse("https://" + MOBILE + "/qna/dirs/" + directoryId
                    + "/docs/" + questionId);
        }
        // Without a numeric dirId the result is the detail page on the other host with only docId
        // kept, e.g. docId=42&dirId=x gives "?docId=42".
        return Uri.parse("https://kin.naver.com/qna/detail.naver").buildUpon()
                .appendQueryParameter("docId", questionId).build();
    }

    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // A null or unrecognized link ends the activity before any view is built.
        original = mobileQuestion(getIntent().getData());
        if (original == null) {
            finish();
            return;
        }
        createScreen();

        LinearLayout actions = new LinearLayout(this);
        Button close = new Button(this);
        close.setText("원문 닫기");
        close.setOnClickListener(v -> finish());
        // Zero width with weight 1 on both buttons splits the row evenly.
        actions.addView(close, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button browser = new Button(this);
        browser.setText("브라우저로 보기");
        browser.setOnClickListener(v -> {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, original));
            } catch (ActivityNotFoundException ignored) {
                Toast.makeText(this, "링크를 열 브라우저가 없어요.", Toast.LENGTH_SHORT).show();
            }
        });
        actions.addView(browser, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        column.addView(actions);

        errorBar = new LinearLayout(this);
        TextView message = new TextView(this);
        message.setText("질문을 불러오지 못했어요.");
        errorBar.addView(message, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button retry = new Button(this);
        retry.setText("다시 열기");
        retry.setOnClickListener(v -> loadOriginal());
        errorBar.addView(retry);
        errorBar.setVisibility(LinearLayout.GONE);
        column.addView(errorBar);
        page = browser();
        page.getSettings().setBuiltInZoomControls(true);
        page.getSettings().setDisplayZoomControls(false);
        page.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                String host = uri.getHost();
                // Returning true blocks the load, so non-https links and hosts outside the domain
                // are simply not opened. The suffix check includes the dot, so a host that only
                // ends in the same letters is blocked.
                return !"https".equalsIgnoreCase(uri.getScheme())
                        || host == null
                        || (!"naver.com".equals(host) && !host.endsWith(".naver.com"));
            }

            public void onReceivedError(WebView ignored, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource failures are ignored; only a failing main document shows the bar.
                if (request.isForMainFrame()) errorBar.setVisibility(LinearLayout.VISIBLE);
            }

            public void onReceivedHttpError(WebView ignored, WebResourceRequest request,
                    WebResourceResponse response) {
                // Only main-frame responses with status 400 or higher show the bar.
                if (request.isForMainFrame() && response.getStatusCode() >= 400) {
                    errorBar.setVisibility(LinearLayout.VISIBLE);
                }
            }
        });
        column.addView(page, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // On recreation the saved history is restored; with no saved state, or when restoreState
        // returns null, the canonical address is loaded fresh.
        if (saved == null || page.restoreState(saved) == null) loadOriginal();
    }

    private void loadOriginal() {
        // Hidden before reloading so a successful retry leaves it hidden, while a new failure
        // shows it again.
        errorBar.setVisibility(LinearLayout.GONE);
        page.loadUrl(original.toString());
    }

    @Override
    public void onBackPressed() {
        // page is null when onCreate finished early.
        if (page != null && page.canGoBack()) page.goBack();
        else super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored in the same bundle that onCreate later passes to restoreState.
        if (page != null) page.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        discard(page);
        super.onDestroy();
    }
}
