/*
 * A POST form with one title field of 1 to 255 characters that creates a group, optionally as a
 * child of a given parent group. doSubmit creates the group under a generated GUID, sets the title
 * and saves it, then adds it as a member of the parent when there is one. It also makes the
 * submitting user an admin of the new group when that user administers the parent and is not a
 * system administrator.
 */
package com.welvitro.ccollab.forms;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;
import com.welvitro.util.Hashing;

public class NewGroupForm
	extends Form
{
	private final GroupDescription parentGroup;
	private final InputText newGroupTitle;

	public NewGroupForm(String name)
	{
		// Without a parent, the form creates a top-level group and its button reads "Create
		// Group".
		this(name, null);
	}

	public NewGroupForm(String name, GroupDescription parentGroup)
	{
		super(name);

		this.parentGroup = parentGroup;

		if (parentGroup != null)
			setSubmitTitle("Create Child Group");
		else
			setSubmitTitle("Create Group");

		setMethod("POST");
		setHasRevert(false);
		setScrollPreserved(false);

		this.newGroupTitle = new InputText();
		this.newGroupTitle.setName("newgroup_title");
		this.newGroupTitle.setTitle("Title");
		this.newGroupTitle.setMinLength(1);
		this.newGroupTitle.setMaxLength(255);
		addInput(this.newGroupTitle);
	}

	public Controller doSubmit(Controller controller)
	{
		final Engine engine = controller.getEngine();
		final User currentUser = controller.getCurrentUser();
		final String title = this.newGroupTitle.getValue();

		// The group is keyed by a fresh GUID, and the entered title is applied separately as a
		// display title.
		final GroupDescription group = engine.groupCreateAdmin(Hashing.getGuid());
		group.setTitle(title);
		group.save(true);

		if (this.parentGroup != null)
			engine.groupMemberAdd(this.parentGroup, group);

		// A system administrator is excluded from this grant; only a parent-group admin without
		// that flag is made admin of the new child group.
		if (this.parentGroup != null
			&& engine.usersGroupAdmins(this.parentGroup).contains(currentUser)
			&& !currentUser.isAdministrator())
		{
			engine.groupMemberAdminAdd(group, currentUser);
		}

		return (null);
	}

	public String getGroupTitle()
	{
		return this.newGroupTitle.getValue();
	}

}
