/*
 * Carries progress state for a long task and sends a copy of itself to a Handler after each
 * change. Setters and step methods update the fields, then notifyHandler puts this object in a
 * Bundle under its class name and sends it as a message. The parcel stores title, group, project,
 * progress, max and the dismiss flag in a fixed order. The handler is not parcelled, so an
 * instance rebuilt from a parcel sends no messages.
 */
package de.dalbeto.android.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;

import de.dalbeto.android.cisrun.CrnInfo;

public class ProgressInfo implements Parcelable {
	private String _title;
	private String _groupName;
	private String _projectName;
	private float _max = 100;
	private float _progress = 0;
	private Handler _handler;
	private boolean _dismissManually;

	public ProgressInfo(Handler handler, boolean dismissManually) {
		this._handler = handler;
		this._dismissManually = dismissManually;
	}

	public boolean getDismissManually() {
		return _dismissManually;
	}

	public String getTitle() {
		return _title;
	}

	/**
	 * Reads in the same order writeToParcel writes. A null parcel leaves the defaults: max 100,
	 * progress 0.
	 */
	public ProgressInfo(Parcel data) {
		if (data != null) {
			_title = data.readString();
			_groupName = data.readString();
			_projectName = data.readString();
			_progress = data.readFloat();
			_max = data.readFloat();

			this._dismissManually = data.readInt() == 1;
		}
	}
	
	public float getMax() {
		return _max;
	}

	/**
	 * Changing max also resets progress to 0.
	 */
	public void setMax(int max) {
		_max = max;
		_progress = 0;
		this.notifyHandler();
	}

	public void step() {
		this.step(1);
	}
	public void step(float step) {
		// Clamped at max; for example, with max 10 and progress 9.5, step(1) gives 10.
		_progress = Math.min(_progress + step, _max);
		this.notifyHandler();
	}

	public int getProgress() {
		// Percent rounded up; for example, progress 1 of max 3 gives 33.3, then 34.
		return (int) Math.ceil((_progress / _max) * 100);
	}
	
	public void setTitle(String title) {
		_title = title;
		this.notifyHandler();
	}
	
	public String getGroupName() {
		return _groupName;
	}
	
	public String getProjectName() {
		return _projectName;
	}
	
	public void setProject(CrnInfo info) {
		_groupName = info.getGroupname();
		_projectName = info.getProjectname();
		this.notifyHandler();
	}
	
	/**
	 * Sends two messages: the first with progress 0 and the old names, the second with empty
	 * names.
	 */
	public void clearProject() {
		_progress = 0;
		this.notifyHandler();

		_groupName = "";
		_projectName = "";
		this.notifyHandler();
	}
	
	protected void notifyHandler() {
		if (this._handler != null) {
			Message msg = this._handler.obtainMessage();
			Bundle data = new Bundle();

			data.putParcelable(this.getClass().getName(), this);
			msg.setData(data);

			msg.sendToTarget();
		}
	}

	public static final Parcelable.Creator<ProgressInfo> CREATOR = new Parcelable.Creator<ProgressInfo>() {

		@Override
		public ProgressInfo createFromParcel(Parcel source) {
			return new ProgressInfo(source);
		}

		@Override
		public ProgressInfo[] newArray(int size) {
			return new ProgressInfo[size];
		}

	};

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(_title);
		dest.writeString(_groupName);
		dest.writeString(_projectName);
		dest.writeFloat(_progress);
		dest.writeFloat(_max);

		// Stored as 1 or 0 to match the read in the parcel constructor.
		dest.writeInt(this._dismissManually ? 1 : 0);
	}
}
