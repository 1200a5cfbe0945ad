/*
 * Shows and processes an edit page for one group, identified by the groupid page state. doInit
 * loads the group and builds two forms: the main form, whose inputs default to the group's current
 * title, description, flags, administrators, child groups and members, and a form for creating a
 * child group. doPageLoad redirects to the Admin groups step if the group is missing or the
 * current user is neither a full administrator nor one of its group administrators. On a main-form
 * submit it writes the fields, then applies administrator, member and child-group changes as
 * differences against what the engine currently reports, and redirects back.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.forms.NewGroupForm;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.ILabelProvider;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputMultiSelectTwoPanel;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Controller class for EditGroup editing
 */
public class EditGroup extends ReviewPageController
{
   /**
    * Main edit form; it stays null when doInit finds no group, and in that case doPageLoad
    * redirects before using it.
    */
   private Form form;
   private NewGroupForm newChildGroupForm;
   private InputText guid;
   private InputText title;
   private InputTextArea description;
   private InputBoolean associateReviews;
   private InputBoolean includeReviewPools;
   private InputBoolean active;
   private InputMultiSelectTwoPanel<User> admins;
   private InputMultiSelectTwoPanel<GroupDescription> childGroups;
   private InputBoolean allUsers;
   private InputMultiSelectTwoPanel<User> users;
   /**
    * Group being edited; once it is loaded, later doInit calls reuse it and do not read the
    * groupid page state again.
    */
   private GroupDescription group;

   @Override
   public String getPageTitle()
   {
      return group == null ? "Edit Group" : "Edit Group '" + group.getTitle () + "'"; 
   }
   
   @Override
   public IconImage getIcon()
   {
      return IconImage.GROUP;
   }

   @Override
   public String getHelpContextToken()
   {
      return "admin-groups";
   }

