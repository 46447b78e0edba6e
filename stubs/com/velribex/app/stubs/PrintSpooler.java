package com.velribex.app.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the system print spooler: each print job is recorded, nothing is printed. */
@Implements(PrintManager.class)
public class PrintSpooler {
    /** A recorded job: its name, adapter and the view the adapter came from, if known. */
    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final WebView view;

        Job(String name, PrintDocumentAdapter adapter) {
            this.name = name;
            this.adapter = adapter;
            this.view = adapter instanceof WebEngine.PageAdapter ? ((WebEngine.PageAdapter) adapter).view : null;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        // The adapter is never called and null is always returned, which the real PrintManager
        // gives only when a job cannot be created.
        JOBS.add(new Job(name, adapter));
        return null;
    }

    public static List<Job> jobs() {
        return JOBS;
    }

    static void reset() {
        JOBS.clear();
    }
}
