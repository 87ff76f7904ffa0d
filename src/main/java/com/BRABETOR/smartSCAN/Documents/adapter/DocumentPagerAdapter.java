/*
 * Supplies page fragments to a ViewPager from one of two sources, Page objects or page URI
 * strings, depending on which constructor was used; each constructor sets only its own list.
 * getItem and getCount read whichever list is set, and FragmentPagerAdapter keeps created
 * fragments by position.
 */
package com.BRABETOR.smartSCAN.Documents.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentBrowsePage;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents documents pager adapter
 */
public class DocumentPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Structures.Page> mPageList;
    private List<String> mPages;

    public DocumentPagerAdapter(final FragmentManager fm, final List<String> pages) {
        super(fm);
        this.mPages = pages;
    }

    public DocumentPagerAdapter(final FragmentManager fm, final ArrayList<Structures.Page> pages) {
        super(fm);
        this.mPageList = pages;
    }

    @Override
    public Fragment getItem(final int position) {
        // A non-null mPageList means the page-object constructor was used.
        if (mPageList != null)
            return FrDocumentBrowsePage.newInstance(mPageList.get(position));

        return FrDocumentBrowsePage.newInstance(mPages.get(position));
    }

    @Override
    public int getCount() {
        // When mPages is null, the count comes from mPageList.
        return (mPages != null) ? mPages.size() : mPageList.size();
    }
}