   @Override
   public void doInit() throws CollabException
   {
      super.doInit ();
      
      // Load the page state if not loaded
      if (group == null)
      {
         // Missing page state yields -1, and the > 0 test below also rejects zero, so such
         // requests leave group null and skip building the forms.
         final int groupId = registerPageStateInteger ("groupid", -1);

         group = groupId > 0 ? engine.loadEngineObjectById(GroupDescription.class, groupId) : null;
         if (group == null)
         {
            return;
         }
      }

      final int numUsersInSystem = group.getEngine().usersNumTotal();
      // Passes the total user count as the limit so the list holds every user; sorting by display
      // name gives both user panels the same order.
      final List<User> allUserObjs = Lists.newArrayList(group.getEngine().usersFind(numUsersInSystem));
      Collections.sort(allUserObjs, User.getComparatorByDisplayName());
      ILabelProvider<User> userLabelProvider = new ILabelProvider<User>()
      {
         @Override
         public String getText (User user)
         {
            // Labels read as display name, then login in parentheses, plus a [disabled] suffix for
            // disabled users, so users who share a display name can still be told apart.
            return user.getDisplayName () + " (" + user.getLogin () + ")" + (user.isEnabled () ? "" : " [disabled]");
         }
      };
      // Fetched once here because it feeds both the child-group defaults and the All Users
      // default.
      final List<GroupDescription> currentChildGroups = engine.groupsByParentGroup(group);
      
      form = new Form ();
      form.setHasRevert(false);
      form.setName ("group");
      form.setSubmitTitle ("Save");
      addForm (form);

      {
         form.addInput (new InputHeader ("Edit Group"));

         {
            title = new InputText ();
            title.setName ("title");
            title.setTitle ("Title");
            title.setDefaultValue(group.getTitle());
            // A minimum length of 1 makes an empty title fail validation.
            title.setMinLength(1);
            form.addInput(title);
         }
         
         {
            this.guid = new InputText();
            // The GUID is shown for reference only and is never written back in doPageLoad.
            this.guid.setReadOnly(true);
            this.guid.setName ("guid");
            this.guid.setTitle ("Guid");
            this.guid.setEncodedSubtext ("Globally Unique ID - used to identify this group in scripts.");
            this.guid.setDefaultValue(group.getGuid ());
            this.form.addInput(this.guid);
         }
         
         {
            description = new InputTextArea();
            description.setTitle("Description");
            description.setName ("description");
            description.setNumRows(4);
            description.setMaxLength(255);
            description.setDefaultValue(group.getDescription ());
            form.addInput(description);
         }
         
         {
            associateReviews = new InputBoolean("No", "Yes");
            associateReviews.setTitle("Associate with Reviews");
            associateReviews.setName ("associateReviews");
            associateReviews.setEncodedHelpDoc("Should users be allowed to associate this group with reviews?");
            // The input asks the positive question while the group stores reportingOnly, so the
            // value is inverted here and again on save.
            associateReviews.setDefaultValue(! group.isReportingOnly());
            form.addInput(associateReviews);
         }
         
         {
            includeReviewPools = new InputBoolean("No", "Yes");
            includeReviewPools.setTitle("Review Pool Participant");
            includeReviewPools.setName("includeReviewPools");
            includeReviewPools.setEncodedHelpDoc("Should this group be available for selection as a Review Pool participant?");
            includeReviewPools.setDefaultValue(group.isReviewPool());
            form.addInput(includeReviewPools);
         }

         {
            active = new InputBoolean ("Disabled", "Enabled");
            active.setTitle ("Status");
            active.setName ("active");
            active.setDefaultValue (group.isActive());
            form.addInput (active);
         }
         
         form.addInput (new InputHeader ("Group Administrators of this Group"));
         
         {
            admins = new InputMultiSelectTwoPanel<User>("Users");
            admins.setName("admins");
            admins.setTitle ("Group Admins");
            admins.addItems(allUserObjs);
            admins.setLabelProvider(userLabelProvider);
            admins.setDefaultValue(group.getEngine().usersGroupAdmins(group));
            admins.setShowAvailableFilter(true);
            admins.setShowHideDisabledfilter(true);
            form.addInput(admins);
         }
       
         form.addInput (new InputHeader ("Child Groups of this Group"));
         {
            childGroups = new InputMultiSelectTwoPanel<GroupDescription>("Child Groups");
            childGroups.setTitle("Groups");
            childGroups.setName("childGroups");
            final List<GroupDescription> groups = Lists.newArrayList(engine.groupsFind());
            // The group itself and the built-in all-users group are left out of the choices, so
            // all-users membership is set only through the All Users input.
            groups.remove(group);
            groups.remove(getEngine().groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
            Collections.sort(groups, GroupDescription.ALPHA_BY_TITLE);
            childGroups.addItems(groups);
            childGroups.setDefaultValue(currentChildGroups);
            form.addInput(childGroups);
            
            // Non-administrators still see the current selection, but on save their panel value is
            // ignored and the stored child groups are kept.
            if (!getCurrentUser().isAdministrator ( ))
            {
               // Only full administrators may edit child groups directly
               childGroups.setReadOnly (true);
               childGroups.setEncodedSubtext("Only (full) Administrators can directly edit Child Groups, but you can create a new Child Group below.");
            }
         }
         
         form.addInput (new InputHeader ("Users that are members of this Group"));

         {
            // Option values are the strings false and true, so the onChange script can compare
            // against Boolean.TRUE.toString().
            allUsers = new InputBoolean(Boolean.FALSE.toString(), "No", Boolean.TRUE.toString(), "Yes");
            allUsers.setName ("allUsers");
            allUsers.setTitle ("All Users");
            // Defaults to Yes when the built-in all-users group is already a child of this group.
            allUsers.setDefaultValue(currentChildGroups.contains(engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS)));
            form.addInput(allUsers);
         }
         
         {
            users = new InputMultiSelectTwoPanel<User> ("Users");
            users.setName ("users");
            users.setTitle ("Users");
            users.addItems(allUserObjs);
            users.setLabelProvider(userLabelProvider);
            users.setDefaultValue(group.getEngine().usersByGroup(group));
            users.setShowAvailableFilter(true);
            users.setShowHideDisabledfilter(true);
            // When all users already belong, the explicit member list starts disabled; the script
            // below keeps it in step as the selector changes.
            users.setReadOnly(allUsers.getDefaultValueBoolean());
            form.addInput (users);
         }

         // Client-side only: choosing Yes disables the users panel and any other value enables it,
         // and doPageLoad still applies the users panel selection whatever All Users is set to.
         allUsers.setOnChange("if (this.options[this.selectedIndex].value == '" + Boolean.TRUE.toString() + "') {" + users.getEncodedDisableScript(true) + "} else {" + users.getEncodedDisableScript(false) + "}");
         
      }
      
      // Separate form, handled in doPageLoad when it, and not the main form, was submitted.
      newChildGroupForm = new NewGroupForm("newChildGroup", group);
      newChildGroupForm.setEncodedTitle("Create Child Group");
      addForm(newChildGroupForm);
   }

