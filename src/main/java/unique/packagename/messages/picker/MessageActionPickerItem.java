/*
 * Pairs one message action picker type with an enabled flag, exposes that type's icon and name
 * resource ids, and can be written to a Parcel. writeToParcel and the Parcel constructor must
 * write and read the same two fields in the same order.
 */
package unique.packagename.messages.picker;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageActionPickerItem implements Parcelable
{
	private MessageActionPickerTypes messageActionPickerType;

	private boolean isEnabled = false;

	public MessageActionPickerItem(final MessageActionPickerTypes messageActionPickerType)
	{
		super();
		this.messageActionPickerType = messageActionPickerType;
	}

	public int getIdIcon()
	{
		return messageActionPickerType.getIdIcon();
	}

	public int getIdName()
	{
		return messageActionPickerType.getIdName();
	}

	private MessageActionPickerItem setEnabled(boolean enabled)
	{
		isEnabled = enabled;
		return this;
	}

	public MessageActionPickerTypes getMessageActionPickerType()
	{
		return messageActionPickerType;
	}

	public boolean isEnabled()
	{
		return isEnabled;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The type is stored by its ordinal, with -1 standing for null. Reordering the enum's
		// constants changes which type a written ordinal decodes to.
		dest.writeInt(this.messageActionPickerType == null ? -1 : this.messageActionPickerType.ordinal());
		dest.writeByte(this.isEnabled ? (byte) 1 : (byte) 0);
	}

	protected MessageActionPickerItem(Parcel in)
	{
		int tmpMessageActionPickerType = in.readInt();
		this.messageActionPickerType = tmpMessageActionPickerType == -1 ? null : MessageActionPickerTypes.values()[tmpMessageActionPickerType];
		// Any nonzero byte reads back as enabled.
		this.isEnabled = in.readByte() != 0;
	}

	public static final Creator<MessageActionPickerItem> CREATOR = new Creator<MessageActionPickerItem>()
	{
		@Override
		public MessageActionPickerItem createFromParcel(Parcel source)
		{
			return new MessageActionPickerItem(source);
		}

		@Override
		public MessageActionPickerItem[] newArray(int size)
		{
			return new MessageActionPickerItem[size];
		}
	};
}
