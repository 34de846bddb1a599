/*
 * Shows reviews in a ListView, each row with user name, date, read-only rating and text, striped
 * by position. Views are reused through a holder stored as the row's tag, so lookups by id run
 * only when a row is first inflated.
 */
package net.pellavex.garcon.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import net.pellavex.garcon.R;
import net.pellavex.garcon.model.ReviewResponse;

public class ReviewAdapter extends ArrayAdapter<ReviewResponse> {

    private Context context;

    public ReviewAdapter(Context context, List<ReviewResponse> objects) {
        super(context, R.layout.review_list_item, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.review_list_item, parent, false);
            holder = new ViewHolder();
            holder.userName = convertView.findViewById(R.id.review_user_name);
            holder.date = convertView.findViewById(R.id.review_date);
            holder.reviewText = convertView.findViewById(R.id.review_text);
            holder.viewPanel = convertView.findViewById(R.id.review_item_panel);
            holder.ratingBar = convertView.findViewById(R.id.rating_bar);
            // Indicator mode makes the bar show the rate without accepting touches.
            holder.ratingBar.setIsIndicator(true);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReviewResponse item = getItem(position);
        holder.userName.setText(item.username);
        holder.date.setText(item.created);
        holder.ratingBar.setRating(item.rate);
        holder.reviewText.setText(item.review);

        // Even positions get the toolbar color and odd ones black, so rows 0 and 2 match; setting
        // it on every bind keeps recycled rows on the right stripe.
        if(position % 2 == 0) {
            holder.viewPanel.setBackgroundResource(R.color.toolbar_background);
        } else {
            holder.viewPanel.setBackgroundResource(android.R.color.black);
        }

        return convertView;
    }

    static class ViewHolder {
        TextView userName;
        TextView date;
        TextView reviewText;
        View viewPanel;
        RatingBar ratingBar;
    }
}
