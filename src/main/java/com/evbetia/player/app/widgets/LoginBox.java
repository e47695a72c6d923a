/*
 * Builds a vertical form in code: a login row, a logged-in row and a hidden red message line,
 * where update shows exactly one row depending on whether the UserService has a user. Login
 * disables the button and calls the service; the login listener re-enables it and shows any error,
 * while the logged-in and logged-out listeners refresh the rows. init must run before either
 * button is used, since login, logout and update all read userService.
 */
package com.evbetia.player.app.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.User;
import com.evbetia.player.app.service.user.UserService;

/**
 * Login form of the entry screen. Logged out it shows user, password and "Login"; logged in it
 * shows the user and "Logout". Both go through the context's UserService.
 */
public class LoginBox extends LinearLayout {

    private final LinearLayout loginPane;
    private final EditText userEdit;
    private final EditText passwordEdit;
    private final Button loginButton;

    private final LinearLayout userPane;
    private final TextView userLabel;

    private final TextView messageView;

    /**
     * Null until init, then the service whose listeners this box is registered with.
     */
    private UserService userService;

    // The service's dispatchers hold listeners by weak reference, so these are kept in fields.
    private final IServiceResultListener<User> loginResultListener = new IServiceResultListener<User>() {
        @Override
        public void onResult(AbstractHttpService.AsyncRequestToken request, User result) {
            // The password is wiped after a successful login, so it is empty if the form reappears
            // after logout.
            passwordEdit.setText("");
            showMessage(null);
            loginButton.setEnabled(true);
            update();
        }

        @Override
        public void onError(AbstractHttpService.AsyncRequestToken request, Exception e, String message) {
            // The typed user and password stay in place, so the user can correct them and try
            // again.
            showMessage(message);
            loginButton.setEnabled(true);
            update();
        }
    };

    /**
     * One instance serves both the logged-in and the logged-out lists, so it is added to and
     * removed from each.
     */
    private final Runnable loginChangedListener = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public LoginBox(Context context) {
        this(context, null);
    }

    public LoginBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        loginPane = new LinearLayout(context);
        loginPane.setOrientation(HORIZONTAL);
        addView(loginPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        userEdit = new EditText(context);
        userEdit.setHint("User");
        userEdit.setSingleLine(true);
        userEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Zero width with weight 1 makes the two fields share equally the space left after the
        // button.
        loginPane.addView(userEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        passwordEdit = new EditText(context);
        passwordEdit.setHint("Password");
        passwordEdit.setSingleLine(true);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Done on the soft keyboard reaches the editor action listener below and triggers a login.
        passwordEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        loginPane.addView(passwordEdit, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        loginButton = new Button(context);
        loginButton.setText("Login");
        loginPane.addView(loginButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        userPane = new LinearLayout(context);
        userPane.setOrientation(HORIZONTAL);
        addView(userPane, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        userLabel = new TextView(context);
        userPane.addView(userLabel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1.0f));

        Button logoutButton = new Button(context);
        logoutButton.setText("Logout");
        userPane.addView(logoutButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextColor(Color.RED);
        messageView.setVisibility(GONE);
        addView(messageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        loginButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        passwordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Soft keyboard actions arrive with a null event, while a hardware Enter may
                // arrive for both key down and key up, so only down logs in. A disabled button
                // blocks a second login while one is pending.
                if (loginButton.isEnabled() && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                    login();
                }
                // Returning true consumes every action, including ones that did not log in.
                return true;
            }
        });
        logoutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMessage(null);
                // The rows switch when the service notifies the logged-out listeners, not here.
                userService.logout();
            }
        });

        // Starts on the login row; the update in init corrects it once the user is known.
        userPane.setVisibility(GONE);
    }

    /**
     * Binds the box to the context's current UserService; called again when that service is
     * replaced.
     */
    public void init(IAndroidAppContext ctx) {
        // Unregistering from the previous service stops it from refreshing this box; the same
        // field instances are removed.
        if (userService != null) {
            userService.getLoginListeners().removeListener(loginResultListener);
            userService.getLoggedInListeners().removeListener(loginChangedListener);
            userService.getLoggedOutListeners().removeListener(loginChangedListener);
        }
        userService = ctx.getUserService();
        userService.getLoginListeners().addListener(loginResultListener);
        userService.getLoggedInListeners().addListener(loginChangedListener);
        userService.getLoggedOutListeners().addListener(loginChangedListener);
        update();
    }

    private void login() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);

        showMessage("Logging in...");
        loginButton.setEnabled(false);
        // Only the user name is trimmed; spaces in the password are sent as typed.
        userService.login(userEdit.getText().toString().trim(), passwordEdit.getText().toString());
    }

    private void showMessage(String message) {
        messageView.setText(message);
        // Null hides the line; any other text, even an empty one, shows it.
        messageView.setVisibility(message == null ? GONE : VISIBLE);
    }

    private void update() {
        // A null user means logged out, which shows the login row.
        final User user = userService.getUser();
        if (user != null) {
            loginPane.setVisibility(GONE);
            userPane.setVisibility(VISIBLE);
            userLabel.setText("Logged in as " + user.firstName + " " + user.lastName + " (" + user.loginName + ")");
        } else {
            userPane.setVisibility(GONE);
            loginPane.setVisibility(VISIBLE);
        }
    }
}
