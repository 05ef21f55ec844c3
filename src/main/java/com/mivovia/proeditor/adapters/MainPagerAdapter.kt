package com.mivovia.proeditor.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.mivovia.proeditor.fragments.MainFragment
import com.mivovia.proeditor.fragments.PageTwoFragment

/**
 * The two tabs of MainActivity: the gallery and the saved projects. The one-argument
 * FragmentPagerAdapter constructor keeps setUserVisibleHint calls, which both fragments use to
 * drop their selections when the user leaves the tab.
 */
class MainPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

    /**
     * The order must match getItem: position 0 is the gallery and 1 the projects. getCount takes
     * its size from this array, so a new tab needs an entry here and a case there.
     */
    private val titles = arrayOf("Gallery", "Projects")

    override fun getItem(position: Int): Fragment {
        return if (position == 0) MainFragment() else PageTwoFragment()
    }

    override fun getCount() = titles.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
