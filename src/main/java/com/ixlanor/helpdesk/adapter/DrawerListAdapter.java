/*
 * Builds the navigation drawer rows from a list of NavigationDrawerItem. The row at the Account
 * section's ordinal shows the user's avatar, email and account name, and every other row shows a
 * menu entry. Every inflated row contains both layouts, and getView toggles which one is visible,
 * so a recycled view can serve either kind of row. setSelection stores the highlighted position,
 * which getView uses to pick the text colour and the "on" icon from getIconId. Separators and the
 * notification count are tied to fixed MenuSection ordinals, so the order of the item list must
 * match those ordinals.
 */
package com.ixlanor.helpdesk.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlanor.helpdesk.R;
import com.ixlanor.helpdesk.manager.LocalStorage;
import com.ixlanor.helpdesk.model.NavigationDrawerItem;
import com.ixlanor.helpdesk.presenter.api.MainPresenter;
import com.ixlanor.helpdesk.utils.RoundedImageView;
import com.ixlanor.helpdesk.utils.Utils;

import java.util.ArrayList;

public class DrawerListAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
	private static final String TAG = "DrawerListAdapter";
    private Context mContext;
    private ArrayList<NavigationDrawerItem> navDrawerItems;

    /**
     * -1 means no selection, so every menu row is drawn as unselected.
     */
    private int mPosition = -1;

    public DrawerListAdapter(Context context, ArrayList<NavigationDrawerItem> navDrawerItems){
        this.mContext = context;
        this.navDrawerItems = navDrawerItems;
    }

    @Override
    public int getCount() {
        return navDrawerItems.size();
    }

    @Override
    public Object getItem(int position) {
        return navDrawerItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	DrawerItemHolder drawerHolder;
        View view = convertView;

        // Both the account and the menu sub-views are looked up once per new row, since a recycled
        // row can later show either kind.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            drawerHolder = new DrawerItemHolder();

            view = inflater.inflate(R.layout.drawer_list_item, null);
            drawerHolder.layoutAccount = (LinearLayout) view.findViewById(R.id.layoutAccount);
            drawerHolder.layoutMenu = (LinearLayout) view.findViewById(R.id.layoutMenu);

            drawerHolder.seperatorViewHeader = view.findViewById(R.id.seperatorViewHeader);

            drawerHolder.seperatorFeedback = view.findViewById(R.id.seperatorFeedback);

            drawerHolder.imgAvatar = (RoundedImageView) view.findViewById(R.id.avatar);
            drawerHolder.initials = (TextView) view.findViewById(R.id.initials);

            drawerHolder.txtEmail = (TextView) view.findViewById(R.id.email);
            drawerHolder.txtAccountName = (TextView) view.findViewById(R.id.accountName);

            drawerHolder.icon = (ImageView) view.findViewById(R.id.icon);

            drawerHolder.txtTitle = (TextView) view.findViewById(R.id.title);
            drawerHolder.txtNotificationCount = (TextView) view.findViewById(R.id.extraInfo);

            drawerHolder.seperatorLayout = (LinearLayout) view.findViewById(R.id.seperatorLayout);

            view.setTag(drawerHolder);

        } else {
            drawerHolder = (DrawerItemHolder) view.getTag();

        }

        if(position == MainPresenter.MenuSection.Account.getOrdinal()){
            drawerHolder.layoutAccount.setVisibility(View.VISIBLE);
            drawerHolder.layoutMenu.setVisibility(View.GONE);

            drawerHolder.txtEmail.setTypeface(Utils.getFontNarrow());
            drawerHolder.txtAccountName.setTypeface(Utils.getFontNarrow());

            // Reads the user from LocalStorage's app state on every bind of this row, passing the
            // avatar, the image and initials views, and ic_person as the fallback to
            // Utils.renderAvatar.
            Utils.renderAvatar(LocalStorage.getInstance().getAppState().getUser().getAvatar(), drawerHolder.imgAvatar, null, drawerHolder.initials, R.drawable.ic_person, false);

            // On the account row, the item's title holds the email and its content holds the
            // account name.
            drawerHolder.txtEmail.setText(navDrawerItems.get(position).getTitle());
            drawerHolder.txtAccountName.setText(navDrawerItems.get(position).getContent());
        }else{
            drawerHolder.layoutAccount.setVisibility(View.GONE);
            drawerHolder.layoutMenu.setVisibility(View.VISIBLE);

            drawerHolder.txtTitle.setTypeface(Utils.getFontRegular());
            drawerHolder.txtTitle.setText(navDrawerItems.get(position).getTitle());

            // The selected row gets the "on" colour and the icon from getIconId. Feedback is the
            // exception: its colour is set further down.
            if(mPosition == position){
            	
                if(position != MainPresenter.MenuSection.Feedback.getOrdinal())
                    drawerHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.menu_item_on));

                drawerHolder.icon.setImageResource(getIconId());

            }else{
            	
                // While Feedback is selected, unselected rows skip this block and keep the colour
                // and icon their view already had. Otherwise they get the "off" colour and their
                // item's own icon.
                if(mPosition != MainPresenter.MenuSection.Feedback.getOrdinal()){
                    drawerHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.menu_item_off));

                    drawerHolder.icon.setImageResource(navDrawerItems.get(position).getIcon());
                }
            }
            // The header separator appears only on the Incidents row.
            if(position == MainPresenter.MenuSection.Incidents.getOrdinal()){
                drawerHolder.seperatorViewHeader.setVisibility(View.VISIBLE);
            }else{
                drawerHolder.seperatorViewHeader.setVisibility(View.GONE);
            }

            // Only the Notifications row shows the count, and only when its extra info is
            // non-null. That row also shows the separator layout.
            if(position == MainPresenter.MenuSection.Notifications.getOrdinal()){

                String info = navDrawerItems.get(position).getExtraInfo();
                if(info != null){
                    drawerHolder.txtNotificationCount.setTypeface(Utils.getFontRegular());
                    drawerHolder.txtNotificationCount.setText(info);
                    drawerHolder.txtNotificationCount.setVisibility(View.VISIBLE);
                }else{
                    drawerHolder.txtNotificationCount.setVisibility(View.GONE);
                }
                drawerHolder.seperatorLayout.setVisibility(View.VISIBLE);
            }else{
                drawerHolder.txtNotificationCount.setVisibility(View.GONE);
                drawerHolder.seperatorLayout.setVisibility(View.GONE);
            }

            // The Feedback separator is attached to the Signout row.
            if(position == MainPresenter.MenuSection.Signout.getOrdinal()){
                drawerHolder.seperatorFeedback.setVisibility(View.VISIBLE);
            }
            else{
                drawerHolder.seperatorFeedback.setVisibility(View.GONE);
            }

            // Runs last, so the Feedback row always ends with the feedback colour, overriding any
            // colour set above.
            if(position == MainPresenter.MenuSection.Feedback.getOrdinal())
                drawerHolder.txtTitle.setTextColor(mContext.getResources().getColor(R.color.menu_item_feedback));
        }

        return view;
    }

    /**
     * Maps the selected position to its highlighted icon; for example, mPosition 3 gives
     * icn_menu_notifications_on. Any value outside 1 to 6 returns -1.
     */
    private int getIconId() {

        switch (mPosition) {
            case 1:
                return R.drawable.icn_menu_incidents_on;
            case 2:
                return R.drawable.icn_menu_cataog_on;
            case 3:
                return R.drawable.icn_menu_notifications_on;
            case 4:
                return R.drawable.icn_menu_settings_on;
            case 5:
                return R.drawable.icn_menu_signout_on;
            case 6:
                return R.drawable.feedback_icon;
        }

        return -1;
    }

    /**
     * Only stores the position. Rows show the new highlight only when getView next runs for them.
     */
    public void setSelection(int position) {
        mPosition = position;
    }

    /**
     * Caches one row's sub-views for both the account layout and the menu layout, and is stored in
     * the row's tag.
     */
    public static class DrawerItemHolder {

        LinearLayout layoutAccount;
        LinearLayout layoutMenu;
        ImageView imgAvatar;
        TextView initials;
        TextView txtEmail;
        TextView txtAccountName;
        ImageView icon;
        TextView txtTitle;
        TextView txtNotificationCount;

        LinearLayout seperatorLayout;
        View seperatorViewHeader;
        View seperatorFeedback;
    }
}
