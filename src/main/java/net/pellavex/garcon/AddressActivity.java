/*
 * Lets the user place a delivery address on a map, fill or edit its fields, and then create,
 * update or delete it through the API. onCreate reads an AddressDTO extra, and its from value
 * decides which button panels appear and where the app goes after saving or on back. Once the map
 * is ready, the fine-location permission is checked. With permission, an existing address is
 * loaded from its stored coordinates, while a new one starts from the device's last known
 * location, reverse-geocoded into street and area. Area choices load in parallel from the API, and
 * the chosen area id and type code wait in fields until saveAddress sends them.
 */
package net.pellavex.garcon;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.pellavex.garcon.dialog.SpinnerDialog;
import net.pellavex.garcon.model.AddressDTO;
import net.pellavex.garcon.model.AreaEntity;
import net.pellavex.garcon.model.DeliveryAddressGet;
import net.pellavex.garcon.model.DeliveryAddressPost;
import net.pellavex.garcon.model.ProfileSpecEntity;
import net.pellavex.garcon.model.ServerErrorAddress;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static net.pellavex.garcon.util.LogUtils.LOGD;
import static net.pellavex.garcon.util.LogUtils.LOGE;
import static net.pellavex.garcon.util.LogUtils.LOGI;
import static net.pellavex.garcon.util.LogUtils.LOGW;
import static net.pellavex.garcon.util.LogUtils.makeLogTag;
import static net.pellavex.garcon.util.Ui.showMessageAlert;

