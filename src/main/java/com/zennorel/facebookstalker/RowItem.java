package com.zennorel.facebookstalker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.net.URL;

/**
 * A tracked buddy, one row of the list and of the database. The photo is loaded from photoURL and
 * kept in memory only.
 */
@DatabaseTable(tableName = "rowitems")
public class RowItem {
	@DatabaseField(id = true)
	private long userID;
	@DatabaseField
	private String photoURL;
	@DatabaseField
	private int online_status;
	@DatabaseField
	private String name;
	@DatabaseField
	private String last_seen;
	@DatabaseField
	private int delete;
	@DatabaseField
	private String ID;
	// Comma-separated logs, written only by DatabaseManager.addLog: saving a whole row keeps them.
	@DatabaseField(readOnly = true)
	private String online;
	@DatabaseField(readOnly = true)
	private String offline;
	@DatabaseField
	private String uri;
	@DatabaseField
	private boolean crush;
	private Bitmap photo;

	RowItem() {
		// for ORMLite
	}

	public RowItem(long userID, String photoURL, int online_status, String name, String last_seen,
			int delete, String ID, String online, String offline, String uri, boolean crush) {
		this.userID = userID;
		this.photoURL = photoURL;
		this.online_status = online_status;
		this.name = name;
		this.last_seen = last_seen;
		this.delete = delete;
		this.ID = ID;
		this.online = online;
		this.offline = offline;
		this.uri = uri;
		this.crush = crush;
	}

	public long getUserID() { return userID; }
	public String getPhotoURL() { return photoURL; }
	public int getOnline_status() { return online_status; }
	public void setOnline_status(int online_status) { this.online_status = online_status; }
	public String getName() { return name; }
	public String getLast_Seen() { return last_seen; }
	public void setLast_seen(String last_seen) { this.last_seen = last_seen; }
	public int getDelete() { return delete; }
	public String getID() { return ID; }
	public String getOnline() { return online; }
	public String getOffline() { return offline; }
	public String getUri() { return uri; }
	public void setUri(String uri) { this.uri = uri; }
	public boolean isCrush() { return crush; }
	public void setCrush(boolean crush) { this.crush = crush; }
	public Bitmap getPhoto() { return photo; }

	/**
	 * Loads the photo in the background. Its URL stays in Home.tasks while the load is pending;
	 * then the photo is set and the adapter redraws the rows.
	 */
	public void loadImage(final BuddyListAdapter adapter) {
		Home.tasks.add(photoURL);
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				return download(photoURL);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				Home.tasks.remove(photoURL);
				photo = bitmap;
				// A failed load leaves the placeholder until the row is bound again.
				if (bitmap != null)
					adapter.notifyDataSetChanged();
			}
		}.execute();
	}

	/**
	 * The image at url, or null when it can't be fetched or decoded.
	 */
	static Bitmap download(String url) {
		try {
			InputStream in = new URL(url).openStream();
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e("RowItem", "photo not loaded: " + e);
			return null;
		}
	}
}
