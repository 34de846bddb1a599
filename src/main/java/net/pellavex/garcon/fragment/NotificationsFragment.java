/*
 * Shows the user's notifications as a vertical list of expandable text rows and lets the user
 * clear them all. onCreateView hides the empty-state panel and starts the fetch. The fetch
 * callback then either shows that panel or adds one row per entity, choosing the English or Arabic
 * message from the activity's language flag. Clearing calls the delete endpoint and, only on
 * success, empties the list and shows the panel again.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.NotificationDelRequest;
import net.pellavex.garcon.model.NotificationEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsFragment extends BaseFragment {

    /**
     * Container that receives one inflated row per notification; it is emptied as a whole after a
     * successful delete.
     */
    private LinearLayout notifyList;
    /**
     * Empty-state view that starts hidden and is shown when the fetch yields nothing or after all
     * notifications are deleted.
     */
    private View emptyPanel;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        toolbar(R.string.notifications, false, false, true);

        notifyList = view.findViewById(R.id.notify_panel);
        emptyPanel = view.findViewById(R.id.empty_list_warn);
        Button clearAll = view.findViewById(R.id.clear_all);

        clearAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteNotifications();
            }
        });

        // Hidden before the request so it does not show while loading; only the callbacks make it
        // visible.
        emptyPanel.setVisibility(View.GONE);
        getMyNotification();

        return view;
    }

    private void addNotification(String notification) {
        // Inflated against notifyList without attaching, so the row gets that parent's layout
        // params; addView below then attaches it.
        View viewItem = getLayoutInflater().inflate(R.layout.notification_item, notifyList, false);
        // The text view is nested inside the notification_text container, so the lookup goes
        // through that container.
        ExpandableTextView notify = viewItem.findViewById(R.id.notification_text).findViewById(R.id.expand_text_view);
        notify.setText(notification);

        notifyList.addView(viewItem);
    }

    private void getMyNotification() {
        showProgress(true);
        getApi().getNotifications().enqueue(new Callback<List<NotificationEntity>>() {
            @Override
            public void onResponse(@NonNull Call<List<NotificationEntity>> call,
                                   @NonNull Response<List<NotificationEntity>> response) {
                showProgress(false);
                // On an HTTP error the error body goes to handleError and the list is left as it
                // is.
                if (!response.isSuccessful()) {
                    handleError(response.errorBody());
                    return;
                }

                List<NotificationEntity> resultList = response.body();
                // A null body is treated like an empty list: no rows are added and the empty panel
                // is shown.
                if (resultList == null || resultList.isEmpty()) {
                    emptyPanel.setVisibility(View.VISIBLE);
                    return;
                }

                for (NotificationEntity entity : resultList) {
                    // The language is chosen per row; for example, with isEnglish false each row
                    // shows message_ar.
                    addNotification(activity.isEnglish? entity.message_en: entity.message_ar);
                }
            }

            @Override
            public void onFailure(@NonNull Call<List<NotificationEntity>> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }

    private void deleteNotifications() {
        showProgress(true);

        // The request body is a newly constructed NotificationDelRequest with no fields set here.
        getApi().deleteNotifications(new NotificationDelRequest()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(@NonNull Call<Void> call,
                                   @NonNull Response<Void> response) {
                showProgress(false);
                if (!response.isSuccessful()) {
                    handleError(response.errorBody());
                    return;
                }

                // Rows are removed only after the server confirms; on an error response or a
                // failure the visible list stays intact.
                emptyPanel.setVisibility(View.VISIBLE);
                notifyList.removeAllViews();
            }

            @Override
            public void onFailure(@NonNull Call<Void> call, @NonNull Throwable t) {
                showProgress(false);
                handleError(t.getMessage());
            }
        });
    }
}
