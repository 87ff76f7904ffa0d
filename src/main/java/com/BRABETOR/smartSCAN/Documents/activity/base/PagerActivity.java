/*
 * Base for screens that show document pages in a swipeable pager, with one fragment per page, a
 * toolbar and an actions panel chosen by each subclass. onCreate reads the pages from the
 * launching intent in one of two forms: serialized Page objects with a start index, or page URI
 * strings with a selected URI. It builds a DocumentPagerAdapter over whichever form was given,
 * makes the selected page current and titles the toolbar with its one-based number out of the
 * total. The page-change listener keeps that title updated while swiping. A tap inside a page
 * fragment toggles the toolbar, the system UI and the actions panel together.
 */
package com.BRABETOR.smartSCAN.Documents.activity.base;

import android.animation.LayoutTransition;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.BRABETOR.smartSCAN.DataBase.Structures;
import com.BRABETOR.smartSCAN.Documents.adapter.DocumentPagerAdapter;
import com.BRABETOR.smartSCAN.Documents.fragment.FrDocumentBasePage;
import com.BRABETOR.smartSCAN.Documents.view.CustomViewPager;
import com.BRABETOR.smartSCAN.R;
import com.BRABETOR.smartSCAN.utils.ViewHelper;

import java.util.ArrayList;

/**
 * Base class for activities those contains view pager with pages fragments
 */
public abstract class PagerActivity extends ToolbarActivity implements FrDocumentBasePage.OnViewTapListener {

    /**
     * Keys for the page-object form of the intent: the serialized page list, the start index into
     * it, and a document id.
     */
    public static final String EXTRA_PAGE_LIST = "com.BRABETOR.smartSCAN_Android.Documents.page_list";
    public static final String EXTRA_SELECTED_PAGE_POS = "com.BRABETOR.smartSCAN_Android.Documents.selected_page_pos";
    public static final String EXTRA_DOCUMENT_ID = "com.BRABETOR.smartSCAN_Android.Documents.doc_id";

    public static final String EXTRA_BUNDLE = "com.BRABETOR.smartSCAN_Android.Documents.Bundle";

    /**
     * Hides ToolbarActivity.REQUEST_CHOOSER_ACTIVITY (2); the check in
     * ToolbarActivity.onActivityResult compares against that class's own value, not this one.
     */
    public static final int REQUEST_CHOOSER_ACTIVITY = 3;

    /**
     * Keys for the URI form, used only when EXTRA_PAGE_LIST is absent: the list of page URI
     * strings and the one to open first.
     */
    public static final String EXTRA_PAGES_URI = "com.BRABETOR.smartSCAN_Android.Documents.pages";
    public static final String EXTRA_SELECTED_PAGE_URI = "com.BRABETOR.smartSCAN_Android.Documents.selected_page";

    protected DocumentPagerAdapter mAdapter;
    protected CustomViewPager mViewPager;
    protected View mActionsPanel;

    /**
     * Index of the page to open; in URI form it is the indexOf result, so it is -1 when the
     * selected URI is not in the list.
     */
    protected int pos;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // False keeps the default Up arrow; pressing it finishes the activity through
        // ToolbarActivity.onOptionsItemSelected.
        setHamburgerHomeButtonEnable(false);

        final Toolbar toolbar = getToolbar();
        // Animates changes to the toolbar's child views.
        toolbar.setLayoutTransition(new LayoutTransition());
        final ViewStub stub = (ViewStub) findViewById(R.id.view_stub_action_panel);

        // The stub's layout must be set before inflate(), and the subclass's panel layout must
        // contain R.id.actions_panel, because onViewTap dereferences mActionsPanel.
        stub.setLayoutResource(getActionPanelRes());
        mActionsPanel = stub.inflate().findViewById(R.id.actions_panel);

        // On KitKat and later the toolbar content is pushed down by the system UI height that
        // ViewHelper reports.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            toolbar.setPadding(0, ViewHelper.getSystemUiHeight(getResources(), false), 0, 0);

