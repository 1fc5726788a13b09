/*
 * Launches the activity under Robolectric, drives the services it starts until quiet, then prints
 * the current playlist's title, its stored status and the grid's column count, plus each visible
 * cell's title, status and download text. The cache service is bound before setup so bindService
 * calls made while the activity starts already get its binder. NATIVE graphics mode is what lets
 * the final draw produce real pixels.
 */
package com.zenleren.hamza_namira_song_2020;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start (mvn test -Dtest=StartApp; the default test run leaves it out): Robolectric
 * is the app's host. It launches AudioplayerActivity as the launcher would, runs the services that
 * it starts, prints what the screen lists and writes a picture of it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Without the reset, controllers and broadcast receivers from an earlier test in the same
        // process would carry over.
        ServiceRunner.reset();
        ServiceRunner.bind(AudioCacheService.class);
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        ServiceRunner.runStartedServices();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.track_list);
        System.out.println("Playlist: " + PlaylistManager.getCurrentPlaylist().title + " ("
                + PlaylistManager.getStatus(activity) + "), "
                + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns");
        // getChildCount counts only the cells laid out on screen, so tracks beyond the visible
        // grid are not printed.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            System.out.println("  " + ((TextView) cell.findViewById(R.id.track_title)).getText()
                    + " [" + ((TextView) cell.findViewById(R.id.track_status)).getText() + "] "
                    + ((TextView) cell.findViewById(R.id.track_download)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory, so the target directory must already
        // exist. PNG is lossless, so the quality argument has no effect.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
