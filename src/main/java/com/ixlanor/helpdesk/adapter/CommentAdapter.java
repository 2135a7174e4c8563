/*
 * Renders comments as rows. Each row shows the author's avatar, a title built from the author's
 * name, the comment body and a formatted timestamp. Rows are recycled through the shared
 * ViewHolder model kept in each view's tag. Each text field is cleared when its source value is
 * null, so a recycled row does not keep stale content. The avatar falls back from a remote image,
 * to a drawn initials badge, to a default person icon.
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
import com.ixlanor.helpdesk.model.Comment;
import com.ixlanor.helpdesk.model.JsonSerializable;
import com.ixlanor.helpdesk.model.ViewHolder;
import com.ixlanor.helpdesk.utils.CharacterDrawable;
import com.ixlanor.helpdesk.utils.DateUtils;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CommentAdapter extends JsonBaseAdapter {

	@SuppressWarnings("unused")
	private static final String TAG = "CommentAdapter";

	public CommentAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	public CommentAdapter(Context context, int resource,
			List<JsonSerializable> objects) {
		super(context, resource, objects);
	}

	public void reload(){}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			rowView = inflater.inflate(R.layout.comment_element, null, false);

			final ViewHolder viewHolder = new ViewHolder();

			viewHolder.title = (TextView) rowView.findViewById(R.id.commentTitle);

			viewHolder.icon = (RoundedImageView) rowView.findViewById(R.id.commentIcon);

			viewHolder.content = (TextView) rowView.findViewById(R.id.commentContent);

			viewHolder.timestamp = (TextView) rowView.findViewById(R.id.commentTimestamp);

			rowView.setTag(viewHolder);
		}

		// Every item in the list must be a Comment, or this cast throws.
		final Comment comment = (Comment) getItem(position);
		final ViewHolder holder = (ViewHolder) rowView.getTag();
		
		if (comment.getUser() != null && comment.getUser().getAvatar() != null) {
			Avatar mAvatar = comment.getUser().getAvatar();
			// A URL takes priority and is loaded by Picasso. Failing that, initials with a colour
			// are drawn into a bitmap. Failing both, the default icon is used.
			if (mAvatar != null && mAvatar.getAvatar_url() != null) {
				Picasso.with(mContext)
				.load(mAvatar.getAvatar_url())
				.into(holder.icon);
			} else if (mAvatar != null && mAvatar.getInitials() != null
					&& mAvatar.getColor() != null) {
				// Color.parseColor throws IllegalArgumentException for a colour string it cannot
				// parse.
				CharacterDrawable mCharacterDrawable = new CharacterDrawable(mAvatar.getInitials(), Color.parseColor(mAvatar.getColor()));
				holder.icon.setImageBitmap(Utils.drawableToBitmap(mCharacterDrawable));
			} else {
				holder.icon.setImageResource(R.drawable.ic_person);
			}
		} else {
			holder.icon.setImageResource(R.drawable.ic_person);
		}

		if (comment.getUser() != null && comment.getUser().getName() != null) {
			// For example, the name, then a space, then the localized commented_incident text.
			StringBuffer commentTitle = new StringBuffer();
			commentTitle.append(comment.getUser().getName());
			commentTitle.append(" ");
			commentTitle.append(mContext.getString(R.string.commented_incident));

			holder.title.setText(commentTitle);
		} else {
			holder.title.setText("");
		}

		if (comment.getBody() != null) {
			holder.content.setText(comment.getBody());
		} else {
			holder.content.setText("");
		}

		if (comment.getUpdated_at() != null) {

			// Shows the last update time, not the creation time.
			holder.timestamp.setText(DateUtils.getHumanDate(comment.getUpdated_at()));
		} else {
			holder.timestamp.setText("");
		}

		return rowView;
	}

}
