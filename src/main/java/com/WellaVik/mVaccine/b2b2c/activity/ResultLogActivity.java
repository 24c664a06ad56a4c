/*
 * Shows every entry of the PackageDatabase in a ListView. Each row is built by ResultLogAdapter
 * with a resource id that is looked up by name at runtime. loadDrawable reads an image from a
 * class resource.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ListView;

import app.messages.DecoderThread;
import app.messages.PackageDatabase;
import app.messages.StringTriple;
import app.scan.task.ResultLogAdapter;

import java.io.InputStream;
import java.util.ArrayList;

/** Lists what the scans found (the PackageDatabase entries). */
public final class ResultLogActivity extends Activity {
    /**
     * This field is static and is reassigned on each onCreate.
     */
    public static PackageDatabase database;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(DecoderThread.decode("")));
        database = PackageDatabase.getInstance(getApplicationContext(), StringTriple.decode(""), null, 1);
        ArrayList entries = database.getAllEntries();
        ListView listView = new ListView(this);
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        ResultLogAdapter adapter = new ResultLogAdapter(this, this, getResources().getIdentifier(DecoderThread.decode(""), StringTriple.decode(""), getPackageName()), entries);
        listView.setAdapter(adapter);
        setContentView(listView);
    }

    /** Loads an image packed next to the class. */
    public static Drawable loadDrawable(Class owner, String name) {
        InputStream in = owner.getResourceAsStream(name);
        // A missing resource yields a null stream, and the method then returns null instead of
        // calling createFromStream.
        return in == null ? null : Drawable.createFromStream(in, name);
    }
}
