/*
 * Backs a pager with one ImageView per drawable id in the given list. Each view is created on
 * demand and added to the pager's container. The view itself is the page key, so isViewFromObject
 * is an identity check and destroyItem removes that same view. The list is stored by reference, so
 * the caller must call notifyDataSetChanged after changing it.
 */
package com.lanralio.apps.spectre.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * The pages of the Impulse button functions, one image a page, in the order of the drawable ids.
 */
public class SpecialPageAdapter extends PagerAdapter {

    private final Context context;
    private final List<Integer> pictures;

    public SpecialPageAdapter(Context context, List<Integer> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setImageResource(pictures.get(position));
        // A PagerAdapter must add the page view to the container itself; the pager only keeps the
        // returned key.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
