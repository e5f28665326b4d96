/*
 * Collects the outcome of an XML-RPC exchange: a status with its message, the method called and
 * its resource id, a notify flag and a list of projects reported missing. Once the status leaves
 * OK it does not change again, so the first error recorded is kept. add merges a sub-call's result
 * into a parent object under that rule. The object is Parcelable and writes and reads its fields
 * in one fixed order, so it can pass between Android components.
 */
package de.dalbeto.android.xmlrpc;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/** TransferInfo
 * 
 * 
 * Container class.
 * Contains information about the transfering data during an XML-RPC communication.
 * This data will be used by the caller method to decide whether errors has occurred.
 *
 */
public class TransferInfo implements Parcelable 
{
	/**
	 * Stored in parcels by ordinal, so the writer and the reader must use the same enum order.
	 */
	public enum Status
    {
		OK, 
		CONNECTION_TIMEOUT,
		SOCKET_TIMEOUT,
		XMLRPC_FAULT,
		WRONG_CPI_FORMAT, 
		UNDEFINED_ERROR, 
		MISSING_OR_WRONG_LOGIN_PARAMETERS
    }
	
	Status _status = Status.OK;
	String _statusMessage;
	String _method = "";
	int	   _methodResourceId = 0;
	boolean _notify = false;
	private ArrayList<ProjectUpdateInfo> _missingProjects;
	
	public TransferInfo()
	{
		_status = Status.OK;
		_missingProjects = new ArrayList<ProjectUpdateInfo>();
	}
	
	public TransferInfo(Parcel in) 
	{
		// Reads fields in exactly the order writeToParcel writes them; changing one without the
		// other misaligns every field that follows.
		_status = Status.values()[in.readInt()];
		_statusMessage = in.readString();
		_method = in.readString();
		_methodResourceId = in.readInt();
		_notify = in.readInt() == 1;
		_missingProjects = in.readArrayList(ProjectUpdateInfo.class.getClassLoader());
	}
	
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(_status.ordinal());
		out.writeString(_statusMessage);
		out.writeString(_method);
		out.writeInt(_methodResourceId);
		out.writeInt(_notify ? 1 : 0);
		out.writeList(_missingProjects);
	}
	
	public int describeContents()
	{
		return 0;
	}
	
	public static final Parcelable.Creator<TransferInfo> CREATOR = new Parcelable.Creator<TransferInfo>()
	{
		public TransferInfo createFromParcel(Parcel in)
		{
			return new TransferInfo(in);
		}
		
		public TransferInfo[] newArray(int size)
		{
			return new TransferInfo[size];
		}
	};
	
	/// Adds the data of the transfered information packet.
	/// Used to add the transfered information of a subroutine.
	public void add(TransferInfo transferInfo)
	{
		// Status follows setStatus's first-error rule, but message, method and resource id are
		// overwritten with the sub-call's values even when this object already holds an error.
		// Notify can only turn on here, and missing projects are appended.
		this.setStatus(transferInfo.getStatus());
		this.setStatusMessage(transferInfo.getStatusMessage());
		this.setMethod(transferInfo.getMethod());
		this.setMethodResourceID(transferInfo.getMethodResourceID());
		if(transferInfo.getNotify())
			this.setNotify(true);
		this.addMissingProjects(transferInfo.getMissingProjects());
	}
	
	public void setStatus(Status status)
	{
		// Only the first non-OK status sticks: after CONNECTION_TIMEOUT, a later XMLRPC_FAULT is
		// ignored.
		if(_status == Status.OK)
			_status = status;
	}
	
	/// Sets an error status with its message; an error already set keeps its own message.
	public void setError(Status status, String message)
	{
		if(_status == Status.OK)
		{
			_status = status;
			_statusMessage = message;
		}
	}
	
	public boolean isStatusOK()
	{
		if(_status == Status.OK)
			return true;
		return false;
	}
	
	public Status getStatus()
	{
		return _status;
	}
	
	public void setStatusMessage(String message)
	{
		_statusMessage = message;
	}
	
	public String getStatusMessage()
	{
		return _statusMessage;
	}

	public void setMethod(String name)
	{
		_method = name;
	}
	
	public String getMethod()
	{
		return _method;
	}
	
	public void setMethodResourceID(int resid)
	{
		_methodResourceId = resid;
	}
	
	public int getMethodResourceID()
	{
		return _methodResourceId;
	}
	
	public void setNotify(boolean notify)
	{
		_notify = notify;
	}
	
	public boolean getNotify()
	{
		return _notify;
	}
	
	public void addMissingProject(ProjectUpdateInfo prjUpdateInfo)
	{
		_missingProjects.add(prjUpdateInfo);
	}
	
	private void addMissingProjects(ArrayList<ProjectUpdateInfo> missingProjects)
	{
		// Items are appended, so duplicates coming from several sub-calls are kept.
		for(ProjectUpdateInfo prjUpdateInfo : missingProjects)
			this.addMissingProject(prjUpdateInfo);
	}
	
	public ArrayList<ProjectUpdateInfo> getMissingProjects()
	{
		// Returns the live list, so changes a caller makes to it affect this object.
		return _missingProjects;
	}	
}