        ArrayList<String> pageList = null;
        // The page-object form wins whenever its extra is present; otherwise EXTRA_PAGES_URI is
        // required, because a missing list is null and indexOf would throw.
        if (getIntent().hasExtra(EXTRA_PAGE_LIST)) {
            mPageList = ((ArrayList<Structures.Page>) getIntent().getSerializableExtra(EXTRA_PAGE_LIST));
            pos = getIntent().getIntExtra(EXTRA_SELECTED_PAGE_POS, 0);

            mAdapter = new DocumentPagerAdapter(getFragmentManager(), mPageList);
        } else {
            pageList = getIntent().getStringArrayListExtra(EXTRA_PAGES_URI);
            selectedPage = getIntent().getStringExtra(EXTRA_SELECTED_PAGE_URI);
            pos = pageList.indexOf(selectedPage);
            mAdapter = new DocumentPagerAdapter(getFragmentManager(), pageList);
        }

        mViewPager = (CustomViewPager) findViewById(R.id.documents_view_pager);
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);
        mViewPager.setPageMargin((int) getResources().getDimension(R.dimen.document_pager_space_between_pages));
        // A non-null mPageList means the page-object form was used; otherwise pageList, which is
        // local to this method, holds the URIs.
        if (mPageList != null)
            setCurrentPage(mPageList,pos);
        else
            setCurrentPage(pageList,selectedPage);
    }

    protected ArrayList<Structures.Page> mPageList;

    protected ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(final int position) {
            // The title is one-based: position 0 in a pager of 5 passes 1 and 5 to
            // doc_pager_title.
            setTitle(getString(R.string.doc_pager_title, position + 1, mAdapter.getCount()));
        }

        @Override
        public void onPageScrolled(final int arg0, final float arg1, final int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(final int arg0) {
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception thrown while dispatching is caught here, and the event is reported as not
        // consumed.
        try {
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onViewTap() {
        ViewHelper.hideOrShowToolbarAndSystemUI(this, getWindow().getDecorView());
        // Flips the panel between VISIBLE and GONE on every tap, next to ViewHelper's toolbar and
        // system UI toggle.
        mActionsPanel.setVisibility(mActionsPanel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /**
     * Selects a page in URI form by scanning for the first non-empty entry equal to selectedPage.
     * For [a, b, c] with b it selects item 1 and titles the toolbar with 2 of 3. When nothing
     * matches, the pager stays at its default item and no title is set.
     */
    private void setCurrentPage(ArrayList<String> pageList, String selectedPage) {
        for (int i = 0; i < pageList.size(); i++) {
            if (!TextUtils.isEmpty(pageList.get(i)) && pageList.get(i).equals(selectedPage)) {
                mViewPager.setCurrentItem(i);
                setTitle(getString(R.string.doc_pager_title, i + 1, pageList.size()));
                break;
            }
        }
    }
    /**
     * Empty by default, and empty entries are skipped during the scan, so an empty selection never
     * matches.
     */
    String selectedPage = "";

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Rescales the page currently shown each time the window gains focus. The cast assumes
        // every page fragment is an FrDocumentBasePage.
        if (hasFocus)
            ((FrDocumentBasePage) getVisibleFragment(mViewPager)).setScale();
    }

    /**
     * Page-object form: the index from the intent is used as is, with no bounds check against the
     * list.
     */
    private void setCurrentPage(final ArrayList<Structures.Page> pageList, final int selectedPage) {
        mViewPager.setCurrentItem(selectedPage);
        setTitle(getString(R.string.doc_pager_title, selectedPage + 1, pageList.size()));
    }

    protected Fragment getVisibleFragment(ViewPager pager) {
        // Rebuilds the tag that FragmentPagerAdapter gives its fragments, "android:switcher:<pager
        // id>:<position>". findFragmentByTag returns null when that page's fragment has not been
        // added yet.
        String tag = "android:switcher:" + pager.getId() + ":" + pager.getCurrentItem();
        return getFragmentManager().findFragmentByTag(tag);
    }

    @Override
    public Fragment createFragment() {
        return null;
    }

    /**
     * Layout resource that is inflated into the action-panel stub; it must contain
     * R.id.actions_panel.
     */
    abstract public int getActionPanelRes();

    @Override
    public int getLayoutRes() {
        return R.layout.activity_pager;
    }
}
