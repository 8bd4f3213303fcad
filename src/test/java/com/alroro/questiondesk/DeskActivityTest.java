/*
 * Drives DeskActivity under Robolectric, pointing the app's native library folder either at the
 * stubs folder or at a temporary folder that holds a shell-script helper. The tests check the page
 * the desk loads, its failure and retry screen, link routing, publish events, the post screens,
 * back handling and helper shutdown. start records every controller so that close can destroy
 * whatever each test left alive. until polls a condition by idling the main looper and sleeping,
 * because the helper's answers arrive from another process and other threads.
 */
package com.alroro.questiondesk;

import static com.alroro.questiondesk.OriginalQuestionActivityTest.find;
import static com.alroro.questiondesk.OriginalQuestionActivityTest.request;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.function.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Runs the desk with stubs/libquestiondesk.so, or a shell script in its place, as the helper. */
@RunWith(RobolectricTestRunner.class)
public class DeskActivityTest {
    @Rule
    public TemporaryFolder temporary = new TemporaryFolder();
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @After
    public void close() {
        for (ActivityController<? extends Activity> screen : started) {
            // Screens a test already destroyed are skipped, as with the desk that
            // closingTheDeskEndsTheHelper destroys, so destroy isn't called twice.
            if (!screen.get().isDestroyed()) screen.destroy();
        }
    }

    private <T extends Activity> T start(Class<T> screen, Intent intent) {
        started.add(Robolectric.buildActivity(screen, intent).setup());
        // The controller just added is last in the list, and the cast gives the caller the exact
        // screen type.
        return screen.cast(started.get(started.size() - 1).get());
    }

    private DeskActivity desk(File folder) {
        // The desk takes its helper from nativeLibraryDir, so setting this before the activity
        // starts picks which helper runs. An empty folder means there is no helper at all.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = folder.getPath();
        return start(DeskActivity.class, null);
    }

    /** The desk page, with the stand-in as the helper. */
    private WebView open() throws InterruptedException {
        DeskActivity desk = desk(new File("stubs").getAbsoluteFile());
        // The page view appears asynchronously, so this polls instead of checking once.
        until(() -> desk.column.getChildAt(0) instanceof WebView);
        return (WebView) desk.column.getChildAt(0);
    }

