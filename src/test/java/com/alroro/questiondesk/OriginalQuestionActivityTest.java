/*
 * Tests OriginalQuestionActivity, which opens a question link taken from a VIEW intent. request
 * and find are shared with DeskActivityTest: request fakes a WebResourceRequest, and find searches
 * the shown views by text. Each test builds the activity through open, and close destroys it
 * afterwards. In the column, the page is the third view and the error bar is the second.
 */
package com.alroro.questiondesk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.*;

import java.lang.reflect.Proxy;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OriginalQuestionActivityTest {
    private static final String LINK = "https://kin.naver.com/qna/detail.naver?dirId=1&docId=22";
    private static final String MOBILE = "https://m.kin.naver.com/qna/dirs/1/docs/22";
    private ActivityController<OriginalQuestionActivity> controller;

    /** A WebView request for the url, from the main frame or from a subresource. */
    static WebResourceRequest request(String url, boolean mainFrame) {
        // The proxy answers getUrl with the parsed url and every other method with mainFrame. So
        // isForMainFrame carries the flag, and only getUrl and boolean-returning methods can be
        // called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) ->
                        method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    /** The first shown view whose text holds the given text, or null. */
    static View find(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case,
        // anywhere in the window.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.isEmpty() ? null : found.get(0);
    }

    private OriginalQuestionActivity open(String link) {
        controller = Robolectric.buildActivity(OriginalQuestionActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        return controller.get();
    }

    private static WebView page(OriginalQuestionActivity activity) {
        return (WebView) activity.column.getChildAt(2);
    }

    @After
    public void close() {
        if (controller != null) controller.destroy();
    }

    @Test
    public void opensTheMobileFormOfAQuestionLinkOnly() {
        // The desktop detail link loads as its mobile dirs/docs form, while a link on another host
        // finishes the screen at once.
        assertEquals(MOBILE, shadowOf(page(open(LINK))).getLastLoadedUrl());
        controller.destroy();
        assertTrue(open("https://example.com/qna/dirs/1/docs/22").isFinishing());
    }

    @Test
    public void closesOrOpensTheLinkOutside() {
        OriginalQuestionActivity activity = open(LINK);
        find(activity, "브라우저로 보기").performClick();
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(MOBILE, outside.getDataString());
        // With activity checks on, an intent that no activity can take throws, so the second click
        // shows the no-browser toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        find(activity, "브라우저로 보기").performClick();
        assertEquals("링크를 열 브라우저가 없어요.", ShadowToast.getTextOfLatestToast());
        find(activity, "원문 닫기").performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsTheErrorBarForAFailedMainPageOnly() {
        OriginalQuestionActivity activity = open(LINK);
        WebView page = page(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        View bar = activity.column.getChildAt(1);
        // Errors for a subresource leave the bar hidden; only main-frame failures show it.
        client.onReceivedError(page, request(MOBILE + "/style.css", false), null);
        client.onReceivedHttpError(page, request(MOBILE + "/style.css", false), response(500));
        assertEquals(View.GONE, bar.getVisibility());
        client.onReceivedHttpError(page, request(MOBILE, true), response(400));
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The page has moved elsewhere, yet retry hides the bar and reloads the question's mobile
        // address rather than the current URL.
        page.loadUrl("https://kin.naver.com/");
        find(activity, "다시 열기").performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(MOBILE, shadowOf(page).getLastLoadedUrl());
        client.onReceivedError(page, request(MOBILE, true), null);
        assertEquals(View.VISIBLE, bar.getVisibility());
    }

    private static WebResourceResponse response(int status) {
        return new WebResourceResponse("text/html", "utf-8", status, "status",
                Collections.emptyMap(), null);
    }

    @Test
    public void keepsToNaverAndWalksItsHistory() {
        OriginalQuestionActivity activity = open(LINK);
        WebView page = page(activity);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // https on the site's host or one of its subdomains stays in the page. Plain http, and a
        // host that only ends in the same letters, are overridden; the subresource request isn't.
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://naver.com/", true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("https://news.naver.com/", true)));
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://example.com/", false)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("http://naver.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(page, request("https://evilnaver.com/", true)));
        shadowOf(page).pushEntryToHistory(MOBILE);
        shadowOf(page).pushEntryToHistory(MOBILE + "/answers");
        // recreate restores the saved page history, so the page reopens at its last entry rather
        // than at the link.
        activity = controller.recreate().get();
        page = page(activity);
        assertEquals(MOBILE + "/answers", shadowOf(page).getLastLoadedUrl());
        // The first back steps the page back once, and the next back finishes the screen.
        activity.onBackPressed();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mobileQuestionFollowsTheLinkRules() {
        // A trailing slash is dropped and scheme and host match in any case. Query order doesn't
        // matter, and a non-numeric dirId leaves the detail form with docId alone.
        assertEquals(MOBILE, mobile("https://m.kin.naver.com/qna/dirs/1/docs/22/"));
        assertEquals(MOBILE, mobile("HTTPS://KIN.NAVER.COM/qna/detail.naver?docId=22&dirId=1"));
        assertEquals("https://kin.naver.com/qna/detail.naver?docId=22",
                mobile("https://kin.naver.com/qna/detail.naver?dirId=x&docId=22"));
        // Rejected in turn: plain http, an explicit port, another host, an extra path segment, a
        // non-numeric docId and a missing docId. A null Uri gives null too.
        for (String rejected : new String[] {"http://kin.naver.com/qna/dirs/1/docs/22",
                "https://kin.naver.com:443/qna/dirs/1/docs/22",
                "https://news.naver.com/qna/dirs/1/docs/22", "https://kin.naver.com/qna/dirs/1/docs/22/x",
                "https://kin.naver.com/qna/detail.naver?docId=2x", "https://kin.naver.com/qna/detail.naver?dirId=1"}) {
            assertNull(rejected, OriginalQuestionActivity.mobileQuestion(Uri.parse(rejected)));
        }
        assertNull(OriginalQuestionActivity.mobileQuestion(null));
    }

    private static String mobile(String link) {
        return OriginalQuestionActivity.mobileQuestion(Uri.parse(link)).toString();
    }
}
