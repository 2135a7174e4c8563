/*
 * Shows memberships as rows with the member's name and avatar, inflating the row layout given to
 * the constructor. Each row reuses a ViewHolder stored in its tag. The avatar comes from a URL
 * loaded by Picasso, else from a drawn initials badge in the avatar's color, else from a default
 * person icon.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.model.Avatar;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.Memberships;
import com.ixlanor.helpdesk.model.ViewHolder;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class MembershipsAdapter extends JsonBaseAdapter {

    //=========================================================================
    // Instance members
    //=========================================================================

    private int mLayout;

    //=========================================================================
    // Constructor
    //=========================================================================

    public MembershipsAdapter(Context context, int textViewResourceId,
                              List<JsonSerializable> objects, int layout) {
        super(context, textViewResourceId, objects);

        // The chosen layout must hold rowIcon as a RoundedImageView and rowTitle as a TextView.
        mLayout = layout;
    }

    //=========================================================================
    // View
    //=========================================================================

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Views are looked up and styled only for a new row; a recycled row returns its holder
        // from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayout, null, false);

            holder = new ViewHolder();

            // Icon
            holder.icon = (RoundedImageView) convertView.findViewById(R.id.rowIcon);

            // Title
            holder.title = (TextView) convertView.findViewById(R.id.rowTitle);
            holder.title.setTypeface(Utils.getFontLight());

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Each item must be a Memberships with a user, or the cast or the getUser call fails.
        Memberships user = (Memberships) getItem(position);

        holder.title.setText(user.getUser().getName());

        if(user.getUser().getAvatar() != null){

            Avatar avatar = user.getUser().getAvatar();

            // A URL wins over initials; initials also need a color that Color.parseColor can read,
            // and they are drawn into a bitmap for the round image view.
            if(avatar != null && avatar.getAvatar_url() != null) {
                Picasso.with(mContext).load(avatar.getAvatar_url()).into(holder.icon);
            }else if (avatar != null && avatar.getInitials() != null && avatar.getColor() != null){
                CharacterDrawable cd = new CharacterDrawable(avatar.getInitials(),
                        Color.parseColor(avatar.getColor()));

                holder.icon.setImageBitmap(Utils.drawableToBitmap(cd));
            } else {
                // Both fallbacks set the default icon so a recycled row does not keep another
                // member's picture.
                holder.icon.setImageResource(R.drawable.ic_person);
            }
        } else {
            holder.icon.setImageResource(R.drawable.ic_person);
        }

        return convertView;
    }

}
