/*
 * Lists the user's saved delivery addresses, fetched again from the API each time the fragment
 * resumes. The isJustSelect flag from the arguments decides what a row tap does. In normal mode
 * the tap opens AddressActivity with that address. In select mode it stores the address as the
 * current one in SharedPrefs and goes back. The add button opens AddressActivity with no address
 * attached.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.util.List;

import net.pellavex.garcon.AddressActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.AddressDTO;
import net.pellavex.garcon.model.DeliveryAddressGet;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AddressesFragment extends BaseFragment {

    private static final String ARG_IS_SELECT = "arg_is_select";

    /**
     * True when the screen is opened only to pick an address, false when rows should open the
     * address in AddressActivity.
     */
    private boolean isJustSelect;

    private LinearLayout addressesPanel;

    public static AddressesFragment newInstance(boolean isSelect) {
        AddressesFragment fragment = new AddressesFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_SELECT, isSelect);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isJustSelect = getArguments().getBoolean(ARG_IS_SELECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_addresses, container, false);
        toolbar(R.string.my_addresses, false, false, true);
        addressesPanel = view.findViewById(R.id.addresses_panel);
        Button addButton = view.findViewById(R.id.add_address_button);
        // Starts AddressActivity with no extra, unlike a row tap, which passes the chosen address.
        addButton.setOnClickListener(view1 -> startActivity(new Intent(getActivity(), AddressActivity.class)));
        return view;
    }

    /**
     * Loading in onResume rather than onCreateView refreshes the list each time the screen
     * returns, including after AddressActivity closes.
     */
    @Override
    public void onResume() {
        super.onResume();
        getAddresses();
    }

    private void getAddresses() {
        showProgress(true);
        Call<List<DeliveryAddressGet>> call = getApi().getAddresses();
        call.enqueue(new Callback<List<DeliveryAddressGet>>() {
            @Override
            public void onResponse(Call<List<DeliveryAddressGet>> call, Response<List<DeliveryAddressGet>> response) {
                // Skips all UI work once the fragment is no longer shown, after hiding the spinner.
                showProgress(false);
                if (!isVisible()) return;
                if (response.isSuccessful()) {
                    List<DeliveryAddressGet> addresses = response.body();
                    // The old rows are cleared before adding, so repeated resumes do not duplicate
                    // them. A null or empty reply leaves the panel empty.
                    addressesPanel.removeAllViews();
                    if (addresses != null && !addresses.isEmpty()) {
                        for (DeliveryAddressGet address : addresses) {
                            addAddress(address);
                        }
                    }
                } else {
                    handleError(response.errorBody());
                }
            }

            @Override
            public void onFailure(Call<List<DeliveryAddressGet>> call, Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void addAddress(DeliveryAddressGet address) {
        View view = getLayoutInflater().inflate(R.layout.address_item, addressesPanel, false);
        TextView title = view.findViewById(R.id.address_title);
        TextView summary = view.findViewById(R.id.address_summary);
        // A null or empty nickname hides the title, so only the summary shows.
        if (address.nick_name != null && !address.nick_name.isEmpty()) {
            title.setText(address.nick_name);
        } else {
            title.setVisibility(View.GONE);
        }
        summary.setText(address.summary);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isJustSelect) {
                    // The address is wrapped in an AddressDTO tagged FROM_MY_ADDRESSES and passed
                    // as an intent extra to AddressActivity.
                    AddressDTO addressDTO = new AddressDTO(Constants.FROM_MY_ADDRESSES);
                    addressDTO.address = address;
                    Intent intent = new Intent(getActivity(), AddressActivity.class);
                    intent.putExtra(Constants.ADDRESS_EXTRA, addressDTO);
                    startActivity(intent);
                } else {
                    // In select mode an address without an area does nothing on tap. Otherwise the
                    // address ID and area ID are saved, the summary is shown in a toast, and the
                    // screen goes back.
                    if (address.area != null) {
                        SharedPrefs.setAddressAreaID(activity, address.id, address.area.id);
                        Toast.makeText(activity, address.summary, Toast.LENGTH_SHORT).show();
                        activity.onBackPressed();
                    }
                }
            }
        });
        addressesPanel.addView(view);
    }

}
