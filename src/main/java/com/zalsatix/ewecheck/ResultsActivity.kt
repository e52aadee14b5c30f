/*
 * Shows a car information page and a map page in a ViewPager, with tabs in a TabLayout and a
 * toolbar whose up arrow acts as Back. The adapter keeps fragments in the order they are added,
 * and the tab positions and icon indexes follow that order.
 */
package com.zalsatix.ewecheck

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.zalsatix.ewecheck.adapters.ListAppsAdapterFM
import com.zalsatix.ewecheck.fragments.CarInfoFragment
import com.zalsatix.ewecheck.fragments.MapFragment
import kotlinx.android.synthetic.main.activity_results.*

class ResultsActivity : AppCompatActivity() {

    // Index 0 and 1 must match the order the fragments are added to the adapter.
    private val tabIcons = intArrayOf(
        R.drawable.ic_information, R.drawable.ic_map
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_results)


        setSupportActionBar(findViewById(R.id.toolbar))

        val adapter = ListAppsAdapterFM(supportFragmentManager)
        adapter.addFragment(CarInfoFragment(), getString(R.string.str_car_info))
        adapter.addFragment(MapFragment(), getString(R.string.str_map))

        viewPager.adapter = adapter
        // Tabs are created here from the adapter's pages, so icons can only be set after this
        // call.
        tabs.setupWithViewPager(viewPager)

        setupTabIcons()

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setDisplayShowHomeEnabled(true);
    }

    override fun onSupportNavigateUp(): Boolean {
        // SearchActivity does not finish when it opens this screen, so Back returns to the search
        // form.
        onBackPressed()
        return true
    }

    private fun setupTabIcons() {
        // The !! holds because the adapter has exactly two pages.
        tabs.getTabAt(0)!!.setIcon(tabIcons[0])
        tabs.getTabAt(1)!!.setIcon(tabIcons[1])
    }
}
