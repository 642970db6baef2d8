/*
 * Runs the guest flow end to end and prints it. A SignInServer answers the calls, and a plain
 * activity opens the login screen through MpayApi.login. print walks the screen's view tree, and a
 * tap on the Guest channel's icon starts a real guest login whose callback lines appear in the
 * output.
 */
package com.netease.mpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.mpay.server.SignInServer;
import com.netease.mpay.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: a game opens the login screen, and its player taps the guest channel. See README. */
@RunWith(RobolectricTestRunner.class)
public class LoginExample {
    @Test
    public void run() throws Exception {
        SignInServer server = new SignInServer(RuntimeEnvironment.getApplication().getString(R.string.netease_mpay__login_server_url));
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle options = new Bundle();
        options.putString("1", "example-game");
        MpayApi.login(game, options, new AuthenticationCallback() {
            public void onLoginSuccess(User user) {
                System.out.println("callback: onLoginSuccess " + user.username + ", login type " + user.loginType);
            }

            public void onLogout(String userId) {
                System.out.println("callback: onLogout " + userId);
            }

            public void onDialogFinish() {
                System.out.println("callback: onDialogFinish");
            }
        });
        // Robolectric only records the start, so the screen is built from the game's recorded
        // intent.
        Activity screen = Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        // The Guest title's parent is its channel cell, and the cell's icon takes the tap.
        View guest = print(screen.getWindow().getDecorView());
        ((View) guest.getParent()).findViewById(R.id.netease_mpay__login_channel_icon).performClick();
        // AsyncTask keeps its usual background executor here, so the loop gives the guest call
        // real time: up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper to
        // deliver the answer, and the loop stops once the screen finishes.
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
    }

    /** Prints the texts that the screen shows and returns the one that says Guest. */
    private static View print(View view) {
        View guest = null;
        // Only TextViews that are shown are printed and can match.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
            guest = "Guest".contentEquals(((TextView) view).getText()) ? view : null;
        }
        // Depth first through every ViewGroup. A match found later in the walk replaces an earlier
        // one, so with several Guest texts the last wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = print(((ViewGroup) view).getChildAt(i));
            guest = found != null ? found : guest;
        }
        return guest;
    }
}
