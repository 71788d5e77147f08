/*
 * Connects the views of the activity_merge_duplicates layout to typed fields, so callers can reach
 * them without searching the tree themselves. A caller either starts with inflate, which builds
 * the tree from that layout and hands its root to bind, or calls bind directly on a root it
 * already has. bind looks up every required child id in a fixed order. It stops at the first
 * absent id and throws an exception naming it; otherwise it passes all the found views to the
 * private constructor in one call. The result keeps the root and each child in final fields, so
 * one instance always refers to the same views.
 */
package com.quasavo.sacontacts.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.quasavo.sacontacts.R;

/**
 * Instances are created only through bind, because the constructor is private. Every public field
 * is non-null once an instance exists, since bind throws rather than passing a null view on.
 */
public final class ActivityMergeDuplicatesBinding implements ViewBinding {
  /**
   * Held privately and exposed through getRoot. That is how the ViewBinding interface lets generic
   * code reach the top of the tree, for example to pass it to setContentView.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * This class gives the LinearLayout containers typed like this one no selection rule of their
   * own; it only holds the reference.
   */
  @NonNull
  public final LinearLayout addressGroup;

  /**
   * Typed as RadioGroup, so at most one RadioButton placed directly inside it can be checked at a
   * time. The same holds for each other ...Group field declared as RadioGroup.
   */
  @NonNull
  public final RadioGroup avatarGroup;

  @NonNull
  public final RadioGroup birthdayGroup;

  /**
   * The view with this id in the layout must be a MaterialButton or a subclass. Otherwise the
   * assignment in bind fails with a ClassCastException instead of the missing-view error.
   */
  @NonNull
  public final MaterialButton btnCancel;

  @NonNull
  public final MaterialButton btnMerge;

  @NonNull
  public final LinearLayout dateGroup;

  @NonNull
  public final RadioGroup departmentGroup;

  @NonNull
  public final LinearLayout emailGroup;

  @NonNull
  public final RadioGroup fullnameGroup;

  @NonNull
  public final LinearLayout groupGroup;

  @NonNull
  public final LinearLayout imGroup;

  @NonNull
  public final RadioGroup jobtitleGroup;

  @NonNull
  public final LinearLayout layoutAddress;

  @NonNull
  public final LinearLayout layoutAvatar;

  @NonNull
  public final LinearLayout layoutBirthday;

  @NonNull
  public final LinearLayout layoutCompany;

  @NonNull
  public final LinearLayout layoutContactRelation;

  @NonNull
  public final LinearLayout layoutDate;

  @NonNull
  public final LinearLayout layoutDepartment;

  @NonNull
  public final LinearLayout layoutEmailAddress;

  @NonNull
  public final LinearLayout layoutFullName;

  @NonNull
  public final LinearLayout layoutGroup;

  @NonNull
  public final LinearLayout layoutImAddress;

  @NonNull
  public final LinearLayout layoutJobTitle;

  @NonNull
  public final LinearLayout layoutNickname;

  @NonNull
  public final LinearLayout layoutNote;

  @NonNull
  public final LinearLayout layoutPhoneNumber;

  @NonNull
  public final LinearLayout layoutSocialProfile;

  @NonNull
  public final LinearLayout layoutUrlAddress;

  @NonNull
  public final RadioGroup nicknameGroup;

  @NonNull
  public final RadioGroup noteGroup;

  @NonNull
  public final RadioGroup organizationGroup;

  @NonNull
  public final LinearLayout phoneGroup;

  @NonNull
  public final LinearLayout relationGroup;

  @NonNull
  public final LinearLayout socialGroup;

  @NonNull
  public final TextView titleAddress;

  @NonNull
  public final TextView titleAssociatedDate;

  @NonNull
  public final TextView titleBirthday;

  @NonNull
  public final TextView titleCompany;

  @NonNull
  public final TextView titleDepartment;

  @NonNull
  public final TextView titleEmailAddress;

  @NonNull
  public final TextView titleFullName;

  @NonNull
  public final TextView titleGroup;

  @NonNull
  public final TextView titleImAddress;

  @NonNull
  public final TextView titleImage;

  @NonNull
  public final TextView titleJobTitle;

  @NonNull
  public final TextView titleNickname;

  @NonNull
  public final TextView titleNote;

  @NonNull
  public final TextView titlePhoneNumber;

  @NonNull
  public final TextView titleRelation;

  @NonNull
  public final TextView titleSocialProfile;

  @NonNull
  public final TextView titleWebsiteUrl;

  @NonNull
  public final LinearLayout urlGroup;

