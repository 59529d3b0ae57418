// Stands in for Messenger's launcher activity: a chat screen with its message composer.
package com.facebook.orca;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    public EditText composer;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        composer = new EditText(this);
        composer.setId(View.generateViewId());
        root.addView(composer);
        setContentView(root);
    }
}
