/*
 * Loads the FAQ list from the server once, when the view is created, and shows it in an expandable
 * list. The list view is found before the request starts, so the callback can bind the adapter to
 * it. An empty or missing body leaves the list with no adapter, and errors go to the shared error
 * handler.
 */
package net.pellavex.garcon.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.adapter.ExpandableFAQListAdapter;
import net.pellavex.garcon.model.FAQEntity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Fragment for FAQ screen.
 */
public class FAQFragment extends BaseFragment {

    /**
     * Set in onCreateView before getFAQ runs, and read later by the response callback.
     */
    private ExpandableListView listView;

    /**
     * The list adapter.
     */
    private ExpandableListAdapter listAdapter;

    public FAQFragment() {
        // Required empty public constructor
    }

    public static FAQFragment newInstance() {
        return new FAQFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        toolbar(R.string.faq, false, false, true);

        listView = view.findViewById(R.id.faq_list);

        getFAQ();

        return view;
    }

    /**
     * Get all FAQs from the server.
     */
    private void getFAQ() {

        // Progress stays visible until one of the two callbacks runs; both hide it first.
        showProgress(true);
        getApi()
                .getFAQ()
                .enqueue(new Callback<List<FAQEntity>>() {
                    @Override
                    public void onResponse(Call<List<FAQEntity>> call, Response<List<FAQEntity>> response) {
                        showProgress(false);
                        if (response.isSuccessful()) {
                            List<FAQEntity> faqList = response.body();
                            // An empty or absent list returns early, leaving the view with no
                            // adapter and no message.
                            if (faqList == null || faqList.isEmpty()) {
                                return;
                            }
                            // Create the list adapter.
                            listAdapter = new ExpandableFAQListAdapter(getContext(), faqList, activity.isEnglish);
                            // The adapter is built with the activity's isEnglish flag and replaces
                            // any earlier adapter on the view.
                            listView.setAdapter(listAdapter);
                        } else {
                            handleError(response.errorBody());
                        }
                    }

                    @Override
                    public void onFailure(Call<List<FAQEntity>> call, Throwable t) {
                        // A network failure leaves any adapter already set in place and only
                        // reports the message.
                        showProgress(false);
                        handleError(t.getMessage());
                    }
                });
    }

}