public class AddressActivity extends BaseActivity implements GoogleMap.OnMarkerClickListener,
	GoogleMap.OnMapClickListener, OnMapReadyCallback, View.OnClickListener {

	/**
	 * Request code that onRequestPermissionsResult matches to recognise the reply to the location
	 * permission request.
	 */
	private static final int LOCATION_REQUEST = 42;
	/**
	 * Layout-params height, in pixels, of the collapsed map shown above the form; the expanded map
	 * uses MATCH_PARENT instead.
	 */
	private static final int MAP_HEIGHT = 420;
	private static final String TAG = makeLogTag(AddressActivity.class);

	private View mapCover, addressPanel, mapView, deleteSaveButtonPanel,
		confirmMarkerButtonPanel, useButtonPanel;
	private Button saveAddressButton;
	private EditText addressStreet, addressBlock, addressBuilding, addressFloor,
		addressNickname, addressMobile, addressArea, addressType, addressCompany;
	private TextView nicknameTitle;
	private GoogleMap mGoogleMap;
	/**
	 * Current marker position, set by map taps, the device location or a stored address. A value
	 * of 0 in either coordinate makes addMapMarker draw nothing, and saveAddress sends both as
	 * text.
	 */
	private double latitude;
	private double longitude;
	/**
	 * A null DTO, or a DTO with a null address, means a new address is being made, so saveAddress
	 * posts instead of updating and delete does nothing.
	 */
	private AddressDTO addressDTO = null;
	/**
	 * Stays 0 without an extra; otherwise compared against the Constants.FROM_* codes for panels,
	 * back navigation and the screen after saving.
	 */
	private int from = 0;
	/**
	 * Code sent as the address type; only setAddressTypeValue sets it, so it stays null until a
	 * type is picked in the spinner.
	 */
	private String addressTypeValue;
	/**
	 * Area id sent by saveAddress; setArea sets it, and 0 means none.
	 */
	private int areaID;

	/**
	 * Filled by getAreas. While it is empty, the area spinner shows a network warning and
	 * useGeocoder skips area matching.
	 */
	private final List<ProfileSpecEntity> areaList = new ArrayList<>();
	private final List<ProfileSpecEntity> addressTypeList = new ArrayList<>();

	private FusedLocationProviderClient fusedLocationClient;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_address);

		toolbarTitle(R.string.edit_address);
		toolbarBackButton();

		// Used only by getCurrentLocation to read the last known location.
		fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		Bundle b = getIntent().getExtras();
		if ( b != null ) {
			addressDTO = (AddressDTO) b.getSerializable(Constants.ADDRESS_EXTRA);
			if ( addressDTO != null ) {
				from = addressDTO.from;
			}
		}

		mapCover = findViewById(R.id.map_sensor);
		addressPanel = findViewById(R.id.address_panel);
		mapView = findViewById(R.id.map);
		// The cover lies over the collapsed map and catches taps so they expand the map instead of
		// moving the marker.
		mapCover.setOnClickListener(this);

		addressArea = findViewById(R.id.address_area);
		addressType = findViewById(R.id.address_type);
		addressArea.setOnClickListener(this);
		addressType.setOnClickListener(this);

		nicknameTitle = findViewById(R.id.nickname_title);
		addressNickname = findViewById(R.id.address_nickname);
		addressBlock = findViewById(R.id.address_block);
		addressStreet = findViewById(R.id.address_street);
		addressBuilding = findViewById(R.id.address_building);
		addressFloor = findViewById(R.id.address_floor);
		addressCompany = findViewById(R.id.address_company);
		addressMobile = findViewById(R.id.address_mobile);

		deleteSaveButtonPanel = findViewById(R.id.delete_save_button_panel);
		confirmMarkerButtonPanel = findViewById(R.id.confirm_on_map_button_panel);
		useButtonPanel = findViewById(R.id.use_save_button_panel);

		saveAddressButton = findViewById(R.id.save_address_button);
		Button deleteAddressButton = findViewById(R.id.delete_address_button);
		Button confirmMarkerButton = findViewById(R.id.confirm_marker_button);
		Button useButton = findViewById(R.id.use_button);

		saveAddressButton.setOnClickListener(this);
		deleteAddressButton.setOnClickListener(this);
		confirmMarkerButton.setOnClickListener(this);
		useButton.setOnClickListener(this);

		// The area request starts here, alongside the map loading, so the list may be ready before
		// geocoding needs it.
		initialization();

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
			.findFragmentById(R.id.map);
		if ( mapFragment != null ) {
			// onMapReady follows asynchronously and starts the permission check and location load.
			mapFragment.getMapAsync(this);
		}
	}

	private void initialization() {
		// Initial state: normal action panel shown, confirm-on-map panel hidden.
		showButtonPanels(true, false);
		getAreas();
	}

	/**
	 * Only one of the delete/save panel and the use panel can show, chosen by from; the confirm
	 * panel follows viewMarkerPanel either way. For example, FROM_MY_ADDRESSES with (true, false)
	 * shows only delete/save.
	 */
	private void showButtonPanels(boolean viewPanel, boolean viewMarkerPanel) {
		if ( from == Constants.FROM_MY_ADDRESSES) {
			deleteSaveButtonPanel.setVisibility((viewPanel) ? VISIBLE : GONE);
			confirmMarkerButtonPanel.setVisibility((viewMarkerPanel) ? VISIBLE : GONE);
			useButtonPanel.setVisibility(GONE);
		} else {
			useButtonPanel.setVisibility((viewPanel) ? VISIBLE : GONE);
			confirmMarkerButtonPanel.setVisibility((viewMarkerPanel) ? VISIBLE : GONE);
			deleteSaveButtonPanel.setVisibility(GONE);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		LOGI(TAG, "onMapReady()");
		// Stored before the permission check, because the location paths that follow call
		// addMapMarker, which needs the map.
		mGoogleMap = googleMap;
		mGoogleMap.setOnMapClickListener(this);
		mGoogleMap.setOnMarkerClickListener(this);

		//Check location permissions
		checkLocationPermission();
	}

	@Override
	public void onMapClick(LatLng latLng) {
		LOGD(TAG, "onMapClick() LatLng: %s", latLng.toString());
		// Only the marker moves here; the form is not geocoded until the confirm button is
		// pressed.
		latitude = latLng.latitude;
		longitude = latLng.longitude;

		addMapMarker();
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		LOGD(TAG, "onMarkerClick() marker: %s", marker.getTitle());
		// Returning false keeps the map's default marker-click behaviour.
		return false;
	}

	private void addMapMarker() {
		LOGI(TAG, "addMapMarker()");
		// Coordinates parsed from null, empty or bad strings come back as 0, so an address without
		// a position draws no marker.
		if ( mGoogleMap != null && latitude != 0 && longitude != 0 ) {
			LOGD(TAG, "addMapMarker() latitude: %s, longitude: %s", latitude, longitude);
			LatLng defaultLatLng = new LatLng(latitude, longitude);
			MarkerOptions markerOptions = new MarkerOptions().draggable(true);
			markerOptions.position(defaultLatLng);
			markerOptions.title("Selected Location");
			// Clearing first keeps at most one marker on the map.
			mGoogleMap.clear();
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(defaultLatLng, 15));
			mGoogleMap.addMarker(markerOptions);
		}
	}

	/**
	 * Reverse-geocodes the current coordinates into the form only when they differ from the stored
	 * address's coordinates, so confirming an unmoved existing address keeps its saved fields. Any
	 * failure, such as an IO error or an empty result list hitting get(0), is caught and printed,
	 * and the form stays unchanged.
	 */
	private void useGeocoder() {

		Geocoder geocoder = new Geocoder(this);
		List<Address> addresses;
		try {
			if (addressDTO == null || addressDTO.address == null ||
				parseLocationString(addressDTO.address.latitude) != latitude ||
				parseLocationString(addressDTO.address.longitude) != longitude) {
				// At most one result is asked for, and only its street and locality are used.
				addresses = geocoder.getFromLocation(latitude, longitude, 1);
				LOGD(TAG, "addresses: %s", addresses);
				Address address = addresses.get(0);
				DeliveryAddressGet addressGet = new DeliveryAddressGet();
				addressGet.street = address.getThoroughfare();
				// Locality is compared case-insensitively with both the English and the Arabic
				// name, and the first match wins; with no match, area stays null and the area
				// field is cleared.
				if (!areaList.isEmpty()) {
					String locality = address.getLocality();
					if (locality != null) {
						for (ProfileSpecEntity areaEntity : areaList) {
							if ((areaEntity.name_en != null && areaEntity.name_en.equalsIgnoreCase(locality)) ||
								(areaEntity.name_ar != null && areaEntity.name_ar.equalsIgnoreCase(locality))) {
								addressGet.area = new AreaEntity();
								addressGet.area.name_en = areaEntity.name_en;
								addressGet.area.name_ar = areaEntity.name_ar;
								addressGet.area.id = areaEntity.id;
								break;
							}
						}
					}
				}
				// Passing false keeps the picked coordinates rather than parsing the null latitude
				// and longitude of addressGet.
				fillAddressFields(addressGet, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View view) {
		switch ( view.getId() ) {
			// Address area
			case R.id.address_area:
				// AREA_TYPE and ADDRESS_TYPE are the spinner types that setField switches on.
				showSpinner(Constants.AREA_TYPE, areaList);
				break;

			// Address type
			case R.id.address_type:
				// The type list is built once on first use and reused afterwards.
				if (addressTypeList.isEmpty()) {
					addressTypeList.add(new ProfileSpecEntity(getString(R.string.home), Constants.ADDRESS_TYPE_HOME));
					addressTypeList.add(new ProfileSpecEntity(getString(R.string.office), Constants.ADDRESS_TYPE_OFFICE));
					addressTypeList.add(new ProfileSpecEntity(getString(R.string.apartment), Constants.ADDRESS_TYPE_APARTMENT));
				}
				showSpinner(Constants.ADDRESS_TYPE, addressTypeList);
				break;

			// Map Confirm Marker
			case R.id.confirm_marker_button:
				// Collapses the map to MAP_HEIGHT, brings back the form and action panels, then
				// geocodes the marker position and asks the user to check the result.
				mapCoverAction(VISIBLE, MAP_HEIGHT);
				useGeocoder();
				showInfoAlert();
				break;

			// Delete Address
			case R.id.delete_address_button:
				// Only an existing address has an id to delete; for a new one the button does
				// nothing.
				if ( addressDTO != null && addressDTO.address != null ) {
					deleteAddressRequest(addressDTO.address.id);
				}
				break;

			// Map click stub
			case R.id.map_sensor:
				// Hides the form and cover, stretches the map and swaps the action panel for the
				// confirm-marker panel.
				mapCoverAction(GONE, ViewGroup.LayoutParams.MATCH_PARENT);
				break;

			// Save Address
			case R.id.save_address_button:
				saveAddress();
				break;

			// Map Use Button
			case R.id.use_button:
				// The use panel goes through the same save path as the save button.
				saveAddressButton.performClick();
				break;
		}
	}

	private void showInfoAlert() {
		showMessageAlert(this, getString(R.string.confirm_address),
			getString(R.string.confirm_address_info), true, android.R.string.ok, null);
	}

	@Override
	public void onBackPressed() {
		// While the map is expanded, back collapses it instead of leaving. An existing address
		// gets its stored coordinates back, discarding taps; a DTO without an address just redraws
		// the current point.
		if ( !addressPanel.isShown() ) {
			mapCoverAction(VISIBLE, MAP_HEIGHT);
			if ( addressDTO != null ) {
				if (addressDTO.address != null) {
					latitude = parseLocationString(addressDTO.address.latitude);
					longitude = parseLocationString(addressDTO.address.longitude);
				}
				addMapMarker();
			}
		} else {
			// For these two callers, their screen is started again before this one closes; other
			// callers simply return.
			if (from == Constants.FROM_MODE_ACTIVITY) {
				Intent i = new Intent(this, AddressModeActivity.class);
				startActivity(i);
			} else if (from == Constants.FROM_LOGIN_ACTIVITY) {
				Intent i = new Intent(this, LoginActivity.class);
				startActivity(i);
			}
			super.onBackPressed();
		}
	}

	private void mapCoverAction(int visibility, int height) {
		addressPanel.setVisibility(visibility);
		mapCover.setVisibility(visibility);
		mapView.getLayoutParams().height = height;
		// VISIBLE shows the action panels and hides the confirm panel, and GONE does the opposite.
		showButtonPanels(visibility == VISIBLE, visibility == GONE);
	}

	/**
	 * Reads the form into one request body. An unset area goes as "0" and an unpicked type as
	 * null, and the server's per-field errors come back through showErrors.
	 */
	private void saveAddress() {
		String area = String.valueOf(areaID);
		String addressType;
		String block;
		String building;
		String floor;
		String lat = String.valueOf(latitude);
		String lng = String.valueOf(longitude);
		String mobile;
		String nickname;
		String street;
		String company;
		Long id = null;

		mobile = addressMobile.getText().toString();
		block = addressBlock.getText().toString();
		building = addressBuilding.getText().toString();
		floor = addressFloor.getText().toString();
		nickname = addressNickname.getText().toString();
		street = addressStreet.getText().toString();
		company = addressCompany.getText().toString();
		addressType = addressTypeValue;

		// Having an id turns the request into an update of that address.
		if ( addressDTO != null && addressDTO.address != null ) {
			id = addressDTO.address.id;
		}

		DeliveryAddressPost post = new DeliveryAddressPost(id, nickname, mobile,
			addressType, block, street, building, floor, company, lat, lng, area);
		saveAddressRequest(id, post);

	}

	/**
	 * Returns 0.0 for null, empty or unparseable text, so "29.3" gives 29.3 and "abc" gives 0.0,
	 * which addMapMarker treats as no position.
	 */
	private double parseLocationString(String latLngString) {
		if ( latLngString != null && !latLngString.isEmpty() ) {
			try {
				return Double.parseDouble(latLngString);
			}catch (Exception e) {
				return 0.0;
			}
		} else {
			return 0.0;
		}
	}

	/**
	 * Null fields in the source clear the matching inputs, except the mobile number and the address
	 * type, which geocoding does not give.
	 */
	private void fillAddressFields(DeliveryAddressGet address, boolean fillCoord) {
		if ( address != null ) {
			// True for stored addresses, whose coordinates are strings; false after geocoding,
			// which keeps the picked point.
			if ( fillCoord ) {
				latitude = parseLocationString(address.latitude);
				longitude = parseLocationString(address.longitude);
			}
			addMapMarker();
			nicknameTitle.setText(address.nick_name);
			// An empty or null number keeps whatever is already in the mobile field.
			if ( address.mobile_number != null && !address.mobile_number.isEmpty() ) {
				addressMobile.setText(address.mobile_number);
			}
			addressBlock.setText(address.block);
			addressBuilding.setText(address.building);
			addressFloor.setText(address.floor);
			addressNickname.setText(address.nick_name);
			addressCompany.setText(address.company_name);
			addressStreet.setText(address.street);
			if ( address.address_type != null ) addressType.setText(getAddressTypeValue(address.address_type));
			if ( address.area != null ) {
				// The name is picked by the isEnglish language flag, and the id goes into areaID.
				String areaName = (isEnglish) ? address.area.name_en : address.area.name_ar;
				setArea(areaName, address.area.id);
			} else {
				// With no area, the field is cleared and areaID is reset to 0.
				setArea(null, 0);
			}
		}
	}

	/**
	 * Any code other than home or office gets the apartment label.
	 */
	private String getAddressTypeValue(String value) {
		if (value.equals(Constants.ADDRESS_TYPE_HOME)) {
			return getString(R.string.home);
		} else if (value.equals(Constants.ADDRESS_TYPE_OFFICE)) {
			return getString(R.string.office);
		}
		return getString(R.string.apartment);
	}

	/**
	 * The type list is never empty here, so an empty list means the area request has not loaded or
	 * has failed.
	 */
	private void showSpinner(int type, List<ProfileSpecEntity> spinnerData) {
		if ( spinnerData.isEmpty() ) {
			showMessageAlert(this, getString(R.string.warning),
				getString(R.string.network_error), true, android.R.string.ok, null);
		} else {
			SpinnerDialog dialog = SpinnerDialog.newInstance(type, spinnerData, isEnglish);
			dialog.setListener(new SpinnerDialog.OnSpinnerDialogResult() {
				@Override
				public void onSpinnerDone(int type, String title, String code) {
					// The picked title and code come back with the same type, which setField
					// switches on.
					setField(type, title, code);
				}
			});
			dialog.show(getSupportFragmentManager(), SpinnerDialog.class.getSimpleName());
		}
	}

	private void setField(int type, String title, String code) {
		LOGD(TAG, "type: %d, title: %s, code: %s", type, title, code);
		switch (type) {
			// Area
			case Constants.AREA_TYPE:
				// For areas the code holds the id as decimal text.
				setArea(title, Integer.parseInt(code));
				break;
			// Address type
			case Constants.ADDRESS_TYPE:
				setAddressTypeValue(title, code);
				break;
		}
	}

	private void setArea(String area, int id) {
		areaID = id;
		addressArea.setText(area);
		// Picking a new value clears any server error set by showErrors.
		addressArea.setError(null);
	}

	private void setAddressTypeValue(String title, String code) {
		addressTypeValue = code;
		addressType.setText(title);
		addressType.setError(null);
	}

	// ******************************************* REQUESTS *******************************************

	private void finalActions(DeliveryAddressGet deliveryAddress) {
		// Address and area ids are stored only for the delivery role when an area came back. A
		// null body skips both preference writes, but the screen still closes.
		if (SharedPrefs.getRole(this) == Constants.ROLE_DELIVERY && deliveryAddress != null && deliveryAddress.area != null) {
			SharedPrefs.setAddressAreaID(this, deliveryAddress.id, deliveryAddress.area.id);
		}
		if (deliveryAddress != null && !isLogin()) {
			SharedPrefs.setPhoneNumber(this, deliveryAddress.mobile_number);
		}
		// Callers from the address list go back to it; every other caller goes to the main screen.
		if (from == Constants.FROM_MY_ADDRESSES) {
			finish();
		} else {
			Intent i = new Intent(this, MainActivity.class);
			startActivity(i);
			finish();
		}
	}

	private void saveAddressRequest(Long id, DeliveryAddressPost body) {
		showProgress(true);
		// A null id creates the address; otherwise the same body updates that id.
		Call<DeliveryAddressGet> call = (id == null) ? getApi().saveAddress(body) :
			getApi().updateAddress(id, body);

		call.enqueue(new Callback<DeliveryAddressGet>() {
			@Override
			public void onResponse(Call<DeliveryAddressGet> call, Response<DeliveryAddressGet> response) {
				// Progress is hidden first on every outcome.
				showProgress(false);
				if ( response.isSuccessful() ) {
					DeliveryAddressGet deliveryAddress = response.body();
					finalActions(deliveryAddress);
				} else {
					try {
						ResponseBody errBody = response.errorBody();
						if ( errBody != null ) {
							// If reading the body throws IOException, the catch below hands the
							// body object itself to handleError.
							String err = errBody.string();
							// The error body is expected to hold per-field message lists. If it
							// cannot be read, or is empty or not JSON, the generic handler is used instead.
							ServerErrorAddress errorAddress = parseError(err, ServerErrorAddress.class);
							if ( errorAddress != null ) showErrors(errorAddress);
							else handleError(err);
						}
					} catch (IOException e) {
						handleError(response.errorBody());
					}
				}
			}

			@Override
			public void onFailure(Call<DeliveryAddressGet> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	/**
	 * Each field shows only the first message of its list; only mobile, type, block, building and
	 * area are marked. A latitude message takes priority over longitude, so at most one location
	 * alert appears.
	 */
	private void showErrors(ServerErrorAddress errorAddress) {
		if ( errorAddress.mobile_number != null && !errorAddress.mobile_number.isEmpty() ) {
			addressMobile.setError(errorAddress.mobile_number.get(0));
		}
		if ( errorAddress.address_type != null && !errorAddress.address_type.isEmpty() ) {
			addressType.setError(errorAddress.address_type.get(0));
		}
		if ( errorAddress.block != null && !errorAddress.block.isEmpty() ) {
			addressBlock.setError(errorAddress.block.get(0));
		}
		if ( errorAddress.building != null && !errorAddress.building.isEmpty() ) {
			addressBuilding.setError(errorAddress.building.get(0));
		}
		if ( errorAddress.area != null && !errorAddress.area.isEmpty() ) {
			addressArea.setError(errorAddress.area.get(0));
		}
		if ( errorAddress.latitude != null && !errorAddress.latitude.isEmpty() ) {
			showMessageAlert(this, getString(R.string.warning),
				errorAddress.latitude.get(0), true, android.R.string.ok, null);
		} else if ( errorAddress.longitude != null && !errorAddress.longitude.isEmpty() ) {
			showMessageAlert(this, getString(R.string.warning),
				errorAddress.longitude.get(0), true, android.R.string.ok, null);
		}
	}

	private void deleteAddressRequest(long id) {
		showProgress(true);
		// On success the screen just closes.
		getApi().deleteAddress(id).enqueue(new Callback<Void>() {
			@Override
			public void onResponse(Call<Void> call, Response<Void> response) {
				showProgress(false);
				if ( response.isSuccessful() ) {
					finish();
				} else {
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<Void> call, Throwable t) {
				showProgress(false);
				handleError(t.getMessage());
			}
		});
	}

	private void getAreas() {
		// Runs with no progress indicator. Only a successful response replaces areaList, and a
		// null or empty body leaves it empty.
		getApi().getProfileAreas().enqueue(new Callback<List<ProfileSpecEntity>>() {
			@Override
			public void onResponse(Call<List<ProfileSpecEntity>> call, Response<List<ProfileSpecEntity>> response) {
				if ( response.isSuccessful() ) {
					areaList.clear();
					List<ProfileSpecEntity> list = response.body();
					if ( list != null && !list.isEmpty() ) {
						areaList.addAll(list);
					}
				} else {
					handleError(response.errorBody());
				}
			}

			@Override
			public void onFailure(Call<List<ProfileSpecEntity>> call, Throwable t) {
				handleError(t.getMessage());
			}
		});
	}

	private void checkLocationPermission() {
		// Without permission, the answer arrives later in onRequestPermissionsResult; with it, the
		// location loads at once.
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			!= PackageManager.PERMISSION_GRANTED ) {
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST);
		} else {
			locationInit();
		}
	}

	/**
	 * Reached only through locationInit, which is called only after the permission is found
	 * granted.
	 */
	@SuppressLint("MissingPermission")
	private void getCurrentLocation() {
		showProgress(true);
		fusedLocationClient.getLastLocation()
			.addOnSuccessListener(new OnSuccessListener<Location>() {
				@Override
				public void onSuccess(Location location) {
					LOGD(TAG, "onSuccess location: %s", location);
					// With no last known location, the form and map stay empty until the user taps
					// the map.
					if ( location != null ) {
						latitude = location.getLatitude();
						longitude = location.getLongitude();
						useGeocoder();
					}
					showProgress(false);
				}
			})
			.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					showProgress(false);
					LOGE(TAG, "onFailure", e);
				}
			});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
		@NonNull int[] grantResults) {
		if ( requestCode == LOCATION_REQUEST ) {
			// An empty results array, as after a cancelled request, counts as denied. A denial
			// still loads an existing address from its stored coordinates, while a new address
			// gets no starting point.
			if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				locationInit();
			} else {
				if ( addressDTO != null ) {
					fillAddressFields(addressDTO.address, true);
				}
				LOGW(TAG, "Permission denied");
			}
		}
	}

	private void locationInit() {
		// An existing address loads its stored coordinates and fields; a new one uses the device's
		// last location.
		if ( addressDTO != null && addressDTO.address != null ) {
			fillAddressFields(addressDTO.address, true);
		} else {
			getCurrentLocation();
		}
	}
}
