/*
 * Builds each picker row from a Friend and reuses recycled views through a holder kept in the
 * view's tag. Tapping the star flips the friend's selection and redraws the list. Binding a row
 * that has no photo yet starts Friend.loadImage, which redraws through FriendPicker.padapter when
 * the photo arrives.
 */
package com.zennorel.facebookstalker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Binds each friend row of FriendPicker: photo, name and the star that picks the friend.
 */
public class FriendListAdapter extends ArrayAdapter<Friend> {
	Context context;

	public FriendListAdapter(Context context, int resourceId, ArrayList<Friend> items) {
		super(context, resourceId, items);
		this.context = context;
	}

	/* private view holder class */
	private class ViewHolder {
		ImageView Photo;
		TextView Name;
		ImageView Star;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Friend friend = getItem(position);
		// Only a fresh view is inflated and its child lookups cached in the holder; a recycled
		// view brings its holder along in its tag.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.friend, null);
			holder = new ViewHolder();
			holder.Photo = (ImageView) convertView.findViewById(R.id.photo);
			holder.Name = (TextView) convertView.findViewById(R.id.name);
			holder.Star = (ImageView) convertView.findViewById(R.id.star);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Set on every bind because a recycled view may now show another friend, and the listener
		// must capture this position's friend.
		holder.Star.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				friend.setSelected(!friend.isSelected());
				notifyDataSetChanged();
			}
		});
		if (friend.getPhoto() != null)
			holder.Photo.setImageBitmap(friend.getPhoto());
		else {
			holder.Photo.setImageResource(R.drawable.generic_profile_man);
			// Skips URLs already loading and caps pending loads at 10; a row refused here gets
			// another try when it is bound again.
			if (!FriendPicker.tasks.contains(friend.getPhotoURL()) && FriendPicker.tasks.size() < 10)
				friend.loadImage();
		}
		holder.Name.setText(friend.getName());
		holder.Star.setImageResource(friend.isSelected() ? R.drawable.star_on : R.drawable.star_off);
		return convertView;
	}
}
