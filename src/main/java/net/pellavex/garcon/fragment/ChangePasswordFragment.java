/*
 * Lets the user change the password. The confirm button runs local checks on the three trimmed
 * fields, then sends a ChangePasswordRequest through the API asynchronously while a progress
 * indicator is shown. On success a toast appears and the screen pops back. A failed response is
 * parsed into ServerError so its messages land on the matching fields, and other failures go to
 * the inherited generic error handler.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ChangePasswordRequest;
import net.pellavex.garcon.model.ServerError;
import net.pellavex.garcon.util.Ui;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener
{
    private EditText oldPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;

    public static ChangePasswordFragment newInstance() {
        return new ChangePasswordFragment();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View this_layout = inflater.inflate( R.layout.fragment_change_password, container, false );

        this.toolbar(R.string.change_password, false, false, true);

        View cancelButton = this_layout.findViewById( R.id.cancel_button );
        Button confirmButton = this_layout.findViewById( R.id.confirm_changes_button );

        cancelButton.setOnClickListener( this );
        confirmButton.setOnClickListener( this );

        oldPasswordField = this_layout.findViewById( R.id.old_password );
        newPasswordField = this_layout.findViewById( R.id.new_password );
        confirmPasswordField = this_layout.findViewById( R.id.confirm_password );

        return this_layout;
    }

    @Override
    public void onClick( View v )
    {
        // Both buttons share this fragment as their listener, so the view id selects the action.
        // Clicks from any other view fall through and do nothing.
        switch( v.getId() ) {
            case R.id.cancel_button:
                activity.onBackPressed();
                break;

            case R.id.confirm_changes_button:
                prepareChanges();
                break;
        }
    }

    /**
     * The checks run in order and stop at the first failure, so only one field shows an error at a
     * time: first an empty old password, then a new password rejected by Ui.isPasswordValid, then
     * a confirmation that differs. Fields are trimmed first, so a value of only spaces counts as
     * empty.
     */
    private void prepareChanges() {
        String oldPassword = oldPasswordField.getText().toString().trim();
        String newPassword = newPasswordField.getText().toString().trim();
        String confirmPassword = confirmPasswordField.getText().toString().trim();

        if( oldPassword.isEmpty() ) {
            oldPasswordField.setError( getString( R.string.required_field ) );
            return;
        }


        if( !Ui.isPasswordValid( newPassword ) ) {
            newPasswordField.setError( getString( R.string.password_error ) );
            return;
        }

        if( !newPassword.equals( confirmPassword ) ) {
            confirmPasswordField.setError( getString( R.string.passwords_not_match ) );
            return;
        }

        // The confirmation is sent as well, even though at this point it always equals the new
        // password.
        ChangePasswordRequest request = new ChangePasswordRequest( oldPassword, newPassword, confirmPassword );

        changePassword( request );
    }

    public void changePassword( ChangePasswordRequest changePasswordRequest )
    {
        // The indicator is turned off again in both onResponse and onFailure, so every way the
        // call can end clears it.
        showProgress( true );

       getApi().changePassword( changePasswordRequest ).enqueue( new Callback<Void>()
       {
           @Override
           public void onResponse( Call<Void> call, Response<Void> response )
           {
               showProgress( false );
               // Only a 2xx status counts as success. The screen is then closed through
               // onBackPressed, the same way Cancel closes it.
               if( response.isSuccessful() ) {
                   Toast.makeText( activity, R.string.done, Toast.LENGTH_SHORT ).show();
                   activity.onBackPressed();
               } else {
                   try {
                       ResponseBody responseBody = response.errorBody();

                       // A null error body leaves the screen unchanged, with no message shown.
                       if( responseBody != null ) {
                           // string() reads the whole body and can throw IOException. In that case
                           // the ResponseBody object itself is passed to handleError instead of
                           // its text.
                           String error = responseBody.string();
                           // The error body is parsed as JSON into ServerError, so per-field
                           // messages can go to the fields. An empty or non-JSON body goes to the
                           // generic handler.
                           ServerError serverError = parseError( error, ServerError.class );
                           if( serverError != null ) showErrors( serverError );
                           else handleError( error );
                       }
                   } catch( IOException e ) {
                       handleError( response.errorBody() );
                   }
               }
           }

           @Override
           public void onFailure( Call<Void> call, Throwable t )
           {
               showProgress( false );
               // A network or conversion failure reports only the Throwable's message.
               handleError( t.getMessage() );
           }
       } );
    }

    /**
     * Only the old_password and password lists are mapped to fields, and only the first message of
     * each is shown. Any other entries in the server's reply are not displayed by this method.
     */
    private void showErrors( ServerError errors ) {
        if( errors.old_password != null && !errors.old_password.isEmpty() )
            oldPasswordField.setError( errors.old_password.get( 0 ) );
        if( errors.password != null && !errors.password.isEmpty() )
            newPasswordField.setError( errors.password.get( 0 ) );
    }
}
