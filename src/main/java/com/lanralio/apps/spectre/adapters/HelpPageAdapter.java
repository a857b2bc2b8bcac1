/*
 * Supplies a pager through FragmentPagerAdapter. The page count is the length of PAGES, and each
 * position gets a new HelpPage whose argument bundle carries that position's string resource id.
 * HelpPage inflates help_page as a TextView and sets its text from that id. Because the id travels
 * in the arguments, the framework can recreate the fragment with its text intact.
 */
package com.lanralio.apps.spectre.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

/**
 * The seven help pages, in the order HelpFragment names them: contact, version, firmware update,
 * notifications, watches, reset and terms.
 */
public class HelpPageAdapter extends FragmentPagerAdapter {

    private static final int[] PAGES = {R.string.help_page_contact, R.string.help_page_version,
            R.string.help_page_firmware_update, R.string.help_page_notifications,
            R.string.help_page_watches, R.string.help_page_reset, R.string.help_page_terms};

    public HelpPageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle args = new Bundle();
        // The pager asks only for positions below getCount(), so the index stays within 0 to 6.
        args.putInt(HelpPage.TEXT, PAGES[position]);
        HelpPage page = new HelpPage();
        page.setArguments(args);
        return page;
    }

    /** One help page: its text. */
    public static class HelpPage extends Fragment {
        static final String TEXT = "text";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The help_page layout's root must be a TextView, or this cast fails.
            TextView text = (TextView) inflater.inflate(R.layout.help_page, container, false);
            // getInt yields a resource id, so setText(int) looks up the string in the current
            // locale.
            text.setText(getArguments().getInt(TEXT));
            return text;
        }
    }
}
