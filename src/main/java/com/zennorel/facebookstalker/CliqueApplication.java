package com.zennorel.facebookstalker;

import android.app.Application;

import com.facebook.model.GraphUser;

import java.util.List;

/**
 * Hands the friend list from Home to FriendPicker, and the picks back.
 */
public class CliqueApplication extends Application {
	private List<GraphUser> selectedUsers;

	public List<GraphUser> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(List<GraphUser> users) {
		selectedUsers = users;
	}
}
