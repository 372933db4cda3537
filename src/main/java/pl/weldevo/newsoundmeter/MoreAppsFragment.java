/*
 * Builds the more-apps page: inflates layout_more_app_title and has InsideAd fill its two
 * containers, a cross ad in adsLayout and a native ad in adImageLayout, each with its own spec
 * string.
 */
package pl.weldevo.newsoundmeter;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import inside.android.sdk.ads.InsideAd;

import java.util.Map;

import pl.weldevo.netigenads.MoreAppItem;

public class MoreAppsFragment extends Fragment {

    private Map<String, MoreAppItem> moreApps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View rootView = inflater.inflate(R.layout.layout_more_app_title, container, false);

        LinearLayout adsLayout = (LinearLayout) rootView.findViewById(R.id.adsLayout);
        // getActivity() is the context here, so this needs the fragment to be attached.
        InsideAd.loadCrossAd(getActivity(), adsLayout, "-1x90");

        LinearLayout adImageLayout = (LinearLayout) rootView.findViewById(R.id.adImageLayout);
        InsideAd.loadNativeAd(getActivity(), adImageLayout,"-1x280");

        return rootView;
    }

}
