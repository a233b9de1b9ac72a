/*
 * Wraps the activity_main layout so callers get typed references to its root frame, web view,
 * progress bar and splash video without repeated lookups. Both inflate overloads end in bind,
 * which finds each child by id and throws if any is absent, so a constructed binding always holds
 * all four views. bind passes the root as both rootView and main.
 */
package fr.lanbenex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.lanbenex.app.R;

public final class ActivityMainBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout main;

    @NonNull
    public final WebView nfsWebView;

    @NonNull
    public final ProgressBar refreshLoader;

    @NonNull
    public final VideoView splashVideo;

    private ActivityMainBinding(@NonNull FrameLayout rootView,
                                @NonNull FrameLayout main,
                                @NonNull WebView nfsWebView,
                                @NonNull ProgressBar refreshLoader,
                                @NonNull VideoView splashVideo) {
        this.rootView = rootView;
        this.main = main;
        this.nfsWebView = nfsWebView;
        this.refreshLoader = refreshLoader;
        this.splashVideo = splashVideo;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    /** Inflation sans parent. */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /** Inflation avec parent, rattachée au parent si demandé. */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflates with attachToParent false even when attaching is asked for, so the layout's own
        // root is returned and the parent only supplies layout params; attaching is then done by
        // hand below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Despite the @Nullable parent, passing attachToParent true with a null parent fails
            // here.
            parent.addView(root);
        }
        return bind(root);
    }

    /** Associe une racine déjà créée. */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Assumes the layout root is a FrameLayout; any other root type throws ClassCastException.
        FrameLayout main = (FrameLayout) rootView;

        // The shared id variable lets each failed lookup report its own id through missingId.
        int id = R.id.nfsWebView;
        WebView nfsWebView = ViewBindings.findChildViewById(rootView, id);
        if (nfsWebView == null) {
            throw missingId(rootView, id);
        }

        id = R.id.refreshLoader;
        ProgressBar refreshLoader = ViewBindings.findChildViewById(rootView, id);
        if (refreshLoader == null) {
            throw missingId(rootView, id);
        }

        id = R.id.splashVideo;
        VideoView splashVideo = ViewBindings.findChildViewById(rootView, id);
        if (splashVideo == null) {
            throw missingId(rootView, id);
        }

        // The root fills two slots: the value getRoot returns and the public main field.
        return new ActivityMainBinding(main, main, nfsWebView, refreshLoader, splashVideo);
    }

    @NonNull
    private static NullPointerException missingId(@NonNull View rootView, int id) {
        // getResourceName yields the full resource name, so the message names the exact missing
        // view.
        return new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }
}
