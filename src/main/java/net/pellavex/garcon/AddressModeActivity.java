/*
 * Offers a choice between saved addresses and the current location, and either choice finishes
 * this screen. Saved addresses opens MainActivity with ADDRESS_EXTRA set to 1. Current location
 * opens AddressActivity with an AddressDTO marked FROM_MODE_ACTIVITY, and back leads to role
 * selection.
 */
package net.pellavex.garcon;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.pellavex.garcon.model.AddressDTO;
import net.pellavex.garcon.util.Constants;

public class AddressModeActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_address_mode);

		View savedAddresses = findViewById(R.id.saved_addresses_button);
		View currentLocation = findViewById(R.id.current_location_button);
		View back = findViewById(R.id.toolbar_back_arrow);

		savedAddresses.setOnClickListener(this);
		currentLocation.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
			case R.id.current_location_button: currentLocation(); break;
			case R.id.saved_addresses_button: savedAddresses(); break;
			case R.id.toolbar_back_arrow: onBackPressed(); break;
		}
	}

	private void savedAddresses() {
		Intent i = new Intent(this, MainActivity.class);
		i.putExtra(Constants.ADDRESS_EXTRA, 1);
		startActivity(i);
		finish();
	}

	public void currentLocation() {
		// AddressActivity takes this code as its from value, so it shows the use panel and reopens
		// this screen when the user backs out.
		AddressDTO dto = new AddressDTO(Constants.FROM_MODE_ACTIVITY);
		Intent i = new Intent(this, AddressActivity.class);
		i.putExtra(Constants.ADDRESS_EXTRA, dto);
		startActivity(i);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Role selection is started before this screen closes, so back always leads there.
		Intent intent = new Intent(this, SelectRoleActivity.class);
		startActivity(intent);
		super.onBackPressed();
	}
}
