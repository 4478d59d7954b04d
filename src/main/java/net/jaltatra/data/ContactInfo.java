/*
 * Holds one contact as ContactHelper builds it: name parts, starred flag, photo bytes, primary
 * number, and two parallel lists of phone numbers and their labels. Names start empty, the
 * constructor creates both lists, and phoneCid is -1 until the loader sets the contact id.
 */
package net.jaltatra.data;

import java.util.ArrayList;

public class ContactInfo {
	private String firstName = "";
	private String middleName = "";
	private String lastName = "";
	private String displayName = "";
	private String primaryPhone = "";
	/**
	 * lstPhone and lstPhoneType are parallel lists: addPhoneNumber and addPhoneType must be called
	 * in pairs with the same bFirst, so that index i in each describes one number.
	 */
	private ArrayList<String> lstPhone = null;
	private ArrayList<String> lstPhoneType = null;
	private long phoneCid = -1;
	private byte[] image;
	private boolean favored;

	public ContactInfo() {
		firstName = "";
		middleName = "";
		lastName = "";
		image = null;
		lstPhone = new ArrayList<String>();
		lstPhoneType = new ArrayList<String>();
	}

	public long getPhoneCid() {
		return phoneCid;
	}

	public void setPhoneCid(long phoneCid) {
		this.phoneCid = phoneCid;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	// last, middle and first name joined, nulls as empty
	public String getFullName() {
		// E.g. last Smith, middle null, first Ann gives SmithAnn with no separator; ContactHelper
		// skips contacts for which this is empty.
		String strName = (lastName == null ? "" : lastName)
				+ (middleName == null ? "" : middleName)
				+ (firstName == null ? "" : firstName);
		return strName;
	}

	public void setPrimaryPhone(String strPhone) {
		primaryPhone = strPhone;
	}

	public String getPrimayPhone() {
		return primaryPhone;
	}

	public void clearPhoneList() {
		lstPhone.clear();
	}

	public void addPhoneNumber(String strPhone, boolean bFirst) {
		if (bFirst) {
			lstPhone.add(0, strPhone);
		} else {
			lstPhone.add(strPhone);
		}
	}

	/**
	 * Returns the live list, so changes made by the caller alter this record.
	 */
	public ArrayList<String> getPhoneNumber() {
		return lstPhone;
	}

	public void addPhoneType(String strPhoneType, boolean bFirst) {
		if (bFirst) {
			lstPhoneType.add(0, strPhoneType);
		} else {
			lstPhoneType.add(strPhoneType);
		}
	}

	public ArrayList<String> getPhoneType() {
		return lstPhoneType;
	}

	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public boolean isFavored() {
		return favored;
	}

	public void setFavored(boolean favored) {
		this.favored = favored;
	}

}
