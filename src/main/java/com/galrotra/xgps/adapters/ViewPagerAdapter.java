/*
 * Builds the slides of an onboarding pager, where page i shows backgroundResIds[i] as its image
 * and titles[i] and messages[i] as text. The page count comes from the background array alone, so
 * the title and message arrays must be at least as long. Each page's root view is both added to
 * the container and returned as its key. That is why isViewFromObject is an identity check and why
 * destroyItem removes that same object.
 */
package com.galrotra.xgps.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrotra.xgps.R;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private int[] backgroundResIds;
    private String[] titles;
    private String[] messages;

    public ViewPagerAdapter(Context context, int[] backgroundResIds, String[] titles, String[] messages) {
        this.context = context;
        this.backgroundResIds = backgroundResIds;
        this.titles = titles;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return backgroundResIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // The context must be an Activity, since its inflater is reached through a cast.
        View rootLayout = ((Activity) context).getLayoutInflater().inflate(R.layout.onboarding_slide, container, false);

        ImageView background = rootLayout.findViewById(R.id.onboarding_slide_background);
        background.setImageResource(backgroundResIds[position]);

        TextView title = rootLayout.findViewById(R.id.onboarding_slide_title);
        title.setText(titles[position]);

        TextView message = rootLayout.findViewById(R.id.onboarding_slide_message);
        message.setText(messages[position]);

        container.addView(rootLayout);

        return rootLayout;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((RelativeLayout) object);
    }

}
