/*
 * Lets the user pick a pickup or delivery time, or choose "right away", before moving on to
 * checkout. The picker and checkbox listeners write into the hour, min and isRightAway fields. The
 * confirm button builds a TimeDataEntity from those fields and either pushes CheckoutFragment with
 * it or shows a warning. The title and body texts depend on the stored role.
 */
package net.pellavex.garcon.fragment;

import static net.pellavex.garcon.util.LogUtils.LOGD;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.TimeDataEntity;
import net.pellavex.garcon.util.Constants;
import net.pellavex.garcon.util.LogUtils;
import net.pellavex.garcon.util.SharedPrefs;
import net.pellavex.garcon.util.Ui;

public class TimeFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(TimeFragment.class);

    /**
     * These stay 0 until the picker reports a change. The picker's initial time is never copied
     * in, so confirming without moving it sends hour 0 and min 0.
     */
    private int hour;
    private int min;

    private boolean isRightAway;

    private TimePicker timePicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time, container, false);

        int userRole = SharedPrefs.getRole(getActivity());

        // The delivery role gets the delivery-time title and all other roles the pickup-time
        // title; the pick-up role also swaps the body texts below.
        int title = (userRole == Constants.ROLE_DELIVERY ? R.string.delivery_time : R.string.pickup_time);
        toolbar(title, false, false, false);

        TextView timeTitle = rootView.findViewById(R.id.time_title);
        TextView timeInfo = rootView.findViewById(R.id.time_info);

        // Only the pick-up role swaps these texts; delivery and the other roles keep the layout's
        // defaults.
        if (userRole == Constants.ROLE_PICK_UP) { // Pickup
            timeTitle.setText(R.string.specify_pickup_time);
            timeInfo.setText(R.string.pickup_time_info);
        }

        Button confirmTimeButton = rootView.findViewById(R.id.confirm_button);
        confirmTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimeDataEntity timeData = new TimeDataEntity(hour, min, isRightAway);
                // Whether the data is usable is decided by TimeDataEntity.isEmpty, not here.
                if (!timeData.isEmpty())
                    // Push CheckoutFragment with specified time data
                    getFragmentStack().push(CheckoutFragment.newInstance(timeData));
                else
                    Ui.showMessageAlert(getActivity(),
                            getString(R.string.warning),
                            getString(R.string.please_specify_time),
                            true, android.R.string.ok, null);
            }
        });

        timePicker = rootView.findViewById(R.id.time_picker);
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                hour = h;
                min = m;
                LOGD(TAG, "Time is - hour: %d, min: %d", hour, min);
            }
        });

        CheckBox checkboxRightAway = rootView.findViewById(R.id.checkbox_right_away);
        checkboxRightAway.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRightAway = isChecked;
                // Checking the box disables the picker but keeps hour and min. Unchecking
                // re-enables it, and the earlier values are still stored.
                timePicker.setEnabled(!isRightAway);
                LOGD(TAG, "isRightAway: %s", isRightAway);
            }
        });

        return rootView;
    }
}