   @Override
   public Controller doPageLoad (boolean fillFormSuccessful) throws CollabException
   {
      final User curUser = getCurrentUser();
      // The base class may redirect first, and its result is returned before any group checks.
      Controller redirect = super.doPageLoad(fillFormSuccessful);
      if (redirect != null)
      {
         return redirect;
      }
      
      // Reached when doInit found no group, for example for a missing or non-positive groupid.
      if (group == null)
      {
         Admin redirect2 = new Admin ();
         redirect2.overridePageState ("step", getName (AdminGroups.class));
         redirect2.appendError("The requested group could not be found");
         return redirect2;
      }
      
      // Access needs either full administrator rights or a place in this group's administrator
      // list.
      if (!curUser.isAdministrator() && !engine.usersGroupAdmins(group).contains(curUser))
      {
         Admin redirect2 = new Admin ();
         // jump to groups tab when controller done
         redirect2.overridePageState ("step", getName (AdminGroups.class));
         redirect2.appendError("You must be an Administrator or a Group Administrator to edit a Group");
         return redirect2;
      }
      
      if (fillFormSuccessful)
      {
         // Only one of the two forms is handled per request, and the main form is checked first.
         if (form.wasSubmitted())
         {
            // Keeps at least one group administrator unless a full administrator is saving;
            // returning null redisplays the page with the validation error and nothing saved.
            if (admins.getSelectedItems().isEmpty() && !curUser.isAdministrator())
            {
               form.registerValidationError(this, admins, "Only a (full) Administrator can remove the last Group Administrator");
               return null;
            }
            
            group.setTitle(title.getValue ());
            group.setDescription(description.getValue ());
            group.setReportingOnly(!associateReviews.getValueBoolean ());
            group.setActive(active.getValueBoolean ());
            group.setReviewPool(includeReviewPools.getValueBoolean ());
            
            // Admin changes are applied as set differences against the stored list: stored {A, B}
            // and selected {B, C} add C and remove A, leaving B untouched.
            final List<User> existingAdmins = engine.usersGroupAdmins(group);

            List<User> addedAdmins = new ArrayList<User>(admins.getSelectedItems());
            addedAdmins.removeAll(existingAdmins);

            List<User> removedAdmins = new ArrayList<User>(existingAdmins);
            removedAdmins.removeAll(admins.getSelectedItems());
            
            for (final User user : addedAdmins)
            {
               engine.groupMemberAdminAdd(group, user);
            }
            
            for (final User user : removedAdmins)
            {
               engine.groupMemberAdminRemove(group, user);
            }
            
            // Members use the same difference approach; even with All Users set to Yes, the
            // explicit list is still diffed from the users panel.
            final List<User> existingUsers = engine.usersByGroup(group);
            
            List<User> addedUsers = new ArrayList<User>(users.getSelectedItems());
            addedUsers.removeAll(existingUsers);

            List<User> removedUsers = new ArrayList<User>(existingUsers);
            removedUsers.removeAll(users.getSelectedItems());
            
            for (final User user : addedUsers)
            {
               engine.groupMemberAdd(group, user);
            }
            
            for (final User user : removedUsers)
            {
               engine.groupMemberRemove(group, user);
            }
            
            // Checked again after the admin changes above, so a group administrator who has just
            // removed themselves from the admin list gets no child-group or All Users changes.
            if (curUser.isAdministrator() || engine.usersGroupAdmins(group).contains(curUser)) // may be true even if User is not Administrator
            {
               final List<GroupDescription> selected;
               if (curUser.isAdministrator())
               {
                  // This selection never contains the all-users group, since it was removed from
                  // the choices, so that group is added only through All Users below.
                  selected = new ArrayList<GroupDescription>(childGroups.getSelectedItems());
               }
               else // User a "group admin"
               {
                  // Keep the existing child groups, since a group admin's read-only selection would otherwise clear them
                  selected = engine.groupsByParentGroup(group);
                  // Dropped so that All Users alone decides whether the built-in group stays a
                  // child.
                  selected.remove(engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
               }
               
               if (allUsers.getValueBoolean())
               {
                  selected.add(engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
               }
   
               final List<GroupDescription> existingChildGroups = engine.groupsByParentGroup (group);

               List<GroupDescription> addedGroups = new ArrayList<GroupDescription>(selected);
               addedGroups.removeAll(existingChildGroups);

               List<GroupDescription> removedGroups = new ArrayList<GroupDescription>(existingChildGroups);
               // Existing children that are not selected are removed, including the all-users
               // group when All Users is No.
               removedGroups.removeAll(selected);
               
               for (final GroupDescription addedGroup : addedGroups)
               {
                  engine.groupMemberAdd(group, addedGroup);
               }
               
               for (final GroupDescription removedGroup : removedGroups)
               {
                  engine.groupMemberRemove(group, removedGroup);
               }
            }
            
            // A successful save always ends by redirecting to the Admin page's groups step.
            Admin redirect2 = new Admin ();
            redirect2.overridePageState ("step", getName (AdminGroups.class));
            
            return redirect2;
         }
         else if (newChildGroupForm.wasSubmitted())
         {
            // A non-null controller from the child form's submit is followed as it is; otherwise
            // the page stays here, reports the new group and rebuilds its forms.
            Controller c = newChildGroupForm.doSubmit(this);
            if (c != null)
            {
               return c;
            }
            
            appendMessage("Created Child Group '" + newChildGroupForm.getGroupTitle() + "'");
            formsRegenerate();
         }
      }
      
      // Shown on each render of this page, but a successful main-form save has already redirected
      // before this point.
      if (group.getType() == GroupDescription.GroupType.SYNC)
      {
         appendWarning("This group was originally created by a sync process.  If you edit it manually, your changes will be clobbered the next time the sync process runs.");
      }
      
      return null;
   }

   @Override
   public void print (HtmlWriter out) throws IOException, CollabException
   {
      form.printAsLongForm (this, out);
      newChildGroupForm.printAsLongForm (this, out);
   }
}
