/*
 * Lets the user switch the app between Arabic and English. Each button's handler saves a
 * preference derived by selectLang, moves the red dot with setEnglish, sends the choice to the
 * server when a user id is stored, tells the host activity to change language, and then restarts
 * MainActivity. selectLang compares against the activity's isEnglish flag as it stands at the
 * moment of the tap.
 */
package net.pellavex.garcon.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import net.pellavex.garcon.MainActivity;
import net.pellavex.garcon.R;
import net.pellavex.garcon.model.LangRequest;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.SharedPrefs;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangeLanguageFragment extends BaseFragment
{
    private ImageView arCheckImage;
    private ImageView enCheckImage;

    public static ChangeLanguageFragment newInstance()
    {
        return new ChangeLanguageFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View this_layout = inflater.inflate( R.layout.fragment_change_language, container, false );

        this.toolbar(R.string.change_language, false, false, true);
        View arButton = this_layout.findViewById( R.id.ar_button );
        View enButton = this_layout.findViewById( R.id.en_button );
        arCheckImage = this_layout.findViewById( R.id.ar_language_check );
        enCheckImage = this_layout.findViewById( R.id.en_language_check );
        // The user id is read once, when the view is built. A value of zero or below skips the
        // server update in both handlers.
        long userId = SharedPrefs.getUserID(getActivity());
        arButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                SharedPrefs.setLanguage(activity, selectLang(Constants.AR));
                setEnglish(false);
                if (userId>0) {
                    updateLang(userId, new LangRequest(Constants.AR));
                }
                activity.changeLang(Constants.AR);
                reloadActivity();
            }
        } );
        enButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                SharedPrefs.setLanguage(activity, selectLang(Constants.EN));
                setEnglish(true);
                if (userId>0) {
                    updateLang(userId, new LangRequest(Constants.EN));
                }
                activity.changeLang(Constants.EN);
                reloadActivity();
            }
        } );

        // The dots start from the activity's current language, before any tap.
        if( activity.isEnglish )
            setEnglish( true );
        else
            setEnglish( false );

        return this_layout;
    }

    /**
     * Starting a fresh MainActivity and finishing this one rebuilds the screen instead of updating
     * this fragment's views in place.
     */
    private void reloadActivity() {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    /**
     * Exactly one of the two check images gets the red dot: true marks English and whitens Arabic,
     * false does the reverse.
     */
    private void setEnglish( boolean is_english )
    {
        arCheckImage.setImageResource( is_english ? R.drawable.ic_white_dot : R.drawable.ic_red_dot );
        enCheckImage.setImageResource( is_english ? R.drawable.ic_red_dot : R.drawable.ic_white_dot );
    }

    /**
     * Returns DEFAULT when the tapped language equals the current one, and the explicit code
     * otherwise. With the app in English, tapping Arabic gives AR and tapping English gives
     * DEFAULT. Otherwise, Arabic gives DEFAULT and English gives EN.
     */
    private String selectLang(String lang) {
        boolean defLang = !activity.isEnglish;

        if (lang.equals(Constants.AR)) {
            if (defLang) {
                return Constants.DEFAULT;
            } else {
                return Constants.AR;
            }
        } else {
            if (defLang) {
                return Constants.EN;
            } else {
                return Constants.DEFAULT;
            }
        }
    }

    public void updateLang( long userId, LangRequest langRequest )
    {
        // The call runs asynchronously and both callbacks are empty, so neither the server reply
        // nor a network failure changes anything locally. The click handler reloads the activity
        // without waiting for it.
        getApi().updateLang( userId, langRequest ).enqueue( new Callback<Void>()
        {
            @Override
            public void onResponse( Call<Void> call, Response<Void> response )
            {
            }

            @Override
            public void onFailure( Call<Void> call, Throwable t )
            {
            }
        } );
    }
}
