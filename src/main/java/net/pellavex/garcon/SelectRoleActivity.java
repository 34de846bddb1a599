/*
 * Lets the user pick dine-in, pick-up or delivery, or skip, then stores the matching role and
 * opens the next screen. A token read once in onCreate decides whether a chosen service goes
 * through LoginActivity first; skipping never does. A service extra in the launching intent
 * triggers the matching button's click, so the choice is made without a tap.
 */
package net.pellavex.garcon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

public class SelectRoleActivity extends BaseActivity implements View.OnClickListener {

    private View dineInButton;
    private View pickUpButton;
    private View deliveryButton;

    /**
     * Read once in onCreate, so a login that happens while this screen is open is not seen here.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_table_number);

        toolbarTitle(R.string.services);

        dineInButton = findViewById(R.id.dine_in_button);
        pickUpButton = findViewById(R.id.pick_up_button);
        deliveryButton = findViewById(R.id.delivery_button);
        findViewById(R.id.skip_service_button).setVisibility(View.VISIBLE);

        dineInButton.setOnClickListener(this);
        pickUpButton.setOnClickListener(this);
        deliveryButton.setOnClickListener(this);
        findViewById(R.id.skip_service_button).setOnClickListener(this);

        token = SharedPrefs.getToken(this);

        // A service passed with the intent is selected right away
        String service = getIntent().getStringExtra(Constants.SERVICE_EXTRA);
        if (service != null) {
            // performClick runs onClick exactly as a tap would; an extra that matches no case
            // leaves the screen waiting for a tap.
            selectService(service);
        }
    }

    private void selectService(String service) {
        switch (service) {
            case Constants.DELIVERY_TYPE_DINE_IN:
                dineInButton.performClick();
                break;
            case Constants.DELIVERY_TYPE_DELIVERY:
                deliveryButton.performClick();
                break;
            case Constants.DELIVERY_TYPE_PICK_UP:
                pickUpButton.performClick();
                break;
        }
    }

    @Override
    public void onClick(View v) {

        // Preferences are reset with the flag false on every click, before the branch for the
        // chosen button stores its role.
        SharedPrefs.reset(this, false);

        switch (v.getId()) {
            case R.id.dine_in_button:
                dineInAction();
                break;
            case R.id.pick_up_button:
                pickUpAction();
                break;
            case R.id.delivery_button:
                deliveryAction();
                break;
            case R.id.skip_service_button:
                skipServices();
                break;
        }
    }

    private void dineInAction() {

        // The role is stored before navigating because LoginActivity.loginAction reads it after a
        // successful login to choose ScanActivity.
        SharedPrefs.setRole(this, Constants.ROLE_DINE_IN);

        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, ScanActivity.class));
        }
        finish();
    }

    private void deliveryAction() {

        // After login, loginAction reads this delivery role and opens AddressModeActivity, the
        // same screen as the logged-in branch below.
        SharedPrefs.setRole(this, Constants.ROLE_DELIVERY);

        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, AddressModeActivity.class));
        }
        finish();
    }

    private void pickUpAction() {

        SharedPrefs.setRole(this, Constants.ROLE_PICK_UP);

        // Without a token the user logs in first; pick-up then reaches MainActivity through
        // loginAction's default branch.
        if (token == null || token.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }

    private void skipServices() {
        // Skipping stores the not-selected role and opens MainActivity whether or not a token
        // exists.
        SharedPrefs.setRole(this, Constants.ROLE_NOT_SELECTED);

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