    private static File helper(File folder, String script) throws IOException {
        File helper = new File(folder, "libquestiondesk.so");
        // The script runs its given lines and then cat, which copies stdin to stdout until input
        // closes, so the helper stays alive after those lines.
        Files.writeString(helper.toPath(), "#!/bin/sh\n" + script + "\ncat\n");
        // The desk must run the file as a program, so the test fails early if the executable bit
        // can't be set.
        assertTrue(helper.setExecutable(true));
        return folder;
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 100 ms each, about 20 seconds, before the final assert fails the
        // test.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The screen that the activity starts, once it has. */
    private static String next(Activity activity) throws InterruptedException {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // peek leaves the intent in place, so a test can still take it afterwards with
        // getNextStartedActivity.
        return shadowOf(activity).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheDeskPageThatTheHelperAnnounces() throws Exception {
        WebView page = open();
        // The address is the loopback host, any port, and a path segment of 48 lowercase hex
        // characters, the same shape the publish test builds from sixteen characters repeated
        // three times.
        assertTrue(shadowOf(page).getLastLoadedUrl().matches("http://127\\.0\\.0\\.1:[0-9]+/[a-f0-9]{48}/"));
        assertTrue(page.getSettings().getUserAgentString().endsWith(" KkoriAndroid/1"));
    }

    @Test
    public void failureOffersToStartTheHelperAgain() throws Exception {
        File folder = temporary.newFolder();
        DeskActivity desk = desk(folder);
        // With no helper in the folder, the desk ends on its failure message and a retry button.
        until(() -> find(desk, "다시 열기") != null);
        assertNotNull(find(desk, "질문 화면을 열지 못했어요."));
        // This helper notes where it runs and prints a bad event line.
        helper(folder, "echo \"$PWD $HOME $XDG_CONFIG_HOME $TMPDIR\" > seen\necho '{bad'");
        find(desk, "다시 열기").performClick();
        assertNotNull(find(desk, "질문과 답변을 열고 있어요…"));
        until(() -> find(desk, "다시 열기") != null);
        // Waits until the helper process has exited before reading the file it wrote.
        until(() -> ProcessHandle.current().children().noneMatch(ProcessHandle::isAlive));
        String files = desk.getFilesDir().getPath();
        // The helper ran with the files folder as its working folder, HOME and XDG_CONFIG_HOME,
        // and with the cache folder as TMPDIR.
        assertEquals(files + " " + files + " " + files + " " + desk.getCacheDir().getPath(),
                Files.readString(new File(files, "seen").toPath()).trim());
        // Back on the failure screen finishes the desk directly.
        desk.onBackPressed();
        assertTrue(desk.isFinishing());
    }

    @Test
    public void routesLinksFromTheDeskPage() throws Exception {
        WebView page = open();
        Activity desk = (Activity) page.getContext();
        WebViewClient client = shadowOf(page).getWebViewClient();
        // leaves is true when the client keeps a main-frame load out of the page.
        Predicate<String> leaves = url -> client.shouldOverrideUrlLoading(page, request(url, true));
        // A URL under the desk's own address stays in the page, and a subresource request to
        // another host isn't overridden.
        assertFalse(leaves.test(shadowOf(page).getLastLoadedUrl() + "a"));
        assertFalse(client.shouldOverrideUrlLoading(page, request("http://example.com/", false)));
        // A question link opens OriginalQuestionActivity with the link's mobile form as data.
        // Another https link goes out in a plain intent, and an http link is blocked without
        // starting anything.
        assertTrue(leaves.test("https://kin.naver.com/qna/dirs/1/docs/2"));
        assertEquals(OriginalQuestionActivity.class.getName(), next(desk));
        assertEquals("https://m.kin.naver.com/qna/dirs/1/docs/2", shadowOf(desk).getNextStartedActivity().getDataString());
        assertTrue(leaves.test("https://example.com/"));
        assertEquals("https://example.com/", shadowOf(desk).getNextStartedActivity().getDataString());
        assertTrue(leaves.test("http://example.com/"));
        assertNull(shadowOf(desk).getNextStartedActivity());
    }

    @Test
    public void publishOpensThePostScreenOfItsModeForTheDeskCallbackOnly() throws Exception {
        // An address shaped like the one the helper announces: loopback, a port, and 48 hex
        // characters between slashes.
        String address = "http://127.0.0.1:9/" + "0123456789abcdef".repeat(3) + "/";
        String event = "echo '{\"type\":\"publish\",\"callback\":\"%s\",\"mode\":\"%s\"}'\n";
        // The helper prints the address, then a dog publish whose callback lies outside that
        // address, then a cat publish whose callback lies under it. Only the second opens a
        // screen, JobsPost, carrying its job.
        DeskActivity desk = desk(helper(temporary.newFolder(), "echo " + address + "\n"
                + String.format(event, "http://127.0.0.1:9/mobile-result", "dog")
                + String.format(event, address + "mobile-result", "cat")));
        assertEquals(JobsPost.class.getName(), next(desk));
        assertEquals(address + "mobile-result",
                new JSONObject(shadowOf(desk).getNextStartedActivity().getStringExtra("job")).get("callback"));
        // The dog event with the outside callback started nothing.
        assertNull(shadowOf(desk).getNextStartedActivity());
    }

    @Test
    public void postScreenSendsTheJobBackToTheDesk() throws Exception {
        WebView page = open();
        Activity desk = (Activity) page.getContext();
        String address = shadowOf(page).getLastLoadedUrl();
        HttpURLConnection form = (HttpURLConnection) new URL(address + "publish").openConnection();
        form.setDoOutput(true);
        // The form's percent-encoded text field decodes as UTF-8 to the text the post screen is
        // expected to show.
        form.getOutputStream().write("mode=dog&question=q&text=%EB%8B%B5".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, form.getResponseCode());
        assertEquals(DogPost.class.getName(), next(desk));
        // The intent the desk sent is started by hand, because Robolectric doesn't start
        // activities on its own.
        JobsPost post = start(DogPost.class, shadowOf(desk).getNextStartedActivity());
        assertNotNull(find(post, "답"));
        find(post, "올리기").performClick();
        // The post screen finishes only after the callback answers with a 2xx status.
        until(post::isFinishing);
        try (InputStream shown = new URL(address).openStream()) {
            // After the post, the desk page holds the posted text in a data-text attribute.
            assertTrue(new String(shown.readAllBytes(), StandardCharsets.UTF_8).contains("data-text=\"답\""));
        }
    }

    @Test
    public void postScreenKeepsAJobThatIsNotTaken() throws Exception {
        // Text that isn't JSON finishes the screen during creation.
        assertTrue(start(JobsPost.class, new Intent().putExtra("job", "not json")).isFinishing());
        // The test expects a POST to this callback to fail, so the screen shows its failure toast
        // and stays open.
        JobsPost post = start(JobsPost.class, new Intent().putExtra("job", "{\"callback\":\"http://127.0.0.1:9/\"}"));
        find(post, "올리기").performClick();
        until(() -> "올리지 못했어요.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(post.isFinishing());
    }

    @Test
    public void backClosesWhatThePageHasOpenFirst() throws Exception {
        WebView page = open();
        Activity desk = (Activity) page.getContext();
        desk.onBackPressed();
        // Each back hands the page a script callback. "true" keeps the desk open, and "false" lets
        // back finish it.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(desk.isFinishing());
        desk.onBackPressed();
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(desk.isFinishing());
    }

    @Test
    public void closingTheDeskEndsTheHelper() throws Exception {
        // The helper's port is read from the loaded page address.
        int port = Uri.parse(shadowOf(open()).getLastLoadedUrl()).getPort();
        started.get(0).destroy();
        // Once the desk is destroyed, the helper's port stops accepting connections, so a refused
        // connect is the result the test waits for.
        until(() -> {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (IOException ended) {
                return true;
            }
        });
    }
}