  /**
   * Takes one argument per field, in the same order as the field declarations and the same order
   * bind passes them. Adding a view means changing the fields, this parameter list, the
   * assignments and the call in bind together. Otherwise arguments of the same type can land in
   * the wrong field without any compile error.
   */
  private ActivityMergeDuplicatesBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout addressGroup, @NonNull RadioGroup avatarGroup,
      @NonNull RadioGroup birthdayGroup, @NonNull MaterialButton btnCancel,
      @NonNull MaterialButton btnMerge, @NonNull LinearLayout dateGroup,
      @NonNull RadioGroup departmentGroup, @NonNull LinearLayout emailGroup,
      @NonNull RadioGroup fullnameGroup, @NonNull LinearLayout groupGroup,
      @NonNull LinearLayout imGroup, @NonNull RadioGroup jobtitleGroup,
      @NonNull LinearLayout layoutAddress, @NonNull LinearLayout layoutAvatar,
      @NonNull LinearLayout layoutBirthday, @NonNull LinearLayout layoutCompany,
      @NonNull LinearLayout layoutContactRelation, @NonNull LinearLayout layoutDate,
      @NonNull LinearLayout layoutDepartment, @NonNull LinearLayout layoutEmailAddress,
      @NonNull LinearLayout layoutFullName, @NonNull LinearLayout layoutGroup,
      @NonNull LinearLayout layoutImAddress, @NonNull LinearLayout layoutJobTitle,
      @NonNull LinearLayout layoutNickname, @NonNull LinearLayout layoutNote,
      @NonNull LinearLayout layoutPhoneNumber, @NonNull LinearLayout layoutSocialProfile,
      @NonNull LinearLayout layoutUrlAddress, @NonNull RadioGroup nicknameGroup,
      @NonNull RadioGroup noteGroup, @NonNull RadioGroup organizationGroup,
      @NonNull LinearLayout phoneGroup, @NonNull LinearLayout relationGroup,
      @NonNull LinearLayout socialGroup, @NonNull TextView titleAddress,
      @NonNull TextView titleAssociatedDate, @NonNull TextView titleBirthday,
      @NonNull TextView titleCompany, @NonNull TextView titleDepartment,
      @NonNull TextView titleEmailAddress, @NonNull TextView titleFullName,
      @NonNull TextView titleGroup, @NonNull TextView titleImAddress, @NonNull TextView titleImage,
      @NonNull TextView titleJobTitle, @NonNull TextView titleNickname, @NonNull TextView titleNote,
      @NonNull TextView titlePhoneNumber, @NonNull TextView titleRelation,
      @NonNull TextView titleSocialProfile, @NonNull TextView titleWebsiteUrl,
      @NonNull LinearLayout urlGroup) {
    // Only stores references and does not inspect or change any view, so construction cannot fail
    // once bind has found every view.
    this.rootView = rootView;
    this.addressGroup = addressGroup;
    this.avatarGroup = avatarGroup;
    this.birthdayGroup = birthdayGroup;
    this.btnCancel = btnCancel;
    this.btnMerge = btnMerge;
    this.dateGroup = dateGroup;
    this.departmentGroup = departmentGroup;
    this.emailGroup = emailGroup;
    this.fullnameGroup = fullnameGroup;
    this.groupGroup = groupGroup;
    this.imGroup = imGroup;
    this.jobtitleGroup = jobtitleGroup;
    this.layoutAddress = layoutAddress;
    this.layoutAvatar = layoutAvatar;
    this.layoutBirthday = layoutBirthday;
    this.layoutCompany = layoutCompany;
    this.layoutContactRelation = layoutContactRelation;
    this.layoutDate = layoutDate;
    this.layoutDepartment = layoutDepartment;
    this.layoutEmailAddress = layoutEmailAddress;
    this.layoutFullName = layoutFullName;
    this.layoutGroup = layoutGroup;
    this.layoutImAddress = layoutImAddress;
    this.layoutJobTitle = layoutJobTitle;
    this.layoutNickname = layoutNickname;
    this.layoutNote = layoutNote;
    this.layoutPhoneNumber = layoutPhoneNumber;
    this.layoutSocialProfile = layoutSocialProfile;
    this.layoutUrlAddress = layoutUrlAddress;
    this.nicknameGroup = nicknameGroup;
    this.noteGroup = noteGroup;
    this.organizationGroup = organizationGroup;
    this.phoneGroup = phoneGroup;
    this.relationGroup = relationGroup;
    this.socialGroup = socialGroup;
    this.titleAddress = titleAddress;
    this.titleAssociatedDate = titleAssociatedDate;
    this.titleBirthday = titleBirthday;
    this.titleCompany = titleCompany;
    this.titleDepartment = titleDepartment;
    this.titleEmailAddress = titleEmailAddress;
    this.titleFullName = titleFullName;
    this.titleGroup = titleGroup;
    this.titleImAddress = titleImAddress;
    this.titleImage = titleImage;
    this.titleJobTitle = titleJobTitle;
    this.titleNickname = titleNickname;
    this.titleNote = titleNote;
    this.titlePhoneNumber = titlePhoneNumber;
    this.titleRelation = titleRelation;
    this.titleSocialProfile = titleSocialProfile;
    this.titleWebsiteUrl = titleWebsiteUrl;
    this.urlGroup = urlGroup;
  }

  /**
   * Returns the same view bind received, already narrowed to LinearLayout by the cast in bind, so
   * callers need no cast of their own.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a tree with no parent. The inflater then has no container from which to create
   * LayoutParams for the root, and the root is not attached anywhere.
   */
  @NonNull
  public static ActivityMergeDuplicatesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null because it is dereferenced to add the
   * root. When attachToParent is false, a non-null parent is still given to the inflater for
   * layout parameters, but the root stays detached.
   */
  @NonNull
  public static ActivityMergeDuplicatesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. With attaching
    // on, inflate would return the parent instead of the layout's own root, and bind needs that
    // root.
    View root = inflater.inflate(R.layout.activity_merge_duplicates, parent, false);
    if (attachToParent) {
      // Attaching here, after inflation, keeps root pointing at the layout's top view while still
      // placing it in parent.
      parent.addView(root);
    }
    // Follows the same lookup path as binding an existing view, so both entry points fail the same
    // way on an absent id.
    return bind(root);
  }

  /**
   * Accepts any root view, but the final cast requires a LinearLayout. A root of another class
   * ends in a ClassCastException after all lookups succeed. On the first absent id the method
   * throws instead of returning.
   */
  @NonNull
  public static ActivityMergeDuplicatesBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name below.
    int id;
    // Labeled block: each break missingId jumps straight past the block with id still holding the
    // id that failed. Reaching the end of the block returns, so the throw after it is skipped.
    missingId: {
      id = R.id.address_group;
      // findChildViewById returns the view with this id found below rootView, cast to the
      // variable's type, or null if there is none. A view of a different class shows up here as a
      // ClassCastException, not as the missing-view error.
      LinearLayout addressGroup = ViewBindings.findChildViewById(rootView, id);
      // Ids are checked one at a time in this fixed order, so when several are absent only the
      // first in the sequence is reported. For example, if both avatar_group and url_group were
      // absent, the message would name avatar_group.
      if (addressGroup == null) {
        break missingId;
      }

      id = R.id.avatar_group;
      RadioGroup avatarGroup = ViewBindings.findChildViewById(rootView, id);
      if (avatarGroup == null) {
        break missingId;
      }

      id = R.id.birthday_group;
      RadioGroup birthdayGroup = ViewBindings.findChildViewById(rootView, id);
      if (birthdayGroup == null) {
        break missingId;
      }

      id = R.id.btn_cancel;
      MaterialButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btn_merge;
      MaterialButton btnMerge = ViewBindings.findChildViewById(rootView, id);
      if (btnMerge == null) {
        break missingId;
      }

      id = R.id.date_group;
      LinearLayout dateGroup = ViewBindings.findChildViewById(rootView, id);
      if (dateGroup == null) {
        break missingId;
      }

      id = R.id.department_group;
      RadioGroup departmentGroup = ViewBindings.findChildViewById(rootView, id);
      if (departmentGroup == null) {
        break missingId;
      }

      id = R.id.email_group;
      LinearLayout emailGroup = ViewBindings.findChildViewById(rootView, id);
      if (emailGroup == null) {
        break missingId;
      }

      id = R.id.fullname_group;
      RadioGroup fullnameGroup = ViewBindings.findChildViewById(rootView, id);
      if (fullnameGroup == null) {
        break missingId;
      }

      id = R.id.group_group;
      LinearLayout groupGroup = ViewBindings.findChildViewById(rootView, id);
      if (groupGroup == null) {
        break missingId;
      }

      id = R.id.im_group;
      LinearLayout imGroup = ViewBindings.findChildViewById(rootView, id);
      if (imGroup == null) {
        break missingId;
      }

      id = R.id.jobtitle_group;
      RadioGroup jobtitleGroup = ViewBindings.findChildViewById(rootView, id);
      if (jobtitleGroup == null) {
        break missingId;
      }

      // The layout_... containers are looked up directly against rootView, like every other id.
      // The search covers the whole subtree beneath rootView, so how deeply a view is nested does
      // not matter.
      id = R.id.layout_address;
      LinearLayout layoutAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutAddress == null) {
        break missingId;
      }

      id = R.id.layout_avatar;
      LinearLayout layoutAvatar = ViewBindings.findChildViewById(rootView, id);
      if (layoutAvatar == null) {
        break missingId;
      }

      id = R.id.layout_birthday;
      LinearLayout layoutBirthday = ViewBindings.findChildViewById(rootView, id);
      if (layoutBirthday == null) {
        break missingId;
      }

      id = R.id.layout_company;
      LinearLayout layoutCompany = ViewBindings.findChildViewById(rootView, id);
      if (layoutCompany == null) {
        break missingId;
      }

      id = R.id.layout_contact_relation;
      LinearLayout layoutContactRelation = ViewBindings.findChildViewById(rootView, id);
      if (layoutContactRelation == null) {
        break missingId;
      }

      id = R.id.layout_date;
      LinearLayout layoutDate = ViewBindings.findChildViewById(rootView, id);
      if (layoutDate == null) {
        break missingId;
      }

      id = R.id.layout_department;
      LinearLayout layoutDepartment = ViewBindings.findChildViewById(rootView, id);
      if (layoutDepartment == null) {
        break missingId;
      }

      id = R.id.layout_email_address;
      LinearLayout layoutEmailAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutEmailAddress == null) {
        break missingId;
      }

      id = R.id.layout_full_name;
      LinearLayout layoutFullName = ViewBindings.findChildViewById(rootView, id);
      if (layoutFullName == null) {
        break missingId;
      }

      id = R.id.layout_group;
      LinearLayout layoutGroup = ViewBindings.findChildViewById(rootView, id);
      if (layoutGroup == null) {
        break missingId;
      }

      id = R.id.layout_im_address;
      LinearLayout layoutImAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutImAddress == null) {
        break missingId;
      }

      id = R.id.layout_job_title;
      LinearLayout layoutJobTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutJobTitle == null) {
        break missingId;
      }

      id = R.id.layout_nickname;
      LinearLayout layoutNickname = ViewBindings.findChildViewById(rootView, id);
      if (layoutNickname == null) {
        break missingId;
      }

      id = R.id.layout_note;
      LinearLayout layoutNote = ViewBindings.findChildViewById(rootView, id);
      if (layoutNote == null) {
        break missingId;
      }

      id = R.id.layout_phone_number;
      LinearLayout layoutPhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (layoutPhoneNumber == null) {
        break missingId;
      }

      id = R.id.layout_social_profile;
      LinearLayout layoutSocialProfile = ViewBindings.findChildViewById(rootView, id);
      if (layoutSocialProfile == null) {
        break missingId;
      }

      id = R.id.layout_url_address;
      LinearLayout layoutUrlAddress = ViewBindings.findChildViewById(rootView, id);
      if (layoutUrlAddress == null) {
        break missingId;
      }

      id = R.id.nickname_group;
      RadioGroup nicknameGroup = ViewBindings.findChildViewById(rootView, id);
      if (nicknameGroup == null) {
        break missingId;
      }

      id = R.id.note_group;
      RadioGroup noteGroup = ViewBindings.findChildViewById(rootView, id);
      if (noteGroup == null) {
        break missingId;
      }

      id = R.id.organization_group;
      RadioGroup organizationGroup = ViewBindings.findChildViewById(rootView, id);
      if (organizationGroup == null) {
        break missingId;
      }

      id = R.id.phone_group;
      LinearLayout phoneGroup = ViewBindings.findChildViewById(rootView, id);
      if (phoneGroup == null) {
        break missingId;
      }

      id = R.id.relation_group;
      LinearLayout relationGroup = ViewBindings.findChildViewById(rootView, id);
      if (relationGroup == null) {
        break missingId;
      }

      id = R.id.social_group;
      LinearLayout socialGroup = ViewBindings.findChildViewById(rootView, id);
      if (socialGroup == null) {
        break missingId;
      }

      // The title_... TextViews are required just like the containers. A layout variant that lacks
      // any one of them cannot be bound.
      id = R.id.title_address;
      TextView titleAddress = ViewBindings.findChildViewById(rootView, id);
      if (titleAddress == null) {
        break missingId;
      }

      id = R.id.title_associated_date;
      TextView titleAssociatedDate = ViewBindings.findChildViewById(rootView, id);
      if (titleAssociatedDate == null) {
        break missingId;
      }

      id = R.id.title_birthday;
      TextView titleBirthday = ViewBindings.findChildViewById(rootView, id);
      if (titleBirthday == null) {
        break missingId;
      }

      id = R.id.title_company;
      TextView titleCompany = ViewBindings.findChildViewById(rootView, id);
      if (titleCompany == null) {
        break missingId;
      }

      id = R.id.title_department;
      TextView titleDepartment = ViewBindings.findChildViewById(rootView, id);
      if (titleDepartment == null) {
        break missingId;
      }

      id = R.id.title_email_address;
      TextView titleEmailAddress = ViewBindings.findChildViewById(rootView, id);
      if (titleEmailAddress == null) {
        break missingId;
      }

      id = R.id.title_full_name;
      TextView titleFullName = ViewBindings.findChildViewById(rootView, id);
      if (titleFullName == null) {
        break missingId;
      }

      id = R.id.title_group;
      TextView titleGroup = ViewBindings.findChildViewById(rootView, id);
      if (titleGroup == null) {
        break missingId;
      }

      id = R.id.title_im_address;
      TextView titleImAddress = ViewBindings.findChildViewById(rootView, id);
      if (titleImAddress == null) {
        break missingId;
      }

      id = R.id.title_image;
      TextView titleImage = ViewBindings.findChildViewById(rootView, id);
      if (titleImage == null) {
        break missingId;
      }

      id = R.id.title_job_title;
      TextView titleJobTitle = ViewBindings.findChildViewById(rootView, id);
      if (titleJobTitle == null) {
        break missingId;
      }

      id = R.id.title_nickname;
      TextView titleNickname = ViewBindings.findChildViewById(rootView, id);
      if (titleNickname == null) {
        break missingId;
      }

      id = R.id.title_note;
      TextView titleNote = ViewBindings.findChildViewById(rootView, id);
      if (titleNote == null) {
        break missingId;
      }

      id = R.id.title_phone_number;
      TextView titlePhoneNumber = ViewBindings.findChildViewById(rootView, id);
      if (titlePhoneNumber == null) {
        break missingId;
      }

      id = R.id.title_relation;
      TextView titleRelation = ViewBindings.findChildViewById(rootView, id);
      if (titleRelation == null) {
        break missingId;
      }

      id = R.id.title_social_profile;
      TextView titleSocialProfile = ViewBindings.findChildViewById(rootView, id);
      if (titleSocialProfile == null) {
        break missingId;
      }

      id = R.id.title_website_url;
      TextView titleWebsiteUrl = ViewBindings.findChildViewById(rootView, id);
      if (titleWebsiteUrl == null) {
        break missingId;
      }

      // This is the last lookup. Getting past it means every id resolved, so each local passed to
      // the constructor below is non-null.
      id = R.id.url_group;
      LinearLayout urlGroup = ViewBindings.findChildViewById(rootView, id);
      if (urlGroup == null) {
        break missingId;
      }

      // The cast on rootView happens only here, after every lookup succeeded, so a root of the
      // wrong class fails as a ClassCastException rather than as a missing id. The arguments
      // follow the constructor's parameter order exactly.
      return new ActivityMergeDuplicatesBinding((LinearLayout) rootView, addressGroup, avatarGroup,
          birthdayGroup, btnCancel, btnMerge, dateGroup, departmentGroup, emailGroup, fullnameGroup,
          groupGroup, imGroup, jobtitleGroup, layoutAddress, layoutAvatar, layoutBirthday,
          layoutCompany, layoutContactRelation, layoutDate, layoutDepartment, layoutEmailAddress,
          layoutFullName, layoutGroup, layoutImAddress, layoutJobTitle, layoutNickname, layoutNote,
          layoutPhoneNumber, layoutSocialProfile, layoutUrlAddress, nicknameGroup, noteGroup,
          organizationGroup, phoneGroup, relationGroup, socialGroup, titleAddress, titleAssociatedDate,
          titleBirthday, titleCompany, titleDepartment, titleEmailAddress, titleFullName, titleGroup,
          titleImAddress, titleImage, titleJobTitle, titleNickname, titleNote, titlePhoneNumber,
          titleRelation, titleSocialProfile, titleWebsiteUrl, urlGroup);
    }
    // Reached only through a break. getResourceName turns the numeric id held in id into its full
    // resource name, of the form package:type/entry, so the message identifies the view by name.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is thrown as a NullPointerException. Callers that want to recover must catch
    // that type, since bind never signals failure by returning null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
