/*
 * Starts one app screen as a JUnit test. The activity comes from the "screen" system property or,
 * without it, from the manifest's first launcher activity. The sample host files are served from a
 * LocalServer, and a Host provides the services the screen binds or starts. Once the started
 * services have run, it prints the screen name, the action bar title and a walk of the content
 * view that reports each WebView's loaded page and each RecyclerView's rows.
 */
package com.mivorio.dev614087.app1008759;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host: starts one launcher screen under Robolectric, with the app's services and the
 * stand-in for the example.org hosts, and prints what it shows.
 * mvn test -Dtest=Launch -Dscreen=Website762299 (default: the manifest's first launcher entry)
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String screen = System.getProperty("screen");
        // The property is a class name inside the app package, so -Dscreen=Website762299 becomes
        // package + ".Website762299". An absent or empty value takes get(0) of the launcher query.
        String name = screen != null && !screen.isEmpty() ? app.getPackageName() + "." + screen
                : app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).get(0).activityInfo.name;
        // Try-with-resources closes in reverse order: the Host destroys its services before the
        // server stops.
        try (LocalServer hosts = new LocalServer().serveFiles(LocalServer.SAMPLE_HOSTS); Host host = new Host()) {
            // setup() takes the activity through create, start, resume and visible, so services it
            // starts are queued by the time the next line runs.
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name)).setup().get();
            // Must follow setup, because the intents it hands over are started while the activity
            // is created.
            host.runStartedServices();
            System.out.println("Screen: " + name);
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            print(activity.findViewById(android.R.id.content));
        }
    }

    private static void print(View view) {
        if (view instanceof WebView) {
            System.out.println("Page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof RecyclerView) {
            RecyclerView list = (RecyclerView) view;
            // RecyclerView makes row views only when laid out. A 480 by 4800 pass binds the rows
            // that fit, so fewer titles than the adapter count may print.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4800);
            System.out.println("Rows: " + (list.getAdapter() != null ? list.getAdapter().getItemCount() : 0));
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
