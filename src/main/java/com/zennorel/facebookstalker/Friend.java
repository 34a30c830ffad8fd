/*
 * Holds one friend of the picker and loads its photo in the background. FriendPicker.tasks is
 * shared as the set of pending photo URLs, and FriendPicker.padapter is redrawn once a photo
 * arrives.
 */
package com.zennorel.facebookstalker;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * A friend in FriendPicker: the name, whether the star picks it, and the photo once loaded.
 */
public class Friend {
	private String name;
	private boolean selected;
	private String photoURL;
	private Bitmap photo;

	public Friend(String name, boolean selected, String photoURL) {
		this.name = name;
		this.selected = selected;
		this.photoURL = photoURL;
	}

	public String getName() { return name; }
	public boolean isSelected() { return selected; }
	public void setSelected(boolean selected) { this.selected = selected; }
	public String getPhotoURL() { return photoURL; }
	public Bitmap getPhoto() { return photo; }

	/**
	 * As RowItem.loadImage, through FriendPicker.tasks and FriendPicker.padapter.
	 */
	public void loadImage() {
		// Recording the URL before the task starts lets FriendListAdapter skip a second load of
		// the same photo.
		FriendPicker.tasks.add(photoURL);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return RowItem.download(photoURL);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Removed even when the download fails, so a later bind of the row can try again.
				FriendPicker.tasks.remove(photoURL);
				photo = bitmap;
				if (bitmap != null)
					FriendPicker.padapter.notifyDataSetChanged();
			}
		}.execute();
	}
}
