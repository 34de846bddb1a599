/*
 * Shows an order's progress as a row of five stage icons and animates them into checkmarks when a
 * status arrives. setStatus stores the status and starts a first pass that fades out the icon of
 * each reached stage. The shared fade-out animation's listener then runs a second pass over the
 * same stored status, which swaps each icon to a checkmark and fades it in. A rejected status
 * instead puts the reject icon on the first stage without animating.
 */
package net.pellavex.garcon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.pellavex.garcon.R;
import net.pellavex.garcon.util.Constants;

public class ConfirmationCheckmarksPanel extends LinearLayout {


    private ImageView iconStage0;
    private ImageView iconStage1;
    private ImageView iconStage2;
    private ImageView iconStage3;
    private ImageView iconStage4;
    /**
     * One fade-in and one fade-out instance are loaded once and shared by every stage icon.
     */
    private Animation animationFadeIn;
    private Animation animationFadeOut;

    public ConfirmationCheckmarksPanel(Context context) {
        super(context, null);
        initView(context);
    }

    public ConfirmationCheckmarksPanel(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        initView(context);
    }

    public ConfirmationCheckmarksPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(R.layout.layout_confirmation_checkmarks, this);

        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fade_out);

        iconStage0 = rootView.findViewById(R.id.icon_stage_0);
        iconStage1 = rootView.findViewById(R.id.icon_stage_1);
        iconStage2 = rootView.findViewById(R.id.icon_stage_2);
        iconStage3 = rootView.findViewById(R.id.icon_stage_3);
        iconStage4 = rootView.findViewById(R.id.icon_stage_4);

        // Attaching the listener to the shared fade-out links the two passes, because its end
        // callback starts the checkmark pass.
        animationFadeOut.setAnimationListener(new TriggerListener());

    }

    /**
     * Only true (delivery) changes anything. With false, stage 3 keeps the icon from the layout.
     */
    public void setType(boolean delivery) {
        if(delivery) iconStage3.setImageResource(R.drawable.ic_delivery_car);
    }

    /**
     * The status must be stored before the first pass, because the listener's later pass reads
     * this field and takes no argument.
     */
    public void setStatus(String status) {
        this.status = status;
        iterateTriggers(true);
    }
    private String status;


    private class TriggerListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
            iterateTriggers(false);
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    /**
     * With start true each reached icon fades out; with false each one gets the checkmark and
     * fades in. For example, a prepared status falls through to stages 2, 1 and 0. A status that
     * matches no case changes nothing, and a null status makes the string switch throw a
     * NullPointerException.
     */
    private void iterateTriggers(boolean start) {
        // cases fall through so that every earlier stage is marked as well
        switch (status) {
            case Constants.ORDER_STATUS_COMPLETED:
                checkTrigger(start, iconStage4);
            case Constants.ORDER_STATUS_PICKED_UP:
                checkTrigger(start, iconStage3);
            case Constants.ORDER_STATUS_READY:
                checkTrigger(start, iconStage3);
            case Constants.ORDER_STATUS_PREPARED:
                checkTrigger(start, iconStage2);
            case Constants.ORDER_STATUS_STARTED:
                checkTrigger(start, iconStage1);
            case Constants.ORDER_STATUS_ACCEPTED:
                checkTrigger(start, iconStage0);
                break;

            // The reject icon is set on both passes, and this case starts no fade-out of its own.
            case Constants.ORDER_STATUS_REJECTED:
                iconStage0.setImageResource(R.drawable.ic_delivery_reject);
                break;
        }
    }

    /**
     * Routes one icon to the pass chosen by start, so the same switch in iterateTriggers serves
     * both passes.
     */
    private void checkTrigger(boolean start, ImageView imageView) {
        if(start) {
            imageView.startAnimation(animationFadeOut);
        }else {
            fillTrigger(imageView);
        }
    }

    private void fillTrigger(ImageView imageView) {
        imageView.setImageResource(R.drawable.ic_checked_mark);
        imageView.startAnimation(animationFadeIn);
    }
}
