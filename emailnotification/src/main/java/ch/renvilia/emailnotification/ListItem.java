/*
 * Holds one row of the folder list and is filled through setters. The list adapter and the config
 * file cleanup read it. The separator flag turns it into an account header row, which the cleanup
 * skips and the adapter draws without a checkbox.
 */
package ch.renvilia.emailnotification;

/**
 * One row of the folder list: a mail folder, or a separator row that names its account.
 */
public class ListItem {

	private int id, parentKey;

	private String displayName, serverId, persistentId, accountName, emailAddress;

	/**
	 * Starts empty rather than null because the adapter puts it in front of the display name. An
	 * unset value therefore adds nothing to the row text.
	 */
	private String folders = "";

	private boolean notificationEnabled, separator;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public String getPersistentId() {
		return persistentId;
	}

	/**
	 * With the email address, this fills the folder prefs file pattern in the adapter and in the
	 * cleanup runner. A different value changes which file is checked for existence or kept during
	 * cleanup.
	 */
	public void setPersistentId(String persistentId) {
		this.persistentId = persistentId;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public int getParentKey() {
		return parentKey;
	}

	public void setParentKey(int parentKey) {
		this.parentKey = parentKey;
	}

	public boolean isNotificationEnabled() {
		return notificationEnabled;
	}

	public void setNotificationEnabled(boolean notificationEnabled) {
		this.notificationEnabled = notificationEnabled;
	}

	public boolean isSeparator() {
		return separator;
	}

	public void setSeparator(boolean separator) {
		this.separator = separator;
	}

	public String getFolders() {
		return folders;
	}

	public void setFolders(String folders) {
		this.folders = folders;
	}
}
