/*
 * Shows one row per element of a JSON array and reuses row views through a ViewHolder kept in each
 * view's tag. getView fills in the name text and picks the administrator or member icon from
 * "role".
 */
package com.tutk.P2PCam264.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tutk.Novatek.R;

/**
 * The users of a device as the cloud lists them ("name", "role" 1 for the administrator).
 */
public class UserAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Kept as given. Its size is the row count, and list positions index straight into it.
     */
    private JSONArray users;

    public UserAdapter(Context context, JSONArray users) {
        inflater = LayoutInflater.from(context);
        this.users = users;
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public JSONObject getItem(int position) {
        return users.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            // A row is inflated only when the list has none to recycle. Its two child views are
            // looked up once and stored in the tag, so recycled rows skip findViewById.
            convertView = inflater.inflate(R.layout.adapter_user, null, false);
            viewHolder = new ViewHolder();
            viewHolder.userName = (TextView) convertView.findViewById(R.id.userName);
            viewHolder.userRole = (ImageView) convertView.findViewById(R.id.userRole);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        JSONObject user = getItem(position);
        viewHolder.userName.setText(user.getString("name"));
        // Any other role shows the member icon, including a missing one, which getIntValue reads
        // as 0.
        viewHolder.userRole.setImageResource(user.getIntValue("role") == 1 ? R.drawable.user_role_admin : R.drawable.user_role_member);
        return convertView;
    }

    class ViewHolder {
        TextView userName;
        ImageView userRole;
    }
}
