/*
 * Drives the login screen under Robolectric as a game would. Each test starts a SignInServer at
 * the configured server address and opens MpayLoginActivity through MpayApi.login from a plain
 * activity. It then checks the screens the login screen starts, its toasts, its result, and the
 * callback events, which are recorded in order. Accounts are put both in the game's AccountStore
 * and on the server, so a kept token can be accepted or, once the server's copy is changed,
 * refused. Some tests reach into the controller, replacing its private loginConfig by reflection
 * and calling showChannelList to apply it.
 */
package com.netease.mpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.netease.mpay.server.SignInServer;
import com.netease.mpay.widget.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {
    /**
     * Callback calls as short strings, in the order they came. JUnit makes a new instance per
     * test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();
    private final AuthenticationCallback callback = new AuthenticationCallback() {
        public void onLoginSuccess(User user) {
            events.add("login " + user.username + " " + user.loginType);
        }

        public void onLogout(String userId) {
            events.add("logout " + userId);
        }

        public void onDialogFinish() {
            events.add("finish");
        }
    };
    private SignInServer server;
    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The server binds the address from the app's own server setting, so the screen talks to
        // it unchanged. tearDown stops it so the next test can bind the same port.
        server = new SignInServer(RuntimeEnvironment.getApplication().getString(R.string.netease_mpay__login_server_url));
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // AsyncTask work now runs on the thread that starts it, so a server call completes inside
        // the click. Its result still arrives through the main looper, which click idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Bundle options() {
        Bundle options = new Bundle();
        // The one option every open needs: an empty bundle ends the screen cancelled, as the first
        // test shows. Its value matches the store name that keep and the assertions pass to
        // AccountStore.
        options.putString("1", "game");
        return options;
    }

    /** Opens the login screen as a game does. */
    private MpayLoginActivity open(Bundle options) {
        // MpayApi.login only asks the game to start the screen, and Robolectric records the intent
        // without starting anything, so the activity is built from that intent by hand.
        // getNextStartedActivity takes the intent off the queue, so each open sees only its own.
        MpayApi.login(game, options, callback);
        return Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private SignInServer.Account keep(String userId, String username, int loginType, String token) {
        // Puts the account in the game's local store and the same token on the server, so a login
        // with it succeeds. The returned server record lets a test change token or securityCheck
        // afterwards, as keep(...).token = "other" does to make the server refuse the kept t1.
        AccountStore.Account account = new AccountStore.Account();
        account.userId = userId;
        account.username = username;
        account.loginType = loginType;
        account.token = token;
        new AccountStore(game, "game").keepAccount(account, null);
        return server.addAccount(userId, username, loginType, token);
    }

    private static LoginController controller(MpayLoginActivity activity) {
        return (LoginController) activity.controller;
    }

    private static void setConfig(MpayLoginActivity activity, String... enabled) throws Exception {
        // Names must be public boolean fields of LoginConfig, and every flag not named keeps the
        // value a new LoginConfig has. The new config replaces the controller's private one but
        // shows only after the next showChannelList, which the tests call right after.
        AccountStore.LoginConfig config = new AccountStore.LoginConfig();
        for (String name : enabled) {
            AccountStore.LoginConfig.class.getField(name).setBoolean(config, true);
        }
        Field field = LoginController.class.getDeclaredField("loginConfig");
        field.setAccessible(true);
        field.set(controller(activity), config);
    }

    private static List<View> items(Activity activity) {
        GridView grid = activity.findViewById(R.id.netease_mpay__login_channels);
        List<View> items = new ArrayList<>();
        // Asks the adapter for a fresh view of each position instead of reading the grid's
        // children, so every channel is seen whether or not the grid has laid one out.
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            items.add(grid.getAdapter().getView(i, null, grid));
        }
        return items;
    }

    /** The channel's title, a star for a hot marker. */
    private static String title(View item) {
        boolean hot = item.findViewById(R.id.netease_mpay__login_channel_hot_icon).getVisibility() == View.VISIBLE;
        return text(item, R.id.netease_mpay__login_channel_tile) + (hot ? "*" : "");
    }

    private static List<String> channels(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (View item : items(activity)) {
            titles.add(title(item));
        }
        return titles;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        // Moves the looper clock on by a second first, so a listener that drops clicks within 500
        // ms of its last one, as SafeClickListener does, still takes each click. Idling afterwards
        // runs what the click posted, such as a server answer or a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    private static void tapChannel(Activity activity, String title) {
        for (View item : items(activity)) {
            // A prefix match, so "Phone" finds the "Phone*" cell. Every cell whose title starts
            // with the text is tapped, not just the first.
            if (title(item).startsWith(title)) {
                click(item.findViewById(R.id.netease_mpay__login_channel_icon));
            }
        }
    }

    /** The screen that the activity started last for a result: "name requestCode". */
    private static String started(Activity activity) {
        // Takes the record off the queue, so the next call sees only a later start, and gives null
        // when nothing was started. A URS tap, for example, gives "urs_Login 1".
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        return started == null ? null : started.intent.getStringExtra(MpayLoginActivity.EXTRA_CONTROLLER) + " " + started.requestCode;
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void installWeixinAndQq() {
        // Putting these packages in the shadow package manager makes Weixin and QQ count as
        // installed for screens opened afterwards in the same test.
        for (String packageName : new String[] {"com.tencent.mm", "com.tencent.mobileqq"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    private static int columns(Activity activity) {
        return ((GridView) activity.findViewById(R.id.netease_mpay__login_channels)).getNumColumns();
    }

    @Test
    public void startOpensTheScreenOrEndsCancelledWithoutCallbackOrGameId() {
        // With no kept accounts, the screen opens on the empty-logins panel.
        assertTrue(visible(open(options()), R.id.netease_mpay__login_empty_logins));

        MpayLoginActivity noGameId = open(new Bundle());
        assertTrue(noGameId.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noGameId).getResultCode());

        // Built directly rather than through MpayApi.login, with option "0" set to 999. That id
        // names no callback registered with MpayApi, so the screen has nothing to report to and
        // ends.
        Intent unknownCallback = MpayLoginActivity.getLaunchIntent(game, "login", options()).putExtra("0", 999L);
        assertTrue(Robolectric.buildActivity(MpayLoginActivity.class, unknownCallback).setup().get().isFinishing());
    }

    @Test
    public void channelGridFollowsSettingsInstalledAppsAndOrientation() {
        MpayLoginActivity activity = open(options());
        // Weibo appears with no app installed, and Phone carries the hot marker. Four channels in
        // portrait fill two columns.
        assertEquals(Arrays.asList("Guest", "Phone*", "URS", "Weibo"), channels(activity));
        assertEquals(2, columns(activity));
        assertFalse(visible(activity, R.id.netease_mpay__login_secondary_login));

        installWeixinAndQq();
        activity = open(options());
        // Six channels in portrait give three columns; in landscape the same six share one row of
        // six.
        assertEquals(Arrays.asList("Guest", "Phone*", "URS", "Weibo", "Weixin", "QQ"), channels(activity));
        assertEquals(3, columns(activity));

        // The qualifier stays in effect for every screen built later in this test.
        RuntimeEnvironment.setQualifiers("+land");
        activity = open(options());
        assertEquals(6, columns(activity));
    }

    @Test
    public void keptGuestHidesTheGuestChannel() {
        // Login type 2 is the type the server gives its guest accounts. Option "7" with a guest
        // kept leaves Guest out of the grid, and the three channels left take three columns.
        keep("g1", "Guest 1", 2, "t1");
        Bundle options = options();
        options.putBoolean("7", true);
        MpayLoginActivity activity = open(options);
        assertEquals(Arrays.asList("Phone*", "URS", "Weibo"), channels(activity));
        assertEquals(3, columns(activity));
    }

    @Test
    public void secondaryRowTakesWeiboWeixinAndQqOutOfTheGrid() throws Exception {
        MpayLoginActivity activity = open(options());
        // Turning on secondaryLoginEnabled moves Weibo, Weixin and QQ to the secondary row. Weixin
        // and QQ are not installed in this test, so tapping them only shows a toast.
        setConfig(activity, "guestEnabled", "mobileEnabled", "weiboEnabled", "weixinEnabled", "qqEnabled", "secondaryLoginEnabled");
        controller(activity).showChannelList();
        assertEquals(Arrays.asList("Guest", "Phone", "URS"), channels(activity));
        assertTrue(visible(activity, R.id.netease_mpay__login_secondary_login));

        click(activity, R.id.netease_mpay__login_secondary_channel_weixin);
        assertEquals("Weixin is not installed", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.netease_mpay__login_secondary_channel_qq);
        assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyUrsLeftOpensTheUrsScreenAndCloses() throws Exception {
        MpayLoginActivity activity = open(options());
        // With no flag named, showChannelList starts the URS screen itself.
        setConfig(activity);
        controller(activity).showChannelList();
        Intent urs = shadowOf(activity).getNextStartedActivity();
        assertEquals("urs_Login", urs.getStringExtra(MpayLoginActivity.EXTRA_CONTROLLER));
        // The URS screen gets, as option "3", the same callback id the login screen got as "0".
        assertEquals(activity.getIntent().getLongExtra("0", -1), urs.getLongExtra("3", 0));
        assertFalse(activity.isFinishing());
        // The login screen closes only after a delay: it is still open right after the start and
        // finishing once 100 ms of looper time have run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelTapsStartTheirScreens() {
        installWeixinAndQq();
        MpayLoginActivity activity = open(options());
        tapChannel(activity, "URS");
        // Request codes by channel are URS 1, Weibo 3, phone 4, Weixin 5 and QQ 6. started
        // consumes each start, so each assertion sees only the tap just before it.
        assertEquals("urs_Login 1", started(activity));
        tapChannel(activity, "Phone");
        assertEquals("mobile_login 4", started(activity));
        tapChannel(activity, "Weixin");
        assertEquals("weixin_login 5", started(activity));
        tapChannel(activity, "QQ");
        assertEquals("qq_sso_login 6", started(activity));
        tapChannel(activity, "Weibo");
        IntentForResult weibo = shadowOf(activity).getNextStartedActivityForResult();
        // Without the Weibo SSO options, Weibo opens the MpayLoginActionBarActivity screen, still
        // with request code 3.
        assertEquals(MpayLoginActionBarActivity.class.getName(), weibo.intent.getComponent().getClassName());
        assertEquals(3, weibo.requestCode);

        Bundle options = options();
        // With "3" true and a Weibo token and uid in "4" and "5", the same tap starts
        // weibo_sso_login instead.
        options.putBoolean("3", true);
        options.putString("4", "weibo-token");
        options.putString("5", "weibo-uid");
        activity = open(options);
        tapChannel(activity, "Weibo");
        assertEquals("weibo_sso_login 3", started(activity));
    }

    @Test
    public void guestLoginKeepsAndReportsTheNewAccount() {
        MpayLoginActivity activity = open(options());
        tapChannel(activity, "Guest");
        // The server's first guest is "Guest 1" with login type 2. The account is stored as the
        // game's current one, and the screen closes.
        assertEquals(Arrays.asList("login Guest 1 2"), events);
        assertEquals(2, new AccountStore(game, "game").getCurrentAccount(null).loginType);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keptAccountLogsInWithItsToken() {
        keep("u1", "alice", 1, "t1");
        keep("u2", "bob", 3, "t2");
        MpayLoginActivity activity = open(options());
        assertTrue(visible(activity, R.id.netease_mpay__login_kept_logins));
        // With two kept accounts, the one kept last, bob, is shown as chosen. Login sends its
        // stored token t2, which the server accepts.
        assertEquals("bob", text(activity.getWindow().getDecorView(), R.id.netease_mpay__login_chosen_username));
        click(activity, R.id.netease_mpay__login_login);
        assertEquals(Arrays.asList("login bob 3"), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keptMobileAccountLogsInWithItsMobileTokenOrOpensMobileLogin() {
        keep("m1", "13800000000", 7, "mt");
        MpayLoginActivity activity = open(options());
        // With a kept mobile account of type 7, choosing another account goes straight to the
        // phone login screen. The login button is still there and logs in with the mobile token.
        click(activity, R.id.netease_mpay__login_with_other);
        assertEquals("mobile_login 4", started(activity));
        click(activity, R.id.netease_mpay__login_login);
        assertEquals(Arrays.asList("login 13800000000 7"), events);
    }

    @Test
    public void keptAccountWithoutTokenOpensItsChannelScreen() {
        // A kept account with no token cannot log in directly, so Login opens its channel's
        // screen, here URS with request code 1, passing the username in extra "5".
        keep("u1", "alice", 1, null);
        MpayLoginActivity activity = open(options());
        click(activity, R.id.netease_mpay__login_login);
        IntentForResult urs = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, urs.requestCode);
        assertEquals("alice", urs.intent.getStringExtra("5"));
    }

    @Test
    public void refusedOrUnreachableLoginShowsAToastAndStays() {
        // The server now holds "other" while the store still sends t1, so the server refuses. Its
        // message is shown as a toast, and the screen stays open.
        keep("u1", "alice", 1, "t1").token = "other";
        MpayLoginActivity activity = open(options());
        click(activity, R.id.netease_mpay__login_login);
        assertEquals("Your login has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // With the server stopped, the call fails to connect and a different toast shows. Neither
        // failure reaches the callback.
        server.stop();
        click(activity, R.id.netease_mpay__login_login);
        assertEquals("The server cannot be reached. Please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());
    }

    @Test
    public void mobileSecurityCheckOpensTheSecurityScreen() throws Exception {
        // A security check on the server's account makes the mobile login answer with it. The
        // screen passes urs_ssn and need_sms on to a security screen, along with the username as
        // ActiveMobile.
        keep("m1", "13800000000", 7, "mt").securityCheck = new JSONObject("{\"urs_ssn\":\"ssn\",\"need_sms\":1}");
        MpayLoginActivity activity = open(options());
        click(activity, R.id.netease_mpay__login_login);
        Intent security = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("security", security.getStringExtra("ActionType"));
        assertEquals("13800000000", security.getStringExtra("ActiveMobile"));
        assertEquals("ssn", security.getStringExtra("UrsSsn"));
        assertEquals(1, security.getIntExtra("NeedSms", 0));
        assertFalse(activity.isFinishing());
    }

    /** Opens the account dropdown and lays out its rows. */
    private static ListView dropdown(MpayLoginActivity activity) {
        // Each call clicks the dropdown button again, so after a deletion it reopens the list.
        click(activity, R.id.netease_mpay__login_popup_list);
        ListView list = controller(activity).userListPopup.getContentView().findViewById(R.id.netease_mpay__login_list);
        // Measuring at 480 wide and up to 800 tall, then laying out, creates the rows, so
        // getChildAt has children to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    @Test
    public void dropdownListsKeptAccountsAndChoosesOne() {
        keep("u1", "alice", 1, "t1");
        keep("u2", "bob", 3, "t2");
        MpayLoginActivity activity = open(options());
        ListView list = dropdown(activity);
        assertEquals(2, list.getChildCount());
        View first = list.getChildAt(0);
        assertEquals("alice", text(first, R.id.netease_mpay__login_username));
        // Rows follow the order the accounts were kept, and the type field shows the login type as
        // a number.
        assertEquals("1", text(first, R.id.netease_mpay__login_type));

        // Choosing a row closes the popup and makes that account the chosen one.
        list.performItemClick(first, 0, 0);
        assertFalse(controller(activity).userListPopup.isShowing());
        assertEquals("alice", text(activity.getWindow().getDecorView(), R.id.netease_mpay__login_chosen_username));
    }

    @Test
    public void deletingAccountsLogsThemOutAndShowsTheGridWhenNoneIsLeft() {
        SignInServer.Account alice = keep("u1", "alice", 1, "t1");
        keep("u2", "bob", 3, "t2");
        MpayLoginActivity activity = open(options());
        // Deleting a row revokes its token on the server and removes it from the store. With bob
        // left, the kept panel stays.
        click(dropdown(activity).getChildAt(0).findViewById(R.id.netease_mpay__login_delete_icon));
        assertNull(alice.token);
        assertEquals(1, new AccountStore(game, "game").getAccountList().accounts.size());
        assertTrue(visible(activity, R.id.netease_mpay__login_kept_logins));

        // Deleting the last account switches to the empty panel with the default channel grid.
        click(dropdown(activity).getChildAt(0).findViewById(R.id.netease_mpay__login_delete_icon));
        assertTrue(new AccountStore(game, "game").getAccountList().accounts.isEmpty());
        assertTrue(visible(activity, R.id.netease_mpay__login_empty_logins));
        assertEquals(Arrays.asList("Guest", "Phone*", "URS", "Weibo"), channels(activity));
    }

    @Test
    public void otherAccountShowsTheGridBackReturnsAndCancelEnds() {
        keep("u1", "alice", 1, "t1");
        MpayLoginActivity activity = open(options());
        click(activity, R.id.netease_mpay__login_with_other);
        assertTrue(visible(activity, R.id.netease_mpay__login_empty_logins));
        assertTrue(visible(activity, R.id.netease_mpay__login_back));

        // Back shows only when the grid was reached from the kept accounts, and it returns to
        // them.
        click(activity, R.id.netease_mpay__login_back);
        assertTrue(visible(activity, R.id.netease_mpay__login_kept_logins));
        assertFalse(visible(activity, R.id.netease_mpay__login_back));

        click(activity, R.id.netease_mpay__login_cancel_login);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void backKeyReportsTheLoggedOutAccountAndFinishes() {
        keep("u1", "alice", 1, "t1").token = "other";
        MpayLoginActivity activity = open(options());
        // The refused login leaves u1 logged out. Back then reports that logout, followed by the
        // dialog end, and finishes with result code 1.
        click(activity, R.id.netease_mpay__login_login);
        activity.onBackPressed();
        assertEquals(Arrays.asList("logout u1", "finish"), events);
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resultsOfStartedScreens() {
        MpayLoginActivity activity = open(options());
        tapChannel(activity, "URS");
        IntentForResult urs = shadowOf(activity).getNextStartedActivityForResult();
        // A result with no data is ignored, and the screen stays open.
        shadowOf(activity).receiveResult(urs.intent, 0, null);
        assertFalse(activity.isFinishing());

        // A URS result carrying a username in "0" and a token in "2" logs in with login type 1,
        // the type URS accounts have in the earlier tests.
        shadowOf(activity).receiveResult(urs.intent, 0, new Intent().putExtra("0", "carol").putExtra("2", "t3"));
        assertEquals(Arrays.asList("login carol 1"), events);
        assertTrue(activity.isFinishing());

        activity = open(options());
        tapChannel(activity, "Phone");
        // The events list runs through the whole test, so carol's login is still there. The phone
        // screen returning code 1 with no data ends the dialog with result 1.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 1, null);
        assertEquals(Arrays.asList("login carol 1", "finish"), events);
        assertEquals(1, shadowOf(activity).getResultCode());
    }

    @Test
    public void changeAccountOnOpenLogsTheCurrentAccountOut() {
        keep("u1", "alice", 1, "t1");
        Bundle options = options();
        // Option "8" logs out the current kept account as soon as the screen opens and marks it
        // logged out in the store.
        options.putBoolean("8", true);
        open(options);
        assertEquals(Arrays.asList("logout u1"), events);
        assertFalse(new AccountStore(game, "game").getAccount("alice", 1, null).loggedIn);
    }

    @Test
    public void rotationKeepsThePanelAndTheBackButton() {
        keep("u1", "alice", 1, "t1");
        MpayLoginActivity activity = open(options());
        click(activity, R.id.netease_mpay__login_with_other);
        RuntimeEnvironment.setQualifiers("+land");
        // Called on the same instance, so the grid panel and back button must survive the change
        // without the activity being rebuilt. In landscape, the four channels get four columns.
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(visible(activity, R.id.netease_mpay__login_empty_logins));
        assertTrue(visible(activity, R.id.netease_mpay__login_back));
        assertEquals(4, columns(activity));
    }

    @Test
    public void closingRemovesTheCallbackAndTheConfigSetsTheOrientation() {
        MpayConfig config = new MpayConfig();
        // The config, passed as option "2", decides the screen's requested orientation.
        config.mScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        Bundle options = options();
        options.putSerializable("2", config);
        MpayApi.login(game, options, callback);
        org.robolectric.android.controller.ActivityController<MpayLoginActivity> screen =
                Robolectric.buildActivity(MpayLoginActivity.class, shadowOf(game).getNextStartedActivity()).setup();
        MpayLoginActivity activity = screen.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        // The callback id travels as option "0". MpayApi keeps the callback under it only until
        // the screen is destroyed.
        long callbackId = activity.getIntent().getLongExtra("0", -1);
        assertTrue(MpayApi.sAuthenticationCallbacks.containsKey(callbackId));
        screen.pause().stop().destroy();
        assertFalse(MpayApi.sAuthenticationCallbacks.containsKey(callbackId));
    }
}
