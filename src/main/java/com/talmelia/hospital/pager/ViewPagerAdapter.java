/*
 * A PagerAdapter over a list of views built in advance. Each page key is the view itself: it is
 * added to the ViewPager on instantiate and removed on destroy. The constructor keeps the caller's
 * list reference, and a null list gives zero pages.
 */
package com.talmelia.hospital.pager;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * PagerAdapter的简单实现
 */
public class ViewPagerAdapter extends PagerAdapter
{
    private ArrayList<View> views;

    public ViewPagerAdapter(ArrayList<View> views)
    {
        this.views = views;
    }

    @Override
    public int getCount()
    {
        return views != null ? views.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        // instantiateItem returns the view as its key, so identity comparison matches a page to
        // its key.
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        ((ViewPager) container).removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        ((ViewPager) container).addView(views.get(position), 0);
        // The view itself is the key that isViewFromObject and destroyItem receive back.
        return views.get(position);
    }
}
