package pl.weldevo.newsoundmeter;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Two pages: 0 is the rating page and 1 is MoreAppsFragment. setCurrentItem chooses the page the
 * next instance opens on.
 */
public class ViewPagerFragment extends Fragment {

    private static int currentItem;

    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewPager viewPager = (ViewPager) inflater.inflate(R.layout.fragment_view_pager, container, false);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            /**
             * The support library has no pager adapter for platform fragments, so page 1 is added
             * as a child fragment into the pager and its view is the page.
             */
            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                if (position == 0) {
                    View ratingPage = inflater.inflate(R.layout.page_rate_us, pager, false);
                    pager.addView(ratingPage);
                    return ratingPage;
                }
                Fragment moreAppsFragment = new MoreAppsFragment();
                getChildFragmentManager().beginTransaction().add(pager.getId(), moreAppsFragment).commitNow();
                return moreAppsFragment.getView();
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object page) {
                pager.removeView((View) page);
            }

            @Override
            public boolean isViewFromObject(View view, Object page) {
                return view == page;
            }
        });
        viewPager.setCurrentItem(currentItem);
        return viewPager;
    }
}
