/*
 * Holds the stored fields of a user account, with defaults for an account not yet initialized, and
 * registers length validators for the login, name, email, phone and guid fields.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.annotation.LooseConsistency;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.util.Hashing;

import java.util.Date;
import java.util.Map;

class UserData extends DataObjectBase<User,UserData> {
	public UserData() {}

	public String login = "";
	public String password = Hashing.MD5_EMPTY;
	public String name = "";
	public String email = "";
	public String phone = "";
	public String initials = "";
	public String guid = "";
	/**
	 * The three activity timestamps are marked LooseConsistency and start at the engine's minimum
	 * database date until set.
	 */
	@LooseConsistency
	public Date lastLogin = Engine.MIN_DATABASE_DATE;
	@LooseConsistency
	public Date lastActivity = Engine.MIN_DATABASE_DATE;
	@LooseConsistency
	public Date lastLogout = Engine.MIN_DATABASE_DATE;
	public Character admin = Engine.CHAR_N;
	public Character tutorials = Engine.CHAR_Y;
	public Character active = Engine.CHAR_Y;

	@Override
	public void getValidators(Map<String, DataValidator> v) {
		super.getValidators(v);
		v.put("login",		new DataValidator(2, 64, true));
		v.put("name",		new DataValidator(2, 128));
		v.put("email",		new DataValidator(0, 255));
		v.put("phone",		new DataValidator(0, 128));
		v.put("guid",		new DataValidator(0, 32, 8).setSince(27));
	}
	
	/**
	 * Uses the login as the first display name and gives the account a new guid; all other fields
	 * keep their defaults.
	 */
	public void initialize(String login) {
		this.login = login;
		this.name = login;
		this.guid = Hashing.getGuid();
	}
}
