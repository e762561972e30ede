/*
 * Adapts the list of all active Sonic content into rows, in the order the core returns it. For
 * each row the client may supply its own view. Otherwise the default row layout and its child
 * views are found by name through SonicResources and filled from the content's list fields. reload
 * fetches the list again and notifies observers, and item ids are content ids.
 */
package com.cyberen.sdk.ui.internal.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.internal.SonicResources;
import com.cyberen.sdk.ui.internal.SonicUIInternal;
import com.cyberen.sdk.ui.internal.util.ColorUtil;
import com.cyberen.sdk.ui.views.SonicCacheImageView;

import java.util.List;

public class ContentListAdapter extends BaseAdapter {

    private static final String TAG = "ActivationListAdapter";

    private static final String LAYOUT_LIST_ROW = "sonic_content_list_item_layout";
    private static final String ID_TITLE = "sonic_content_list_title";
    private static final String ID_DESCRIPTION = "sonic_content_list_description";
    private static final String ID_BACKGROUND_IMAGE = "sonic_content_list_background_image";

    private Context mContext;
    private List<SonicContent> mContents;

    /**
     * reload runs before the context is stored; it only reads from the core, and it makes sure
     * mContents is set before getCount is called.
     */
    public ContentListAdapter(Context context) {
        reload();
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mContents.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null, and getItemId then reports 0 for them.
        if (position >= getCount()) {
            return null;
        }

        return mContents.get(position);
    }

    @Override
    public long getItemId(int position) {
        SonicContent content = (SonicContent) getItem(position);
        return content == null ? 0 : content.getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        SonicContent content = (SonicContent) getItem(position);

        TextView title;
        TextView description;
        SonicCacheImageView bgImage;

        View rowView = null;
        if (SonicUI.get().getClient() != null) {
            rowView = SonicUI.get().getClient().getContentNavigatorRowView(view, parent, content);
        }

        // A client-supplied view replaces the default row completely, so none of the default
        // binding below runs for it.
        if (rowView != null) {
            view = rowView;
        } else {
            SonicResources res = SonicUIInternal.getInternal().getResources();
            // Throws if any default row resource name cannot be resolved, and this check runs for
            // every default row.
            res.confirmResourcesExist(
                    LAYOUT_LIST_ROW,
                    ID_TITLE,
                    ID_DESCRIPTION,
                    ID_BACKGROUND_IMAGE
            );

            // A recycled view is reused as is; only a null one is inflated from the default
            // layout.
            if (view == null) {
                view = View.inflate(mContext, res.getResourceLayout(LAYOUT_LIST_ROW), null);
            }

            // The tag is reset on every bind, so a recycled row carries the id of the item it now
            // shows.
            view.setTag(content.getId());
            bgImage = (SonicCacheImageView) view.findViewById(res.getResourceId(ID_BACKGROUND_IMAGE));
            title = (TextView) view.findViewById(res.getResourceId(ID_TITLE));
            description = (TextView) view.findViewById(res.getResourceId(ID_DESCRIPTION));

            String backgroundImageUrl = content.getField("listBgImage");
            String backgroundColor = content.getField("listBackgroundColor");
            String titleText = content.getField("listTitle");
            String descriptionText = content.getField("listSubtitle");

            // ColorUtil converts the custom string from listBackgroundColor, and the result is
            // applied to the title only.
            int color = ColorUtil.getColorFromCustomString(backgroundColor);

            // Every row is configured, so a recycled view without an image URL is cleared.
            bgImage.configure(backgroundImageUrl, 0, mContext);

            title.setBackgroundColor(color);
            title.setText(titleText);
            description.setText(descriptionText);
        }

        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void reload() {
        mContents = Sonic.get().getAllActiveContent();
        notifyDataSetChanged();
    }

}
