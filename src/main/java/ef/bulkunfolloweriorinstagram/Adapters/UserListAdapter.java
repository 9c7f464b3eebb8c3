/*
 * Binds each User of the given list to a user_list_item row, filling the username and full-name
 * text views. The ArrayAdapter base keeps the list and its count, so a change to that list shows
 * once the adapter is told its data changed.
 */
package ef.bulkunfolloweriorinstagram.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ef.bulkunfolloweriorinstagram.CustomObjects.User;
import ef.bulkunfolloweriorinstagram.R;

import java.util.List;

/**
 * A row for each user of the list screen: the username and the full name.
 */
public class UserListAdapter extends ArrayAdapter<User> {

    public UserListAdapter(Context context, List<User> users) {
        super(context, R.layout.user_list_item, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row handed back by the ListView is reused, so only new rows are inflated.
        // Inflating with attachToRoot false lets the ListView add the row itself.
        View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.user_list_item, parent, false);
        User user = getItem(position);
        ((TextView) row.findViewById(R.id.username)).setText(user.getUsername());
        ((TextView) row.findViewById(R.id.full_name)).setText(user.getFull_name());
        return row;
    }
}
