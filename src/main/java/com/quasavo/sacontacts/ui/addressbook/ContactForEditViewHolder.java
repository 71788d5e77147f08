/*
 * Binds one contact row in an address-book list: the name line, a second line with the first phone
 * number or else the first email, and an avatar. When a search keyword is given, the native
 * contact reports which field matched and a prefix text. That text is shown highlighted on the
 * name line or on the second line, depending on the field. The constructor decides once, from its
 * flag, whether the row can be swiped open to show a delete button, and openSwipe and closeSwipe
 * drive that swipe from outside.
 */
package com.quasavo.sacontacts.ui.addressbook;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.swipe.SwipeLayout;
import com.quasavo.sacontacts.R;
import com.quasavo.sacontacts.csdk.NativeObjectInteger;
import com.quasavo.sacontacts.csdk.NativeObjectString;
import com.quasavo.sacontacts.csdk.SACContact;
import com.quasavo.sacontacts.csdk.SACContants;
import com.quasavo.sacontacts.csdk.SACLabeledString;
import com.quasavo.sacontacts.utils.SearchUtil;

import java.io.File;

public class ContactForEditViewHolder extends RecyclerView.ViewHolder {
    public ImageView avatarImageView;
    public ImageView groupImageView;
    public SwipeLayout swipeLayout;
    public Button btnDelete;
    public LinearLayout contactLayout;
    public TextView nameTextView;
    public TextView phoneTextView;

    /**
     * Fixed at construction; bind never reads it, so swipe behavior does not change when the
     * holder is rebound.
     */
    private boolean mEnabledSwipeDelete;

    public ContactForEditViewHolder(@NonNull View itemView, boolean enableSwipeDelete) {
        super(itemView);

        mEnabledSwipeDelete = enableSwipeDelete;

        swipeLayout = itemView.findViewById(R.id.swipe_layout);
        btnDelete = itemView.findViewById(R.id.btn_delete);

        contactLayout = itemView.findViewById(R.id.layout_contact);
        nameTextView = itemView.findViewById(R.id.contact_name);
        phoneTextView = itemView.findViewById(R.id.contact_phone);
        avatarImageView = itemView.findViewById(R.id.iv_contact_avatar);
        groupImageView = itemView.findViewById(R.id.iv_contact_group);

        // With swipe delete on, dragging from the right edge reveals the delete button's parent
        // view laid beneath the row; otherwise swiping is switched off so the button stays hidden.
        if (mEnabledSwipeDelete) {
            swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, (View) btnDelete.getParent());
        }
        else {
            swipeLayout.setSwipeEnabled(false);
        }
    }

    /**
     * Shorthand for an unhighlighted bind: the empty keyword sends bind down its plain branch.
     */
    public void bind(SACContact contact) {
        bind(contact, "");
    }

    public void openSwipe() {
        swipeLayout.open();
    }

    public void closeSwipe() {
        swipeLayout.close();
    }

    /**
     * keyword must not be null, since its length is read first; an empty keyword skips the native
     * highlight lookup entirely.
     */
    public void bind(SACContact contact, String keyword) {
        if (keyword.length() > 0) {
            NativeObjectInteger matchField = new NativeObjectInteger();
            NativeObjectString highlightedText = new NativeObjectString();
            NativeObjectString prefixText = new NativeObjectString();
            // Fills the three holders in place as output values; only the matched field and the
            // prefix text are read below.
            contact.getHighlightedField(keyword, matchField, highlightedText, prefixText);
            // match type 0: no highlight, 3: highlight in the name, otherwise: highlight in the second line
            if (matchField.value == SACContants.SACContactFieldName_None) {
                nameTextView.setText(contact.fullName());
            }
            else if (matchField.value == SACContants.SACContactFieldName_DisplayName) {
                nameTextView.setText(SearchUtil.getHighlightSpannableStringBuilder(prefixText.value));
            }
            else {
                nameTextView.setText(contact.fullName());
            }

            // Phone numbers win over emails: a contact with one phone and one email shows the
            // phone, and a contact with neither shows an empty line.
            String phoneOrEmail = "";
            SACLabeledString[] phoneNumbers = contact.phoneNumbers();
            SACLabeledString[] emailAddresses = contact.emailAddresses();
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                phoneOrEmail = phoneNumbers[0].value();
            }
            else if (emailAddresses != null && emailAddresses.length > 0) {
                phoneOrEmail = emailAddresses[0].value();
            }
            // Mirror of the name-line choice, so at most one of the two lines carries the
            // highlight for a given match.
            if (matchField.value == SACContants.SACContactFieldName_None) {
                phoneTextView.setText(phoneOrEmail);
            }
            else if (matchField.value == SACContants.SACContactFieldName_DisplayName) {
                phoneTextView.setText(phoneOrEmail);
            }
            else {
                phoneTextView.setText(SearchUtil.getHighlightSpannableStringBuilder(prefixText.value));
            }
        }
        else {
            nameTextView.setText(contact.fullName());
            String phoneOrEmail = "";
            SACLabeledString[] phoneNumbers = contact.phoneNumbers();
            SACLabeledString[] emailAddresses = contact.emailAddresses();
            if (phoneNumbers != null && phoneNumbers.length > 0) {
                phoneOrEmail = phoneNumbers[0].value();
            }
            else if (emailAddresses != null && emailAddresses.length > 0) {
                phoneOrEmail = emailAddresses[0].value();
            }
            phoneTextView.setText(phoneOrEmail);
        }

        // The avatar is set on both branches because a recycled holder would otherwise keep the
        // previous contact's image.
        if (contact.hasImage()) {
            avatarImageView.setImageURI(Uri.fromFile(new File(contact.imageFilePath())));
        }
        else {
            avatarImageView.setImageResource(R.mipmap.icn_share_avatar_default);
        }
    }


}
