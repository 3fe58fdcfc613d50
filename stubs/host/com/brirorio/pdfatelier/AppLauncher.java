/*
 * Drives MainActivity under Robolectric the way a user would. With no tool property, it prints the
 * labels of the buttons that are shown. Otherwise, run clicks the named tool, answers the document
 * picker with the given files, fills and confirms any dialog, and waits until the status line
 * changes. It then prints the status and copies the last export into target/app. In both cases,
 * the decor view is saved as target/app/screen.png.
 */
package com.brirorio.pdfatelier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command's host part: it plays a user's taps and the system's document picker, and no
 * more. Run as `mvn -q test -Dtest=AppLauncher [-Dtool="<label>" -Dfiles=a,b -Dtext="x|y"]`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private static final long TIMEOUT_MILLIS = 120_000;

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File out = new File("target/app");
        out.mkdirs();
        String tool = System.getProperty("tool");
        if (tool == null) {
            for (View view : views(activity.getWindow().getDecorView(), Button.class)) {
                if (view.isShown()) {
                    System.out.println(((Button) view).getText());
                }
            }
        } else {
            List<Uri> uris = new ArrayList<>();
            for (String path : System.getProperty("files", "").split(",")) {
                File file = new File(path.trim());
                assertTrue("No such file: " + file, path.isBlank() || file.isFile());
                if (!path.isBlank()) {
                    uris.add(Uri.fromFile(file.getAbsoluteFile()));
                }
            }
            String text = System.getProperty("text", "");
            // The -1 limit keeps trailing empty strings, so "x|" fills two fields, the second with
            // an empty string.
            System.out.println(run(activity, tool, uris, text.split("\\|", -1)));
            if (activity.lastExport != null) {
                Files.copy(activity.lastExport.toPath(), new File(out, activity.lastExport.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        saveScreen(activity, new File(out, "screen.png"));
    }

    /**
     * Clicks the tool's button, answers the document picker with the Uris (several as ClipData),
     * fills a dialog's fields in order and presses OK, then idles the main looper until the status
     * line changes. Returns the status line.
     */
    static String run(MainActivity activity, String label, List<Uri> uris, String... texts) throws InterruptedException {
        CharSequence before = activity.status.getText();
        click(activity, label);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request != null) {
            assertFalse("\"" + label + "\" asks for documents: give them with -Dfiles", uris.isEmpty());
            Intent result = new Intent();
            if (uris.size() == 1) {
                result.setData(uris.get(0));
            } else if (!uris.isEmpty()) {
                ClipData clip = ClipData.newRawUri("", uris.get(0));
                for (Uri uri : uris.subList(1, uris.size())) {
                    clip.addItem(new ClipData.Item(uri));
                }
                result.setClipData(clip);
            }
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        }
        AlertDialog answered = null;
        long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (before.equals(activity.status.getText()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                List<View> fields = views(dialog.getWindow().getDecorView(), EditText.class);
                for (int i = 0; i < fields.size() && i < texts.length; i++) {
                    ((EditText) fields.get(i)).setText(texts[i]);
                }
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                answered = dialog;
            }
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity.status.getText().toString();
    }

    static void click(Activity activity, String label) {
        View button = null;
        for (View view : views(activity.getWindow().getDecorView(), Button.class)) {
            // When several buttons share the label, the last one found in the tree is clicked.
            button = label.equals(((Button) view).getText().toString()) ? view : button;
        }
        assertNotNull("No tool labelled \"" + label + "\"", button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<View> views(View view, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static void saveScreen(Activity activity, File file) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }
}
