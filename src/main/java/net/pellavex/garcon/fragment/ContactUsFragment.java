/*
 * Shows the contact screen: creating the view starts one asynchronous fetch of contact details and
 * wires four panels to this fragment's click handler. The fetch callback fills the phone, map,
 * Instagram and WhatsApp fields, and onClick reads them later, so the actions only have data after
 * a successful response; before that the map and social actions show a network error toast. Social
 * links try the named app package first and fall back to any handler of the URL. The map link
 * opens only when the maps app can resolve it.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ContactUsEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for Contact Us screen.
 */
public class ContactUsFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Contact values are written only by the getContactUs callback and read by onClick. They stay
     * null until a successful response with a body arrives.
     */
    private String number;
    private String location;
    private String instagram;
    private String whatsapp;

    public ContactUsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory with no arguments; it only creates an instance.
     */
    public static ContactUsFragment newInstance() {
        return new ContactUsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);
        toolbar(R.string.contact_us, false, false, true);

        // The call is asynchronous, so it returns before any contact field is set. Clicks made
        // before the response arrives see null fields.
        getContactUs();

        View callPanel     = view.findViewById(R.id.call_panel);
        View whatsappPanel = view.findViewById(R.id.whatsapp_panel);
        View instaPanel    = view.findViewById(R.id.insta_panel);
        View visitPanel    = view.findViewById(R.id.visit_panel);

        callPanel.setOnClickListener(this);
        whatsappPanel.setOnClickListener(this);
        instaPanel.setOnClickListener(this);
        visitPanel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // One listener serves all four panels. The view id picks the action, and any other id does
        // nothing.
        switch (view.getId()) {
            case R.id.call_panel:
                activity.actionDial(number);
                break;
            case R.id.whatsapp_panel:
                startSocialIntent(whatsapp, "com.whatsapp");
                break;
            case R.id.insta_panel:
                startSocialIntent(instagram, "com.instagram.android");
                break;
            case R.id.visit_panel:
                // The location is not known until the contact info has loaded.
                if (location == null) {
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
                    break;
                }
                Uri gmmIntentUri = Uri.parse(location);
                Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limits the view intent to the maps app. If that app is not installed,
                // resolveActivity returns null and nothing happens, with no toast and no browser
                // fallback.
                intent.setPackage("com.google.android.apps.maps");
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Start your social application. On devices with no installed app, start in the default browser.
     *
     * @param accountUrl The social account URL.
     * @param appPackage The application package that is started.
     */
    private void startSocialIntent(String accountUrl, String appPackage) {
        // This branch is reached while contact info has not loaded yet, because both social URLs
        // are set only in the response callback.
        if (accountUrl == null) {
            Toast.makeText(activity, R.string.network_error, Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = Uri.parse(accountUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Pinning the package makes resolveActivity return null when that app is absent, which
        // selects the browser branch below.
        intent.setPackage(appPackage);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivity(intent); // This should open your application if it exists on the device.
        } else { // else open in the default browser.
            // The fallback intent has no package, so any app that handles the URL may open it. If
            // none can, startActivity throws and the exception message is shown as a toast.
            try {
                Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountUrl));
                startActivity(defaultBrowserIntent);
            } catch (Exception e) {
                Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Get Contact Us info.
     */
    private void getContactUs() {

        // Progress is hidden again on both the response path and the failure path.
        showProgress(true);
        getApi()
                .getContactUs()
                .enqueue(new Callback<ContactUsEntity>() {
                    @Override
                    public void onResponse(Call<ContactUsEntity> call, Response<ContactUsEntity> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            ContactUsEntity contactUs = response.body();
                            // A successful response with no body leaves all four fields null, so
                            // the map and social actions keep showing the network error toast.
                            if (contactUs == null) {
                                return;
                            }
                            number = contactUs.phone_number;
                            // Builds a geo URI from the coordinates; for example, latitude 25.2
                            // and longitude 55.3 give "geo:25.2,55.3".
                            location = "geo:" + contactUs.latitude + "," + contactUs.longitude;
                            instagram = contactUs.instagram_url;
                            whatsapp = "https://api.whatsapp.com/send?phone=" + contactUs.whatsapp_number;
                        } else {
                            handleError(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<ContactUsEntity> call, Throwable t) {
                        showProgress(false);
                        handleError(t.getMessage());
                    }
                });
    }
}
